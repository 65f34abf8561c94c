/*
 * Stand-in for flowlayout-lib's TagFlowLayout (com.zhy.view.flowlayout): a FlowLayout of tags from a
 * TagAdapter that the user selects by tapping. setMaxSelectCount(1) makes it single choice (a tap moves
 * the selection), n > 1 allows up to n, -1 (the default) any number; tapping a selected tag deselects
 * it. A selected tag's view is in the selected state (View.setSelected), for its selector. Each tap
 * that changes the selection calls OnSelectListener with the selected positions.
 */
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagFlowLayout extends FlowLayout {
    public interface OnSelectListener {
        void onSelected(Set<Integer> selectPosSet);
    }

    private TagAdapter<?> adapter;
    private int maxSelectCount = -1;
    private OnSelectListener onSelectListener;
    private final Set<Integer> selected = new LinkedHashSet<>();

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxSelectCount(int count) {
        maxSelectCount = count;
        // fewer allowed than held: keep the first ones
        if (count >= 0) {
            int i = 0;
            for (Integer p : new ArrayList<>(selected)) {
                if (i++ >= count) {
                    mark(p, false);
                }
            }
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        onSelectListener = listener;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.attach(this);
        rebuild();
    }

    public TagAdapter<?> getAdapter() {
        return adapter;
    }

    public Set<Integer> getSelectedList() {
        return new HashSet<>(selected);
    }

    void rebuild() {
        removeAllViews();
        selected.clear();
        if (adapter != null) {
            bind(adapter);
        }
    }

    private <T> void bind(TagAdapter<T> a) {
        for (int i = 0; i < a.getCount(); i++) {
            T item = a.getItem(i);
            View view = a.getView(this, i, item);
            final int position = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tap(position);
                }
            });
            addView(view);
            if (a.setSelected(i, item) && (maxSelectCount < 0 || selected.size() < maxSelectCount)) {
                mark(i, true);
            }
        }
    }

    private void mark(int position, boolean on) {
        if (on) {
            selected.add(position);
        } else {
            selected.remove(position);
        }
        if (position < getChildCount()) {
            getChildAt(position).setSelected(on);
        }
    }

    private void tap(int position) {
        if (selected.contains(position)) {
            mark(position, false);
        } else if (maxSelectCount == 1 && selected.size() == 1) {
            mark(selected.iterator().next(), false);
            mark(position, true);
        } else if (maxSelectCount < 0 || selected.size() < maxSelectCount) {
            mark(position, true);
        } else {
            return;
        }
        if (onSelectListener != null) {
            onSelectListener.onSelected(new HashSet<>(selected));
        }
    }
}
