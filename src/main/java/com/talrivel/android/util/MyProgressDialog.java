/*
 * Shows a centered dialog with a custom layout, a message text and a frame-animation spinner. Each
 * static show overload funnels into the seven-argument one, which builds, configures and displays
 * the dialog in one call. The Back key either cancels the dialog or is swallowed, depending on the
 * cancelable flag recorded by the most recent show call.
 */
package com.talrivel.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevex.njsw.R;

public class MyProgressDialog  extends Dialog {
	TextView message;
	public MyProgressDialog(Context context, int theme) {
		super(context, theme);

		this.setContentView(R.layout.myprogressdialog);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;

		message = (TextView) findViewById(R.id.myprogressdialog_message);
	}

	public MyProgressDialog(Context context) {
		this(context, R.style.myProgressDialog);
	}

	public void setMessage(CharSequence message) {
		this.message.setText(message);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The spinner is started on window focus changes instead of in the constructor, because an
		// AnimationDrawable started before its window is attached may not animate. It runs on
		// every focus change, including a loss of focus.
		ImageView v = (ImageView) findViewById(R.id.myprogressdialog_anim);

		AnimationDrawable spinner = (AnimationDrawable) v.getDrawable();
		spinner.start();
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message) {
		return show(context, title, message, false, 0);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, int centerId) {

		return show(context, title, message, indeterminate, false, null, centerId);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable, int centerId) {

		return show(context, title, message, indeterminate, cancelable, null, centerId);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {

		return show(context, title, message, indeterminate, cancelable, null, 0);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener, int centerId) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		// This is written after dialog.show(), into a field shared by all instances.
		canClose = cancelable;
		return dialog;
	}

	/**
	 * Static, so it holds the cancelable value of whichever dialog was shown last through a show
	 * helper.
	 */
	private static boolean canClose = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the dialog is showing, Back either cancels it, which fires the cancel listener, or
		// is consumed so nothing happens. Other keys, and Back while hidden, go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (canClose && isShowing()) {
				cancel();
				return true;
			} else if (!canClose && isShowing()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
