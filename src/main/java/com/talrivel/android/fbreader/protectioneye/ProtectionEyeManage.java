/*
 * Turns the color-filter overlay on and off by binding and unbinding ColorFilterService, and keeps
 * its settings in persistent options. IsProtectionEye records whether the filter should be on.
 * star, stop and bindChanged change both the binding and that flag, while begin and end only
 * follow the stored flag, for resuming and pausing. Once the service connects, conn stores it and
 * applies the configured color, proportion and brightness; until then the setters do nothing. The
 * last constructed instance is reachable through Instance.
 */
package com.talrivel.android.fbreader.protectioneye;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.widget.Toast;

import com.talrivel.zlibrary.core.options.ZLBooleanOption;
import com.talrivel.zlibrary.core.options.ZLIntegerOption;

public class ProtectionEyeManage {

    private Context myContext;
    public final ZLBooleanOption IsProtectionEye = new ZLBooleanOption("Options", "IsProtectionEye", false);
    public final ZLIntegerOption FilterColor = new ZLIntegerOption("Options", "FilterColor", 1500);
    public final ZLIntegerOption FilterProportion = new ZLIntegerOption("Options", "FilterProportion", 25);
    public final ZLIntegerOption BacklitWeaken = new ZLIntegerOption("Options", "BacklitWeaken", 5);

    private ColorFilterService myColorFilterService;

    /**
     * Set by every constructor call, so Instance returns null until an instance exists and the
     * newest one afterwards.
     */
    private static ProtectionEyeManage myPEM;

    public ProtectionEyeManage(Context context) {
        myPEM = this;
        this.myContext = context;
    }

    public static ProtectionEyeManage Instance() {
        return myPEM;
    }

    /**
     * Binds only when the stored flag is on and leaves the flag unchanged. Returns false when the
     * flag is off or bindService throws.
     */
    public boolean begin() {
        boolean ret = true;
        if (IsProtectionEye.getValue()) {
            Intent i = new Intent(myContext, ColorFilterService.class);
            try {
                myContext.bindService(i, conn, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                ret = false;
            }
        } else ret = false;
        return ret;
    }

    /**
     * Unbinds without clearing the flag, so a later begin binds again. Returns true only when the
     * flag was on and unbinding did not throw.
     */
    public boolean end() {
        boolean ret = false;
        boolean ispe = IsProtectionEye.getValue();
        if (ispe) {
            try {
                myContext.unbindService(conn);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Does nothing and returns false when the filter is already on.
     */
    public boolean star() {
        boolean ret = false;
        boolean ispe = IsProtectionEye.getValue();
        if (!ispe) {
            try {
                Intent i = new Intent(myContext, ColorFilterService.class);
                myContext.bindService(i, conn, Context.BIND_AUTO_CREATE);
                // ispe is false here, so this always stores true.
                IsProtectionEye.setValue(ispe ? false : true);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(myContext, "失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return ret;
    }

    public boolean stop() {
        boolean ret = false;
        boolean ispe = IsProtectionEye.getValue();
        if (ispe) {
            try {
                myContext.unbindService(conn);
                // ispe is true here, so this stores false, which turns the filter off for later
                // begin calls.
                IsProtectionEye.setValue(ispe ? false : true);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(myContext, "失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return ret;
    }

    /**
     * Toggles the filter: it unbinds and clears the flag when the flag is on, and otherwise binds
     * and sets it. On an exception the flag is left as it was and a short toast shows the message.
     */
    public boolean bindChanged() {
        boolean ret = false;
        boolean ispe = IsProtectionEye.getValue();
        if (ispe) {
            try {
                myContext.unbindService(conn);
                IsProtectionEye.setValue(ispe ? false : true);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(myContext, "失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Intent i = new Intent(myContext, ColorFilterService.class);
                myContext.bindService(i, conn, Context.BIND_AUTO_CREATE);
                IsProtectionEye.setValue(ispe ? false : true);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(myContext, "失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return ret;
    }

    /**
     * Reads both settings through ProtectionEyeUtil and applies them the same way as the
     * two-argument setColor.
     */
    public void setColor() {
        int color = ProtectionEyeUtil.Instance().getColor(FilterColor.getValue());
        int proportion = ProtectionEyeUtil.Instance().getProportion(FilterProportion.getValue());
        if (myColorFilterService != null) myColorFilterService.setColor(
                Color.argb(proportion, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * Alpha comes from proportion, and red, green and blue come from color. For example, color
     * 0xFFAA5500 with proportion 64 gives 0x40AA5500.
     */
    public void setColor(int color, int proportion) {
        if (myColorFilterService != null) myColorFilterService.setColor(
                Color.argb(proportion, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * Ignored until the service has connected; the service itself ignores values outside 0.004 to
     * 1.0.
     */
    public void setBrightness(float brightness) {
        if (myColorFilterService != null) myColorFilterService.updateBrightness(brightness);
    }

    /**
     * Receives the service once the bind connects. On connection it pushes the stored color and
     * backlight settings, so the overlay matches the options without any further call.
     */
    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            ColorFilterService.MyBinder iBinder = (ColorFilterService.MyBinder) service;
            myColorFilterService = iBinder.getService();
            int color = ProtectionEyeUtil.Instance().getColor(FilterColor.getValue());
            int proportion = ProtectionEyeUtil.Instance().getProportion(FilterProportion.getValue());
            if (myColorFilterService != null) {
                myColorFilterService.setColor(Color.argb(proportion, Color.red(color), Color.green(color), Color.blue(color)));
                float f = ProtectionEyeUtil.Instance().backlitWeakenToBrightness(BacklitWeaken.getValue());
                myColorFilterService.updateBrightness(f);
            }
        }
    };
}
