/*
 * Lists saved scenes as rows with a name, a picture and a delete button that appears only while
 * the scene is being edited. A tap on a row is passed to the optional CustomClickListener with
 * that row's SceneBean. After a confirmed delete, the scene is removed from both the adapter's
 * list and ControllApp.sceneBeanMap by its id, the list refreshes, and the map is saved through
 * CommonUtil.
 */
package com.telmemex.isuper.quickcontrol.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.bean.SceneBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.view.RoundedImageView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SceneListAdapter extends BaseAdapter {

    /**
     * Held by reference, so a delete here also shrinks the caller's list.
     */
    private List<SceneBean> sceneList;
    private Context context;
    private CustomClickListener customClickListener;
    private String TAG = "SceneListAdapter";
    ExecutorService pool = Executors.newFixedThreadPool(1);
    public SceneListAdapter(List<SceneBean> sceneList, Context context) {
          this.sceneList = sceneList;
          this.context = context;
    }

      public CustomClickListener getCustomClickListener() {
          return customClickListener;
      }

    public void setCustomClickListener(CustomClickListener customClickListener) {
          this.customClickListener = customClickListener;
      }

    @Override
    public int getCount() {
          // Unlike a null-safe count, this needs a non-null list from the constructor.
          return sceneList.size();
    }

    @Override
    public Object getItem(int i) {
          return sceneList.get(i);
    }

    @Override
    public long getItemId(int i) {
          return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
          SceneHolder sceneHolder;
          if (view == null) {
              // Inflated without a parent, so the root layout parameters of scene_item are not
              // applied.
              view = ((Activity) context).getLayoutInflater().inflate(
                      R.layout.scene_item, null);
              sceneHolder = new SceneHolder();
              sceneHolder.deleteButton = (ImageView) view.findViewById(R.id.deleteButton);
              sceneHolder.imageView = (RoundedImageView) view.findViewById(R.id.imageView);
              sceneHolder.name = (TextView) view.findViewById(R.id.name);
              view.setTag(sceneHolder);
          } else {
              sceneHolder = (SceneHolder) view.getTag();
          }
          final TextView nameText = sceneHolder.name;
          final ImageView imageView = sceneHolder.imageView;
          final ImageView deleteButton = sceneHolder.deleteButton;

          // Skips binding when the position is past the end of the list, leaving the recycled view
          // unchanged.
          if (sceneList.size() > position) {
              final SceneBean sceneBean = sceneList.get(position);
              nameText.setText(sceneBean.getName());
              // GONE rather than INVISIBLE, so the button takes no space outside editing mode.
              if(sceneBean.isEditting()){
                  deleteButton.setVisibility(View.VISIBLE);
              }else {
                  deleteButton.setVisibility(View.GONE);
              }


              // The listener is set again on every bind, so a recycled button acts on the row it
              // now shows.
              deleteButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      AlertDialog.Builder builder = new AlertDialog.Builder(context);
                      builder.setTitle(R.string.warning).setMessage(
                              R.string.scene_delete_msg);
                      builder.setNegativeButton(R.string.cancelButton,
                              new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog,
                                                      int which) {
                                  }
                              });
                      builder.setNeutralButton(
                              R.string.deleteButton,
                              new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog,
                                                      int which) {
                                      // The bean is read before removal so that its id can remove
                                      // the matching map entry; this keeps the list and the map in
                                      // step.
                                      SceneBean bean = sceneList.get(position);
                                      sceneList.remove(position);
                                      ControllApp.sceneBeanMap.remove(bean.getId());
                                      notifyDataSetChanged();
                                      // Saves right after the refresh, so the deletion is stored
                                      // without a separate save step.
                                      CommonUtil.saveSceneBeanMap(ControllApp.sceneBeanMap);
                                  }
                              });
                      builder.show();
                  }
              });
              // Loads the picture from the bean's picurl into the row image on every bind.
              CommonUtil.setBitmap(context, sceneBean.getPicurl(), imageView);
              // The adapter has no default tap action; if no listener is set, a tap does nothing.
              view.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {

                      if (customClickListener != null) {
                          customClickListener.onClick(v, sceneBean);
                      }

                  }
              });
          }

          return view;
    }

      /**
       * Caches the three child views in the row's tag so rebinds skip findViewById.
       */
      class SceneHolder {
          public RoundedImageView imageView;
          public TextView name;
          public ImageView deleteButton;
      }


    /**
     * Of its three methods, only onClick is called by this adapter.
     */
    public interface CustomClickListener {
        // 定义接口方法
        void onClick(View view, SceneBean sceneBean);
        void singlePlugChanged(String msg);
        /** 组名称被修改了 */
        void groupNameChanged(String msg);
    }
}
