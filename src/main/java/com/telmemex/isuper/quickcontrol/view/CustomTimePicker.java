/*
 * Builds a delay-picking dialog from three WheelViews that all start at index 0. onCreate fills
 * the value arrays, then binds each wheel to a StrericWheelAdapter over its array. OK reads the
 * three current values and joins them into one string for OnCustomClickListener.sureClicked, and
 * cancel calls cancelClicked. Both buttons dismiss the dialog before they call the listener, which
 * is given at construction.
 */
package com.telmemex.isuper.quickcontrol.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.util.iLog;
import com.telmemex.isuper.quickcontrol.wheel.StrericWheelAdapter;
import com.telmemex.isuper.quickcontrol.wheel.WheelView;

/**
 * Dialog for a delay: hour and minute wheels and an ON/OFF wheel. OK hands "HH:MM##ON" or
 * "HH:MM##OFF" (two-digit hour and minute) to the listener, cancel calls cancelClicked.
 */
public class CustomTimePicker extends Dialog {
	private static final String TAG = "CustomTimePicker";

	private WheelView hourWheel;
	private WheelView minuteWheel;
	private WheelView statusWheel;
	private Context mContext;
	private OnCustomClickListener onCustomClickListener;

	private String[] hourContent;
	private String[] minuteContent;
	private String[] statusContent;

	public CustomTimePicker(Context context, OnCustomClickListener onCustomClickListener) {
		super(context);
		this.mContext = context;
		this.onCustomClickListener = onCustomClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.custom_time_picker, null);
		setContentView(view);
		// The arrays stay null until initContent runs, so it has to come before the adapters are
		// built below.
		initContent();

		hourWheel = (WheelView) view.findViewById(R.id.delay_hourwheel);
		minuteWheel = (WheelView) view.findViewById(R.id.delay_minutewheel);
		statusWheel = (WheelView) view.findViewById(R.id.delay_statuswheel);

		hourWheel.setAdapter(new StrericWheelAdapter(hourContent));
		hourWheel.setCurrentItem(0);
		// Hours and minutes wrap, so a drag past 23 lands on 00. The status wheel below does not
		// wrap, so a drag stops at its first or last entry.
		hourWheel.setCyclic(true);
		hourWheel.setInterpolator(new AnticipateOvershootInterpolator());

		minuteWheel.setAdapter(new StrericWheelAdapter(minuteContent));
		minuteWheel.setCurrentItem(0);
		minuteWheel.setCyclic(true);
		minuteWheel.setInterpolator(new AnticipateOvershootInterpolator());

		statusWheel.setAdapter(new StrericWheelAdapter(statusContent));
		statusWheel.setCurrentItem(0);
		statusWheel.setCyclic(false);
		statusWheel.setInterpolator(new AnticipateOvershootInterpolator());

		Button ok = (Button) view.findViewById(R.id.delay_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joins the values with ":" and "##". For example, hour item 7, minute item 5 and
				// the first status entry give "07:05##" followed by that entry's text.
				String data = hourWheel.getCurrentItemValue() + ":"
						+ minuteWheel.getCurrentItemValue() + "##"
						+ statusWheel.getCurrentItemValue();
				iLog.d(TAG, "sure:" + data);
				// The dialog is dismissed before the listener runs, so the listener sees it
				// already closed.
				dismiss();
				onCustomClickListener.sureClicked(data);
			}
		});

		Button cancel = (Button) view.findViewById(R.id.delay_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onCustomClickListener.cancelClicked();
			}
		});
	}

	private void initContent() {
		// Index equals value, e.g. item 7 is "07".
		hourContent = new String[24];
		for (int i = 0; i < 24; i++) {
			// Values below 10 get a leading zero, so every hour and minute is two characters and
			// the joined string has a fixed layout.
			hourContent[i] = i < 10 ? "0" + i : String.valueOf(i);
		}
		minuteContent = new String[60];
		for (int i = 0; i < 60; i++) {
			minuteContent[i] = i < 10 ? "0" + i : String.valueOf(i);
		}
		// {ON, OFF}
		statusContent = mContext.getResources().getStringArray(R.array.wheelstatus);
	}

	/**
	 * sureClicked gets the joined hour, minute and status string. Each callback runs once per
	 * button tap, after dismiss.
	 */
	public interface OnCustomClickListener {
		public void sureClicked(String data);

		public void cancelClicked();
	}
}
