/*
 * Shows a row of color swatches from a list of RGB beans that the caller passes in and this
 * adapter changes in place. Tapping a swatch toggles its select flag and clears the flag on every
 * other swatch, keeping selectedRgb as the selected bean or null. A selected swatch is drawn with
 * the second image and an unselected one with the first, each background recolored from the bean.
 * An upward drag over a swatch removes it from the list.
 */
package com.telmemex.isuper.quickcontrol.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.bean.RGB;
import com.telmemex.isuper.quickcontrol.util.ColorUtil;

import java.util.List;

/**
 * 颜色列表适配器
 *
 */
public class HorizontalListViewAdapter extends BaseAdapter {
    private Context mContext;

    private LayoutInflater mInflater;
    private RGB selectedRgb = null;
    List<RGB> colors;
    public HorizontalListViewAdapter(Context context,List<RGB> colors) {
        mContext = context;
        this.colors=colors;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the RGB bean, so callers index colors themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Touch coordinates shared by every row's listener; oldx and oldy hold the point of the
     * previous event.
     */
    float  x=0, oldx=0, y=0, oldy=0;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.flashitem, null);
            holder = new ViewHolder();

            holder.mImage = (ImageView) convertView.findViewById(R.id.color);

            holder.color_bg=(ImageView) convertView.findViewById(R.id.color1);
            // Hidden on a new row; the bind below decides which of the two images shows.
            holder.color_bg.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final RGB swatch=colors.get(position);
         if(swatch.isSelect()){
        	 holder.mImage.setVisibility(View.GONE);
        	 holder.color_bg.setVisibility(View.VISIBLE);
        	 // The cast requires the layout to give both images a GradientDrawable background,
        	 // otherwise it throws ClassCastException.
        	 GradientDrawable myGrad_select = (GradientDrawable)holder.color_bg.getBackground();
            myGrad_select.setColor(ColorUtil.rgbToRgb(swatch.getRgb()));
         }else{
        	 holder.mImage.setVisibility(View.VISIBLE);
        	 holder.color_bg.setVisibility(View.GONE);
        	 GradientDrawable myGrad_unselect = (GradientDrawable)holder.mImage.getBackground();
             myGrad_unselect.setColor(ColorUtil.rgbToRgb(swatch.getRgb()));
         }
    	convertView.setOnTouchListener(new View.OnTouchListener(){
       
			@Override
			public boolean onTouch(View view, MotionEvent event) {
 				switch (event.getAction()) {
 				case MotionEvent.ACTION_DOWN:
 								// Down sets both current and previous point, so the first move
 								// compares against the touch point.
 								oldx=x=event.getX();
 					            oldy = y=event.getY();
 					break;
 				case MotionEvent.ACTION_MOVE:
 					// Each move is compared with the previous event, not with the down point, so
 					// only a step of more than 5 pixels upward removes the swatch. For example, y
 					// going from 100 to 94 gives -6 and removes it, while 100 to 96 gives -4 and
 					// does not.
 					oldx = x;
				     oldy = y;
					x=event.getX();
				    y = event.getY();
				    // swiping upward removes the color, once: the swipe's later moves find it gone
				    if((y - oldy)<-5){
			            colors.remove(swatch);
			            HorizontalListViewAdapter.this.notifyDataSetChanged();
				    }
 					break;
 				default:
 					break;
 				}
				// Returning false leaves the event unconsumed, so the click listener can still
				// fire.
				return false;
			}
        	
        });
        convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
                boolean selected;
                if (swatch.isSelect()) {
                    selected = false;
                } else {
                    selected = true;
                }

                swatch.setSelect(selected);

                if (selected) {
                    // Only the tapped swatch stays selected, so at most one bean has its select
                    // flag set after a tap.
                    for (int i = 0; i < colors.size(); i++) {
                        if (i != position) {
                        	colors.get(i).setSelect(false);
                        }
                    }
                    setSelectedRgb(swatch);
                } else {
                    setSelectedRgb(null);
                }

                notifyDataSetChanged();
				
			}
        	
        });
        return convertView;
    }

    private static class ViewHolder {
        private ImageView color_bg;
        private ImageView mImage;
    }
    public RGB getSelectedRgb() {
        return selectedRgb;
    }

    public void setSelectedRgb(RGB selectedRgb) {
        this.selectedRgb = selectedRgb;
    }
}
