/*
 * Draws a translucent full-screen overlay filled with one color, and can dim the screen through
 * the overlay window's brightness. The overlay window is added when the service is created and
 * removed when it is destroyed. Bound clients reach the instance through MyBinder and then call
 * setColor and updateBrightness.
 */
package com.talrivel.android.fbreader.protectioneye;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class ColorFilterService extends Service {

    private class MyLoadView extends View {
        public MyLoadView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fills the whole view with the current color, so its alpha decides how strongly the
            // screen is tinted.
            canvas.drawColor(color);
        }
    }

    public class MyBinder extends Binder {
        public ColorFilterService getService() {
            return ColorFilterService.this;
        }
    }

    private WindowManager mWindowManager;
    private MyLoadView mView;
    private LayoutParams mParams;
    private int color;

    @Override
    public IBinder onBind(Intent intent) {
        // One binder is created lazily and reused for every bind.
        if (this.result == null)
            this.result = new MyBinder();
        return result;
    }

    @Override
    public void onCreate() {
        mView = new MyLoadView(this);
        // A full-screen system overlay window that takes no focus; PixelFormat.TRANSLUCENT lets
        // the alpha of the drawn color show the content beneath.
        mParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, LayoutParams.TYPE_SYSTEM_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL |
                LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mView, mParams);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.removeView(mView);
        mView = null;
    }

    public void setColor(int color) {
        this.color = color;
        // Invalidating makes onDraw repaint with the new color.
        if (mView != null) mView.invalidate();
    }

    public void updateBrightness(float brightness) {
        // Only values from 0.004 to 1.0 are applied. For example, 0.5 sets half brightness, while
        // 0 or 1.5 return with nothing changed.
        if (!(brightness <= 1.0f && brightness >= 0.004f))
            return;
        mParams.screenBrightness = brightness;
        if (mView != null)
            mWindowManager.updateViewLayout(mView, mParams);
    }

    private IBinder result;
}
