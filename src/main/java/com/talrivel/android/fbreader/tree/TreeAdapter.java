/*
 * Backs a tree activity's list with an ordered list of FBTree nodes that callers may change from
 * any thread. Each add, remove and replaceAll is posted to the UI thread, where the list changes
 * and notifyDataSetChanged follows, while reads go straight to the synchronized list.
 */
package com.talrivel.android.fbreader.tree;

import android.widget.BaseAdapter;

import com.talrivel.fbreader.tree.FBTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class TreeAdapter extends BaseAdapter {
    private final TreeActivity myActivity;
    private final List<FBTree> myItems;

    protected TreeAdapter(TreeActivity activity) {
        myActivity = activity;
        // Wrapped so reads from other threads see consistent state; iterating still needs the
        // list's own lock, which getFirstSelectedItem takes.
        myItems = Collections.synchronizedList(new ArrayList<FBTree>());
        // The adapter attaches itself to the activity when constructed, so callers need not call
        // setListAdapter.
        activity.setListAdapter(this);
    }

    protected TreeActivity getActivity() {
        return myActivity;
    }

    public void remove(final FBTree item) {
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                myItems.remove(item);
                notifyDataSetChanged();
            }
        });
    }

    public void add(final FBTree item) {
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                myItems.add(item);
                notifyDataSetChanged();
            }
        });
    }

    public void add(final int index, final FBTree item) {
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                myItems.add(index, item);
                notifyDataSetChanged();
            }
        });
    }

    public void replaceAll(final Collection<FBTree> items) {
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Equal contents in equal order skip both the rebuild and the change notification.
                if (!myItems.equals(items)) {
                    // Clear and addAll run under one lock so a locked reader never sees the list
                    // half-filled.
                    synchronized (myItems) {
                        myItems.clear();
                        myItems.addAll(items);
                    }
                    notifyDataSetChanged();
                }
            }
        });
    }

    public int getCount() {
        return myItems.size();
    }

    public FBTree getItem(int position) {
        return myItems.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they shift whenever items are inserted or removed ahead of a row.
        return position;
    }

    public int getIndex(FBTree tree) {
        return myItems.indexOf(tree);
    }

    public FBTree getFirstSelectedItem() {
        synchronized (myItems) {
            for (FBTree tree : myItems) {
                if (myActivity.isTreeSelected(tree)) {
                    return tree;
                }
            }
        }
        return null;
    }
}
