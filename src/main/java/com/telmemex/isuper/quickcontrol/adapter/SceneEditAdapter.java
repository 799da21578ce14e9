/*
 * Shows a scene being edited as rows of TimeLine entries and sends the scene's commands, either
 * now or as a delayed job. The first row is a start row with special text. Rows with isBegin get a
 * delay icon and open a time picker; rows with isEnd get an add icon. Both send loops skip index 0
 * and the last index, so the list is expected to start with the begin entry and end with the end
 * entry. Picking ON in the time picker publishes a JSON job with the delay in seconds through
 * MqttService, while any other choice sends each command at once over TcpManager on a
 * single-thread pool. Device rows and the add row open a device chooser that replaces or inserts
 * an entry, and a long press on a device row offers deletion; each change refreshes the list and
 * then saves ControllApp.sceneBeanMap.
 */
package com.telmemex.isuper.quickcontrol.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.DeviceChooserDialog;
import com.telmemex.isuper.quickcontrol.activity.fragment.TimeFragment;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.bean.TimeLine;
import com.telmemex.isuper.quickcontrol.service.MqttService;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;
import com.telmemex.isuper.quickcontrol.view.CustomTimePicker;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneEditAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so the adds and removes in getView change the caller's list
     * as well.
     */
    private List<TimeLine> sceneList;
    private Context context;
    private CustomClickListener customClickListener;
    private String TAG = "SceneEditAdapter";
    private Handler handler;
    /**
     * With a single thread, each immediate send submitted here waits until the previous one has
     * finished its sends and pauses.
     */
    ExecutorService pool = Executors.newFixedThreadPool(1);

    public SceneEditAdapter(List<TimeLine> sceneList, Context context) {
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
          // A null list counts as zero rows, so the list view never asks getView for a row.
          return sceneList !=null ? sceneList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
          return sceneList.get(i);
    }

    @Override
    public long getItemId(int i) {
          // The id is the row position, so it changes whenever rows are inserted or removed.
          return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
          SceneEditHolder sceneHolder;
          // Row views are recycled; the holder stored in the tag saves a findViewById per child on
          // every rebind.
          if (view == null) {
              view = ((Activity) context).getLayoutInflater().inflate(
                      R.layout.scene_edit_item, null);
              sceneHolder = new SceneEditHolder();
              sceneHolder.name = (TextView) view.findViewById(R.id.name);
              sceneHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
              // iv_status is the image that shows the on/off switch.
              sceneHolder.iv_status = (ImageView) view.findViewById(R.id.iv_status);
              sceneHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
              sceneHolder.iv_begin = (ImageView) view.findViewById(R.id.iv_begin);
              sceneHolder.iv_end = (ImageView) view.findViewById(R.id.iv_end);
              sceneHolder.iv_icon =  (ImageView) view.findViewById(R.id.iv_icon);
              view.setTag(sceneHolder);
          } else {
              sceneHolder = (SceneEditHolder) view.getTag();
          }
          final TextView tv_name = sceneHolder.tv_name;
          final ImageView iv_status = sceneHolder.iv_status;
          final ImageView iv_begin = sceneHolder.iv_begin;
          final ImageView iv_end = sceneHolder.iv_end;
          final ImageView iv_icon = sceneHolder.iv_icon;
          // Skips binding when the position is past the end of the list, leaving the recycled view
          // as it was.
          if (sceneList.size() > position) {
              final TimeLine entry = sceneList.get(position);
              // Row 0 always shows the fixed "click to execute" text instead of the entry's own
              // name.
              if(position == 0){
                  tv_name.setText(context.getString(R.string.sceneedit_click_to_execute));
              }else {
                  tv_name.setText(entry.getName());
              }

              // Sets the device icon first; the begin and end checks below overwrite it for the
              // special rows.
              iv_icon.setBackgroundResource(CommonUtil.getDeviceResourceByType(entry.getDeviceType()));
              // The three views are made visible again because a recycled view may still have them
              // hidden from an earlier begin or end row.
              iv_begin.setVisibility(View.VISIBLE);
              iv_end.setVisibility(View.VISIBLE);
              iv_status.setVisibility(View.VISIBLE);
              if (entry.isBegin()) {
                  iv_begin.setVisibility(View.INVISIBLE);
                  iv_icon.setBackgroundResource(R.drawable.delay);
                  iv_status.setVisibility(View.INVISIBLE);
              }
              if(entry.isEnd()){
                  iv_end.setVisibility(View.INVISIBLE);
                  iv_status.setVisibility(View.INVISIBLE);
                  iv_icon.setBackgroundResource(R.drawable.add);
              }

              // Status 0 shows the off switch and every other value shows the on switch. The image
              // is also set on begin and end rows, where it is hidden.
              if(entry.getStatus() == 0){
                  iv_status.setBackgroundResource(R.drawable.off_switch);
              }else{
                  iv_status.setBackgroundResource(R.drawable.open_switch);
              }

              // entry and position are captured when the row is bound. They stay correct only
              // because every list change below calls notifyDataSetChanged, which rebinds the
              // rows.
              view.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {

                      // The host callback runs first and does not replace the built-in handling
                      // below, so both happen on each tap.
                      if (customClickListener != null) {
                          customClickListener.onClick(v, entry);
                      }
                      if(entry.isBegin()){
                          // 自定义时间选择控件
                          CustomTimePicker.OnCustomClickListener timePickerListener = new
                                  CustomTimePicker.OnCustomClickListener() {
                                      // 设置确定事件回调，传入刷新参数
                                      @Override
                                      public void sureClicked(String data) {
                                          Log.d("delay time:",data);
                                          // The picker result is split on "##" and then on ":".
                                          // For example, "01:30##ON" gives hour "01", minute "30"
                                          // and a delay of 1*3600 + 30*60 = 5400 seconds.
                                          String[] temp = data.split("##");
                                          String hour = temp[0].split(":")[0];
                                          String minute = temp[0].split(":")[1];
                                          String text;
                                          // Only the exact text "ON" schedules the delayed job;
                                          // any other value goes to the immediate send, which uses
                                          // hour and minute only for the label text.
                                          if(temp[1].equals("ON")){
                                              text = hour + context.getString(R.string.sceneedit_hour) + minute+context.getString(R.string.sceneedit_delay_open);
                                              int timeLeft = Integer.parseInt(hour)*3600+Integer.parseInt(minute)*60;
                                              // Runs on the UI thread and passes the whole list;
                                              // sendSceneCmdToMqtt itself skips the first and last
                                              // entries.
                                              sendSceneCmdToMqtt(sceneList,timeLeft);
                                          }else{
                                              text = hour + context.getString(R.string.sceneedit_hour) + minute+context.getString(R.string.sceneedit_delay_close);
                                              // The sends and the pauses between them run off
                                              // the UI thread, one run after another.
                                              pool.submit(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      sendInstantSceneCmd();
                                                  }
                                              });
                                          }
                                          // The label changes to the chosen delay text straight
                                          // away, without waiting for the send to finish.
                                          tv_name.setText(text);

                                      }
                                      // 设置取消事件回调，空实现
                                      @Override
                                      public void cancelClicked() {
                                      }
                                  };

                          // 创建控件对象，设置确认回调
                          CustomTimePicker timePicker = new CustomTimePicker(context, timePickerListener);

                          timePicker.show();

                      }else if (entry.isEnd()) {
                          // 显示设备列表。
                          DeviceChooserDialog deviceChooserDialog = new DeviceChooserDialog(context, R
                                  .style.loading_dialog2);
                          deviceChooserDialog
                                  .setOnClickListener(new DeviceChooserDialog.OnClickListener() {
                                      @Override
                                      //选中后点击确定按钮。
                                      public void onClicked(PlugBean plugBean) {
                                          CommonUtil.formatTimeLineList(sceneList);
                                          TimeLine timeLine = new TimeLine();
                                          timeLine.setDeviceType(plugBean.getDeviceType());
                                          timeLine.setName(plugBean.getName());
                                          timeLine.setId(plugBean.getId());
                                          // The stored command comes from the chosen plug and its
                                          // current status; the send methods later use only the
                                          // part before the first "--".
                                          timeLine.setCommand(TimeFragment.getONOFFMsg2(plugBean, plugBean.getStatus()));
                                          timeLine.setStatus(plugBean.getStatus());
                                          // Inserting at size-1 keeps the add row last. For
                                          // example, [begin, A, add] becomes [begin, A, new, add].
                                          sceneList.add(sceneList.size() - 1, timeLine);
                                          notifyDataSetChanged();
                                          // Saves the global scene map, not sceneList, so this
                                          // edit is stored only through whatever map entry holds
                                          // this list.
                                          CommonUtil.saveSceneBeanMap(ControllApp.sceneBeanMap);
                                      }
                                  });
                          deviceChooserDialog.show();
                      } else {
                          // 显示设备列表。
                          final DeviceChooserDialog deviceChooserDialog = new DeviceChooserDialog(context, R
                                  .style.loading_dialog2);
                          deviceChooserDialog
                                  .setOnClickListener(new DeviceChooserDialog.OnClickListener() {
                                      @Override
                                      //选中后点击确定按钮。
                                      public void onClicked(PlugBean plugBean) {
                                          CommonUtil.formatTimeLineList(sceneList);
                                          TimeLine timeLine = new TimeLine();
                                          timeLine.setDeviceType(plugBean.getDeviceType());
                                          timeLine.setName(plugBean.getName());
                                          timeLine.setId(plugBean.getId());
                                          timeLine.setCommand(TimeFragment.getONOFFMsg2(plugBean, plugBean.getStatus()));
                                          timeLine.setStatus(plugBean.getStatus());
                                          // Removing and then adding at the same captured position
                                          // swaps the device row in place and keeps the order of
                                          // the other rows.
                                          sceneList.remove(position);
                                          sceneList.add(position, timeLine);
                                          notifyDataSetChanged();
                                          CommonUtil.saveSceneBeanMap(ControllApp.sceneBeanMap);
                                      }
                                  });
                          deviceChooserDialog.show();
                      }

                  }
              });


              view.setOnLongClickListener(new View.OnLongClickListener() {
                  @Override
                  public boolean onLongClick(View view) {
                      // Only device rows can be deleted; the begin and end rows are always kept.
                      if(!entry.isEnd() && !entry.isBegin()){
                          AlertDialog.Builder builder = new AlertDialog.Builder(context);
                          builder.setTitle(context.getString(R.string.timeline_confirm_before_delete));

                          builder.setNegativeButton(context.getString(R.string.cancelButton),
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog,
                                                          int which) {
                                      }
                                  });
                          builder.setNeutralButton(
                                  context.getString(R.string.deleteButton),
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog,
                                                          int which) {
                                          // Removes by the position captured when the row was
                                          // bound, then refreshes and saves the map in the same
                                          // order as the insert paths.
                                          sceneList.remove(position);
                                          notifyDataSetChanged();
                                          CommonUtil.saveSceneBeanMap(ControllApp.sceneBeanMap);
                                      }
                                  });
                          builder.show();
                          // Consumed, so the click handler does not also run when the finger lifts.
                          return true;
                      }


                      // On the delay and add rows, returning false leaves the long press unconsumed,
                      // so the normal click handler also runs when the finger lifts.
                      return false;
                  }
              });
          }

          return view;
    }

    //直接发送命令序列
    private void sendInstantSceneCmd(){

        // The range 1..size-2 skips the first and last entries, so a list of two or fewer entries
        // sends nothing.
        for(int i = 1; i< sceneList.size()-1;i++){
            TimeLine timeLine = sceneList.get(i);
            if(timeLine.isBegin()||timeLine.isEnd()){
               //do nothing
            }else{
                // A null id means every device: the command goes to each ControllBean in the map.
                if(timeLine.getId()==null){
                    //是所有设备，循环遍历
                    Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap.entrySet().iterator();
                    while (iter.hasNext()){
                        Map.Entry<String, ControllBean> entry = iter.next();
                        ControllBean val = entry.getValue();
                        TcpManager.getInstance(context).sendRealMsg(
                                timeLine.getCommand().split("--")[0],
                                val, 0);
                    }
                }else{
                    ControllBean controllBean = ControllApp.controllBeanMap.get(timeLine.getId());

                    // An id that is not in the map falls back to sending to every device, the same
                    // as a null id.
                    if(controllBean == null){
                        Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap.entrySet().iterator();
                        while (iter.hasNext()){
                            Map.Entry<String, ControllBean> entry = iter.next();
                            ControllBean val = entry.getValue();
                            TcpManager.getInstance(context).sendRealMsg(
                                    timeLine.getCommand().split("--")[0],
                                    val, 0);
                        }
                    }else {
                        TcpManager.getInstance(context).sendRealMsg(
                                timeLine.getCommand().split("--")[0],
                                controllBean, 0);
                    }
                }
            }

            // The 100 ms pause follows every index, including skipped ones. It runs on the pool
            // thread, so the UI does not block; an interrupt is printed and the loop goes on.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Builds one JSON job with the fields time, command, topic, jobID, aeskey and commands, where
     * commands is an array of [command, device topic] pairs, and publishes it once.
     */
    private void sendSceneCmdToMqtt(List<TimeLine> sceneList, int timeBegin){

        iLog.d(TAG, " scene cmd  send to mqtt");
        JSONObject jsonObj = new JSONObject();
        try {
            // The delay is written as a decimal string of seconds, for example "5400".
            jsonObj.put("time", timeBegin+"");
            jsonObj.put("command", "0010");
            jsonObj.put("topic",ControllApp.uuidTopic);
            jsonObj.put("jobID", "0010");
            jsonObj.put("aeskey",ControllApp.AES_KEY);
            JSONArray commandArray = new JSONArray();
            for(int i = 1; i< sceneList.size()-1;i++){
                JSONArray jsonArray = new JSONArray();
                TimeLine timeLine = sceneList.get(i);
                // Each pair starts with the command text before the first "--".
                jsonArray.put(timeLine.getCommand().split("--")[0]);

                // For all devices, and as in sendInstantSceneCmd for an id that is not in a
                // non-empty map, one pair is added for each map entry's topic. If the map is empty,
                // the pair holds just the command.
                if(timeLine.getId()==null || ControllApp.controllBeanMap.size() > 0
                        && !ControllApp.controllBeanMap.containsKey(timeLine.getId())){
                    Iterator<Map.Entry<String, ControllBean>> iter = ControllApp. controllBeanMap.entrySet().iterator();
                    while (iter.hasNext()){
                        Map.Entry<String, ControllBean> entry = iter.next();
                        ControllBean val = entry.getValue();
                        jsonArray.put(val.getTopic());
                        // For a map holding devices with topics t1 and t2, [cmd, t1] is added
                        // inside the loop and [cmd, t2] is added after it, which gives one pair
                        // per device.
                        if (iter.hasNext()) {
                            commandArray.put(jsonArray);
                            jsonArray = new JSONArray().put(timeLine.getCommand().split("--")[0]);
                        }
                    }
                }else{
                    // A non-null id with an empty map stops the whole send: nothing is published
                    // and no toast is shown, even for pairs already built.
                    if(ControllApp.controllBeanMap.size() <= 0){
                        iLog.d(TAG,"sceme cmd do not be sent to mqtt");
                        return;
                    }
                    // A known id adds just that device's topic, which gives a single pair.
                    jsonArray.put(ControllApp.controllBeanMap.get(timeLine.getId()).getTopic());
                }
                commandArray.put(jsonArray);
            }
            jsonObj.put("commands",commandArray);
            String cmd = jsonObj.toString();
            // 命令中含有aeskey，不写入日志
            Log.d(TAG,"send scene cmd to mqtt");
            // The payload is the JSON text encoded with the platform's default charset.
            MqttService.send("iSuperApp_aes_145963_22456", ControllApp.uuidTopic, cmd.getBytes(), context, 1);
            // The toast is shown only when building the JSON threw no JSONException.
            Toast.makeText(context, context.getResources().getString(R.string.scene_cmd_send_mqtt),
                    Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

      /**
       * Static and holding only view references, so it does not keep the adapter alive.
       */
      static class SceneEditHolder {
          public TextView name;
          public ImageView iv_icon;
          public ImageView iv_begin;
          public ImageView iv_end;
          public ImageView iv_status;
          public TextView tv_name;
          public ImageView imageView;

      }


    /**
     * Of its three methods, only onClick is called by this adapter.
     */
    public interface CustomClickListener {
        // 定义接口方法
        void onClick(View view, TimeLine timeLine);
        void singlePlugChanged(String msg);
        /** 组名称被修改了 */
        void groupNameChanged(String msg);
    }
}
