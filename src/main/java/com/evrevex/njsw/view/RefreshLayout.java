/*
 * A swipe-to-refresh layout that also asks a listener to load more when the user scrolls a
 * ListView to its end. setChildView must be called first, since it makes this layout the list's
 * scroll listener. Each load sets a loading flag, and the caller has to clear it with
 * setLoading(false) when the load is done.
 */
package com.evrevex.njsw.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 下拉刷新，并在列表滑到底部时加载更多
 */
public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {
    private ListView mListView;
    private OnLoadListener mOnLoadListener;
    private boolean isLoading = false;
    private boolean isScrolling = false;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置需要在滑到底部时加载更多的列表
     */
    public void setChildView(ListView listView) {
        mListView = listView;
        // This replaces any scroll listener the list already had.
        mListView.setOnScrollListener(this);
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        mOnLoadListener = loadListener;
    }

    /**
     * 加载结束时设为 false，之后滑到底部才会再次加载
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any state other than idle counts as scrolling, so a fling still counts after the finger
        // lifts.
        isScrolling = scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first 15, visible 5, total 20 gives 20 >= 20, which is at the bottom. An empty
        // list never counts as being at the bottom.
        boolean atBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        // 只在用户滑动列表时加载，布局时的回调不算
        if (atBottom && isScrolling && !isLoading && !isRefreshing() && mOnLoadListener != null) {
            // The flag is set before the callback, so later onScroll calls during the same fling
            // do not start a second load.
            setLoading(true);
            mOnLoadListener.onLoad();
        }
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
