/*
 * Adds an item click callback to RecyclerView. Each setOnItemClickListener call registers a touch
 * listener whose gesture detector spots single taps. The tap point is mapped to the child under
 * it, and that child's ViewHolder and layout position go to the caller's listener.
 */
package com.evrevex.njsw.cputil.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 处理了点击事件的RecyclerView
 */

public class CPRecyclerView extends RecyclerView {


    public CPRecyclerView(Context context) {
        super(context);
    }

    public CPRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CPRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Each call adds another touch listener and removes none, so calling this twice makes
        // every tap report twice.
        addOnItemTouchListener(new OnRecycleViewItemClickListener(this) {
            @Override
            public void onRecycleViewItemClick(ViewHolder vh) {
                // getLayoutPosition is the position in the last layout pass, which can differ from
                // the adapter position while updates are pending.
                listener.onItemClick(vh,vh.getLayoutPosition());
            }
        });
    }

    /**
     * 处理RecyclerView的点击事件
     */
    private abstract class OnRecycleViewItemClickListener implements
            RecyclerView.OnItemTouchListener {
        private RecyclerView recyclerView;
        private GestureDetectorCompat gestureDetector;

        /**
         * 需要传进来一个RecyclerView
         *
         * @param recyclerView recyclerView
         */
        public OnRecycleViewItemClickListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            this.gestureDetector = new GestureDetectorCompat(
                    this.recyclerView.getContext(), new ItemTouchGestureListener());
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // The detector returns true when a tap is released, so the RecyclerView intercepts
            // that release and the item's own child views get a cancel instead of a click. Presses
            // and scrolls return false and pass through.
            return this.gestureDetector.onTouchEvent(e);
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            this.gestureDetector.onTouchEvent(e);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        /**
         * 点击事件回调方法
         *
         * @param vh vh
         */
        public abstract void onRecycleViewItemClick(ViewHolder vh);

        private class ItemTouchGestureListener extends
                GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tap coordinates are in the RecyclerView's own space. A tap on empty space
                // between or after items finds no child, reports nothing, and still returns true.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    ViewHolder vh = recyclerView.getChildViewHolder(child);
                    onRecycleViewItemClick(vh);
                }
                return true;
            }
        }
    }

    /**
     * The listener receives the tapped item's ViewHolder together with its layout position.
     */
    public interface OnItemClickListener{
        void onItemClick(ViewHolder vh, int position);
    }
}
