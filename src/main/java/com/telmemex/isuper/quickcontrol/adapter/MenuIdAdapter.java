/*
 * Lists menu entries from a string array, each row showing the entry's text and an icon chosen by
 * the row's position. Positions 0 to 7 map to fixed drawables, some of them shared. A row past
 * position 7 keeps whatever icon its layout or recycled view already had.
 */
package com.telmemex.isuper.quickcontrol.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.R;

public class MenuIdAdapter extends BaseAdapter {
	private static final String TAG = "MenuIdAdapter";
	private LayoutInflater mInflater;

	class MenuHolder {
		public TextView label;
		public ImageView icon;
	}

	/**
	 * Point to the views of the row bound most recently; getView sets them again on every call.
	 */
	private TextView label;
	private ImageView icon;

	private String[] listData;

	private Context context;

	public MenuIdAdapter(String[] datas, Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.listData = datas;
	}

	public int getCount() {
		return listData.length;

	}

	public Object getItem(int position) {
		return listData[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		MenuHolder menuHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menuiditem, null);
			menuHolder = new MenuHolder();
			menuHolder.label = (TextView) convertView.findViewById(R.id.section_label);
			menuHolder.icon = (ImageView) convertView.findViewById(R.id.section_background);
			convertView.setTag(menuHolder);
		} else {
			menuHolder = (MenuHolder) convertView.getTag();
		}

		label = menuHolder.label;
		icon = menuHolder.icon;

		label.setText(this.listData[position]);
		// Fixed position-to-icon table: 0 scene, 1 and 4 set, 2 and 3 device, 5 and 6 about, 7
		// question.
		switch (position) {
		case 0:
			icon.setBackgroundResource(R.drawable.scene);
			break;
		case 1:
			icon.setBackgroundResource(R.drawable.set);
			break;
		case 2:
			icon.setBackgroundResource(R.drawable.device);
			break;
		case 3:
			icon.setBackgroundResource(R.drawable.device);
			break;
		case 4:
			icon.setBackgroundResource(R.drawable.set);
			break;
		case 5:
			icon.setBackgroundResource(R.drawable.about);
			break;
		case 6:
			icon.setBackgroundResource(R.drawable.about);
			break;
		case 7:
			icon.setBackgroundResource(R.drawable.question);
			break;


		}

		return convertView;
	}

	/**
	 * On click, starts an activity from an intent whose action is className; a null or empty
	 * className does nothing.
	 */
	class lvButtonListener implements View.OnClickListener {
		private String className;
		Context context;
		lvButtonListener(String className,Context ctx){
			this.className = className;
			this.context = ctx;
		}
		@Override
		public void onClick(View v) {
			if(!TextUtils.isEmpty(className)){
				Intent intent = new Intent(className);
				context.startActivity(intent);
			}
		}
	}

}
