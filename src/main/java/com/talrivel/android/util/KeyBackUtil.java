/*
 * Implements press-back-twice-to-exit: a back press returns true, showing a toast, unless the
 * previous press came within TIME_DIFF ms.
 */
package com.talrivel.android.util;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Toast;

public class KeyBackUtil
{
    private static long lastDownTime = 0;
    private static final long TIME_DIFF = 2000;

    public static boolean onKeyDown(int keyCode, KeyEvent event, Context context)
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		return onBackKeyDown(event,context);
    	}
        return false;
    }

    public static boolean onBackKeyDown(KeyEvent event,Context context) {
    	final long time = event.getDownTime();
    	// Example: with lastDownTime 0, a press at 10000 gives true and a toast. A second press at
    	// 11500 gives false, because 10000 + 2000 is not below 11500.
    	boolean flag = lastDownTime + TIME_DIFF < time;
    	lastDownTime = time;
        if (flag)
        {
            Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        }
        return flag;
    }
}
