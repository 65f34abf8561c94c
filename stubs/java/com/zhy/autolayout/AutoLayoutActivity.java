/*
 * Stand-in for AutoLayout's AutoLayoutActivity (com.zhy.autolayout), which no registry serves: a support
 * FragmentActivity whose layouts are written in px of a design screen. Sizes written in px in the
 * layouts it inflates (width, height, margins, paddings, text size) are scaled by the real screen
 * against the design size in the manifest's meta-data design_width and design_height (see AutoUtils).
 * Other units (dp, sp, match_parent, ...) are left as they are.
 */
package com.zhy.autolayout;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

import com.zhy.autolayout.utils.AutoUtils;

public class AutoLayoutActivity extends FragmentActivity {
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = super.onCreateView(parent, name, context, attrs);
        if (!AutoUtils.hasPx(attrs)) {
            return view;
        }
        if (view == null) {
            view = create(name, context, attrs);
        }
        if (view != null) {
            AutoUtils.record(view, attrs);
        }
        return view;
    }

    /** Makes the view as the inflater would; null lets the inflater do it. */
    private static View create(String name, Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        String[] prefixes = name.indexOf('.') >= 0 ? new String[]{null} : PREFIXES;
        for (String prefix : prefixes) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return inflater.createView(context, name, prefix, attrs);
                }
                return inflater.createView(name, prefix, attrs);
            } catch (ClassNotFoundException | InflateException e) {
                // try the next package
            }
        }
        return null;
    }
}
