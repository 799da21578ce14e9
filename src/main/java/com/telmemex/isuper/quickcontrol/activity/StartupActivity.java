/*
 * Handles app launch and automatic login: it starts the push SDK, then goes to AddNewActivity when
 * a device is being added, to LoginActivity when no saved login is wanted, and otherwise sends a
 * "0000" login request with the stored credentials. The flag isSkip records that a route has been
 * decided, and a 15-second timer falls back to LoginActivity and releases the MQTT resources if it
 * is still unset. When the "0000" reply arrives, processServerMsg either returns to login or
 * stores the session key and device list and opens MainActivity. The static login and
 * processControlBean can be called from elsewhere, and login must run before its reply because it
 * fills the static loginUser and userPass that the reply handler saves again.
 */
package com.telmemex.isuper.quickcontrol.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.service.MqttService;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.EncryptDecryptData;
import com.telmemex.isuper.quickcontrol.util.SQLiteHelper;
import com.telmemex.isuper.quickcontrol.util.iLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends BaseActivity {

	private Context mContext;
	private Handler mHandler = new Handler();
	/**
	 * Set once a route is decided (no saved login, a login reply, or destruction) so the delayed
	 * fallback does nothing afterwards.
	 */
	private boolean isSkip = false;
	/**
	 * Filled by login() and written back to preferences by processServerMsg after a successful
	 * login.
	 */
	private static String loginUser;
	private static String userPass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup);
		mContext = this;
		isSkip = false;
		PushManager.getInstance().initialize(this.getApplicationContext());
		SharedPreferences sp = CommonUtil.getSharedPreferences(mContext);
		boolean isLogin = sp.getBoolean("PREFS_KEY_ISLOGIN", false);
		iLog.d("findwhy", "isLogin:" + isLogin);
		if (ControllApp.isAddNewDeviceClicked) {
			Intent intent = new Intent(mContext, AddNewActivity.class);
			mContext.startActivity(intent);
			finish();
		} else {
			// device add complete or enter app see if has user before.
			if (isLogin) {
				login(mContext);
			} else {
				isSkip = true;
				Intent intent = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(intent);
				((Activity) mContext).finish();
			}

			iLog.d("Integer.toHexString(i)" + Integer.toHexString(1)
					+ " "
					+ Integer.toHexString(20) + " "
					+ Integer.toHexString(200) + " isLogin:" + isLogin);

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 15 * 1000 = 15000 ms; if no "0000" reply has arrived by then, the MQTT
					// resources are released, the user is marked offline and the login screen
					// opens.
					if (!isSkip) {// no login answer in time, fall back to Login Activity
						isSkip = true;
						MqttService.releaseMqttResource();
						Intent intent = new Intent(mContext, LoginActivity.class);
						mContext.startActivity(intent);
						((Activity) mContext).finish();
						ControllApp.isUserOnLine = false;
					}
				}
			}, 15 * 1000);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The delayed runnable is not removed, so this flag is what stops it from opening
		// LoginActivity after the activity is gone.
		isSkip = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void processServerMsg(final String jobId, final String data,
			final String cmdType) {
		if ("0000".equals(jobId)) {
			isSkip = true;
			SharedPreferences sp = CommonUtil.getSharedPreferences(mContext);
			iLog.d("jObject:" + data);
			try {
				JSONObject jsonObject = new JSONObject(data);
				String aeskey = jsonObject.optString("aeskey");
				// An empty or missing "aeskey" is treated as a failed login.
				if (TextUtils.isEmpty(aeskey)) {
					iLog.d("login failed & skip to login");
					MqttService.releaseMqttResource();
					Intent intent = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(intent);
					((Activity) mContext).finish();
				} else {// login success, we get controlledDeivces list
						// then go to the main Page
					ControllApp.isUserOnLine = true;
					processControlBean(aeskey, jsonObject);
					ControllApp.currLoginUser = sp.getString("PREFS_KEY_EMAIL", "");
					int region = SQLiteHelper.getInstance(mContext).getUserRegion(
							ControllApp.currLoginUser);
					// A region of -1 means the user has no row yet; it is stored as 0 by default
					// or 1 when the current MQTT host equals one fixed host.
					if (region == -1) {
						int tempRegion = 0;
						if (MqttService.getCurrentHost().equals(
								"203.0.113.48")) {
							tempRegion = 1;
						}
						SQLiteHelper.getInstance(mContext).insertNewUser(
								ControllApp.currLoginUser, tempRegion);
					}
					final SharedPreferences.Editor editor = sp.edit();
					// Saves the credentials that login() sent, with the password encrypted again,
					// so the next launch can repeat the automatic login.
					editor.putString("PREFS_KEY_EMAIL", loginUser);
					editor.putString("PREFS_KEY_PASS", EncryptDecryptData
							.aesEncrypt(userPass));
					editor.commit();
					Intent intent = new Intent(mContext, MainActivity.class);
					mContext.startActivity(intent);
					((Activity) mContext).finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Stores the session key and rebuilds the device map from the "data" array. The map is cleared
	 * first, so a missing or empty array leaves no devices, a repeated id replaces the earlier
	 * entry, and a JSONException partway through keeps only the devices parsed so far.
	 */
	public static void processControlBean(String aeskey, JSONObject jsonObject) {
		ControllApp.AES_KEY = aeskey;
		JSONArray array = jsonObject.optJSONArray("data");
		ControllApp.controllBeanMap.clear();
		try {
			if (null != array && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonO = array.getJSONObject(i);
					if (null != jsonO) {
						String topic = jsonO.optString("topic");
						String ip = jsonO.optString("ip");
						String id = jsonO.optString("id");
						String ssid = jsonO.optString("ssid");
						ControllBean controllBean = new ControllBean();
						controllBean.setId(id);
						controllBean.setIp(ip);
						controllBean.setTopic(topic);
						controllBean.setSsid(ssid);
						// A device counts as reachable directly when its ssid equals the SSID of
						// the Wi-Fi the phone is on now.
						if(!TextUtils.isEmpty(ssid) && ssid.equals(ControllApp.wifiAdmin.getSSID())){
							controllBean.setWifiDirect(true);
						}
						ControllApp.controllBeanMap.put(id, controllBean);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Builds the "0000" login request from the saved email and the decrypted saved password and
	 * sends it on the app's uuid topic; the answer arrives later in processServerMsg with jobId
	 * "0000".
	 */
	public static void  login(Context context) {
		try {
			SharedPreferences sp = CommonUtil.getSharedPreferences(context);

			// login the system
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("command", "0000");
			loginUser = sp.getString("PREFS_KEY_EMAIL", "");
			jsonObj.put("user", loginUser);

			userPass = EncryptDecryptData.aesDecrypt(sp.getString("PREFS_KEY_PASS",
					""));
			iLog.d("findwhy", " Start login name:" + sp.getString("PREFS_KEY_EMAIL", ""));
			jsonObj.put("passwd", userPass);
			jsonObj.put("topic", ControllApp.uuidTopic);
			jsonObj.put("jobID", "0000");

			String jsonresult = jsonObj.toString();
			iLog.d("StartUp", "login request user:" + loginUser);
			MqttService.send("AES_KEY_PLACEHOLDER",
							ControllApp.uuidTopic, jsonresult.getBytes(),
							context, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
