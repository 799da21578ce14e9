/*
 * Builds the settings screen and wires each row to an action: scene upload and download, device
 * adding, alarm-to-phone registration and removal, opening and closing the alarm system, firmware
 * upgrade and sign-out. Scene and alarm-registration requests go out as JSON through MqttService.
 * Device adding and alarm opening and closing send one TcpManager request to each ControllBean in
 * ControllApp.controllBeanMap. Replies come back through refreshSettingReturnInfo, matched on the
 * same jobID strings, which closes the progress dialog and shows a toast. The shared loadingDialog
 * field links each request to its reply, so createProgressDialog must run before any path that
 * dismisses it.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.LoginActivity;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.SceneBean;
import com.telmemex.isuper.quickcontrol.bean.TimeLine;
import com.telmemex.isuper.quickcontrol.service.MqttService;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;
import com.telmemex.isuper.quickcontrol.view.LoadingDialog;
import com.telmemex.isuper.quickcontrol.view.SettingItemView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends BaseFragment  {

	private static final String TAG = "SettingFragment";
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Static field holding the one instance that newInstance hands out; it lives as long as the
	 * class stays loaded.
	 */
	public static SettingFragment fragment = null;
	private int sectionNumber = 0;
	/**
	 * Filled only while handling a 0008 reply, cleared at the start of each one, then copied into
	 * ControllApp.sceneBeanMap.
	 */
	private List<SceneBean> sceneBeanList = new ArrayList<SceneBean>();
	public int getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}

	/**
	 * Returns the shared instance of this fragment, set to the given section number.
	 */

	public static SettingFragment newInstance(int sectionNumber) {
		// The instance is created only on the first call; later calls reuse it and only overwrite
		// the section number, so all callers share one fragment and the last number set wins.
		if(null == fragment){
			fragment = new SettingFragment();
		}
		fragment.setSectionNumber(sectionNumber);
		return fragment;
	}

	public SettingFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	/**
	 * Tells the host it is section 1; the cast means the host must be a MainActivity, or attaching
	 * throws ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private SettingItemView uploadItem;
	private SettingItemView downloadItem;
	private SettingItemView addDeviceItem;
	private SettingItemView firmwareUpgradeItem;
	private SettingItemView alarmNotifyPhoneItem;
	private SettingItemView alarmNotNotifyPhoneItem;
	private SettingItemView openAlarmSysItem;
	private SettingItemView closeAlarmSysItem;
	private SettingItemView logoutItem;

	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Inflates the setting layout, sets an icon and text on every row except the upload row, which
	 * gets neither here, then attaches one click listener per row.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		//将布局文件(setting.xml)作为该Fragment组件的界面
		View linear = inflater.inflate(R.layout.setting, container, false);
		uploadItem = (SettingItemView) linear.findViewById(R.id.setting_upload_item);
		downloadItem = (SettingItemView)linear.findViewById(R.id.setting_download_item);
		downloadItem.setText(R.string.setting_download);
		downloadItem.setImageSrc(R.drawable.set_download);
		addDeviceItem = (SettingItemView)linear.findViewById(R.id.setting_add_device_item);
		addDeviceItem.setImageSrc(R.drawable.add_device);
		addDeviceItem.setText(R.string.setting_adddevice);
		firmwareUpgradeItem = (SettingItemView)linear.findViewById(R.id.setting_firmware_upgrade_item);
		firmwareUpgradeItem.setImageSrc(R.drawable.firmware_upgrade);
		firmwareUpgradeItem.setText(R.string.setting_firmware_upgrade);
		alarmNotifyPhoneItem = (SettingItemView)linear.findViewById(R.id.setting_alarm_to_phone_item);
		alarmNotifyPhoneItem.setImageSrc(R.drawable.alarm_to_phone);
		alarmNotifyPhoneItem.setText(R.string.setting_alarm_to_phone);
		alarmNotNotifyPhoneItem = (SettingItemView)linear.findViewById(R.id.setting_alarm_notto_phone_item);
		alarmNotNotifyPhoneItem.setImageSrc(R.drawable.not_alarm_to_phone);
		alarmNotNotifyPhoneItem.setText(R.string.setting_alarm_notto_phone);
		openAlarmSysItem = (SettingItemView)linear.findViewById(R.id.setting_open_alarm_item);
		openAlarmSysItem.setImageSrc(R.drawable.open_alarm);
		openAlarmSysItem.setText(R.string.setting_open_alarm_system);
		closeAlarmSysItem = (SettingItemView)linear.findViewById(R.id.setting_close_alarm_item);
		closeAlarmSysItem.setImageSrc(R.drawable.close_alarm);
		closeAlarmSysItem.setText(R.string.setting_close_alarm_system);
		logoutItem = (SettingItemView)linear.findViewById(R.id.setting_logout_item);
		logoutItem.setImageSrc(R.drawable.logout);
		logoutItem.setText(R.string.setting_signout);
		setItemClickable();
		uploadItem.setSettingItemClickListener(new SettingItemView.SettingItemClickListener() {
			@Override
			public void onViewclicked() {
				iLog.d(TAG,"操作：上传场景");
				// The dialog is opened first so that both the catch block and the later 0009 reply
				// have a dialog to dismiss.
				createProgressDialog(mContext.getString(R.string.setting_is_uploading));
				try {
					JSONObject jsonObj = new JSONObject();
					// command and jobID both carry 0009; refreshSettingReturnInfo matches the
					// reply on that jobID.
					jsonObj.put("command","0009");
					JSONObject nameData = new JSONObject();
					jsonObj.put("nameData","");
					SharedPreferences sp = CommonUtil.getSharedPreferences(mContext);
					// The signed-in email, or an empty string if none is stored, as after
					// sign-out.
					String userName = sp.getString("PREFS_KEY_EMAIL","");
					jsonObj.put("user", userName);
					jsonObj.put("topic", ControllApp.uuidTopic);
					// scenes is sized to the map, so index fills each slot once, in the map's
					// iteration order.
					Iterator<Map.Entry<String, SceneBean>> iterScene = ControllApp.sceneBeanMap.entrySet().iterator();
					JSONObject[] scenes = new JSONObject[ControllApp.sceneBeanMap.size()];
					int index = 0;
					while(iterScene.hasNext()){
						Map.Entry<String, SceneBean> entry = iterScene.next();
						JSONObject jsonScene = new JSONObject();
						SceneBean bean = entry.getValue();
						JSONObject[] cmds = new JSONObject[bean.getTimeLineList().size()];
						// Index 0 and the last index are skipped because every timeline list
						// starts with a "begin" node and ends with an "end" node (built in the
						// 0008 reply handler), so only real devices are sent. For begin, A, B, end
						// the array has length 4, i runs 1..2, and commands becomes [{A},{B}]. Slots 0
						// and 3 stay null.
						for(int i=1;i<cmds.length-1;i++){
							cmds[i] = new JSONObject();
							cmds[i].put("name",bean.getTimeLineList().get(i).getName());
							// Type and status are numbers turned into strings with +"", so the
							// server receives, for example, "3" rather than 3.
							cmds[i].put("type",bean.getTimeLineList().get(i).getDeviceType()+"");
							// Only the text before the first "--" is sent, so "AB--CD" sends "AB";
							// a command without "--" is sent whole.
							cmds[i].put("cmd",bean.getTimeLineList().get(i).getCommand().split("--")[0]);
							cmds[i].put("cmdName",bean.getTimeLineList().get(i).getStatus()+"");
						}
						JSONArray commands = new JSONArray();
						for(int i=1;i<cmds.length-1;i++){
							commands.put(cmds[i]);
						}
						jsonScene.put("command",commands);
						jsonScene.put("name",bean.getName());
						scenes[index] = jsonScene;
						index++;
					}
					// sceneData and each scene's command are put as JSON arrays, so they reach the
					// server as arrays and names keep their quotes and backslashes. An empty scene
					// map gives sceneData [].
					JSONArray sceneData = new JSONArray();
					for(int i=0;i<scenes.length;i++) {
						sceneData.put(scenes[i]);
					}
					jsonObj.put("sceneData",sceneData);
					jsonObj.put("jobID","0009");
					String jsonresult = jsonObj.toString();
					Log.d(TAG,"upload scene info:"+jsonresult);
					// Published to the user's uuidTopic; the reply is handled by the 0009 branch
					// of refreshSettingReturnInfo.
					MqttService.send("APP_KEY_PLACEHOLDER", ControllApp.uuidTopic,
							jsonresult.getBytes(), mContext, 1);
					// Fallback timeout: the dialog closes after 5000 ms even if no reply arrives.
					dismissDialogAfter(5000);
				}catch(Exception e){
					iLog.e(TAG,"error:"+e.getMessage());
					if(loadingDialog!=null)
						loadingDialog.dismiss();
				}
			}
		});
		downloadItem.setSettingItemClickListener(new SettingItemView.SettingItemClickListener(){

			@Override
			public void onViewclicked() {
				// Requests the stored scenes. Only user, topic and jobID 0008 are sent; the reply
				// is parsed and saved in refreshSettingReturnInfo.
				createProgressDialog(mContext.getString(R.string.setting_is_downloading));
				try {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("command","0008");
					SharedPreferences sp = CommonUtil.getSharedPreferences(mContext);
					String userName = sp.getString("PREFS_KEY_EMAIL","");
					jsonObj.put("user",userName);
					jsonObj.put("topic",ControllApp.uuidTopic);
					jsonObj.put("jobID","0008");

					String jsonresult = jsonObj.toString();
					iLog.d(TAG,"scene download cmd:"+jsonresult);
					iLog.d(TAG,"begin to download scene info...");
					MqttService.send("APP_KEY_PLACEHOLDER", ControllApp.uuidTopic,
							jsonresult.getBytes(), mContext, 1);
					dismissDialogAfter(5000);
				}catch(Exception e){
					e.printStackTrace();
					if(loadingDialog!=null)
						loadingDialog.dismiss();
				}
			}
		});
		addDeviceItem.setSettingItemClickListener(new SettingItemView.SettingItemClickListener() {
			@Override
			public void onViewclicked() {
				createProgressDialog(mContext.getString(R.string.setting_adding_device));
				// One TCP request goes to each ControllBean; a failure for one device is logged,
				// and the loop moves on to the next.
				Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry<String, ControllBean> entry = iter.next();
					ControllBean val = entry.getValue();
					try {
						TcpManager.getInstance(mContext).sendToServer("01","0001","00","0000000000000000",null,val);
						iLog.d(TAG,"操作：添加设备");
					}catch(Exception e){
						e.printStackTrace();
						if(loadingDialog!=null)
						loadingDialog.dismiss();
					}
					// Scheduled once per device, so n devices give n timeouts. With no devices, no
					// timeout is set and the dialog stays until it is cancelled or a 0001 reply
					// arrives.
					dismissDialogAfter(5000);
				}
			}
		});
		firmwareUpgradeItem.setSettingItemClickListener(new SettingItemView.SettingItemClickListener() {
			@Override
			public void onViewclicked() {
				iLog.d(TAG,"replaceCurrentFrament firewareUpgradeFragment");
				// Swaps in the firmware upgrade fragment through MainActivity, so mContext must be
				// that activity.
				FirewareUpgradeFragment firewareUpgradeFragment =
						FirewareUpgradeFragment.newInstance(Constants.MENU_ID_FIREWARE_UPGRADE);
				((MainActivity)mContext).replaceCurrentFrament(firewareUpgradeFragment,mContext.getString(R.string.firewaretitle));
			}
		});
		// 注册到手机接口
		alarmNotifyPhoneItem.setSettingItemClickListener(new SettingItemView.SettingItemClickListener() {
			@Override
			public void onViewclicked() {
				createProgressDialog(mContext.getString(R.string.setting_registering_alarm));
				try{
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("command","0016");
					// The token and the publish topic are both "android" plus uuidTopic, unlike
					// the scene requests, which publish to uuidTopic itself. Only this request
					// carries clientId.
					jsonObj.put("token","android"+ControllApp.uuidTopic);
					iLog.d(TAG,"clientId:"+ControllApp.clientId);
					jsonObj.put("clientId",ControllApp.clientId);
					SharedPreferences sp = CommonUtil.getSharedPreferences(mContext);
					String userName = sp.getString("PREFS_KEY_EMAIL","");
					jsonObj.put("user",userName);
					jsonObj.put("topic",ControllApp.uuidTopic);
					jsonObj.put("jobID","0016");
					String jsonresult = jsonObj.toString();
					iLog.d(TAG,"alarm to phone:"+jsonresult);
					MqttService.send("APP_KEY_PLACEHOLDER", "android"+ControllApp.uuidTopic,
							jsonresult.getBytes(), mContext, 1);
					dismissDialogAfter(5000);
				}catch(Exception e){
					e.printStackTrace();
					if(loadingDialog!=null)
						loadingDialog.dismiss();
				}
			}
		});
		// 解除注册到手机接口
		alarmNotNotifyPhoneItem.setSettingItemClickListener(new SettingItemView.SettingItemClickListener(){
			@Override
			public void onViewclicked() {
				createProgressDialog(mContext.getString(R.string.setting_unRegistering_alarm));
				try{
					JSONObject jsonObj = new JSONObject();
					// Same shape as the register request but without clientId; the 0015 reply
					// counts only "2" as success.
					jsonObj.put("command","0015");
					jsonObj.put("token","android"+ControllApp.uuidTopic);
					SharedPreferences sp = CommonUtil.getSharedPreferences(mContext);
					String userName = sp.getString("PREFS_KEY_EMAIL","");
					jsonObj.put("user",userName);
					jsonObj.put("topic",ControllApp.uuidTopic);
					jsonObj.put("jobID","0015");
					String jsonresult = jsonObj.toString();
					MqttService.send("APP_KEY_PLACEHOLDER", "android"+ControllApp.uuidTopic,
							jsonresult.getBytes(), mContext, 1);
					dismissDialogAfter(5000);
				}catch(Exception e){
					e.printStackTrace();
					if(loadingDialog!=null)
						loadingDialog.dismiss();
				}
			}
		});
		openAlarmSysItem.setSettingItemClickListener(new SettingItemView.SettingItemClickListener() {
			@Override
			public void onViewclicked() {
				// No dialog is shown here. One request goes to each device, and each 0005 reply
				// only shows a toast.
				Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry<String, ControllBean> entry = iter.next();
					ControllBean val = entry.getValue();
					TcpManager.getInstance(mContext).sendToServer("01","0005","00","0000000000000000",null,val);
				}
				iLog.d(TAG,"操作：打开报警系统");
			}
		});
		closeAlarmSysItem.setSettingItemClickListener(new SettingItemView.SettingItemClickListener(){
			@Override
			public void onViewclicked() {
				Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry<String, ControllBean> entry = iter.next();
					ControllBean val = entry.getValue();
					// Mirrors the open handler with 0006; each 0006 reply shows a toast and closes
					// no dialog.
					TcpManager.getInstance(mContext).sendToServer("01","0006","00","0000000000000000",null,val);
					iLog.d(TAG,"操作：关闭报警系统");
				}
			}
		});
		logoutItem.setSettingItemClickListener(new SettingItemView.SettingItemClickListener(){
			@Override
			public void onViewclicked() {
				// commit writes the cleared login flag, email and password before returning, so
				// they are stored before LoginActivity starts.
				Toast.makeText(mContext, mContext.getString(R.string.setting_signout), Toast.LENGTH_SHORT).show();
				SharedPreferences sp = CommonUtil.getSharedPreferences(mContext);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("PREFS_KEY_ISLOGIN", false);
				editor.putString("PREFS_KEY_EMAIL", "");
				editor.putString("PREFS_KEY_PASS", "");
				editor.commit();
				Intent intent = new Intent(mContext,LoginActivity.class);
				mContext.startActivity(intent);
				((Activity) mContext).finish();
				// finish only schedules the end of the activity, so these in-memory resets still
				// run after it.
				ControllApp.plugBeanMap.clear();
				ControllApp.isUserOnLine = false;
			}
		});
		return linear;

	}
	private void setItemClickable(){
		uploadItem.setClickable(true);
		downloadItem.setClickable(true);
		addDeviceItem.setClickable(true);
		firmwareUpgradeItem.setClickable(true);
		alarmNotifyPhoneItem.setClickable(true);
		alarmNotNotifyPhoneItem.setClickable(true);
		openAlarmSysItem.setClickable(true);
		closeAlarmSysItem.setClickable(true);
		logoutItem.setClickable(true);
	}
	/**
	 * Handles one reply chosen by jobId and ignores unknown ids. UI work is posted to a Handler
	 * bound to the calling thread's Looper. Replies 0009, 0008, 0016, 0015 and 0001 dismiss
	 * loadingDialog; 0005 and 0006 only show a toast.
	 */
	public void refreshSettingReturnInfo(String jobId,final String data){
		iLog.d(TAG,"Refresh mqtt return info,jobId:"+jobId);
		if("0009".equals(jobId)){
			iLog.d(TAG,jobId+"return content from mqtt:"+data);
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
					Toast.makeText(mContext,mContext.getString(R.string.setting_upload_success),Toast.LENGTH_SHORT).show();
				}
			});
		}else if ("0008".equals(jobId)){
			iLog.d(TAG,"scene info  from mqtt:"+data);
			iLog.d(TAG,"Begin to parse secne info...");
			try{
				// Expects {"data":[...]}. Each scene is rebuilt as a begin node, one TimeLine per
				// device in order, then an end node, which is the shape the upload loop relies on
				// when it skips the first and last entries.
				sceneBeanList.clear();
				JSONObject jsonResult = new JSONObject(data);
				JSONArray jsonArray = jsonResult.getJSONArray("data");
				// A first data element of "0" means the server has no scenes. Otherwise element 0
				// must be the array of scenes, or a JSONException ends parsing with the dialog
				// still open until the dismissDialogAfter timeout.
				if(!jsonArray.getString(0).equals("0")) {
					JSONArray jsonSubArray = (JSONArray) jsonArray.get(0);
					iLog.d(TAG, "scene count:" + jsonSubArray.length());
					for(int i=0;i<jsonSubArray.length();i++) {
						SceneBean sceneBean = new SceneBean();
						JSONObject singleScene = jsonSubArray.getJSONObject(i);
						sceneBean.setName(singleScene.getString("name"));
						JSONArray deviceArray = singleScene.getJSONArray("command");
						iLog.d(TAG, "scene:" + singleScene.getString("name") + " has " + deviceArray.length() + "devices");
						//创建头节点
						List<TimeLine> tempTimeLineList = new ArrayList<>();
						TimeLine headTimeLine = new TimeLine();
						headTimeLine.setName("begin");
						headTimeLine.setBegin(true);
						headTimeLine.setIcon(R.drawable.delay);
						tempTimeLineList.add(headTimeLine);
						//创建所有设备
						if(deviceArray.length() > 0) {
							for(int j=0;j<deviceArray.length();j++) {
								JSONObject jsonDevice = deviceArray.getJSONObject(j);
								TimeLine timeLine = new TimeLine();
								timeLine.setCommand(jsonDevice.getString("cmd"));
								timeLine.setDeviceType(jsonDevice.getInt("type"));
								timeLine.setName(jsonDevice.getString("name"));
								timeLine.setStatus(jsonDevice.getInt("cmdName"));
								// The icon is looked up from the device type that was just set.
								timeLine.setIcon(CommonUtil.getDeviceResourceByType(timeLine.getDeviceType()));
								tempTimeLineList.add(timeLine);
							}
						}
						//创建尾节点
						TimeLine endTimeLine = new TimeLine();
						endTimeLine.setName("end");
						endTimeLine.setEnd(true);
						endTimeLine.setIcon(R.drawable.add);
						tempTimeLineList.add(endTimeLine);
						sceneBean.setTimeLineList(tempTimeLineList);
						sceneBeanList.add(sceneBean);
					}
					// The map is replaced only after every scene has parsed, so a JSONException
					// partway through leaves the old scenes in place. Scenes are keyed by getId(),
					// and if two share an id the later one wins.
					ControllApp.sceneBeanMap.clear();
					for(int i=0;i<sceneBeanList.size();i++){
						ControllApp.sceneBeanMap.put(sceneBeanList.get(i).getId(), sceneBeanList.get(i));
					}
					CommonUtil.saveSceneBeanMap(ControllApp.sceneBeanMap);
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							loadingDialog.dismiss();
							Toast.makeText(mContext,mContext.getString(R.string.setting_download_success),Toast.LENGTH_SHORT).show();
						}
					});
				}else{
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							loadingDialog.dismiss();
							Toast.makeText(mContext,mContext.getString(R.string.setting_download_scene_error),Toast.LENGTH_SHORT).show();
						}
					});
				}
			}catch (JSONException e){
				iLog.d(TAG,"json parse error:"+e.getMessage());
			}
		}else if("0016".equals(jobId)){
			try{
				JSONObject jsonObj = new JSONObject(data);
				JSONArray array = jsonObj.getJSONArray("data");
				// "1" shows the success text and "0" the failure text; any other value leaves info
				// empty, so the toast is blank.
				final String result = array.getString(0);
				String info="";
				if(result.equals("1")) {
					info = mContext.getString(R.string.setting_register_alarm_success);
				}
				if(result.equals("0")){
					info = mContext.getString(R.string.setting_register_alarm_fail);
				}
				final String final_info = info;
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						Toast.makeText(mContext,final_info,Toast.LENGTH_SHORT).show();
					}
				});
			}catch (JSONException e){
				iLog.d(TAG,"json parse error:"+e.getMessage());
			}
		}else if("0015".equals(jobId)){
			try{
				JSONObject jsonObj = new JSONObject(data);
				JSONArray array = jsonObj.getJSONArray("data");
				// "2" is the only success value; every other value shows the failure text.
				String result = array.getString(0);
				String info = mContext.getString(R.string.setting_cancel_alarm_fail);
				if(result.equals("2")){
					info = mContext.getString(R.string.setting_cancel_alarm_success);
				}
				final String final_info = info;
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						Toast.makeText(mContext,final_info,Toast.LENGTH_SHORT).show();
					}
				});
			}catch (JSONException e){
				iLog.d(TAG,"json parse error:"+e.getMessage());
			}
		}else if("0005".equals(jobId)){
			// For 0005, 0006 and 0001, data is the raw reply string, not JSON, and only an exact
			// "01" counts as success.
			String info = mContext.getString(R.string.setting_open_alarm_sys_fail);
			if(data.equals("01")){
				info = mContext.getString(R.string.setting_open_alarm_sys_success);
			}
			final String final_info = info;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext,final_info,Toast.LENGTH_SHORT).show();
				}
			});
		}else if("0006".equals(jobId)){
			String info = mContext.getString(R.string.setting_close_alarm_sys_fail);
			if(data.equals("01")){
				info = mContext.getString(R.string.setting_close_alarm_sys_success);
			}
			final String final_info = info;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext,final_info,Toast.LENGTH_SHORT).show();
				}
			});
		}else if("0001".equals(jobId)){
			String info = mContext.getString(R.string.setting_add_device_fail);
			if(data.equals("01")){
				info = mContext.getString(R.string.setting_add_device_success);
			}
			final String final_info = info;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
					Toast.makeText(mContext,final_info,Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	/**
	 * Reads loadingDialog when the delay ends, so it dismisses whichever dialog is current then,
	 * which can be a newer one than the caller opened.
	 */
	private void dismissDialogAfter(int ms){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingDialog.dismiss();
			}
		}, ms);
	}
	private LoadingDialog loadingDialog;
	/**
	 * Replaces the loadingDialog field with a new dialog and appends "..." to msg. Back can cancel
	 * it, but a touch outside cannot.
	 */
	private void createProgressDialog(String msg) {
		loadingDialog = new LoadingDialog(mContext,R.style.loading_dialog,msg+"...");
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}
}
