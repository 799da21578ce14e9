/*
 * Turns touches on a color wheel into colors and either sends each picked color to the current
 * plug over TCP or collects it into a list. Which one happens depends on whether the control panel
 * is open. The touch listener lazily captures the layout geometry on the first ACTION_DOWN and
 * passes shifted coordinates to processExternalColor. That method decides whether the touch hit
 * the outer ring (mark and alpha) or the inner disk (getColorFromPosition). The begin button
 * toggles a background thread that keeps cycling through the collected colors, sending each with a
 * 200 ms pause while isSending stays true. Nothing is sent until setPlugBean supplies a plug.
 */
package com.telmemex.isuper.quickcontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.adapter.HorizontalListViewAdapter;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.bean.RGB;
import com.telmemex.isuper.quickcontrol.util.ColorUtil;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.util.ArrayList;
import java.util.List;

public class ColorDiskView extends LinearLayout {

	ImageView color = null;
	ImageView colordisk_chooser = null;
	ImageView color_bg = null;
	ImageView colordisk_mark = null;
	Bitmap bitmap;
	private String title1, title2;
	/**
	 * 标志控制按钮布局是否显示
	 */
	private boolean isControlViewVisible = false;
	RelativeLayout.LayoutParams colorbgLayoutParams, colorLayoutParams = null;
	RelativeLayout.LayoutParams layoutParams = null;
	/**
	 * These geometry fields stay zero until the first ACTION_DOWN fills them in.
	 */
	private int viewWidth = 0, viewHeight = 0, color_bgWidth = 0, color_bgHeight = 0;
	private int colorWidth = 0, colorHeight = 0, startX = 0, startY = 0;
	/** 用于设定渗色类型 */
	private int mixType = 0;
	/** 用于设定是否在发送消息 */
	volatile boolean isSending = false;
	/** 发送间隔，单位毫秒 */
	long interval = 200;
	private Context mContext;
	/**
	 * Set to the chooser size in pixels at the end of init, before any touch can arrive; it pads
	 * the disk's hit radius.
	 */
	private int offset = 0;
	HorizontalListView hListView;
	HorizontalListViewAdapter hListViewAdapter;
	/**
	 * The UI thread appends to this list when colors are picked with the panel open, and the
	 * flashing thread reads it.
	 */
	List<RGB> colors;
	ImageView begin;
	View controlView;
	private PlugBean mPlugBean;
	private String currentTitle;

	public interface OnTouchColorChangeListener {
		void changedColor(int color);
		
		void changedTitle(String title);
	}

	OnTouchColorChangeListener onTouchColorChangeListener;

	public OnTouchColorChangeListener getOnTouchColorChangeListener() {
		return onTouchColorChangeListener;
	}

	public void setOnTouchColorChangeListener(
			OnTouchColorChangeListener onTouchColorChangeListener) {
		this.onTouchColorChangeListener = onTouchColorChangeListener;
	}

	public ColorDiskView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ColorDiskView(Context context, AttributeSet attrs) {
		// The chained constructor already runs init, so this only reassigns mContext.
		this(context, attrs, 0);
		mContext = context;
	}

