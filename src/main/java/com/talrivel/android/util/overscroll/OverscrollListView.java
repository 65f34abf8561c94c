package com.talrivel.android.util.overscroll;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ListView;

public class OverscrollListView extends ListView implements OverscrollViewInterface {

    private int mOverscrollDistance;
    private int mOverflingDistance;

    public OverscrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OverscrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverscrollListView(Context context) {
        super(context);
    }

    /**
     * Notifies the listener on every call, then replaces the vertical limit with
     * mOverscrollDistance for touch scrolls or mOverflingDistance for flings. Both are 0 until
     * setMaxOverscroll is called, so by default there is no vertical overscroll.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (listener != null) {
            listener.onOverscroll(scrollX, scrollY, isTouchEvent);
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, isTouchEvent ? mOverscrollDistance : mOverflingDistance, isTouchEvent);
    }

    /**
     * 为有，overscroll效果的list view设置最大的overscroll距离和flinging距离。
     *
     * @param dpi_overscrollDistance 最大overscroll时可拉动的距离
     * @param dpi_overscrollFling 手势fling时可以拉动的距离
     */
    public void setMaxOverscroll(float dpi_overscrollDistance, float dpi_overscrollFling) {

        // Converts dp to pixels, rounding to the nearest pixel. With density 2.0, 30 dp gives
        // (int)(60 + 0.5) = 60 px. On an xlarge screen with density 1.0 the factor becomes 1.5,
        // giving (int)(45 + 0.5) = 45 px.
        final Context context = getContext();
        final Resources res = context.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final Configuration config = res.getConfiguration();
        float density = metrics.density;
        // isLayoutSizeAtLeast is only available from Honeycomb on; older devices use the plain
        // density.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
                density *= 1.5f;
            }
        }
        setMaxOverscroll((int) (density * dpi_overscrollDistance + 0.5f), (int) (density * dpi_overscrollFling + 0.5f));
    }

    /**
     * 为有，overscroll效果的list view设置最大的overscroll距离和flinging距离。
     *
     * @param overscrollDistance 最大overscroll时可拉动的距离
     * @param overscrollFling 手势fling时可以拉动的距离
     */
    @Override
    public void setMaxOverscroll(int overscrollDistance, int overscrollFling) {
        // Pixel values; on each overScrollBy call the distance becomes the vertical limit for
        // touch scrolls and the fling distance for flings.
        mOverscrollDistance = overscrollDistance;
        mOverflingDistance = overscrollFling;
    }

    private OnOverscrollListener listener;

    /**
     * 设置一个监听器
     *
     * @param listener 监听器的instance
     */
    @Override
    public void setOnOverscrollListener(final OnOverscrollListener listener) {
        this.listener = listener;
    }
}
