/*
 * A FrameLayout that adds no behaviour of its own; the one-argument constructor passes null
 * attributes to the two-argument one.
 */
package com.evrevex.njsw.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 轮播图的容器（资讯页只声明了这个字段，轮播由 Banner 完成）
 */
public class BannerLayout extends FrameLayout {

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
