/*
 * Draws a 260-degree brightness dial and turns finger drags and taps on it into a 0–255 level that
 * is sent to a device over TCP. The owner calls init with a size (or onDraw does it from the
 * view's own size when none was given), then setPlugBean and optionally setProgessView.
 * onTouchEvent converts each drag position into an angle, maps it onto the level and passes it to
 * addProgress. addProgress stores the level as both progress and knob angle, sends a frame when a
 * device is set and the level has moved far enough from the last sent one, then invalidates.
 * onDraw paints the arc, knob, filled sector and +/- icons from that shared state.
 */
package com.telmemex.isuper.quickcontrol.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.bean.RGB;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.util.ArrayList;
import java.util.List;

public class BrightnessView extends View {
	View progressV;
	private int tempProgress =0;// 用于临时存放进度
	private float oldx;
	private float oldy;
	private float newx;
	private float newy;
	private boolean flag =false;
	private Context mContext;
	private Resources res;
	/**
	 * Set only by init; touch handling derives its centre and pivot points from these rather than
	 * from the view's current size.
	 */
	private int windowWidth =0;
    private int windowHeight =0;	
    /**
     * A move of more than 2 px on either axis marks a gesture as a drag rather than a tap.
     */
    private final int SENSE = 2;// 滑动灵敏度
	public BrightnessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}
	public BrightnessView(Context context,int width,int height) {
		super(context);
		this.mContext = context;
	}
	public BrightnessView(Context context) {
		super(context);
		this.mContext = context;
	}

	public int getMixType() {
		return mixType;
	}
	public void setMixType(int mixType) {
		this.mixType = mixType;
	}
	/**
	 * Must run before drawing, since onDraw calls it only while mWidth or mHeight is still zero.
	 * Diameter is width/2 in integer arithmetic times 1.4, so width 600 gives 420. addProgress(0)
	 * puts the knob at the start angle.
	 */
	public void init(int width,int height){
		setDiameter((int) (width /2*1.4));
		this.mHeight = height;
		this.mWidth = width;
		this.windowWidth = width;
		this.windowHeight = height;
		setMinimumHeight(height);
		setMinimumWidth(width);
		addProgress(0);
		res = mContext.getResources();
		mix_s_minus = resizeBitmap(BitmapFactory.decodeResource(res,
				R.drawable.intensitycontrolminus),
				res.getDimensionPixelSize(R.dimen.groupitem_icon_size));
		mix_s_add = resizeBitmap(BitmapFactory.decodeResource(res,
				R.drawable.intensitycontroladd),
				res.getDimensionPixelSize(R.dimen.groupitem_icon_size));
	}
    // 将角度转换为弧度
	 public float DEGREES_TO_RADIANS(int angle){  
         // For example, 90 gives about 1.5708.
         return (float) (angle / 180.0 * Math.PI);  
	 } 
	
	//计算圆
	 private int bgStrokeWidth = 4;// 内外圆弧画笔的宽度
	 private int bgColor = Color.argb(255, 15, 99, 110);// 剩余部分的颜色
	 /**
	  * Sweep in degrees from startAngle: 0..254 from drags, and 260 once a level of 255 or more is
	  * set.
	  */
	 private int progress = 0;// 初始值
	 /**
	  * addProgress keeps this equal to progress + 140, so the knob's canvas angle runs from 140 to
	  * 400.
	  */
	 private int angleOfMoveCircle = 140;// 初始值
	 private int startAngle = 140;// 起始角度
	 /**
	  * Used as the sweep of the background arc, not an absolute angle: 140 + 260 ends at 400, the
	  * same point as 40 degrees, where the end dot sits (180 - 140).
	  */
	 private int endAngle = 260;// 结束角度
	 private int mWidth;// view的宽
	 private int mHeight;// view的高
	 private int modeType = 1;// 模式，默认1
	 private Paint mPaintBg = null;// 内背景圆弧画笔
	 private Paint mPaintCircle = null;// 移动圆画笔
	 private RectF rectBg = null;// 绘制圆弧的界矩形
	 private int diameter = 450;// 外圆直径
	 private boolean showMoveCircle = true;// 显示移动滑块
	 private int mixType=0;
	 private Bitmap mix_s_minus = null;
	 private Bitmap mix_s_add = null;
	
	 /**
	  * Scales to a width × width square with a separate factor per axis, so a non-square source is
	  * stretched; a 64×32 source sized to 48 uses 0.75 and 1.5.
	  */
	 public Bitmap resizeBitmap(Bitmap bitmap,int width) {
			float scaleWidth = (float)width / bitmap.getWidth();
			float scaleHeight = (float)width / bitmap.getHeight();
			
			Matrix matrix = new Matrix();								
			matrix.postScale(scaleWidth, scaleHeight);
		
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		}
	/**
	 * The given view is hidden here and shown only while a finger is down on the dial.
	 */
	public void setProgessView(View v){
		progressV = v;
		progressV.setVisibility(View.INVISIBLE);
	}
	/**
	 * Comparing areas with the same π factor amounts to testing x² + y² < centerRadius² on offsets
	 * from the centre; a point exactly on the edge counts as outside.
	 */
	private boolean inCenter(float x, float y, float centerRadius) {
		double centerCircle = Math.PI * centerRadius * centerRadius;// 内圆面积
		double fingerCircle = Math.PI * (x * x + y * y);// 触摸圆的面积
		// 筛选出面积差为正的结果
		if (fingerCircle < centerCircle) {
			return true;
		} else {
			return false;
		}

	}	

	@Override
	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas);	
		// A zero size means init(width,height) has not run, so the dial is sized from the laid-out
		// view and the icons get loaded before they are drawn.
		if (mHeight == 0 || mWidth == 0) {
			init(getWidth(), getHeight());
		}
		
		init(canvas);
	}	

	/**
	 * Paints in layers: end dots, +/- icons, background arc, knob, translucent sector, then the
	 * white arc and radii on top. Coordinates are relative to the dial's bounding square after the
	 * translate, with angles clockwise from 3 o'clock.
	 */
	private void init(Canvas canvas) {
		// 将画布坐标原点移动到外圆的外接矩形左上角
		canvas.translate(( mWidth - diameter) / 2, mHeight / 2 - diameter/2);
		int r = diameter / 2;// 半径
		int centerX = diameter / 2;// 圆心坐标(x,y),当然x,y需要加上画布原点
		int centerY = diameter / 2;
		
		// 画两个小圆点
			mPaintCircle = new Paint();
			mPaintCircle.setAntiAlias(true);
			mPaintCircle.setColor(bgColor);	
			
			//起点圆
			canvas.drawCircle((float) (centerX + r
					* Math.cos(startAngle * 3.14 / 180)),
					(float) (centerY + r
							* Math.sin(startAngle * 3.14 / 180)), bgStrokeWidth/2,
					mPaintCircle);
			//终点圆
			canvas.drawCircle((float) (centerX + r
					* Math.cos((180 - startAngle) * 3.14 / 180)),
					(float) (centerY + r* Math.sin((180 - startAngle) * 3.14 / 180)),
					bgStrokeWidth/2, mPaintCircle);
			
		// The minus icon sits 15 degrees before the start dot (125°) and the plus icon 15 degrees
		// past the end dot (55°), each shifted by a fraction of the diameter.
		Paint p_m = new Paint();
		
		//外圈的加减图标
		canvas.drawBitmap(mix_s_minus, (float) (centerX + r
				* Math.cos((startAngle-15) * 3.14 / 180))-diameter/12,
				(float) (centerY + r
						* Math.sin((startAngle-15) * 3.14 / 180))-diameter/10,
						p_m);
		canvas.drawBitmap(mix_s_add,
				(float) (centerX + r * Math.cos((180 - startAngle+15) * 3.14 / 180))-diameter/50,
				(float) (centerY + r* Math.sin((180 - startAngle+15) * 3.14 / 180))-diameter/12,
				p_m);
		// 画圆背景（外），不能填充，即FILL,否则其它圆会被覆盖
		mPaintBg = new Paint();
		mPaintBg.setAntiAlias(true);//抗锯齿
		mPaintBg.setStyle(Paint.Style.STROKE);//空心画出圆
		mPaintBg.setStrokeWidth(bgStrokeWidth);//画笔大小
		mPaintBg.setColor(bgColor);// 设置总的圆背景

		// 定义矩形
		// x, y,top,bottom
		
		//界定圆边，修饰边界
		rectBg = new RectF(0, 0, diameter,
				diameter);
		// 画圆背景
		canvas.drawArc(rectBg, startAngle, endAngle, false, mPaintBg);

		//画移动圆
		Shader mShader = null;// 外圆形渲染
		
		// Both gradient colours are yellow, so the knob paints as plain yellow.
		mShader = new RadialGradient(centerX, centerY,r,Color.YELLOW, Color.YELLOW,
				Shader.TileMode.MIRROR);
		// 定义移动圆的中心坐标
		float roundXPosition = (float) (centerX + r
				* Math.cos( (angleOfMoveCircle * 3.14 / 180)));
		float rountYPosition = (float) (centerY + r
				* Math.sin( (angleOfMoveCircle * 3.14 / 180)));
		
		if (showMoveCircle) {
			mPaintCircle.setShader(mShader);
			canvas.drawCircle(roundXPosition, rountYPosition,
					bgStrokeWidth /2, mPaintCircle);
		}
		// The sector starts at the knob and sweeps back by -progress to the start angle; at
		// progress 0 nothing is filled.
		Paint mPaintFill = new Paint();
		mPaintFill.setColor(0x88BEEBF0);
		//扇形
		canvas.drawArc(rectBg, angleOfMoveCircle, -progress, true, mPaintFill);


		// 把内圆弧画出来
		mPaintBg = new Paint();
		mPaintBg.setStyle(Paint.Style.STROKE);
		mPaintBg.setAntiAlias(true);
		mPaintBg.setStyle(Paint.Style.STROKE);
		mPaintBg.setStrokeWidth(bgStrokeWidth);
		mPaintBg.setColor(Color.WHITE);// 设置扇形的外圆背景
		// This sweep equals progress, so the white arc spans the same range as the sector.
		canvas.drawArc(rectBg, startAngle, angleOfMoveCircle - startAngle, false, mPaintBg);
		
		Paint mLineFill = new Paint();
		mLineFill.setColor(Color.WHITE);
		mLineFill.setStrokeWidth(bgStrokeWidth);
		// 两个终点坐标
		float roundXPosition1 = (float) (centerX + r * Math.cos( (startAngle * 3.14 / 180)));
		float rountYPosition1 = (float) (centerY + r * Math.sin( (startAngle * 3.14 / 180)));
		
		// Radii to the start point and to the knob outline the sector's two straight edges.
		canvas.drawLine(centerX,centerY, roundXPosition1, rountYPosition1, mLineFill);
		canvas.drawLine(centerX,centerY, roundXPosition,rountYPosition, mLineFill);
		
		this.invalidate();

	}

	private int prevProgress = 0;
	/**
	 * Callers pass 0..255, one unit per degree of arc, so 100 puts the knob at 240°.
	 */
	public void addProgress(int _progress) {

		this.progress = _progress;
		this.angleOfMoveCircle = _progress + 140;
		
		// At 255 or more the knob is pinned to the arc's end: progress becomes 260 and the angle
		// 400.
		if (progress >= 255) {
			progress = endAngle;
			this.angleOfMoveCircle = endAngle + 140;
		}
		// previousProgress is the last value sent, so a frame goes out once the knob is more than
		// 10 away from it. The payload uses the unclamped argument as two hex digits: 200 gives
		// "00C80000", 0 gives "00000000".
		if (progress-previousProgress>10){
		}
		
		// previousProgress moves only when a frame goes out, so small steps accumulate: starting
		// from 0, a drag through 8 then 12 sends once, at 12.
		if (Math.abs(progress - previousProgress) > 10)
		{
			if (mPlugBean!=null) {
				// The plug's id selects the bean passed along with the frame.
				ControllBean controllBean = ControllApp.controllBeanMap.get(mPlugBean.getId());
				TcpManager.getInstance(mContext).sendToServer("02",
						"0008",
						mPlugBean.getDeviceTypeName(),
						mPlugBean.getAddress(), "00" +
								String.format("%02X", _progress) +
								"0000",controllBean);
				previousProgress = progress;
			}
		}

		iLog.d("progress:" + progress + " angleOfMoveCircle:"+angleOfMoveCircle);
		
		this.invalidate();
	}

	public void setBgStrokeWidth(int bgStrokeWidth) {
		this.bgStrokeWidth = bgStrokeWidth;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public void setDiameter(int diameter) {
		this.diameter = diameter;
	}

	public void setShowMoveCircle(boolean showMoveCircle) {
		this.showMoveCircle = showMoveCircle;
	}

	/**
	 * Level of the last frame sent to the device.
	 */
	private int previousProgress = 0;
	/**
	 * Stays true for the rest of a gesture once it moves more than SENSE; ACTION_UP uses it to
	 * tell a tap from a drag.
	 */
	private boolean isMoved = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Old and new points both start at the touch, so the first move compares against it.
		case MotionEvent.ACTION_DOWN:
				oldy = newy = event.getY();
				oldx = newx = event.getX();
				prevProgress = tempProgress;
				isMoved = false;
			invalidate();
			if(progressV!=null) progressV.setVisibility(View.VISIBLE);

			break;
		case MotionEvent.ACTION_MOVE:
			// Pivot for the angle: 15 px right of and 50 px above the hit-test centre used below.
			int mCenterX = windowWidth / 8;
			int mCenterY = windowHeight / 2;
			int previousX = mCenterX + 15 + diameter / 2;
			int previousY = mCenterY
					- 50;
			// Uses newy and oldx as stored from earlier events, before they are updated below.
			double atan2 = Math.atan(((previousY - newy)/ (previousX - oldx)));
			// Folds atan's (-π/2, π/2) into a full turn measured from straight down: points right
			// of the pivot land in (π, 2π), left in (0, π), and dividing by 2π gives a fraction.
			// Directly left gives 0.25, straight up 0.5, directly right 0.75.
			if (newx > previousX) {
				atan2 = atan2 + Math.PI / 2;
			} else {
				atan2 = (3 * Math.PI) / 2 + atan2;
			}
			if (atan2 > Math.PI) {
				atan2 = atan2 - Math.PI;
			} else {
				atan2 = atan2 + Math.PI;
			}
			atan2 = atan2 / (2 * Math.PI);

			// Around the bottom gap (below 45° or above 315°) the fraction is clamped to the arc
			// ends 0.125 and 0.875.
			if (360 * atan2 < 45) {
				atan2 = 0.125;
			} else if (360 * atan2 > 315) {
				atan2 = 0.875;
			}
			
					// 重置位置值
			oldy = newy;
			newy = event.getY();
			oldx = newx;
			newx = event.getX();
			
			
			int mCenterX_1 = windowWidth / 8;
			int mCenterY_1 = windowHeight / 2;
			int previousPointX = mCenterX_1 + diameter / 2;
			int previousPointY = mCenterY_1 ;
			//与中心偏移率，即移动
			double atan22 = Math.atan( ((previousPointY - newy)/ (previousPointX - newx)));
			
			// A drag counts only inside radius 1.5 × diameter/2 around (windowWidth/8 +
			// diameter/2, windowHeight/2); diameter 420 gives 315.
			boolean centerback = inCenter(newx - (windowWidth / 8+diameter / 2), newy - windowHeight  / 2, (int) ((diameter/2)+(diameter/2) * 0.5));  
			if(centerback){  
				iLog.d("MotionEvent", "MotionEvent: " + oldx + " " + oldy + " " + newx + " " + newy
						+ " " + previousPointX + " " + previousPointY + " " + atan22);
				// 如果滑动距离小于一个值，则不相应，认为没有变化
				if (Math.abs(newy - oldy) > SENSE || Math.abs(newx - oldx) > SENSE) {
					isMoved = true;
				}
				if(isMoved) {
					prevProgress = tempProgress;
					// Maps 0.125..0.875 linearly onto 0..254: left of the pivot gives 42, straight
					// up 127, right 211.
					tempProgress = (int) (254 * (atan2 - 0.125) / (0.875 - 0.125));
					// A jump of more than 100 in one event is dropped and the earlier level kept,
					// so crossing the bottom gap cannot swing the level from one end to the other.
					if(Math.abs(tempProgress - prevProgress)>100 ) {
						tempProgress = prevProgress;
					}

					iLog.d("tempProgress:" + tempProgress);
					if (tempProgress <= 0) tempProgress = 0;

										List<RGB> list = new ArrayList<RGB>();
										RGB rgb1 = new RGB();
										String hexString = CommonUtil.intToHex(tempProgress);
										rgb1.setRgb(hexString + "" + hexString + ""
												+ hexString + "" + hexString);
										list.add(rgb1);
										// The formula tops out at 254, so reaching the end is
										// promoted to 255, which addProgress shows as the full arc
										// and sends as FF.
										if (tempProgress >= 254) tempProgress = 255;

										addProgress(tempProgress);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(progressV!=null) progressV.setVisibility(View.INVISIBLE);
			this.invalidate();
			// Only taps inside radius diameter/4 around the hit-test centre toggle the level, e.g.
			// 105 for diameter 420.
			if (!isMoved) {
				boolean centerback_2 = inCenter(event.getX() - (windowWidth / 8+diameter / 2), event.getY() - windowHeight  / 2, (int) ((diameter/2) - (diameter/2) * 0.5));  
				if(centerback_2){  
					//点击中心切换开关
					if (flag == true) {
									List<RGB> rgbList = new ArrayList<RGB>();
									RGB rgb = new RGB();
									rgb.setRgb( "FE" + "FE" + "FE" + "FE");
									rgbList.add(rgb);
									tempProgress=255;
									addProgress(tempProgress);
									flag = false;
					}else{
									List<RGB> rgbList = new ArrayList<RGB>();
									RGB rgb = new RGB();
									rgb.setRgb( "00" + "00" + "00" + "00");
									rgbList.add(rgb);
									tempProgress=0;
									addProgress(tempProgress);
									flag = true;
					}
				}
			}
			// Reset so the next gesture starts out as a tap.
			isMoved = false;
			break;

		}
		// Consuming every event keeps MOVE and UP coming to this view.
		return true;

	}
	//获取设备的信息
		private PlugBean mPlugBean;
		public PlugBean getPlugBean()
		{
			return mPlugBean;
		}
		public void setPlugBean(PlugBean plugBean)
		{
			mPlugBean=plugBean;
		}

}
