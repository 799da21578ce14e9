/*
 * Dialog for choosing an hour, a minute, a status and the weekdays to repeat, handed back as a
 * DeviceTimer through WeekTimeChooseListener. onCreate inflates the layout, fills the static wheel
 * label arrays with initContent, and then calls init. init sets up the wheels and the seven day
 * buttons, starting from an optional TimeBean or else the current clock. Day choices live in
 * toggle_flag and are copied into buttonStatus only when confirm is pressed; that click does not
 * dismiss the dialog.
 */
package com.telmemex.isuper.quickcontrol.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.bean.DeviceTimer;
import com.telmemex.isuper.quickcontrol.bean.TimeBean;
import com.telmemex.isuper.quickcontrol.util.iLog;
import com.telmemex.isuper.quickcontrol.wheel.StrericWheelAdapter;
import com.telmemex.isuper.quickcontrol.wheel.WheelView;

import java.util.Calendar;

public class CustomWeekTimePicker extends Dialog {

	private WheelView hourWheel;
	private WheelView minuteWheel;
	private WheelView statuswheel;
	private Button confirm;
	private TimeBean timeBean;
	// 数据源
	public static String[] hourContent = null;
	/**
	 * Like hourContent, these arrays are static and rebuilt by each dialog's initContent, so all
	 * pickers share whichever arrays were built last.
	 */
	public static String[] minuteContent = null;
	public static String[] statusContent = null;

	public View view;
	private Context mContext;
	/**
	 * Chooses which string array, wheelstatus or wheelstatus_medical, fills the status wheel.
	 */
	private boolean isMedical = false;
	private Button[] buttons;
	/**
	 * These three arrays run in parallel, Monday first: index i gives a day's button id, its
	 * selected background and its normal background.
	 */
	private int[] buttonIds = new int[] { R.id.mon, R.id.tue, R.id.wed, R.id.thu,
			R.id.fri, R.id.sat, R.id.sun };
	private int[] buttonBgSelectedIds = new int[] { R.drawable.mon,
			R.drawable.tue, R.drawable.wed, R.drawable.thu, R.drawable.fri,
			R.drawable.sat, R.drawable.sun };
	private int[] buttonBgIds = new int[] { R.drawable.mon_bg,
			R.drawable.tue_bg, R.drawable.wed_bg, R.drawable.thu_bg,
			R.drawable.fri_bg, R.drawable.sat_bg, R.drawable.sun_bg };

	/**
	 * Selection flag per day, indexed like buttonIds; flipped by clicks and set from timeBean.
	 */
	private boolean[] toggle_flag = new boolean[7];

	/**
	 * 0/1 copy of toggle_flag, filled only on confirm and cloned before it is handed out, so later
	 * edits do not reach the DeviceTimer.
	 */
	private int[] buttonStatus = new int[7];

	public CustomWeekTimePicker(Context context) {
		super(context);
		this.mContext = context;
		buttons = new Button[buttonIds.length];
	}

	public CustomWeekTimePicker(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		buttons = new Button[buttonIds.length];
	}

	public CustomWeekTimePicker(Context context, int theme, TimeBean timeBean) {
		super(context, theme);
		this.mContext = context;
		buttons = new Button[buttonIds.length];
		this.timeBean = timeBean;
	}

	public CustomWeekTimePicker(Context context, int theme, TimeBean timeBean,
			boolean isMedical) {
		super(context, theme);
		this.mContext = context;
		buttons = new Button[buttonIds.length];
		this.timeBean = timeBean;
		this.isMedical = isMedical;
	}

	public CustomWeekTimePicker(Context context, int theme, boolean isMedical) {
		super(context, theme);
		this.mContext = context;
		buttons = new Button[buttonIds.length];
		this.isMedical = isMedical;
	}

	WeekTimeChooseListener weekTimeChooseListener;

	public WeekTimeChooseListener getWeekTimeChooseListener() {
		return weekTimeChooseListener;
	}

	public void setWeekTimeChooseListener(
			WeekTimeChooseListener weekTimeChooseListener) {
		this.weekTimeChooseListener = weekTimeChooseListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.view = LayoutInflater.from(mContext).inflate(
				R.layout.week_time_picker, null);
		setContentView(view);
		// initContent must run first, because init builds the wheel adapters from the arrays it
		// fills.
		initContent();
		init();
	}