	public ColorDiskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	/**
	 * 初始化页面
	 */
	public void init() {
		LayoutInflater.from(mContext).inflate(R.layout.colordisk, this);
		title1 = mContext.getResources().getString(R.string.color_disk_title_1);
		title2 = mContext.getResources().getString(R.string.color_disk_title_2);
		color = (ImageView) findViewById(R.id.color);
		color_bg = (ImageView) findViewById(R.id.color_bg);
		colordisk_chooser = (ImageView) findViewById(R.id.colordisk_chooser);
		colordisk_mark = (ImageView) findViewById(R.id.colordisk_mark);
		this.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Cached once from the current layout. For example, a view 600 wide,
							// color_bg 500 and offset 40 give startX = 600 - 540 = 60, so touches
							// are shifted so the disk area starts at 0.
							if (colorbgLayoutParams == null) {
								colorbgLayoutParams = (RelativeLayout.LayoutParams) color_bg.getLayoutParams();
								viewWidth = getWidth();
								viewHeight = getHeight();
								color_bgWidth = colorbgLayoutParams.width;
								color_bgHeight = colorbgLayoutParams.height;
								startX = viewWidth - (color_bgWidth + offset);
								startY = viewHeight - (color_bgHeight + offset);
								iLog.d("colordiskmark", "startX:" + startX + ",startY:" + startY);
							}
							if (colorLayoutParams == null) {
								colorLayoutParams = (RelativeLayout.LayoutParams) color.getLayoutParams();
								colorWidth = colorLayoutParams.width;
								colorHeight = colorLayoutParams.height;
							}
							float x = event.getX();
							float y = event.getY();
							if (x > startX && y > startY) {
								iLog.d("colordiskmark", "X:" + x + ",Y:" + y);
							}
							// Down events are processed even outside the disk area, with negative
							// shifted coordinates, while move events below are processed only
							// inside it.
							processExternalColor((x - startX), (y - startY), true);
							break;
						case MotionEvent.ACTION_MOVE:
							x = event.getX();
							y = event.getY();
							if (x > startX && y > startY) {
								processExternalColor((x - startX), (y - startY), false);
							}
							break;
						case MotionEvent.ACTION_UP:
							break;
						}
						// Returning true consumes the gesture, so the later MOVE events keep
						// arriving.
						return true;
					}
		});
		offset = mContext.getResources().getDimensionPixelSize(R.dimen.colordisk_chooser_size);
		colordisk_chooser.setBackgroundResource(R.drawable.colordisk_chooser);
		colors = new ArrayList<RGB>();
		hListView = (HorizontalListView) findViewById(R.id.horizon_listview);
		hListViewAdapter = new HorizontalListViewAdapter(mContext, colors);
		hListView.setAdapter(hListViewAdapter);
		begin = (ImageView) findViewById(R.id.begin);
		
		begin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters: going off to on, isSending is still false, so a thread starts.
				// Going on to off, startSendMsg returns early and the next line clears isSending,
				// which ends the loop.
				begin.setSelected(!begin.isSelected());
				startSendMsg();
				isSending = begin.isSelected();
			}
		});
		final ImageView control = (ImageView) findViewById(R.id.control);		
		controlView = findViewById(R.id.controlView);
		control.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggles the panel and reports the matching title; currentTitle changes
						// only when a listener is set.
						if (controlView.getVisibility() == View.VISIBLE) {// 显示
							controlView.setVisibility(View.INVISIBLE);
							isControlViewVisible = false;
							control.setSelected(false);
							if(onTouchColorChangeListener != null) {
								onTouchColorChangeListener.changedTitle(title1);
								currentTitle = title1;
							}
						} else {
							isControlViewVisible = true;
							controlView.setVisibility(View.VISIBLE);
							control.setSelected(true);
							if(onTouchColorChangeListener != null) {
								onTouchColorChangeListener.changedTitle(title2);
								currentTitle = title2;
							}
						}
					}
						});
		// During construction no listener can be set yet, so the initial title is only recorded
		// here.
		currentTitle = title1;
		if(onTouchColorChangeListener != null) {
			onTouchColorChangeListener.changedTitle(title1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Leaving the screen ends the flashing loop; the button shows it off.
		isSending = false;
		begin.setSelected(false);
	}

	/**
	 * 开始颜色闪烁的消息
	 */
	private void startSendMsg() {
		// Prevents a second flashing thread while one is already running.
		if (isSending) {
			return;
		}
		isSending = true;
		new Thread() {
			public void run() {
				int falshcount = 0;
				// Each outer pass sends every collected color once, then counts a completed round.
				while (isSending) {
					for (int i = 0; i < colors.size(); i++) {
						String rgb = colors.get(i).getRgb();
						if(mPlugBean != null) {
							ControllBean controllBean = ControllApp.controllBeanMap.get(mPlugBean.getId());
							// The payload wraps the HSV form of the color between "06" and "00";
							// without a plug the color is skipped but still timed.
							TcpManager.getInstance(mContext).sendToServer("02", "0300", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), "06" + ColorUtil.rgbToHsv(rgb) + "00", controllBean);
						}
						try {
							Thread.sleep(interval);
						}
						catch(InterruptedException e) {
							e.printStackTrace();
						}
						// Checked after each sleep, so a stop takes effect within about one
						// interval.
						if(!isSending) {
							break;
						}
					}
					falshcount ++;
					iLog.d("falshcount:" + falshcount);
				}
			}
		}.start();
	}

	/**
	 * 获取触摸颜色并改变相应透明度
	 */
	private void processExternalColor(float x, float y, boolean isDown) {
		// The distance is measured from the point (color_bgWidth+offset, color_bgWidth+offset),
		// and the width is used for both axes. With width 500, offset 40 and a touch at (540,
		// 100), dx is 0, dy is 440, so i = 440.
		double i = Math
				.sqrt(Math.pow(this.color_bgWidth + offset - (int) x, 2)
						+ Math.pow(this.color_bgWidth + offset - (int) y, 2));
		iLog.d("colorbgLayoutParams x:" + x + " y:" + y + " color_bgWidth:"
				+ color_bgWidth + " colorWidth:" + colorWidth + " i:" + i
				+ " viewWidth:" + viewWidth + " viewHeight:" + viewHeight);
		// Touches farther than color_bgWidth+offset from that centre are ignored.
		if (i <= this.color_bgWidth + offset) {
			// A ±10 px band around radius color_bgWidth counts as the ring. It moves the mark, and
			// alpha becomes bottomMargin / color_bgHeight; for example, height 500 and y 400 give
			// 100/500 = 0.2.
			if (i < this.color_bgWidth + 10 && i > this.color_bgWidth - 10) {
				RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) colordisk_mark
						.getLayoutParams();
				layoutParams1.rightMargin = color_bgWidth - (int) x;
				layoutParams1.bottomMargin = color_bgHeight - (int) y;
				iLog.d("colordiskmark", "mark position:x:"
						+ layoutParams1.rightMargin + ",y:"
						+ layoutParams1.bottomMargin);
				colordisk_mark.setVisibility(View.VISIBLE);
				colordisk_mark.setLayoutParams(layoutParams1);
				alpha = (float) layoutParams1.bottomMargin / color_bgHeight;
				iLog.d("alpha", "color_bgHeight:" + color_bgHeight);
				iLog.d("alpha", "bottom_margin:" + layoutParams1.bottomMargin);
				iLog.d("alpha", "alpha:" + alpha);
			} else if (i < colorWidth - offset) {// 获取颜色
				layoutParams = (RelativeLayout.LayoutParams) colordisk_chooser.getLayoutParams();
				layoutParams.bottomMargin = color_bgWidth + offset - (int) y;
				layoutParams.rightMargin = color_bgWidth + offset - (int) x;
				getColorFromPosition((int) x - (color_bgWidth - colorWidth), (int) y - (color_bgWidth - colorWidth), isDown);
				colordisk_chooser.setVisibility(View.VISIBLE);
				colordisk_chooser.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * Holds the value derived from the ring position, starting fully opaque.
	 */
	private float alpha = 1.0f;// 初始alpha为1

	/**
	 * 获取中间颜色盘上的对应位置的颜色
	 */
	public int getColorFromPosition(int xPos, int yPos, boolean isDown) {
		try {
			if (bitmap == null) {
				// The wheel bitmap is taken once from the color view's background, which must be a
				// BitmapDrawable; otherwise the catch below returns 0.
				bitmap = ((BitmapDrawable) color.getBackground()).getBitmap();
			}
			// Coordinates outside the bitmap make getPixel throw, which ends in the return of 0.
			int pixel = bitmap.getPixel(xPos, yPos);
			int r= Color.red(pixel);
			int g= Color.green(pixel);
			int b= Color.blue(pixel);
			// Each channel becomes two uppercase hex digits, e.g. 255, 0, 16 becomes "FF0010".
			String rgb = String.format("%02x%02x%02x", r, g, b);
			rgb = rgb.toUpperCase();
			// A down touch with the panel open adds the color to the list. A move with the panel
			// closed sends it live. The other two cases only return the color.
			if(isDown) {
				if(isControlViewVisible) {
					RGB rgb2 = new RGB();
					rgb2.setRgb(rgb);
					colors.add(rgb2);
					hListViewAdapter.notifyDataSetChanged();
				}
			} else {
				if(!isControlViewVisible) {
					if(mPlugBean != null) {
						ControllBean controllBean = ControllApp.controllBeanMap.get(mPlugBean.getId());
						TcpManager.getInstance(mContext).sendToServer("02", "0300", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), "06" + ColorUtil.rgbToHsv(rgb) + "00", controllBean);
					}
				}
			}
			return Color.rgb(r, g, b);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any failure the result is 0, which Color treats as transparent black.
		return 0;
	}

	public int getMixType() {
		return mixType;
	}

	/**
	 * Only stored here.
	 */
	public void setMixType(int mixType) {
		this.mixType = mixType;
	}

	public PlugBean getPlugBean() {
		return mPlugBean;
	}

	/**
	 * A null plug disables all sending, both live and flashing.
	 */
	public void setPlugBean(PlugBean mPlugBean) {
		this.mPlugBean = mPlugBean;
	}

	public String getCurrentTitle() {
		return currentTitle;
	}

	/**
	 * Unlike the control button, this does not notify the listener.
	 */
	public void setCurrentTitle(String currentTitle) {
		this.currentTitle = currentTitle;
	}
}
