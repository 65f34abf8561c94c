/*
 * Shows or hides the soft keyboard through the activity's InputMethodManager; showing targets a
 * given view, and hiding uses the window token of the currently focused view.
 */
package com.talrivel.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtil {

    /**
	 * 显示键盘. 
	 */
	public static void openIme(Activity mAct, View v) {
    	InputMethodManager im = (InputMethodManager)mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
    	im.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	} 
	/**
	 * 收起键盘. 
	 */
	public static void closeIme(Activity mAct){
		try {
			InputMethodManager im = (InputMethodManager)mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus can return null when nothing has focus; the resulting exception is
			// caught and printed, and the keyboard stays as it is.
			im.hideSoftInputFromWindow(mAct.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch (Exception e) {
			e.printStackTrace();
		}
	} 
}
