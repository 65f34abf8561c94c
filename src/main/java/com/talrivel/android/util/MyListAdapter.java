/*
 * Combines a list adapter with item click, long-click and selection callbacks, and adds operations
 * to clear or reload its data.
 */
package com.talrivel.android.util;

import android.widget.AdapterView;
import android.widget.ListAdapter;

public interface MyListAdapter extends ListAdapter, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener
{
	public void clear();

	public void requery();

	public void requeryLastPage();
}
