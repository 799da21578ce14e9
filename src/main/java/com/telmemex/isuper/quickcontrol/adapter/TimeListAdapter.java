/*
 * Lists a device's timers and lets the user delete or edit each one, keeping the app's shared
 * timer map and the device in step. getView binds each TimeBean row and attaches two handlers: the
 * delete button confirms, drops the timer from ControllApp.timeBeanMap and the list, then sends
 * command "3002" through TcpManager; tapping the row opens a CustomWeekTimePicker whose result
 * rewrites the bean and sends "3003" with a payload from createTimerPayload. setmPlugBean must be
 * called before any row is tapped, because both handlers read mPlugBean to choose the route and
 * build the frame.
 */
package com.telmemex.isuper.quickcontrol.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.DeviceTimer;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.bean.TimeBean;
import com.telmemex.isuper.quickcontrol.service.MqttService;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;
import com.telmemex.isuper.quickcontrol.view.CustomWeekTimePicker;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TimeListAdapter extends BaseAdapter {
	private String TAG = "TimeListAdapter";
	/**
	 * Caches the row's four views in the row's tag so findViewById runs once per inflated row.
	 */
	class TimeHolder {
		public Button deleteButton;
		public TextView name;
		public TextView status;
		public TextView repeat;
	}

	/**
	 * Backing list shown by the adapter; the handlers remove and replace items in it directly, so
	 * it is the same list the caller passed in.
	 */
	private List<TimeBean> list;
	private Context context;
	private CustomWeekTimePicker weekTimePicker;

	public interface CustomClickListener {
		void onClick(View v, TimeBean timeBean);
		void groupNameChanged(String roomName);
		void singlePlugChanged(String plugName);
	}

	/**
	 * Device whose timers are listed; its id prefix ("ff", "U", "C") and its fifth character ('W'
	 * or 'G') decide whether a command is sent after a change.
	 */
	private PlugBean mPlugBean;
	private CustomClickListener customClickListener;

	public CustomClickListener getCustomClickListener() {
		return customClickListener;
	}


	public void setCustomClickListener(CustomClickListener customClickListener) {
		this.customClickListener = customClickListener;
	}


	public TimeListAdapter(List<TimeBean> list, Context ctx) {
		this.list = list;
		this.context = ctx;
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return this.list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	ExecutorService pool = Executors.newFixedThreadPool(1);

	/**
	 * Rows reuse their view through a TimeHolder tag. Handlers are set again on every call, so a
	 * recycled row acts on its new position.
	 */
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		TimeHolder timeHolder;
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.time_item, null);
			timeHolder = new TimeHolder();
			timeHolder.deleteButton = ((Button) convertView
					.findViewById(R.id.control));
			timeHolder.name = ((TextView) convertView
					.findViewById(R.id.time));
			timeHolder.status = ((TextView) convertView
					.findViewById(R.id.on_off));
			timeHolder.repeat = ((TextView) convertView
					.findViewById(R.id.repeat));
			convertView.setTag(timeHolder);
		} else {
			timeHolder = (TimeHolder) convertView.getTag();
		}
		final TextView nameText = timeHolder.name;
		final TextView statusText = timeHolder.status;
		final TextView repeatText = timeHolder.repeat;
		Button deleteButton = timeHolder.deleteButton;
		// Rows past the end of the list keep whatever text and handlers they already had.
		if (list.size() > position) {
			final TimeBean tempTime = list.get(position);
			nameText.setText(tempTime.getFromTime());
			// Status codes map 1 to "ON", 0 to "OFF" and 2 to "Med"; the edit handlers write back
			// the same codes.
			if (tempTime.getStatus() == 1) {
				statusText.setText("ON");
			} else if(tempTime.getStatus() == 0) {
				statusText.setText("OFF");
			}else if (tempTime.getStatus() == 2) {
				statusText.setText("Med");
			}

			repeatText.setText(tempTime.getRepeatString());
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					AlertDialog.Builder	builder = new AlertDialog.Builder(
							context);
					builder.setTitle(R.string.warning)
					.setMessage(R.string.timedeletehint);
					builder.setNegativeButton(R.string.cancelButton,
							new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int which) {									
								}
							});
					builder.setNeutralButton(R.string.deleteButton, 
							new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Delete order matters: the shared map is updated and saved
									// first, then the list entry is removed and the view
									// refreshed, and only then is the device told.
									TimeBean bean = list.get(position);
									ControllApp.timeBeanMap.remove(bean.getId());
									CommonUtil.savetimeBeanMap(ControllApp.timeBeanMap);
									list.remove(position);
									TimeListAdapter.this.notifyDataSetChanged();
									// Each device branch sends the same "3002" frame whose payload
									// is only the timer id; ids that match none of the prefixes,
									// or whose fifth character is neither 'W' nor 'G', are changed
									// locally without a command.
									if (mPlugBean.getId().startsWith("ff")) {										
										String payload = bean.getId();
										ControllBean val = ControllApp.controllBeanMap.get(mPlugBean.getId());
										TcpManager.getInstance(context).sendToServer("03", "3002", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, val); 										
									}else if (mPlugBean.getId().startsWith("U")||mPlugBean.getId().startsWith("C")) {
										String payload = bean.getId();
										ControllBean val = ControllApp.controllBeanMap.get(mPlugBean.getId());
										if (mPlugBean.getId().toCharArray()[4] == 'W') {
											TcpManager.getInstance(context).sendToServer("03", "3002", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, val); 											
										} else if (mPlugBean.getId().toCharArray()[4] == 'G') {
											TcpManager.getInstance(context).sendToServer("03", "3002", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, val); 											
										}
									}
								}
							});
					builder.show();
				}

			});
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					final TimeBean timeBean = list.get(position);
					// Alarm devices get the three-state picker (the extra true argument) and can
					// store status 2; other devices only get ON or OFF.
					if (mPlugBean.getDeviceType() == Constants.DEVICE_TYPE_ALARM) {
						weekTimePicker = new CustomWeekTimePicker(
								context, R.style.loading_dialog2, timeBean, true);
						weekTimePicker.setTitle(context
								.getString(R.string.time_time_and_repeat));
						weekTimePicker.show();
						weekTimePicker.setWeekTimeChooseListener(new CustomWeekTimePicker.WeekTimeChooseListener() {							
							@Override
							public void onWeekTimeChoosed(DeviceTimer timer) {
								
								weekTimePicker.dismiss();
								// The new time is stored as "hour:minute" without zero padding,
								// e.g. "7:5"; createTimerPayload splits on ":", so that format
								// must stay.
								timeBean.setFromTime(timer.getHour() + ":" + timer.getMinute());
								timeBean.setRepeat(timer.getRepeat());
								if (timer.getStatus().equals("ON")) {
									timeBean.setStatus(1);
								}else if (timer.getStatus().equals("OFF")) {
									timeBean.setStatus(0);
								} else if (timer.getStatus().equals("Med")) {
									timeBean.setStatus(2);
								}
								// The bean was already changed in place, so removing and re-adding
								// it at the same index keeps its position and only serves to
								// trigger the refresh.
								list.remove(position);
								list.add(position, timeBean);
								TimeListAdapter.this
								.notifyDataSetChanged();
								if (mPlugBean.getId().startsWith("ff")) {
									ControllBean val = ControllApp.controllBeanMap.get(mPlugBean.getId());
									String payload = "";
									String s = "";
									if (timeBean.getStatus() == 1) {
										s = "01";
									} else if(timeBean.getStatus() == 0) {
										s = "00";
									} else if (timeBean.getStatus() == 2) {
										s = "02";
									}
									// The device command is the timer id, then the hex time and
									// repeat from createTimerPayload, then a nested "0006" frame
									// whose status byte is "01", "00" or "02".
									String subCmd = TcpManager.getRealHexCMD("02", "0006", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), s, val);
									payload = payload + timeBean.getId() + createTimerPayload(timeBean) + subCmd;
									TcpManager.getInstance(context).sendToServer("03", "3003", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, val);
								} else if (mPlugBean.getId().startsWith("U")||mPlugBean.getId().startsWith("C")) {
									ControllBean val = ControllApp.controllBeanMap.get(mPlugBean.getId());
									String payload = "";
									String s = "";
									if (timeBean.getStatus() == 1) {
										s = "01";
									} else if(timeBean.getStatus() == 0) {
										s = "00";
									} else if (timeBean.getStatus() == 2) {
										s = "02";
									}
									String subCmd = TcpManager.getRealHexCMD("02", "0006", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), s, val);
									payload = payload + timeBean.getId() + createTimerPayload(timeBean) + subCmd;
									iLog.d(TAG,"update timer payload:" + payload);
									if (mPlugBean.getId().toCharArray()[4] == 'W') {
										iLog.d(TAG,"update timer 4004");
										TcpManager.getInstance(context).sendToServer("03", "3003", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, val);
									} else if (mPlugBean.getId().toCharArray()[4] == 'G') {
										iLog.d(TAG,"update timer 5350");
										TcpManager.getInstance(context).sendToServer("03", "3003", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, val);
									}
								}
							}
						});
					} else {
						weekTimePicker = new CustomWeekTimePicker(
								context, R.style.loading_dialog2, timeBean);
						weekTimePicker.setTitle(context
								.getString(R.string.time_time_and_repeat));
						weekTimePicker.show();
						weekTimePicker.setWeekTimeChooseListener(new CustomWeekTimePicker.WeekTimeChooseListener() {							
							@Override
							public void onWeekTimeChoosed(DeviceTimer timer) {
								
								weekTimePicker.dismiss();
								timeBean.setFromTime(timer.getHour() + ":" + timer.getMinute());
								timeBean.setRepeat(timer.getRepeat());
								// Any picker status other than "ON" is stored as 0 here.
								timeBean.setStatus(timer.getStatus().equals("ON") ? 1 : 0);
								list.remove(position);
								list.add(position, timeBean);
								TimeListAdapter.this
								.notifyDataSetChanged();
								if (mPlugBean.getId().startsWith("ff")) {
									ControllBean val = ControllApp.controllBeanMap.get(mPlugBean.getId());
									String payload = "";
									String subCmd = TcpManager.getRealHexCMD("02", "0006", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), timeBean.getStatus() == 1 ? "01" :"00", val);
									payload = payload + timeBean.getId() + createTimerPayload(timeBean) + subCmd;
									TcpManager.getInstance(context).sendToServer("03", "3003", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, val);
								} else if (mPlugBean.getId().startsWith("U")||mPlugBean.getId().startsWith("C")) {
									ControllBean val = ControllApp.controllBeanMap.get(mPlugBean.getId());
									String payload = "";
									String subCmd = TcpManager.getRealHexCMD("02", "0006", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), timeBean.getStatus() == 1 ? "01" : "00", val);
									payload = payload + timeBean.getId() + createTimerPayload(timeBean) + subCmd;
									iLog.d(TAG,"update timer payload:" + payload);
									if (mPlugBean.getId().toCharArray()[4] == 'W') {
										iLog.d(TAG,"update timer 4004");
										TcpManager.getInstance(context).sendToServer("03", "3003", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, val);
									} else if (mPlugBean.getId().toCharArray()[4] == 'G') {
										iLog.d(TAG,"update timer 5350");
										TcpManager.getInstance(context).sendToServer("03", "3003", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, val);
									}
								}
							}
						});
					}
				}
			});

		}
		return convertView;
	}
	
	
	public PlugBean getmPlugBean() {
		return mPlugBean;
	}


	public void setmPlugBean(PlugBean mPlugBean) {
		this.mPlugBean = mPlugBean;
	}


	/**
	 * Builds the timer's hex time-and-repeat string: two hex digits for the hour, two for the
	 * minute, then the repeat days as a bit string that CommonUtil.binaryString2hexString turns
	 * into hex. For "9:5" with no host shift the time part is "0905"; a minute of 30 gives "1E".
	 * The fromTime must be "hour:minute" with integer parts, or parseInt throws.
	 */
	public String createTimerPayload(TimeBean timeBean) {
		String result = "";
		int hour = Integer.parseInt(timeBean.getFromTime().split(":")[0]);
		String r = "";
		boolean backOneDay = false;
		iLog.d(TAG,"which server:" + MqttService.getCurrentHost());
		// This host takes times eight hours earlier; crossing midnight shifts the repeat days back one
		if (MqttService.getCurrentHost().equals("203.0.113.48")) {
			hour = hour - 8;
			if (hour < 0) {
				hour += 24;
				backOneDay = true;
			}
		}
		int minute = Integer.parseInt(timeBean.getFromTime().split(":")[1]);
		String hexHour = Integer.toHexString(hour).toUpperCase();
		if (hexHour.length() == 1) {
			hexHour = "0"+hexHour;
		}
		String hexMinute = Integer.toHexString(minute).toUpperCase();
		if (hexMinute.length() == 1) {
			hexMinute = "0"+hexMinute;
		}
		result = result + hexHour + hexMinute;
		// Each repeat entry becomes one bit, with any non-zero value as 1; repeat {1,1,0,0,0,0,0}
		// gives "1100000".
		for (int i = 0; i < timeBean.getRepeat().length; i++) {
			if (timeBean.getRepeat()[i] == 0) {
				r = r + "0";
			} else {
				r = r + "1";
			}
		}
		StringBuilder sb = new StringBuilder(r);
		// Reversing puts the last repeat entry first, so "1100000" becomes "0000011"; a leading
		// "0" is then added to make eight bits.
		String newR = sb.reverse().toString();
		StringBuilder tempR = new StringBuilder();
		// When the hour moved back across midnight, every day flag is rotated right by one, e.g.
		// "0000011" becomes "1000001". This reads indexes 0 to 6, so the repeat array must have at
		// least seven entries.
		if (backOneDay){
			char[] tempNewR = newR.toCharArray();
			tempR.append(tempNewR[6]);
			tempR.append(tempNewR[0]);
			tempR.append(tempNewR[1]);
			tempR.append(tempNewR[2]);
			tempR.append(tempNewR[3]);
			tempR.append(tempNewR[4]);
			tempR.append(tempNewR[5]);
			r = "0" + tempR.toString();
		}else{
			r = "0" + newR;
		}
		String hexRepeat = CommonUtil.binaryString2hexString(r).toUpperCase();
		return result + hexRepeat;
	}


	public interface OnClickTimerItemListener {
		public void OnTimerItemClicked(TimeBean timeBean);
	}
}
