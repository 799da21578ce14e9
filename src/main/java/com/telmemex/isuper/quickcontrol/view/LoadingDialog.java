package com.telmemex.isuper.quickcontrol.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.R;

/**
 * A spinner with a message, shown while the app waits for an answer.
 */
public class LoadingDialog extends Dialog {
	private String msg;

	public LoadingDialog(Context context, int theme, String msg) {
		super(context, theme);
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// msg is shown once, when the dialog is first created. There is no setter, so the message
		// cannot change afterwards.
		setContentView(R.layout.loading_dialog);
		TextView message = (TextView) findViewById(R.id.loading_msg);
		message.setText(msg);
	}
}
