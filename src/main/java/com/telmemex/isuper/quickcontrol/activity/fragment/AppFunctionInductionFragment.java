/*
 * Drawer screen that shows the app-functions layout. newInstance keeps one shared instance in a
 * static field and only updates its section number, so every call returns the same fragment. When
 * the fragment is attached, BaseFragment first stores the activity as mContext, and then
 * MainActivity is told that section 5 is showing.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;

/**
 * App functions screen: a text describing what the app does.
 */
public class AppFunctionInductionFragment extends BaseFragment {

	private static final String TAG = "AppFunctionInductionFragment";

	/**
	 * Set on the first newInstance call; the shown code never clears it.
	 */
	public static AppFunctionInductionFragment fragment = null;
	private int sectionNumber;

	public static AppFunctionInductionFragment newInstance(int sectionNumber) {
		if (fragment == null) {
			fragment = new AppFunctionInductionFragment();
		}
		fragment.setSectionNumber(sectionNumber);
		return fragment;
	}

	/**
	 * The cast throws ClassCastException if this fragment is attached to any activity other than
	 * MainActivity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.app_function_induction, container, false);
	}

	public int getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}
}
