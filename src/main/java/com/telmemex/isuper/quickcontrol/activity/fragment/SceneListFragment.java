/*
 * Shows the stored scenes in a grid and opens the scene editor for one scene or for a new one.
 * onCreateView copies the values of ControllApp.sceneBeanMap into scene_list, clears their editing
 * flag and hands the list to SceneListAdapter. Tapping a scene opens the shared SceneFragment in
 * show mode; the add button opens it in add mode while fewer than MAX_SCENE_COUNT scenes are
 * listed. Each opened SceneFragment is linked back to this one and calls notifyData, which updates
 * the list and map, saves the map and prunes the files dir. setListEdit switches the editing flag
 * of every listed scene.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.adapter.SceneListAdapter;
import com.telmemex.isuper.quickcontrol.bean.SceneBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.iLog;
import com.telmemex.isuper.quickcontrol.view.InnerGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SceneListFragment extends BaseFragment implements Serializable {

	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Single shared instance handed out by newInstance.
	 */
	public static SceneListFragment fragment = null;

	private static final String TAG = "SceneListFragment";

	/**
	 * Upper limit for the add button; at this count it shows a toast naming the limit instead of
	 * opening the editor.
	 */
	private static final int MAX_SCENE_COUNT = 6;

	public SceneListFragment() {
	}

	private int sectionNumber = 0;
	/**
	 * Rebuilt from the map each time the view is created; notifyData appends to it.
	 */
	private List<SceneBean> scene_list = new ArrayList<SceneBean>();

	
	private SceneListAdapter sceneListAdapter ;
	
	public int getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}

	/**
	 * Returns the shared instance of this fragment, configured for the given section number.
	 */
	public static SceneListFragment newInstance(int sectionNumber) {
		// The same object is returned on each call; only its section number changes.
		if (fragment == null) {
			fragment = new SceneListFragment();
		}
		fragment.setSectionNumber(sectionNumber);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View linear = inflater.inflate(R.layout.scenelist, container, false);
		InnerGridView grid = (InnerGridView) linear.findViewById(R.id.sceneList);
		
			// Cleared first so that recreating the view does not add the map's scenes on top of
			// the previous ones.
			scene_list.clear();
			Iterator<Map.Entry<String, SceneBean>> iter = ControllApp.sceneBeanMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, SceneBean> entry = iter.next();
				@SuppressWarnings("unused")
				String key = entry.getKey();
				SceneBean val = entry.getValue();
				// Editing mode is switched off for every scene each time the grid is rebuilt.
				val.setEditting(false);
				if (val != null) {
					scene_list.add(val);
				}
			}
			 sceneListAdapter = new SceneListAdapter(scene_list, mContext);
			grid.setAdapter(sceneListAdapter);
			sceneListAdapter.setCustomClickListener(new SceneListAdapter.CustomClickListener() {

				@Override
				public void groupNameChanged(String name) {

				}

				

				@Override
				public void singlePlugChanged(String deviceClick) {

				}

				@Override
				public void onClick(View v, SceneBean sceneBean) {
					iLog.d(TAG, "replaceCurrentFrament SceneEditFragment");
					// MENU_ID_SCENEEDIT (show) and MENU_ID_SCENEADD (add) are the section numbers SceneFragment
					// reports on attach.
					SceneFragment sceneEditFragment = SceneFragment.newInstance(Constants.MENU_ID_SCENEEDIT,SceneFragment.SCENE_MODE_SHOW,sceneBean);
					sceneEditFragment.setSceneListFragment(SceneListFragment.this);
					((MainActivity) mContext).replaceCurrentFrament(sceneEditFragment, mContext.getString(R.string.sceneedittitle));
				}

			});
		Button add = (Button) linear.findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Compares against the listed count: with 5 scenes a sixth can be added, with 6
				// the toast appears.
				if(scene_list.size()<MAX_SCENE_COUNT){
					iLog.d(TAG, "replaceCurrentFrament SceneAddFragment");
					SceneFragment sceneAddFragment = SceneFragment.newInstance(Constants.MENU_ID_SCENEADD,SceneFragment.SCENE_MODE_ADD,null);
					sceneAddFragment.setSceneListFragment(SceneListFragment.this);
					((MainActivity) mContext).replaceCurrentFrament(sceneAddFragment, mContext.getString(R.string.sceneaddtitle));
				}else{
					// The message is built from two strings with the limit between them.
					Toast.makeText(mContext, mContext.getString(R.string.scenelist_add_max)+ MAX_SCENE_COUNT +mContext.getString(R.string.scenelist_delete_then_add), Toast.LENGTH_SHORT).show();
					
				}
			}
		});
		return linear;
	}

	

	/**
	 * Sets every listed scene's editing flag and redraws the grid; sceneListAdapter exists only
	 * after onCreateView has run.
	 */
	public void setListEdit(boolean edit) {
		if (scene_list != null) {
			for (int i = 0; i < scene_list.size(); i++) {
				SceneBean sceneBean = scene_list.get(i);
				sceneBean.setEditting(edit);
			}
			sceneListAdapter.notifyDataSetChanged();
		}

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
	
	public void notifyData(SceneBean sceneBean){
		if(sceneBean != null){
			if(scene_list != null){
				scene_list.add(sceneBean);
			}
			// Keyed by the scene's id, so an id already in the map gets its entry replaced.
			ControllApp.sceneBeanMap.put(sceneBean.getId(), sceneBean);
		}
		if(sceneListAdapter != null){
			sceneListAdapter.notifyDataSetChanged();
		}
		
		// files still in use; everything else in the files dir gets deleted
		HashSet<String> files = new HashSet<String>();
		if(scene_list != null){
			for(int i = 0;i < scene_list.size();i++){
				// Each listed scene's picture name is kept, along with the three .obj list files.
				files.add(scene_list.get(i).getPicurl());
			}
			files.add("scenelist.obj");
			files.add("pluglist.obj");
			files.add("timerlist.obj");
		}
		// Saves the map first, then removes from the files dir whatever the set does not name.
		CommonUtil.saveSceneBeanMap(ControllApp.sceneBeanMap);
		CommonUtil.deleteNoneUseFile(files,mContext.getFilesDir());
		
	}
	

}
