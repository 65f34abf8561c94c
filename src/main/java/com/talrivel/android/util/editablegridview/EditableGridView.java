package com.talrivel.android.util.editablegridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid of editable items (its adapter is an EditableListAdapter): a dragged item is hidden until
 * the drag stops, and an item is deleted through the adapter.
 */
public class EditableGridView extends GridView {
	public EditableGridView(Context context) {
		super(context);
	}

	public EditableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private EditableListAdapter editableAdapter() {
		ListAdapter adapter = getAdapter();
		return adapter instanceof EditableListAdapter ? (EditableListAdapter) adapter : null;
	}

	/** Ends a drag: the hidden item shows again. */
	public void onStopDrag() {
		EditableListAdapter adapter = editableAdapter();
		if (adapter != null) {
			adapter.setHideItem(-1);
		}
	}

	public void performDeleteItem(int position) {
		EditableListAdapter adapter = editableAdapter();
		if (adapter != null) {
			adapter.deleteItem(position);
		}
	}
}
