/*
 * Stand-in for AutoLayout's AutoUtils (com.zhy.autolayout.utils): scales the px sizes a layout gives a
 * view by the real screen against the design screen. The design size comes from the manifest's
 * <meta-data android:name="design_width"/"design_height" android:value="..."/> (without them nothing
 * is scaled). Horizontal sizes (width, left/right margins and paddings) and text size scale by
 * screen width / design width, vertical ones by screen height / design height, the screen taken in
 * portrait. AutoLayoutActivity records which sizes a layout wrote in px; the view's own ones (padding,
 * text size) are scaled at once, its layout params when it is attached or when auto(view) is called,
 * once.
 */
package com.zhy.autolayout.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AutoUtils {
    private static final String NS = "http://schemas.android.com/apk/res/android";
    private static final int KEY = 0x7f0fa17a;

    private static final String[] LP = {"layout_width", "layout_height", "layout_margin", "layout_marginLeft",
            "layout_marginTop", "layout_marginRight", "layout_marginBottom"};

    private static float[] scale;

    /** The px sizes a layout gave one view; NaN where it gave none in px. */
    private static final class Px {
        final float[] lp = new float[LP.length];
        boolean done;
    }

    private static float px(AttributeSet attrs, String name) {
        String v = attrs.getAttributeValue(NS, name);
        if (v == null || !v.endsWith("px")) {
            return Float.NaN;
        }
        try {
            return Float.parseFloat(v.substring(0, v.length() - 2));
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    public static boolean hasPx(AttributeSet attrs) {
        if (attrs == null) {
            return false;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String v = attrs.getAttributeValue(i);
            if (v != null && v.endsWith("px") && NS.equals(attrs.getAttributeNamespace(i))) {
                return true;
            }
        }
        return false;
    }

    /** {width factor, height factor}, read once from the manifest and the screen. */
    public static synchronized float[] getScale(Context context) {
        if (scale == null) {
            float dw = 0, dh = 0;
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    dw = ai.metaData.getInt("design_width", 0);
                    dh = ai.metaData.getInt("design_height", 0);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // no meta-data: no scaling
            }
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float sw = Math.min(dm.widthPixels, dm.heightPixels);
            float sh = Math.max(dm.widthPixels, dm.heightPixels);
            scale = new float[]{dw > 0 ? sw / dw : 1f, dh > 0 ? sh / dh : 1f};
        }
        return scale;
    }

    private static int scaled(float v, float f) {
        int r = Math.round(v * f);
        return r == 0 && v > 0 ? 1 : r;
    }

    /** Called for a view as it is inflated: scales its own px sizes and keeps its px layout params. */
    public static void record(final View view, AttributeSet attrs) {
        float[] f = getScale(view.getContext());
        float all = px(attrs, "padding");
        float l = Float.isNaN(all) ? px(attrs, "paddingLeft") : all;
        float t = Float.isNaN(all) ? px(attrs, "paddingTop") : all;
        float r = Float.isNaN(all) ? px(attrs, "paddingRight") : all;
        float b = Float.isNaN(all) ? px(attrs, "paddingBottom") : all;
        if (!Float.isNaN(l) || !Float.isNaN(t) || !Float.isNaN(r) || !Float.isNaN(b)) {
            view.setPadding(Float.isNaN(l) ? view.getPaddingLeft() : scaled(l, f[0]),
                    Float.isNaN(t) ? view.getPaddingTop() : scaled(t, f[1]),
                    Float.isNaN(r) ? view.getPaddingRight() : scaled(r, f[0]),
                    Float.isNaN(b) ? view.getPaddingBottom() : scaled(b, f[1]));
        }
        float ts = px(attrs, "textSize");
        if (!Float.isNaN(ts) && view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ts * f[0]);
        }
        Px p = new Px();
        boolean any = false;
        for (int i = 0; i < LP.length; i++) {
            p.lp[i] = px(attrs, LP[i]);
            any |= !Float.isNaN(p.lp[i]);
        }
        if (!any) {
            return;
        }
        view.setTag(KEY, p);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                apply(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    private static void apply(View view) {
        Object tag = view.getTag(KEY);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(tag instanceof Px) || ((Px) tag).done || lp == null) {
            return;
        }
        Px p = (Px) tag;
        p.done = true;
        float[] f = getScale(view.getContext());
        if (!Float.isNaN(p.lp[0])) {
            lp.width = scaled(p.lp[0], f[0]);
        }
        if (!Float.isNaN(p.lp[1])) {
            lp.height = scaled(p.lp[1], f[1]);
        }
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            float all = p.lp[2];
            float[] side = new float[4];
            for (int i = 0; i < 4; i++) {
                side[i] = Float.isNaN(all) ? p.lp[3 + i] : all;
            }
            if (!Float.isNaN(side[0])) {
                m.leftMargin = scaled(side[0], f[0]);
            }
            if (!Float.isNaN(side[1])) {
                m.topMargin = scaled(side[1], f[1]);
            }
            if (!Float.isNaN(side[2])) {
                m.rightMargin = scaled(side[2], f[0]);
            }
            if (!Float.isNaN(side[3])) {
                m.bottomMargin = scaled(side[3], f[1]);
            }
        }
        view.setLayoutParams(lp);
    }

    /** Scales now the px layout params that view and the views inside it got from their layout. */
    public static void auto(View view) {
        apply(view);
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                auto(g.getChildAt(i));
            }
        }
    }
}
