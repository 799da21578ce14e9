/*
 * Text view that, in each of its three constructors, loads the fonts/centurygothic.ttf asset and
 * applies it as the typeface. The two-argument constructor chains to the three-argument one, so on
 * that path the font is loaded and set twice.
 */
package com.telmemex.isuper.quickcontrol.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
		Typeface tf = Typeface.createFromAsset(getResources().getAssets(),
				"fonts/centurygothic.ttf");
		setTypeface(tf);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		Typeface tf = Typeface.createFromAsset(getResources().getAssets(),
				"fonts/centurygothic.ttf");
		setTypeface(tf);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Typeface tf = Typeface.createFromAsset(getResources().getAssets(),
				"fonts/centurygothic.ttf");
		setTypeface(tf);
	}
}
