package com.telmemex.isuper.quickcontrol.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.telmemex.isuper.quickcontrol.R;

/**
 * A spinner shown while a device's switch waits for the gateway's status.
 */
public class WaittingDialog extends Dialog {

	public WaittingDialog(Context context, int theme) {
		// theme is a style resource passed straight to Dialog.
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a layout, with no buttons or message; the caller dismisses it.
		setContentView(R.layout.waitting_dialog);
	}
}
