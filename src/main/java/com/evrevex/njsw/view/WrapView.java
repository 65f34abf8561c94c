/*
 * Lays children out left to right and starts a new row when the next child would pass the inner
 * width, with SPACING pixels between children and between rows. onMeasure and onLayout repeat the
 * same wrapping rule, so the height that is measured matches where the children are placed.
 * Children that are GONE take no space.
 */
package com.evrevex.njsw.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的容器：子控件从左到右排列，放不下时换到下一行（搜索热词）
 */
public class WrapView extends ViewGroup {
    /**
     * Raw pixels, not scaled for screen density.
     */
    private static final int SPACING = 16;

    public WrapView(Context context) {
        this(context, null);
    }

    public WrapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The width is capped at the inner width and the height is left unspecified, so a
            // child can be at most one full row wide.
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            // The x > 0 test keeps the first child of a row on that row. Trailing spacing is not
            // counted: with a width of 300 and children 100, 120 and 90 wide, x becomes 116, then
            // 252, and 252 + 90 = 342 > 300 sends the third child to a new row.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += lineHeight + SPACING;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth() + SPACING;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The last row's height is added here because the loop only adds it to y when it wraps.
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
        // The width always fills the given spec, and resolveSize fits the content height to the
        // height spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This equals the measured width minus padding, so the rows break at the same children as
        // in onMeasure.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight + SPACING;
                lineHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + SPACING;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
