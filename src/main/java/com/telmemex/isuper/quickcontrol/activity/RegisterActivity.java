/*
 * Runs the sign-up screen: it checks the typed email and password, builds a "0001" registration
 * request with the serial number passed in the launching intent, and sends it through MqttService
 * on the topic in ControllApp.uuidTopic. The first letter of that serial number picks the server,
 * with "C" meaning local, before sending. A loading dialog stays up until processServerMsg
 * receives the "0001" reply, which decides between failure, success and an unknown serial number.
 * The auto-login checkbox and both handlers share one preferences store, and its PREFS_KEY_ISLOGIN
 * flag decides what happens after a successful registration.
 */
package com.telmemex.isuper.quickcontrol.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.telmemex.isuper.quickcontrol.util.EncryptDecryptData;
import com.telmemex.isuper.quickcontrol.util.SQLiteHelper;
import com.telmemex.isuper.quickcontrol.util.iLog;
import com.telmemex.isuper.quickcontrol.view.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    private Button register;
    private EditText nickName, email, passwd;
    private Context mContext;
    private LoadingDialog loadingDialog;
    private CheckBox autoLogin;
    private ProgressDialog pd;
    /**
     * Stays the empty string when the activity was started without an intent; otherwise it holds
     * the "SOURCE_SERIAL_NO" extra and later picks both the server and the stored region.
     */
    private String serialNo = "";
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.register);
        register = (Button) findViewById(R.id.register);
        Intent intent = getIntent();
        if(null != intent){
            serialNo = intent.getStringExtra("SOURCE_SERIAL_NO");
        }
        // The listener reads passwd and email only when clicked, so the view lookups further down
        // have run by then even though they come after this registration.
        register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String passwdText = String.valueOf(passwd.getText());
            	if(!TextUtils.isEmpty(passwdText))
            	{
            		// A password needs at least six characters: "abc12" (length 5) shows the
            		// length hint and "abc123" (length 6) is sent.
            		if(passwdText.length() > 5)
            		{
            		try {
            		
            			if (TextUtils.isEmpty(email.getText().toString())) {
            				Toast.makeText(
            						mContext,
            						mContext.getResources().getString(
            								R.string.register_user_pass_null),
            						Toast.LENGTH_SHORT).show();
            			} else {
            				JSONObject jsonObj = new JSONObject();
            				// The "0001" command and jobID mark this as a registration;
            				// processServerMsg only reacts to replies whose jobId is "0001".
            				jsonObj.put("command", "0001");
            				jsonObj.put("user", email.getText().toString());
            				jsonObj.put("passwd", passwd.getText().toString());
            				jsonObj.put("topic", ControllApp.uuidTopic);
            				jsonObj.put("jobID", "0001");
                            jsonObj.put("serialNumber", serialNo);
            				
            				iLog.d("email.getText():"
            						+ email.getText().toString());
            				// The host must be chosen before send, because send uses it. A serial
            				// such as "C123" selects the local server, and any other prefix
            				// selects the remote one; the same test later sets region 0 or 1.
            				if (serialNo.startsWith("C")) {
            					MqttService.setLocal(true);
            					iLog.d("register", "register,server:"+MqttService.getCurrentHost());
            				} else {
            					MqttService.setLocal(false);
            					iLog.d("register", "register,server:"+MqttService.getCurrentHost());
            				}
            				
            				String jsonresult = jsonObj.toString();
            				MqttService.send(
            						"AES_KEY_PLACEHOLDER",
            						ControllApp.uuidTopic, jsonresult.getBytes(),
            						mContext, 0);
            				// Cancelable by back key but not by outside touches; it is dismissed
            				// again when the reply arrives.
            				loadingDialog = new LoadingDialog(mContext,
            						R.style.loading_dialog, getResources()
            								.getString(R.string.register_syncing));
            				loadingDialog.setCancelable(true);
            				loadingDialog.setCanceledOnTouchOutside(false);
            				loadingDialog.show();
            	
            			}
            	
            		} catch (JSONException e) {
            			e.printStackTrace();
            		}
            	}else{
            		// Non-empty password that is too short.
            		Toast.makeText(mContext, R.string.register_passwd_length, Toast.LENGTH_LONG).show();
            	}
				}else{
					// Empty password field.
					Toast.makeText(mContext, R.string.register_null_passwd, Toast.LENGTH_LONG).show();
				}
            }
        });
        passwd = (EditText) findViewById(R.id.passwd);
        nickName = (EditText) findViewById(R.id.nickName);
        email = (EditText) findViewById(R.id.email);
        autoLogin = (CheckBox) findViewById(R.id.autoLogin);
        final SharedPreferences sp = CommonUtil.getSharedPreferences(mContext);
        // Unless auto-login was left on, the stored email and password are blanked on entry, so
        // StartupActivity cannot log in with an older account.
        boolean isLogin = sp.getBoolean("PREFS_KEY_ISLOGIN", false);
        if (isLogin) {
            autoLogin.setChecked(true);
        } else {
            autoLogin.setChecked(false);
            final SharedPreferences.Editor editor = sp.edit();
            editor.putString("PREFS_KEY_EMAIL", "");
            editor.putString("PREFS_KEY_PASS", "");
            editor.commit();
            iLog.d("findwhy", "register isLogin-false:"+sp.getString("PREFS_KEY_EMAIL", "user null"));
        }
        // Each click writes the checkbox state as the auto-login flag; unchecking also wipes the
        // saved credentials in the same commit.
        autoLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("PREFS_KEY_ISLOGIN", autoLogin.isChecked());
                if (!autoLogin.isChecked()) {
                    editor.putString("PREFS_KEY_EMAIL", "");
                    editor.putString("PREFS_KEY_PASS", "");
                }
                editor.commit();
                iLog.d("findwhy", "register autologin clicked:"+sp.getString("PREFS_KEY_EMAIL", "user null"));
            }
        });
        
    }

	@Override
	public void processServerMsg(final String jobId, final String data,
			final String cmdType) {
		// Only the registration reply is handled here; all other job ids are ignored. The reply's
		// "data" array carries a result code in its first element.
		if (("0001").equals(jobId)) {
			iLog.d("jObject:" + data);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			try {
				JSONObject jObject = new JSONObject(data);
				SharedPreferences sp = CommonUtil.getSharedPreferences(mContext);
	            SharedPreferences.Editor editor = sp.edit();
				JSONArray jArray = jObject.optJSONArray("data");
				if (null != jArray && jArray.length() > 0) {
					String result = jArray.getString(0);
					iLog.d("jObject:" + result);
					// Result "0" is a failure and turns auto-login off; only when "except" equals
					// "0001" does the user see the failure hint and the checkbox cleared.
					if ("0".equals(result)) {
						editor.putBoolean("PREFS_KEY_ISLOGIN", false);
						editor.commit();
						String except = jObject.optString("except");
						if (("0001").equals(except)) {
							Toast.makeText(mContext,
									R.string.register_failed_hint,
									Toast.LENGTH_LONG).show();
							autoLogin.setChecked(false);
						}

					} else if ("1".equals(result)) {
						ControllApp.currLoginUser = email.getText().toString();
						if (serialNo.startsWith("C")) {
							iLog.d("register", "register server: aliyun");
							SQLiteHelper.getInstance(mContext).insertNewUser(ControllApp.currLoginUser,0);
						} else {
							iLog.d("register", "register server: amazon");
							SQLiteHelper.getInstance(mContext).insertNewUser(ControllApp.currLoginUser,1);
						}
						iLog.d("register", "register complete ControllApp.currLoginUser:"+ControllApp.currLoginUser);
						editor.putString("PREFS_KEY_EMAIL", email.getText()
								.toString());
						editor.putString("PREFS_KEY_PASS", EncryptDecryptData.aesEncrypt(
								(passwd.getText().toString())));
						editor.commit();
						iLog.d("findwhy", "register success save user:"+sp.getString("PREFS_KEY_EMAIL", "user null"));
						// Without auto-login the user is told to log in again and the screen just
						// closes; with it, StartupActivity starts and sends a login request with
						// the credentials saved just above.
						if (!autoLogin.isChecked()) {
                            Toast.makeText(mContext,
                                    R.string.register_success_relogin,
                                    Toast.LENGTH_SHORT).show();
                        }else{
                        	Intent intent = new Intent(mContext, StartupActivity.class);
                    		mContext.startActivity(intent);
                        }
						((Activity) mContext).finish();
					} else if ("2".equals(result)){
					    Toast.makeText(mContext,R.string.register_serialNum_noExists,Toast.LENGTH_SHORT).show();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} finally
			{
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		}
	}

}