	public void initContent() {
		// Labels are zero-padded to two characters, 00-23 and 00-59, so a wheel index equals its
		// numeric value.
		hourContent = new String[24];
		for (int i = 0; i < 24; i++) {
			hourContent[i] = String.valueOf(i);
			if (hourContent[i].length() < 2) {
				hourContent[i] = "0" + hourContent[i];
			}
		}
		minuteContent = new String[60];
		for (int i = 0; i < 60; i++) {
			minuteContent[i] = String.valueOf(i);
			if (minuteContent[i].length() < 2) {
				minuteContent[i] = "0" + minuteContent[i];
			}
		}

		if (!isMedical) {
			statusContent = mContext.getResources().getStringArray(
					R.array.wheelstatus);
		} else {
			statusContent = mContext.getResources().getStringArray(
					R.array.wheelstatus_medical);
		}
	}

	private void init() {
		Calendar calendar = Calendar.getInstance();
		int curHour = calendar.get(Calendar.HOUR_OF_DAY); // 获取当前小时
		int curMinute = calendar.get(Calendar.MINUTE); // 获取当前分钟
		int status = 0;

		// An existing timer's fromTime is split on ":", so "07:30" gives hour 7 and minute 30,
		// which are also the wheel indices.
		if (timeBean != null) {
			String tempTime = timeBean.getFromTime();
			curHour = Integer.parseInt(tempTime.split(":")[0]);
			curMinute = Integer.parseInt(tempTime.split(":")[1]);
			status = timeBean.getStatus();
		}

		hourWheel = (WheelView) view.findViewById(R.id.hourwheel);
		minuteWheel = (WheelView) view.findViewById(R.id.minutewheel);
		statuswheel = (WheelView) view.findViewById(R.id.statuswheel);
		hourWheel.setAdapter(new StrericWheelAdapter(hourContent));
		hourWheel.setCurrentItem(curHour);
		hourWheel.setCyclic(true);// 可循环滚动
		hourWheel.setInterpolator(new AnticipateOvershootInterpolator());

		minuteWheel.setAdapter(new StrericWheelAdapter(minuteContent));
		minuteWheel.setCurrentItem(curMinute);
		minuteWheel.setCyclic(true);// 可循环滚动
		minuteWheel.setInterpolator(new AnticipateOvershootInterpolator());

		statuswheel.setAdapter(new StrericWheelAdapter(statusContent));
		// A status of 0 selects wheel item 1; any other status selects item 0.
		statuswheel.setCurrentItem(status == 0 ? 1 : 0);
		statuswheel.setCyclic(false);
		statuswheel.setInterpolator(new AnticipateOvershootInterpolator());

		for (int i = 0; i < buttonIds.length; i++) {
			// A final copy of the index lets each listener refer to its own day.
			final int m = i;
			buttons[m] = (Button) view.findViewById(buttonIds[m]);
			buttons[m].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each click flips that day's flag and swaps its background between the
					// selected and normal drawables.
					if (!toggle_flag[m]) {
						buttons[m].setBackgroundResource(buttonBgSelectedIds[m]);
						toggle_flag[m] = true;
					} else {
						buttons[m].setBackgroundResource(buttonBgIds[m]);
						toggle_flag[m] = false;
					}
					iLog.d("zn", m + ":" + toggle_flag[m]);
				}
			});
		}

		confirm = (Button) view.findViewById(R.id.button_ok);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceTimer deviceTimer = new DeviceTimer();
				deviceTimer.setHour(hourWheel.getCurrentItemValue());
				deviceTimer.setMinute(minuteWheel.getCurrentItemValue());
				deviceTimer.setStatus(statuswheel.getCurrentItemValue());
				// toggle_flag is copied into buttonStatus just before cloning, so the repeat
				// matches the day buttons at the moment of confirming.
				setRepeatFromToogleStatus();
				deviceTimer.setRepeat(buttonStatus.clone());

				iLog.d("zn", deviceTimer.getRepeatString());
				if (weekTimeChooseListener != null) {
					weekTimeChooseListener.onWeekTimeChoosed(deviceTimer);
				}
			}
		});
		// Runs only after the buttons have been found, since it sets their backgrounds.
		if (timeBean != null) {
			updateWeekRepeatByTimeBean();
		}

	}

	/**
	 * Sets 1 for each selected day and 0 for each unselected one.
	 */
	public void setRepeatFromToogleStatus() {
		for (int i = 0; i < buttonStatus.length; i++) {
			if (toggle_flag[i] == true) {
				buttonStatus[i] = 1;
			} else {
				buttonStatus[i] = 0;
			}
		}
	}

	public void updateWeekRepeatByTimeBean() {
		for (int i = 0; i < toggle_flag.length; i++) {
			// Only days marked 1 become selected and the rest keep their current flag; the repeat
			// array must hold at least seven entries.
			if (timeBean.getRepeat()[i] == 1) {
				buttons[i].setBackgroundResource(buttonBgSelectedIds[i]);
				toggle_flag[i] = true;
			}
		}
	}

	public interface WeekTimeChooseListener {
		public void onWeekTimeChoosed(DeviceTimer deviceTimer);
	}
}
