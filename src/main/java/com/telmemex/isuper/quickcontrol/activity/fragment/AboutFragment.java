/*
 * Builds the about screen from the about layout and exposes four tappable rows. When attached, it
 * reports section index 6 to the hosting MainActivity. newInstance hands back one shared static
 * instance, overwriting its section number on every call.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;

public class AboutFragment extends BaseFragment{

	private static final String TAG = "AboutFragment";
	private static final String ARG_SECTION_NUMBER = "section_number";
	
	private int sectionNumber;
		
	/**
	 * Shared across callers: newInstance creates this once and keeps returning it, so two callers
	 * never hold different about fragments.
	 */
	public static AboutFragment fragment = null;
	private TextView versionUpdate;
	private TextView functionIntroduction;
	private TextView systemNotification;
	private TextView helpFeedback;
	private ProgressDialog pd;
	
	/**
	 * Any message, whatever its what or arguments, dismisses the dialog held in pd; the handler
	 * binds to the looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.dismiss();
		}
	};
	
	//return this memory instance
	public static AboutFragment newInstance(int sectionNumber){
		// Lazily created only on the first call; newInstance(3) followed by newInstance(5) returns
		// the same object, now with section number 5.
		if(fragment == null){
			fragment = new AboutFragment();
		}
		
		fragment.setSectionNumber(sectionNumber);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The host is cast to MainActivity, so attaching to any other activity type throws
	 * ClassCastException before the section index is reported.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(6);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View linear = inflater.inflate(R.layout.about, container, false);
		versionUpdate = (TextView)linear.findViewById(R.id.about_version_update);
		versionUpdate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		
		functionIntroduction = (TextView)linear.findViewById(R.id.about_function_introduction);
		functionIntroduction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
			}
		});
		
		systemNotification = (TextView)linear.findViewById(R.id.about_system_notification);
		systemNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		helpFeedback = (TextView)linear.findViewById(R.id.about_help_feedback);
		helpFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
			}
		});
		return linear;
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
	
	public int getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}
}
