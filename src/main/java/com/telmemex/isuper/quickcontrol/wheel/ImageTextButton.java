/*
 * A Button that paints a bitmap icon centred horizontally at its top edge and then draws its
 * normal text shifted downward beneath it. The icon comes from a custom "icon" layout attribute,
 * with the launcher drawable as the fallback, and setIcon replaces it later.
 */
package com.telmemex.isuper.quickcontrol.wheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.telmemex.isuper.quickcontrol.R;

public class ImageTextButton extends Button {  
    /**
     * The "icon" attribute is read only when the layout XML declares it under this exact
     * namespace.
     */
    private final String namespace="http://www.javaeye.com/custom";  
    private int resourceId=0;  
    private Bitmap bitmap;  
    public ImageTextButton(Context context, AttributeSet attrs) {  
          
        super(context, attrs);  
          
        setClickable(true);  
        resourceId=attrs.getAttributeResourceValue(namespace, "icon", R.drawable.ic_launcher);  
        bitmap=BitmapFactory.decodeResource(getResources(), resourceId);  
        // Takes sp, the default unit of setTextSize(float).
        setTextSize(12);  
    }  
    @Override  
    protected void onDraw(Canvas canvas) {  
        int toTop=0;  
        // Left offset that centres the icon: a width of 100 and an icon of 40 give (100-40)>>1 =
        // 30.
        int toRight=(getMeasuredWidth()-bitmap.getWidth())>>1;  
          
        canvas.drawBitmap(bitmap, toRight, toTop,null);  
          
        // shift the text below the centred icon
        canvas.translate(0,(getMeasuredHeight()>>1)-(int)getTextSize());  
          
        // The text is drawn on the translated canvas: a height of 80 and a text size of 20 px move
        // it down 40-20 = 20.
        super.onDraw(canvas);  
    }  
      
    public void setIcon(Bitmap bitmap){  
          
        this.bitmap=bitmap;  
        // Triggers a redraw so onDraw paints the new icon.
        invalidate();  
          
    }  
      
    public void setIcon(int resourceId){  
        bitmap=BitmapFactory.decodeResource(getResources(), resourceId);  
        invalidate();  
          
    }  
      
      
      
}
