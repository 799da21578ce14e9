/*
 * Edits one scene: its picture, its name and its timeline list, which is shown in a list through
 * SceneEditAdapter. newInstance reuses one static instance and sets its section number, mode and
 * scene before it is shown. In add mode onCreateView builds a new scene with begin and end
 * timeline entries and a time-based name; in show mode it displays the given scene. Tapping the
 * picture leads to gallery or camera, then to a crop activity whose result is shown, saved as a
 * JPEG in the files dir and stored as the scene's picture name. New scenes, renames and new
 * pictures go back to the linked SceneListFragment through notifyData.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.adapter.SceneEditAdapter;
import com.telmemex.isuper.quickcontrol.bean.SceneBean;
import com.telmemex.isuper.quickcontrol.bean.TimeLine;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SceneFragment extends BaseFragment {

	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Single shared instance handed out by newInstance; onAttach reads its section number.
	 */
	public static SceneFragment fragment = null;
	/**
	 * Values of mode: ADD makes onCreateView build a fresh scene, SHOW displays sceneBean as it
	 * was given.
	 */
	public static final int SCENE_MODE_ADD = 0;
	public static final int SCENE_MODE_SHOW = 1;


    /**
     * Request codes for startActivityForResult; together with PHOTO_REQUEST_CUT (2) they give
     * three distinct codes that onActivityResult routes on.
     */
    private final int SELECT_PICTURE = 0; 
    private final int SELECT_CAMERA = 1; 

	private static final String TAG = "SceneFragment";

	public SceneFragment() {
	}

	/**
	 * Passed to MainActivity.onSectionAttached when the fragment attaches.
	 */
	private int sectionNumber = 0;

	private List<TimeLine> timeLineList;
	private ImageView scene;
    private TextView name;
    
    /**
     * Last cropped picture, set in onActivityResult from the crop result.
     */
    Bitmap bitmap;

	/**
	 * Scene being edited; set through newInstance or setSceneBean, or replaced by a new scene in
	 * add mode.
	 */
	private SceneBean sceneBean;

	/**
	 * Told about new scenes, renames and new pictures so the list and the stored map stay in step;
	 * may be null, and each use checks it.
	 */
	private SceneListFragment sceneListFragment;

	public int getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}
	
	
	public SceneListFragment getSceneListFragment() {
		return sceneListFragment;
	}

	public void setSceneListFragment(SceneListFragment sceneListFragment) {
		this.sceneListFragment = sceneListFragment;
	}

	/**
	 * Returns the shared instance of this fragment, configured for the given section number, mode and scene.
	 */
	public static SceneFragment newInstance(int sectionNumber, int mode,SceneBean sceneBean) {
		// The same object is returned on each call, so every call overwrites the mode and scene
		// left by the previous caller.
		if (fragment == null) {
			fragment = new SceneFragment();
		}
		fragment.setSectionNumber(sectionNumber);
		fragment.mode = mode;
		fragment.sceneBean = sceneBean;
		return fragment;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// fragment is the static instance, so this reports the section number most recently set
		// through newInstance.
		if (fragment != null) {
			((MainActivity) activity).onSectionAttached(fragment.getSectionNumber());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Scratch file that a camera thumbnail is written to before cropping; saveDefaultBitmap
		// deletes and rewrites it each time.
		mPhotoPath = mContext.getFilesDir() + File.separator + "temp.jpg";
		// The crop app writes here, never over the picture it crops.
		mCropFile = new File(mContext.getExternalCacheDir(), "crop.jpg");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View linear = inflater.inflate(R.layout.sceneedit, container, false);
		scene = (ImageView) linear.findViewById(R.id.scene);
		scene.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Index 0 is the album entry and index 1 the camera entry; the handler below maps
				// which onto gallery() or camera() in that order.
				CharSequence[] items = {mContext.getString(R.string.scene_add_ablum), mContext.getString(R.string.scene_add_camera)};


				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getString(R.string.scene_add_select));
				builder.setItems(items, new DialogInterface.OnClickListener() {

				    public void onClick(DialogInterface dialog, int which) {
				    	iLog.d(TAG, "which:"+which);
				    	if(which == 0){
				    		gallery();
				    	}else{
				    		camera(); 
				    	}
				    }});

				AlertDialog choiceDialog = builder.create();
				choiceDialog.show();
				
			}
		});
		name = (TextView) linear.findViewById(R.id.name);
		name.setSelected(true);//autoscorll
		name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final EditText nameInput = new EditText(mContext);
				nameInput.setHint(mContext.getString(R.string.scene_add_newname));

				nameInput.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(100)});
				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getString(R.string.scene_add_rename)).setView(nameInput)
						.setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				builder.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = String.valueOf(nameInput.getText());
						// An empty entry changes nothing; otherwise the view, the scene and the
						// saved map all take the new name.
						if(!TextUtils.isEmpty(newName)){
							name.setText(newName);
							sceneBean.setName(newName);
							if(sceneListFragment != null){
								// notifyData puts the scene into ControllApp.sceneBeanMap under
								// its id and saves the map.
								sceneListFragment.notifyData(sceneBean);
							}
							CommonUtil.saveSceneBeanMap(ControllApp.sceneBeanMap);
						}
					}
				});
				builder.show();
				
				
			}
		});
		ListView xListView = (ListView) linear.findViewById(R.id.xListView);
		// Add mode creates the scene here, since the list's add button passes null for sceneBean
		// to newInstance.
		if(mode == SCENE_MODE_ADD){
			sceneBean = new SceneBean();
			CommonUtil.setBitmap(mContext, sceneBean .getPicurl(), scene);
			// The default name is the current time, e.g. 14:05:09 gives "140509".
			SimpleDateFormat df = new SimpleDateFormat("HHmmss");
			name.setText(df.format(new Date()));
			List<TimeLine> tempTimeLineList = new ArrayList<TimeLine>();
			
			// A new timeline holds only a begin marker followed by an end marker.
			TimeLine headTimeLine = new TimeLine();
			headTimeLine.setBegin(true);
			headTimeLine.setName(mContext.getString(R.string.timeline_begin));
			tempTimeLineList.add(0,headTimeLine);
			
			TimeLine endTimeLine = new TimeLine();
			endTimeLine.setEnd(true);
			endTimeLine.setName(mContext.getString(R.string.timeline_end));
			tempTimeLineList.add(endTimeLine);
			
			sceneBean.setTimeLineList(tempTimeLineList);
			// The name is read back from the view so the scene and the display match.
			sceneBean.setName(name.getText().toString());
			// Registers the new scene with the list and the stored map at once, before any further
			// edit.
			if(sceneListFragment != null){
				sceneListFragment.notifyData(sceneBean);
			}
			// A view made again for this screen shows the scene just added, not another new one.
			mode = SCENE_MODE_SHOW;
		}else{
			// Show mode expects sceneBean to have been set by newInstance or setSceneBean.
			CommonUtil.setBitmap(mContext, sceneBean.getPicurl(), scene);
			name.setText(sceneBean.getName());
			
		}
		
		timeLineList = sceneBean.getTimeLineList();
		SceneEditAdapter sceneEditAdapter = new SceneEditAdapter(timeLineList, mContext);
		xListView.setAdapter(sceneEditAdapter);
		return linear;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 if (requestCode == SELECT_PICTURE) { 
			 // Gallery result: the picked image's URI goes straight to crop.
			 if(resultCode == Activity.RESULT_OK && data != null){
				 Uri uri = data.getData(); 
	             crop(uri); 
			 }
	     } else if (requestCode == SELECT_CAMERA) { 
	    	 if(resultCode == Activity.RESULT_OK && data != null){
	    		 // A camera app may return a URI, or only a small bitmap in the "data" extra; that
	    		 // bitmap is written to mPhotoFile first so crop gets a file URI.
	    		 if(data.getData() != null){
	    			 Uri uri = data.getData(); 
		             crop(uri); 
	    		 }else{
					Bundle bundle = data.getExtras(); 
					if(bundle!=null){
					    Bitmap photo = (Bitmap) bundle.get("data");
					    saveDefaultBitmap(photo);
					    crop(Uri.fromFile(mPhotoFile)); 
					}else{
						// Neither a URI nor extras came back, so only a toast is shown and no crop
						// starts.
						Toast.makeText(mContext, mContext.getString(R.string.scene_take_photo), Toast.LENGTH_SHORT).show();
					}  
	    		 }
			 } 
	     }else if (requestCode == PHOTO_REQUEST_CUT) { 
	    		 if(resultCode == Activity.RESULT_OK && data != null){
	    		    // The crop intent asks for return-data, so the cropped bitmap comes back in
	    		    // the "data" extra, or, from a crop app that saved it instead, in the output file.
	    		    bitmap = data.getParcelableExtra("data"); 
	    		    if(bitmap == null){
	    		    	bitmap = BitmapFactory.decodeFile(mCropFile.getPath());
	    		    }
	    		    iLog.d(TAG, "getByteCount:"+bitmap.getByteCount());
	    		     if(scene != null){
	    		    	 scene.setImageBitmap(bitmap); 
	    		     }
	    		     
	     		     // The current time in milliseconds names the file; compressAndSaveBitmap
	     		     // writes nothing if a file of that name already exists.
	     		     String filename = String.valueOf(System.currentTimeMillis());
	     		    compressAndSaveBitmap(bitmap, filename);
	     		     
	     		     if(sceneBean != null){
	     		    	 iLog.d(TAG, "sceneBean setPicurl:"+filename);
	     		    	// Only the file name is stored, resolved against the files dir; notifyData
	     		    	// keeps files named by listed scenes when it prunes that dir.
	     		    	sceneBean.setPicurl(filename);
	     		    	if(sceneListFragment != null){
	     		    			sceneListFragment.notifyData(sceneBean);
	     		    	 }
	     		 	}
	    		 }
	    
	    } 
	 } 

	
	private void crop(Uri uri) { 
	    // Asks for a 1:1 crop scaled to 250 by 188, written to mCropFile and also returned as
	    // data; the result comes back under PHOTO_REQUEST_CUT.
	    Intent intent = new Intent("com.android.camera.action.CROP"); 
	    intent.setDataAndType(uri, "image/*");
	    intent.putExtra("crop", "true"); 
	    intent.putExtra("aspectX", 1); 
	    intent.putExtra("aspectY", 1); 
	    intent.putExtra("outputX", 250); 
	    intent.putExtra("outputY", 188);
	    intent.putExtra("scale", true); 
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCropFile)); 
	    intent.putExtra("return-data", true); 
	    intent.putExtra("outputFormat", 
	      Bitmap.CompressFormat.JPEG.toString()); 
	    intent.putExtra("noFaceDetection", true);
	    startActivityForResult(intent, PHOTO_REQUEST_CUT); 
	} 

	
	public void gallery() { 
			 Intent intent = new Intent(Intent.ACTION_PICK); 
			 intent.setType("image/*"); 
			 // The picked image comes back under SELECT_PICTURE.
			 startActivityForResult(intent, SELECT_PICTURE); 
		 } 
	 
	public void camera() { 
			 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
			 // Asks for portrait orientation; the result comes back under SELECT_CAMERA.
			 intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			 startActivityForResult(intent, SELECT_CAMERA); 
		 } 

	/**
	 * Writes rawBitmap as JPEG at quality 100 into the files dir under fileName; if that file
	 * already exists it is left as it is.
	 */
	private void compressAndSaveBitmap(Bitmap rawBitmap, String fileName) {
		File saveFile = new File(mContext.getFilesDir() + File.separator + fileName);
		if (!saveFile.exists()) {
			try {
				saveFile.createNewFile();
				FileOutputStream fileOutputStream = new FileOutputStream(saveFile);
				if (fileOutputStream != null) {
					rawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				}

				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (IOException e) {
				// An IO failure is only logged; the caller still stores fileName as the scene's
				// picture.
				e.printStackTrace();
			}
		}
	}
	
	private String mPhotoPath;
	private File mPhotoFile;
	private File mCropFile;
	
	
	/**
	 * Replaces the file at mPhotoPath with rawBitmap as PNG at quality 100, then sets mode 0775 so
	 * other users can read it; a failed createNewFile is logged and writing is still tried.
	 */
	private void saveDefaultBitmap(Bitmap rawBitmap) {
		mPhotoFile = new File(mPhotoPath);
		if (mPhotoFile.exists()) {
			mPhotoFile.delete();
		}
		try {
			mPhotoFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(mPhotoFile);
			if (fileOutputStream != null) {
				rawBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			}

			fileOutputStream.flush();
			fileOutputStream.close();
			FileUtils.setPermissions(mPhotoFile.getAbsolutePath(), 0775, -1, -1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    private final int PHOTO_REQUEST_CUT = 2; 

	/**
	 * Starts as 0, which is SCENE_MODE_ADD.
	 */
	private int mode = 0;

	public SceneBean getSceneBean() {
		return sceneBean;
	}

	/**
	 * Swaps in another scene and list fragment, refreshes the name and picture, and saves the
	 * whole scene map; with a null scene only the two links change.
	 */
	public void setSceneBean(SceneBean sceneBean,SceneListFragment sceneListFragment) {
		this.sceneBean = sceneBean;
		this.sceneListFragment = sceneListFragment;
		if (sceneBean != null) {
			timeLineList = sceneBean.getTimeLineList();
			if (name != null) {
				name.setText(sceneBean.getName());
			}
			CommonUtil.setBitmap(mContext, sceneBean.getPicurl(), scene);
			CommonUtil.saveSceneBeanMap(ControllApp.sceneBeanMap);
		}
	}
	
	
	
}
