/*
 * Builds a colour-disk control that turns touches on a colour-wheel image into colour commands,
 * sent through TcpManager for the current PlugBean. A touch reads the pixel under the finger from
 * the disk's background bitmap. With the flash panel hidden, lifting the finger sends that colour.
 * With the panel shown, pressing adds the colour to a list of up to six, which the begin button
 * sends as one flash command. A seek bar either sends brightness or, while the panel is shown,
 * sets the flash interval; nothing is sent until setPlugBean supplies a device.
 */
package com.telmemex.isuper.quickcontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.adapter.HorizontalListViewAdapter;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.bean.RGB;
import com.telmemex.isuper.quickcontrol.util.ColorUtil;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends LinearLayout {

	private String TAG = ColorPickerView.class.getSimpleName();

	ImageView color_disk;
	ImageView begin;
	private Bitmap bitmap; // 彩盘背景位图，用于取色
	private View controlView;
	/**
	 * Mirrors controlView's visibility and decides whether a picked colour is queued for flashing
	 * or sent at once.
	 */
	private boolean isControlViewVisible = false;
	HorizontalListView hListView;
	/**
	 * Colours queued for the flash command; the same list backs the horizontal list adapter, so
	 * notifyDataSetChanged shows each addition.
	 */
	List<RGB> colors;
	HorizontalListViewAdapter hListViewAdapter;
	/**
	 * Flash interval on a 0-100 scale, set from the seek bar while the panel is shown and read
	 * only when begin is switched on.
	 */
	int interval = 50;
	/**
	 * Last seek bar progress (0-250), kept by onProgressChanged because onStopTrackingTouch reads
	 * this field, not the bar.
	 */
	int brightProcess = 250;
	SeekBar brightness_adjust;
	private Context mContext;
	// 是否正在发送闪烁指令
	boolean isSending = false;
	OnColorChangeListener onColorChangeListener;
	/** 选择圈是否超出彩盘范围 */
	boolean isOut = false;
	ImageView colordisk_chooser = null;
	RelativeLayout.LayoutParams layoutParams = null;
	private PlugBean mPlugBean;
	private TextView brightness_time_hint;
	/** 当前标题 */
	private String currentTitle;
	/** 颜色盘标题 */
	private String title1;
	/** 灯效控制标题 */
	private String title2;
	ImageView white_circle = null;

	public boolean isSending() {
		return isSending;
	}

	public OnColorChangeListener getOnColorChangeListener() {
		return onColorChangeListener;
	}

	public void setOnColorChangeListener(
			OnColorChangeListener onColorChangeListener) {
		this.onColorChangeListener = onColorChangeListener;
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(context);
	}

	public ColorPickerView(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	/**
	 * 初始化布局及各控件的监听
	 * 
	 * @param context
	 */
	public void init(Context context) {
		// Inflating with this view as root attaches the layout here, so findViewById on this view
		// and on the inflated view reach the same children.
		View view = LayoutInflater.from(context).inflate(R.layout.colordisk_new,
				this);
		title1 = mContext.getResources().getString(R.string.color_disk_title_1);
		title2 = mContext.getResources().getString(R.string.color_disk_title_2);
		color_disk = (ImageView) view.findViewById(R.id.color_disk);
		color_disk.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				// Pressing places the chooser and, if inside the disk, reads the colour so it can
				// be queued while the flash panel is shown.
				case MotionEvent.ACTION_DOWN: {
					float x = event.getX();
					float y = event.getY();
					setColorChooserPosition((int) x, (int) y);
					if (!isOut) {
						getColorFromPosition((int) x, (int) y, true);
					}
				}
					break;
				// Dragging only moves the chooser; no colour is read or sent until the finger
				// lifts.
				case MotionEvent.ACTION_MOVE: {
					float x = event.getX();
					float y = event.getY();
					setColorChooserPosition((int) x, (int) y);
				}
					break;
				// Lifting reads the final colour, which is sent while the flash panel is hidden.
				case MotionEvent.ACTION_UP: {
					float x = event.getX();
					float y = event.getY();
					setColorChooserPosition((int) x, (int) y);
					if (!isOut) {
						getColorFromPosition((int) x, (int) y, false);
					}
				}
					break;
				default:
					// Other actions, such as cancel, are reported as not consumed.
					return false;
				}
				return true;
			}
		});

		// Touch coordinates go straight to getPixel, so the colour read matches the point touched
		// only when the background is drawn at the bitmap's own pixel size.
		bitmap = ((BitmapDrawable) color_disk.getBackground()).getBitmap();// 取彩盘背景位图，用于按坐标取色

		final ImageView control = (ImageView) view.findViewById(R.id.control);
		controlView = view.findViewById(R.id.controlView);
		brightness_time_hint = (TextView) view
				.findViewById(R.id.brightness_time_hint);
		control.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each click flips the panel, the control's selected state, the hint text under
				// the seek bar and, when a listener is set, the title and currentTitle.
				if (controlView.getVisibility() == View.VISIBLE) {
					controlView.setVisibility(View.INVISIBLE);
					isControlViewVisible = false;
					control.setSelected(false);
					brightness_time_hint.setText(getResources().getString(
							R.string.color_adjust_hint_brightness));
					// 隐藏灯效控制后恢复颜色盘标题
					if (onColorChangeListener != null) {
						onColorChangeListener.changedTitle(title1);
						currentTitle = title1;
					}

				} else {
					isControlViewVisible = true;
					controlView.setVisibility(View.VISIBLE);
					brightness_time_hint.setText(getResources().getString(
							R.string.color_adjust_hint_flash_interval));
					control.setSelected(true);
					if (onColorChangeListener != null) {
						onColorChangeListener.changedTitle(title2);
						currentTitle = title2;
					}
				}

			}
		});
		colors = new ArrayList<RGB>();
		hListView = (HorizontalListView) view.findViewById(R.id.horizon_listview);
		hListViewAdapter = new HorizontalListViewAdapter(mContext, colors);
		hListView.setAdapter(hListViewAdapter);

		begin = (ImageView) findViewById(R.id.begin);
		begin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// begin's selected state alone decides whether the flash command or the stop
				// command goes out on this click.
				begin.setSelected(!begin.isSelected());
				isSending = begin.isSelected();
				iLog.d(TAG, "canSend:" + begin.isSelected());
				if (isSending) {
					startFlashCmd(interval);
				} else {
					stopFlashCmd();
				}
			}
		});

		colordisk_chooser = (ImageView) findViewById(R.id.colordisk_chooser);

		// 调节灯光亮度
		brightness_adjust = (SeekBar) view.findViewById(R.id.brightness_adjust);
		// The bar spans 0-250 and starts full; the same range is scaled down to the 0-100
		// interval.
		brightness_adjust.setMax(250);
		brightness_adjust.setProgress(250);
		brightness_adjust
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// 0-100
						if (controlView.getVisibility() == View.VISIBLE) {
							// For example, 125 * 100 / 250 = 50; multiplying first keeps small
							// values from rounding to zero early.
							interval = brightProcess * 100 / 250;
						} else {

							iLog.d(TAG, "process:" + brightProcess);
							// Brightness goes out as two uppercase hex digits: 15 gives "f",
							// padded to "0F", so the payload is "000F0014"; 250 gives "FA".
							String tempProcess = Integer
									.toHexString(brightProcess);
							if (tempProcess.length() == 1) {
								tempProcess = "0" + tempProcess;
							}
							if (mPlugBean != null) {
								ControllBean bean = ControllApp.controllBeanMap
										.get(mPlugBean.getId());
								iLog.d(TAG,
										"brightness:" + "00"
												+ tempProcess.toUpperCase()
												+ "0014");
								TcpManager.getInstance(mContext).sendToServer(
										"02", "0008",
										mPlugBean.getDeviceTypeName(),
										mPlugBean.getAddress(),
										"00" + tempProcess.toUpperCase()
												+ "0014", bean);
							}
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						brightProcess = progress;
					}
				});

		// auto reset title
		currentTitle = title1;
		if (onColorChangeListener != null) {
			onColorChangeListener.changedTitle(title1);
		}

		// 白光处理
		white_circle = (ImageView) findViewById(R.id.white_circle);
		white_circle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the chooser, since the light is set to a fixed payload rather than a
				// colour from the disk.
				colordisk_chooser.setVisibility(View.INVISIBLE);
				iLog.d(TAG, "clicked white circle, send white light cmd");
				if (mPlugBean != null) {
					iLog.d(TAG, "white light");
					ControllBean bean = ControllApp.controllBeanMap
							.get(mPlugBean.getId());
					TcpManager.getInstance(mContext).sendToServer("02",
							"0300",
							mPlugBean.getDeviceTypeName(),
							mPlugBean.getAddress(), "0600000014", bean);
				}

			}
		});

	}

	/**
	 * Reads the pixel at (x, y) and builds a six-digit uppercase hex string. It queues that colour
	 * on touch down with the panel shown, or sends it on touch up with the panel hidden; other
	 * cases only return the colour. Any exception, such as a point outside the bitmap, returns 0.
	 */
	public int getColorFromPosition(int x, int y, boolean isFromTouchDown) {

		// 根据点击的点获取其颜色
		try {

			int whichPixel = bitmap.getPixel(x, y);
			int r = Color.red(whichPixel);
			int g = Color.green(whichPixel);
			int b = Color.blue(whichPixel);
			iLog.d(TAG, "r:" + r + ",green:" + g + ",blue:" + b);
			// 拼成十六进制RGB字符串
			String RGB = "";
			// Each channel is padded to two digits: r=255, g=10, b=0 gives "ff", "0a" and "00",
			// uppercased to "FF0A00".
			if (Integer.toHexString(r).length() == 1) {
				RGB += ("0");
				RGB += Integer.toHexString(r);
			} else {
				RGB += Integer.toHexString(r);
			}
			if (Integer.toHexString(g).length() == 1) {
				RGB += ("0");
				RGB += Integer.toHexString(g);
			} else {
				RGB += Integer.toHexString(g);
			}
			if (Integer.toHexString(b).length() == 1) {
				RGB += ("0");
				RGB += Integer.toHexString(b);
			} else {
				RGB += Integer.toHexString(b);
			}
			RGB = RGB.toUpperCase();
			iLog.d(TAG, "RGB:" + RGB);
			if (isFromTouchDown) {
				if (isControlViewVisible) {
					RGB rgb = new RGB();
					rgb.setRgb(RGB);
					// A seventh or later colour is dropped, though the list is still refreshed;
					// repeated colours are kept.
					if (colors.size() < 6) {
						colors.add(rgb);
					}
					hListViewAdapter.notifyDataSetChanged();
				}
			} else {
				// 发送颜色指令
				if (mPlugBean != null) {
					if (!isControlViewVisible) {
						iLog.d(TAG, "color hsv:" + ColorUtil.rgbToHsv(RGB));
						ControllBean bean = ControllApp.controllBeanMap
								.get(mPlugBean.getId());
						// RGB is always six characters, so the substring keeps the first four
						// characters of the rgbToHsv string, placed between the fixed prefix and
						// suffix.
						TcpManager.getInstance(mContext).sendToServer(
								"02",
								"0300",
								mPlugBean.getDeviceTypeName(),
								mPlugBean.getAddress(),
								"06"
										+ ColorUtil.rgbToHsv(RGB).substring(0,
												RGB.length() - 2) + "0014",
								bean);
					}
				}
			}
			return Color.rgb(r, g, b);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}

	/**
	 * 按已选颜色列表发送闪烁指令
	 * 
	 * @param interval
	 */
	private void startFlashCmd(int interval) {
		// The payload is "0B", then each queued colour's rgbToHsv string in list order, then "00",
		// then the interval in hex; an empty list gives "0B00" plus the interval.
		String sendCmd = "0B";
		for (int i = 0; i < colors.size(); i++) {
			sendCmd += ColorUtil.rgbToHsv(colors.get(i).getRgb());
		}
		sendCmd += "00";
		String hexinterval = CommonUtil.intToHex(interval);
		// A one-character hex result is padded so the interval always takes at least two
		// characters.
		if (hexinterval.length() == 1) {
			hexinterval = "0" + hexinterval;
		}
		sendCmd += hexinterval;

		iLog.d(TAG, "flash payload:" + sendCmd);
		if (mPlugBean != null) {
			ControllBean controllBean = ControllApp.controllBeanMap
					.get(mPlugBean.getId());
			TcpManager.getInstance(mContext).sendToServer("02",
					"0300", mPlugBean.getDeviceTypeName(),
					mPlugBean.getAddress(), sendCmd, controllBean);
		}
	}

	/**
	 * Sends the fixed stop payload "0C"; begin's click handler calls it when begin is deselected.
	 */
	public void stopFlashCmd() {
		if (mPlugBean != null) {
			ControllBean controllBean = ControllApp.controllBeanMap
					.get(mPlugBean.getId());
			TcpManager.getInstance(mContext).sendToServer("02",
					"0300", mPlugBean.getDeviceTypeName(),
					mPlugBean.getAddress(), "0C",
					controllBean);
		}
	}

	public PlugBean getPlugBean() {
		return mPlugBean;
	}

	/**
	 * Every send in this view checks this value for null, so no command goes out until it is set.
	 */
	public void setPlugBean(PlugBean plugBean) {
		this.mPlugBean = plugBean;
	}

	/**
	 * 当前标题
	 * 
	 * @return
	 */
	public String getCurrentTitle() {
		return currentTitle;
	}

	public void setCurrentTitle(String currentTitle) {
		this.currentTitle = currentTitle;
	}

	/**
	 * Centres the chooser on (x, y) and sets isOut when (x, y) lies farther from the disk centre
	 * than half the disk width. An out point leaves the chooser where it was and makes touch
	 * handlers skip the colour read.
	 */
	public void setColorChooserPosition(int x, int y) {
		int half_width_of_disk = color_disk.getWidth() / 2;
		int center_of_disk_x = color_disk.getRight() - half_width_of_disk;
		int center_of_disk_y = color_disk.getBottom()
				- color_disk.getHeight() / 2;

		// A copy is edited so that the chooser keeps its old place when the point is rejected.
		layoutParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) colordisk_chooser
				.getLayoutParams());
		// The margins are the point minus half the chooser width, which centres the chooser: a
		// width of 40 at x=100 gives leftMargin 80. topMargin also uses the width, so the chooser
		// centres vertically only when it is square.
		int half_width_of_buttom = layoutParams.width / 2;
		layoutParams.topMargin = y - half_width_of_buttom;
		layoutParams.leftMargin = x - half_width_of_buttom;
		// 判断colordisk_chooser是否超出了彩盘的范围

		float result = (float) Math.sqrt(((center_of_disk_x - x) * (center_of_disk_x - x))
				+ ((center_of_disk_y - y) * (center_of_disk_y - y)));
		// For example, a 400-pixel disk gives a radius of 200; a point 150 right of and 200 below
		// the centre lies 250 away, so it is out.
		if (result > half_width_of_disk) {
			isOut = true;
			iLog.d(TAG, "is out");
			return;
		} else {
			isOut = false;
			iLog.d(TAG, "isnot out");
			Log.d(TAG, "getColorFromPosition:" + x + " y" + y);
			colordisk_chooser.setLayoutParams(layoutParams);
			colordisk_chooser.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Callbacks to the host; changedTitle receives title1 or title2 whenever the flash panel is
	 * toggled.
	 */
	public interface OnColorChangeListener {
		public void changedColor(int color);

		public void changedTitle(String title);
	}
}
