/*
 * Combines ExpandableListAdapter, MyListAdapter and the ExpandableListView click, collapse and
 * expand listeners, so one object can be the adapter and also handle group and child events.
 */
package com.talrivel.android.util;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public interface MyExpandableListAdapter extends ExpandableListAdapter,
		MyListAdapter, ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnGroupCollapseListener,
		ExpandableListView.OnGroupExpandListener {

}
