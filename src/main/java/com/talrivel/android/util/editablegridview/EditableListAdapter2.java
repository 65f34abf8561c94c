package com.talrivel.android.util.editablegridview;

import android.widget.ListAdapter;

/**
 * The data adapter that EditableListAdapterWrapper wraps: it moves and deletes its own items.
 */
public interface EditableListAdapter2 extends ListAdapter {
	void reorderItems(int i, int j);

	void deleteItem(int i);
}
