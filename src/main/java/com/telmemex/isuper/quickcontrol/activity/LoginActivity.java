/*
 * Login screen. When auto-login was on, it restores the saved email and decrypted password. It
 * sends a login request with command and jobID "0000" through MqttService and waits for the reply
 * that BaseActivity delivers to processServerMsg. The isSkip flag makes the reply, the timeout and
 * a pause exclude each other: whichever sets it first wins, and the others do nothing. loginCount
 * allows one retry on the other server after a first failure. On success the activity stores the
 * credentials, records the user's region if unknown, and opens MainActivity.
 */
package com.telmemex.isuper.quickcontrol.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.service.MqttService;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.EncryptDecryptData;
import com.telmemex.isuper.quickcontrol.util.SQLiteHelper;
import com.telmemex.isuper.quickcontrol.util.iLog;
import com.telmemex.isuper.quickcontrol.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {
	private Button login;
	private Button register;
	private CheckBox autoLogin;
	private EditText email;
	private EditText passwd;
	private Context mContext;
	private Handler mHandler = new Handler();
    private LoadingDialog loadingDialog;
    /**
     * True once the current attempt is settled or the screen is paused; a reply or timeout that
     * sees true is ignored.
     */
    private boolean isSkip = false;
    /**
     * Counts requests sent; it is reset to 0 only after a failure that comes once a retry has
     * already been made.
     */
    private int loginCount = 0;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mContext = this;		
		login = (Button) findViewById(R.id.login);
		register = (Button) findViewById(R.id.register);
		autoLogin = (CheckBox) findViewById(R.id.autoLogin);
		email = (EditText) findViewById(R.id.email);
		passwd = (EditText) findViewById(R.id.passwd);
		
		final SharedPreferences sp = CommonUtil.getSharedPreferences(mContext);
		// The auto-login flag with an empty stored email is treated like no saved login, and the
		// stored fields are cleared.
		boolean isLogin = sp.getBoolean("PREFS_KEY_ISLOGIN", false);
		if (isLogin) {
			String userName = sp.getString("PREFS_KEY_EMAIL", "");
			if (TextUtils.isEmpty(userName)) {				
				autoLogin.setChecked(false);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("PREFS_KEY_EMAIL", "");
				editor.putString("PREFS_KEY_PASS", "");
				editor.commit();
			} else {
				email.setText(userName);
				// The password is stored encrypted with aesEncrypt on success, so it is decrypted
				// before being shown.
				String pass = EncryptDecryptData.aesDecrypt(sp.getString("PREFS_KEY_PASS", ""));
				passwd.setText(pass);
				autoLogin.setChecked(true);
			}			
		} else {
			autoLogin.setChecked(false);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("PREFS_KEY_EMAIL", "");
			editor.putString("PREFS_KEY_PASS", "");
			editor.putBoolean("PREFS_KEY_ISLOGIN", false);
			editor.commit();
		}
		autoLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The flag is saved at once, and unchecking also erases the stored email and
				// password so the next launch starts with empty fields.
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("PREFS_KEY_ISLOGIN", autoLogin.isChecked());
				editor.commit();
				
				if (!autoLogin.isChecked()) {
					editor.putString("PREFS_KEY_EMAIL", "");
					editor.putString("PREFS_KEY_PASS", "");
					editor.commit();
				}
			}
		});
		
		isSkip = false;
		login.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Both fields are required; if either is empty, a toast is shown and no
						// request is sent.
						if (TextUtils.isEmpty(email.getText().toString())
								|| TextUtils.isEmpty(passwd.getText().toString())) {
							Toast.makeText(mContext, "用户名和密码是必输项", Toast.LENGTH_SHORT)
									.show();
						} else {
							login();
						}
					}
				});
		register.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, CaptureActivity.class);
						intent.putExtra("CAPTURE_TYPE", 0);
						mContext.startActivity(intent);
					}
				});
	}

	private void login() {

		isSkip = false;
		// Drops the timeout left by any earlier attempt, so a retry gets a full fresh timeout and
		// the old one cannot close the new dialog.
		mHandler.removeCallbacksAndMessages(null);
		loadingDialog = new LoadingDialog(mContext,R.style.loading_dialog,getResources().getString(R.string.loginhint));
		loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("command", "0000");			
			String name = email.getText().toString();
			jsonObj.put("user", name);
			jsonObj.put("passwd", passwd.getText().toString());
			jsonObj.put("topic", ControllApp.uuidTopic);
			jsonObj.put("jobID", "0000");
			
			String jsonresult = jsonObj.toString();
			// The compared host is the one the code treats as region 1, as the region recorded on
			// success shows. setLocal is called only when the current host does not match the
			// user's region, and an unknown user (-1) keeps the current host.
			int region = SQLiteHelper.getInstance(mContext).getUserRegion(name);
			// region 0 uses the local server, region 1 the remote one
			if (region == 0) {
				if (MqttService.getCurrentHost().equals("203.0.113.10")) {
					MqttService.setLocal(true);
				}				
			} else if (region == 1) {
				if (!MqttService.getCurrentHost().equals("203.0.113.10")) {
					MqttService.setLocal(false);
				}	
			}
			iLog.d("Login","login from server:"+MqttService.getCurrentHost());
			MqttService.send("iSuperApp_aes_145963_22456", ControllApp.uuidTopic, jsonresult.getBytes(), mContext,0);
			// Counted only after the send call returns; a JSONException while building the request
			// skips the count.
			loginCount++;
		} catch (JSONException e) {
			e.printStackTrace();
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
		}
		
		// If no reply has arrived after Constants.TIME_OUT and the screen is not finishing, this
		// shows a retry toast, releases the MQTT resources and closes the dialog. Setting isSkip
		// here makes a late reply be ignored.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isSkip && !isFinishing()) {
					isSkip = true;
					Toast.makeText(mContext, getResources().getString(R.string.login_fail_retry), Toast.LENGTH_SHORT).show();
                    MqttService.releaseMqttResource();
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				}				
			}
		}, Constants.TIME_OUT);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// a screen that is not in front leaves login answers to the one that asked
		isSkip = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isSkip = false;
	}


	@Override
	public void processServerMsg(String jobId, String data, String cmdType) {
         // Only replies to job "0000" are handled; isSkip is set first so the pending timeout and
         // any duplicate reply do nothing.
         if("0000".equals(jobId) && !isSkip) {
        	 isSkip = true;
        	 iLog.d("jObject received");
        	 try {
 				JSONObject jsonObject = new JSONObject(data);
 				String aeskey = jsonObject.optString("aeskey");
 				 SharedPreferences sp = CommonUtil.getSharedPreferences(mContext);
 					//键值不存在，登录失败
				if (TextUtils.isEmpty(aeskey)) {
					iLog.d("Login","login failed,loginCount:"+loginCount);
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					// first failure: retry once on the other server
					if(loginCount == 1){
						iLog.d("Login","login to another server to try");
						if(MqttService.getCurrentHost().equals("203.0.113.10")){
							MqttService.setLocal(true);
						} else {
							MqttService.setLocal(false);
						}
						 login();
					} else {
						loginCount = 0;								
					}
					// Marked offline even while the retry on the other server is still pending.
					ControllApp.isUserOnLine = false;
 				} else {	
 					if(loadingDialog != null){				
 						loadingDialog.dismiss();
 					}
 					ControllApp.isUserOnLine = true;
 					StartupActivity.processControlBean(aeskey, jsonObject);
 					SharedPreferences.Editor editor = sp.edit();
 					ControllApp.currLoginUser = email.getText().toString();
 					editor.putString("PREFS_KEY_EMAIL", email.getText().toString());
 					editor.putString("PREFS_KEY_PASS", EncryptDecryptData.aesEncrypt(passwd.getText().toString()));
 					editor.commit();
 					// On a user's first successful login, the region is set from the host that
 					// answered: 1 for the compared host, 0 otherwise. ControllApp.onCreate reads
 					// it on the next launch to pick the same server.
 					if (SQLiteHelper.getInstance(mContext).getUserRegion(ControllApp.currLoginUser) == -1) {
 						int tempRegion = 0;
 						if (MqttService.getCurrentHost().equals("203.0.113.10")) {
 							tempRegion = 1;
 						}
 						SQLiteHelper.getInstance(mContext).insertNewUser(ControllApp.currLoginUser, tempRegion);
 					}
 					Intent intent = new Intent(mContext, MainActivity.class);
		  					mContext.startActivity(intent);
		  					((Activity) mContext).finish();
 					}
				
 			} catch (JSONException e) {
 				// A malformed reply counts as a failure with a toast and is not retried on the
 				// other server.
 				e.printStackTrace();
 				ControllApp.isUserOnLine = false;
 				if (loadingDialog != null) {
 					loadingDialog.dismiss();
 				}
 				Toast.makeText(mContext, getResources().getString(R.string.login_fail_retry), Toast.LENGTH_SHORT).show();
 			}
         }
	}
}
