package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.adapter.MenuIdAdapter;
import com.telmemex.isuper.quickcontrol.util.iLog;

/**
 * The drawer's menu (R.array.menuids). A tap selects the entry, closes the drawer and hands the
 * position to the activity; position 0 is selected once the activity is created.
 */
public class NavigationDrawerFragment extends Fragment {
	private static final String TAG = "NavigationDrawerFragment";

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	private int mCurrentSelectedPosition = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement NavigationDrawerCallbacks, or this cast throws on attach.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.navigation_drawer,
				container, false);
		mDrawerListView.setAdapter(new MenuIdAdapter(getResources()
				.getStringArray(R.array.menuids), getActivity()));
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem(position);
			}
		});
		// When the view is made again, the row last selected is checked again.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	/**
	 * Runs after the activity's onCreate, so the activity has set everything its callback uses.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Selects the stored position again each time the activity is created, 0 the first time,
		// so the host shows a screen at once.
		selectItem(mCurrentSelectedPosition);
	}

	/**
	 * @param fragmentContainerView the drawer: this fragment's view in the activity's layout
	 * @param drawerLayout the DrawerLayout holding it
	 */
	public void setUp(View fragmentContainerView, DrawerLayout drawerLayout) {
		// Until setUp is called, a tap does not close the drawer and isDrawerOpen returns false.
		mFragmentContainerView = fragmentContainerView;
		mDrawerLayout = drawerLayout;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Each step is skipped while its target is null, so this works before the view, the drawer or
	 * the host exist.
	 */
	private void selectItem(int position) {
		iLog.d(TAG, "selectItem:" + position);
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	/**
	 * Implemented by the activity holding the drawer.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}
}
