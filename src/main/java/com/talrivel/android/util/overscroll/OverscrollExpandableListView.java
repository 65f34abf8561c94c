package com.talrivel.android.util.overscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class OverscrollExpandableListView extends ExpandableListView implements OverscrollViewInterface {

    private int mOverflingDistance;
    private int mOverscrollDistance;

    public OverscrollExpandableListView(Context context) {
        super(context);
    }

    public OverscrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverscrollExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Notifies the listener on every call, then replaces the vertical limit with
     * mOverscrollDistance for touch drags or mOverflingDistance for flings. Both are 0 until
     * setMaxOverscroll is called, so by default the list does not overscroll vertically.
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
     * @param overscrollDistance 最大overscroll时可拉动的距离
     * @param overscrollFling 手势fling时可以拉动的距离
     */
    @Override
    public void setMaxOverscroll(int overscrollDistance, int overscrollFling) {
        // Values are in pixels; the distance takes effect on the next overScrollBy call.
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
