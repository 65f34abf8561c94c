package com.talrivel.android.fbreader.tree;

import android.app.ListActivity;

import com.talrivel.fbreader.tree.FBTree;

/**
 * A screen listing trees through a TreeAdapter; it tells which tree is the selected one.
 */
public abstract class TreeActivity extends ListActivity {
	public abstract boolean isTreeSelected(FBTree tree);
}
