/*
 * A tappable settings row: an icon and a centred text label laid out side by side inside a
 * RelativeLayout, both built in code. Each constructor stores the context, creates a
 * GestureDetector that calls back into this view, and then builds the children. Sizes and margins
 * come from dimension resources read through ControllApp.context. Touches go through the detector,
 * and a single tap is passed to the optional SettingItemClickListener.
 */
package com.telmemex.isuper.quickcontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;

public class SettingItemView extends RelativeLayout implements GestureDetector.OnGestureListener {
	private ImageView settingImage;
	private TextView settingText;
	private Context mContext;
	private GestureDetector detector;
	private SettingItemClickListener settingItemClickListener;

	public SettingItemClickListener getSettingItemClickListener() {
		return settingItemClickListener;
	}

	public void setSettingItemClickListener(SettingItemClickListener settingItemClickListener) {
		this.settingItemClickListener = settingItemClickListener;
	}
	
	public SettingItemView(Context context){
		super(context);
		mContext = context;
		// The view itself is the gesture listener, so the detector calls onDown and onSingleTapUp
		// below; it must exist before onTouchEvent can run.
		detector = new GestureDetector(this);
		initView();
	}


	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		detector = new GestureDetector(this);
		initView();
	}
	
	public SettingItemView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		mContext = context;
		detector = new GestureDetector(this);
		initView();
	}
	
	/**
	 * getDimension returns pixels as a float, and each cast truncates, so 12.7 becomes 12 px.
	 */
	private void initView(){
		settingImage = new ImageView(mContext);
		settingText = new TextView(mContext);
		// Pixel units match the value already converted by getDimension; using sp here would scale
		// the size a second time.
		settingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)ControllApp.context.getResources().getDimension(R.dimen.setting_text_textsize));
		settingText.setGravity(Gravity.CENTER);
		// The icon is square, using one dimension for both width and height.
		LayoutParams lp = new LayoutParams((int)ControllApp.context.getResources().getDimension(R.dimen.setting_imageview_width_height), (int)ControllApp.context.getResources().getDimension(R.dimen.setting_imageview_width_height));
		lp.addRule(CENTER_VERTICAL);
		lp.setMargins((int)ControllApp.context.getResources().getDimension(R.dimen.setting_imageview_margin_left), (int)ControllApp.context.getResources().getDimension(R.dimen.setting_imageview_margin_top), 0, 0);
		addView(settingImage,lp);
		// No RIGHT_OF rule ties the text to the icon; both hang off the parent's left edge, so the
		// text margin must exceed the icon margin plus width to avoid overlap.
		LayoutParams txlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txlp.addRule(CENTER_VERTICAL);
		txlp.setMargins((int)ControllApp.context.getResources().getDimension(R.dimen.setting_text_margin_left), 0, 0, 0);
		addView(settingText,txlp);
		// These are defaults; callers replace them through setImageSrc and setText after
		// construction.
		setImageSrc(R.drawable.set_upload);
		setText(R.string.setting_upload);
	}
	
	public void setImageSrc(int resourceId){
		// The drawable is set as the background, so it is stretched to the fixed square size.
		settingImage.setBackgroundResource(resourceId);
	}
	
	public void setText(int resourceId){
		settingText.setText(resourceId);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event and takes the gesture from ACTION_DOWN on (onDown returns
		// true), so the rest of it arrives and onSingleTapUp is called, clickable or not.
		boolean handled = detector.onTouchEvent(event);
		return super.onTouchEvent(event) || handled;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The listener is optional; without one, taps are detected but ignored.
		if(settingItemClickListener!=null){
			settingItemClickListener.onViewclicked();
		}
		return false;
	}
	
	/**
	 * Callers implement this to learn when the row was tapped once.
	 */
	public interface SettingItemClickListener{
		void onViewclicked();
	}

}
