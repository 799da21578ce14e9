package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * Base of the drawer's screens: keeps the activity it is attached to as mContext.
 */
public class BaseFragment extends Fragment {

	protected Context mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stays null until the fragment is attached.
		mContext = activity;
	}
}
