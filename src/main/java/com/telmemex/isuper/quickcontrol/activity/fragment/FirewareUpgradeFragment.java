/*
 * Queries and upgrades firmware on every controller in ControllApp.controllBeanMap through
 * TcpManager. Building the view shows a loading dialog and sends each controller a "1005" command.
 * Tapping upgrade sends "1004" to each controller. Replies arrive through refreshVersion, which
 * shows current and latest versions, and updateVersion, which shows a toast with the outcome. One
 * handler times out each dialog after 5 seconds, and a new timer replaces any pending one.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;
import com.telmemex.isuper.quickcontrol.view.LoadingDialog;

import java.util.Iterator;
import java.util.Map;

public class FirewareUpgradeFragment extends BaseFragment{

	private TextView lastVersion;
	private TextView curr_version;
	private TextView versionInfo;
	private Button upgrade_version;
	
	private LoadingDialog loadingDialog;
	/**
	 * Used only for dialog timeouts, so clearing all its callbacks affects nothing else.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Set from getActivity in onCreate; used for resources, TcpManager calls and toasts.
	 */
	private Context mContext;
	
	private static final String TAG = "FirewareUpgradeFragment";
	
	private static final String ARG_SECTION_NUMBER = "section_number";

	public static FirewareUpgradeFragment fragment=null;
	
	/**
	 * Returns one shared instance, created on the first call.
	 */
	public static FirewareUpgradeFragment newInstance(int sectionNumber){

		if(fragment == null){
			fragment = new FirewareUpgradeFragment();

		}
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext = getActivity();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fireware_upgrade, container,false);
		lastVersion = (TextView)v.findViewById(R.id.last_version);
		curr_version = (TextView)v.findViewById(R.id.curr_version);
		versionInfo = (TextView)v.findViewById(R.id.version_info);
		upgrade_version = (Button)v.findViewById(R.id.update_version);
		curr_version.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		
		});
		
		// Tapping the latest-version label does the same as the upgrade button.
		lastVersion.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				createProgressDialog(FirewareUpgradeFragment.this.mContext.getResources().getString(R.string.fireware_is_upgrading));
				sendVersionUpdateCmd();
				dismissDialogAfter(5000);
			}
		});
		
		upgrade_version.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				createProgressDialog(FirewareUpgradeFragment.this.mContext.getResources().getString(R.string.fireware_is_upgrading));
				sendVersionUpdateCmd();
				dismissDialogAfter(5000);	
			}
		});
		
		// Stays hidden until a reply flagged "01" reports a newer version.
		lastVersion.setVisibility(View.GONE);
		versionInfo.setVisibility(View.INVISIBLE);
		
		// Each controller gets the same query; with an empty map nothing is sent, and only the
		// 5-second timer closes the dialog.
		createProgressDialog(mContext.getResources().getString(R.string.fireware_is_checking_version));
		Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ControllBean> entry = iter.next();
			ControllBean val = entry.getValue();
			TcpManager.getInstance(mContext).sendToServer("03", "1005", "00", "0000000000000000", null, val);
			iLog.d(TAG, "get version number");
		}
		
		dismissDialogAfter(5000);
		
		return v;
	}
	
	public void sendVersionUpdateCmd(){
		Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ControllBean> entry = iter.next();
			ControllBean val = entry.getValue();
			TcpManager.getInstance(mContext).sendToServer("03", "1004", "00", "0000000000000000", null, val);
			iLog.d(TAG, "send version update cmd");
		}
	}

	/**
	 * Must run on the UI thread, since it sets view text directly. The first two characters of
	 * data are a flag. For "01", characters 2 to 10 hold the current version and the rest the
	 * latest. Each version splits into a 4-character major part and a minor part, e.g. "00010002"
	 * becomes hex2Integer("0001") + "." + hex2Integer("0002"). Data shorter than 10 characters
	 * makes substring throw.
	 */
	public void refreshVersion(String jobId,final String data) {
		iLog.d(TAG, "version info:"+data);
		new Handler().post(new Runnable(){
			@Override
			public void run() {
				loadingDialog.dismiss();
			}
		});
	
		 if((data.substring(0, 2)).equals("01")){
			 lastVersion.setVisibility(View.VISIBLE);
			 versionInfo.setVisibility(View.INVISIBLE);
			 upgrade_version.setVisibility(View.VISIBLE);
			 
			 String hexCurrVersion = data.substring(2, 10);
			 String hexLastVersion = data.substring(10);
			 
			 curr_version.setText( 
					 mContext.getResources().getString(R.string.fireware_curr_version)
					 + CommonUtil.hex2Integer(hexCurrVersion.substring(0, 4))
					 +"."+ CommonUtil.hex2Integer(hexCurrVersion.substring(4))
					 );
			 
			 lastVersion.setText(
					 mContext.getResources().getString(R.string.fireware_latest_version)
					 + CommonUtil.hex2Integer(hexLastVersion.substring(0, 4))
					 +"."+ CommonUtil.hex2Integer(hexLastVersion.substring(4))
					 );
		 }else{
			 // Any other flag means no newer version: only the current version is shown, and
			 // versionInfo is made visible.
			 lastVersion.setVisibility(View.GONE);
			 String hexVersion = data.substring(2);
			 curr_version.setText(
					 mContext.getResources().getString(R.string.fireware_curr_version)
					 + CommonUtil.hex2Integer(hexVersion.substring(0, 4))
					 +"."+ CommonUtil.hex2Integer(hexVersion.substring(4))
					 );
			 versionInfo.setVisibility(View.VISIBLE);
		 }
	}
		  
	/**
	 * "01" reports success, "00" failure, and any other value that no upgrade is needed. Each
	 * branch dismisses the current loading dialog on the calling thread's looper first.
	 */
	public void updateVersion(String data){
		if(data.equals("01")){
			//version update ok
			new Handler().post(new Runnable(){
				@Override
				public void run() {
					loadingDialog.dismiss();
					Toast.makeText(mContext, FirewareUpgradeFragment.this.mContext.getResources().getString(R.string.fireware_upgrade_success) , Toast.LENGTH_SHORT).show();
				}
			});
		} else if(data.equals("00")){
			new Handler().post(new Runnable(){
				@Override
				public void run() {
					loadingDialog.dismiss();
					Toast.makeText(mContext, FirewareUpgradeFragment.this.mContext.getResources().getString(R.string.fireware_upgrade_fail) , Toast.LENGTH_SHORT).show(); 
				}
			});
		} else { 
			new Handler().post(new Runnable(){
				@Override
				public void run() {
					loadingDialog.dismiss();
					Toast.makeText(mContext, FirewareUpgradeFragment.this.mContext.getResources().getString(R.string.fireware_no_need_upgrade), Toast.LENGTH_SHORT).show(); 
				}
			});
		}
	}
	
	/**
	 * The field always points to the newest dialog, so timers and replies dismiss that one. It can
	 * be cancelled with back but not by touching outside it.
	 */
	private void createProgressDialog(String msg) {
		  loadingDialog = new LoadingDialog(mContext,R.style.loading_dialog,msg+"...");
		  
		  loadingDialog.setCancelable(true);
		  loadingDialog.setCanceledOnTouchOutside(false);  
		  loadingDialog.show(); 
	}
	
	/**
	 * Dismisses the dialog when the delay ends. An earlier request's timer is dropped, so each new
	 * dialog gets its whole delay.
	 */
	private void dismissDialogAfter(int ms){
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				if(loadingDialog!=null){
					loadingDialog.dismiss();
				}
			}
		},ms);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// no timer may dismiss a dialog after the screen is gone
		handler.removeCallbacksAndMessages(null);
	}
}
