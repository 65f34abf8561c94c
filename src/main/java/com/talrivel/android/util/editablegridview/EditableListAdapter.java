package com.talrivel.android.util.editablegridview;

/**
 * An adapter whose items can be reordered, hidden while dragged, deleted, and shaken in edit mode.
 */
public interface EditableListAdapter {
	void reorderItems(int i, int j);

	void setHideItem(int hidePosition);

	void deleteItem(int i);

	void setEditable(boolean isEditable);

	void startAnimation();

	void stopAnimation();
}
