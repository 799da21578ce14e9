/*
 * Sets up process-wide static state when the app process starts, and the activities and services
 * read and write that state directly. onCreate loads a persistent 35-character topic id, or
 * creates and saves one on first launch, and fills the weekday names. It then reads the network
 * state and the saved user, and picks the local or remote MQTT server from that user's stored
 * region before it starts MqttService. The instance also keeps a list of live activities that
 * BaseActivity adds to and removes from, so exit() can finish them all and release the TCP
 * manager's resources.
 */
package com.telmemex.isuper.quickcontrol;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import com.example.aestest.HelloJNI;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.bean.SceneBean;
import com.telmemex.isuper.quickcontrol.bean.TimeBean;
import com.telmemex.isuper.quickcontrol.service.MqttService;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.SQLiteHelper;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.WifiAdmin;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 应用程序实体
 */
public class ControllApp extends Application {
	private static ControllApp instance;
    public static final boolean logFlag = true;
	public static final String TAG = "debugflag";
    public static volatile boolean isValueChanged = false;
	public static boolean isInit = false;
	public static Context context = null;
	
	/**
	 * Shared across the whole process and keyed by string; DeviceChooserDialog, for example,
	 * rebuilds its device groups from plugBeanMap.
	 */
	public static HashMap<String, PlugBean> plugBeanMap = new HashMap<String, PlugBean>();
	public static HashMap<String, SceneBean> sceneBeanMap = new HashMap<String, SceneBean>();
	public static HashMap<String, ControllBean> controllBeanMap = new HashMap<String, ControllBean>();
	public static HashMap<String, TimeBean> timeBeanMap = new HashMap<String, TimeBean>();
	private static Handler mHandler = new Handler();
	
	public static String uuidTopic = "";
	public static String IP_ADDRESS = "";
	public static String HUB_TOPIC = "";
	public static WifiAdmin wifiAdmin = null;
	public static String AES_KEY = "";
	public static HelloJNI helloJNI = new HelloJNI();
	public static String[] weekdays;
    public static int deviceReturnStatus = -1;
    public static boolean isDeviceStatusReturned = false;
    public static boolean networkStatus = true;
    public static boolean isAddNewDeviceClicked = false;
    public static String currLoginUser = "";
    public static boolean isSynchronizeKey = false;
    public static boolean isEnableSynchronizeKey = false;
    public static String clientId = "";
    public static boolean isUserOnLine = true;
    /** 存放activity **/
    private List<Activity> activityList = new LinkedList<Activity>();
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first because WifiAdmin, the preferences lookup and the resource lookups below
		// all use this static context.
		context = this;
		wifiAdmin = new WifiAdmin(context);
		instance = this;
		iLog.d("dataPath：" + Constants.dataPath);
		SharedPreferences sp = CommonUtil.getSharedPreferences(context);
		uuidTopic = sp.getString("PREFS_KEY_UUID_TOPIC", "");
		
		weekdays = context.getResources().getStringArray(R.array.weekdays);
		
		CommonUtil.initDataSource();
		
		registerBroadCastReceiver();
		// The topic is generated only once and then committed, so the same id is reused on every
		// later launch.
		if (TextUtils.isEmpty(uuidTopic)) {
			uuidTopic = UUID.randomUUID().toString();						
			uuidTopic = formatUUID35(uuidTopic);
			sp.edit().putString("PREFS_KEY_UUID_TOPIC", uuidTopic).commit();
		}
		networkStatus = CommonUtil.detect(this);
		String userName = sp.getString("PREFS_KEY_EMAIL", "");
		currLoginUser = userName;
		// The existing comment covers the -1 case; any other non-zero region turns local mode off.
		int region = SQLiteHelper.getInstance(context).getUserRegion(userName);
		// region 0 selects the local server; unknown users default to local
		if (region != -1) {
			MqttService.setLocal(region==0?true:false);
			iLog.d("uuidTopic：" + uuidTopic + " region:" + region+" userName:"+userName);
		} else {
			MqttService.setLocal(true);
		}	
		
		// Started only after setLocal has been called, so the service starts with the server
		// choice already made.
		Intent sevice = new Intent(ControllApp.this, MqttService.class);
    	startService(sevice);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// get language setting env
		private String getLanguageEnv() {
			Locale l = Locale.getDefault();
			String language = l.getLanguage();
			String country = l.getCountry().toLowerCase();
			if ("zh".equals(language)) {
				if ("cn".equals(country)) {
					language = "zh-CN";
				} else if ("tw".equals(country)) {
					language = "zh-TW";
				}
			} else if ("pt".equals(language)) {
				if ("br".equals(country)) {
					language = "pt-BR";
				} else if ("pt".equals(country)) {
					language = "pt-PT";
				}
			}
			return language;
		}
		
		/**
		 * 判断是否是中文及台湾中文环境
		 */
		public boolean isLunarSetting() {
			String language =  getLanguageEnv();
			iLog.d(TAG,"language:"+language);
			if (language == null) {
				return false;
			}
			if (language.trim().equalsIgnoreCase("zh-CN") || language.trim().equalsIgnoreCase("zh-TW")) {
				return true;
			} else {
				return false;
			}
		}
		
	/**
	 * A standard UUID string is 36 characters with 4 hyphens, so stripping the hyphens leaves 32
	 * hex characters. The loop then appends 3 random decimal digits to reach 35, and the result is
	 * uppercased, e.g. 32 hex chars + "482" becomes a 35-char uppercase id.
	 */
	private String formatUUID35(String uuid){
		String result = uuid;
		if(TextUtils.isEmpty(result)){
			result = UUID.randomUUID().toString();
		}
		
		result = result.replaceAll("-", "");
		
		if(result.length() < 35){
			int dif = 35 - result.length();
			for(int i=0; i< dif; i++){
				int digit = (int)(Math.random() * 10);
				result += digit;
			}
		} else {
			// Any input that is 35 characters or longer after stripping is cut down to its first
			// 35 characters.
			result = result.substring(0, 35);
		}
			
		return result.toUpperCase();
	}
	private void registerBroadCastReceiver() {
	}
	
	private void unRegisterNetworkReceiver() {
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		unRegisterNetworkReceiver();
	}
	
	public static ControllApp getInstance() {
		if (instance == null) {
			instance = new ControllApp();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * Finishes every activity that registered through addActivity, then releases the TcpManager
	 * resources.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		TcpManager.getInstance(context).releaseResources();
	}
}
