package com.talrivel.android.fbreader;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrevex.njsw.R;
import com.talrivel.zlibrary.core.tree.ZLTree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A list of the subtrees of a tree (the root itself is not shown): a tree with children opens and
 * closes on a tap, a leaf is handed to the subclass.
 */
public abstract class ZLTreeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private final ListView myParent;
	private final ZLTree<?> myRoot;
	private final HashSet<ZLTree<?>> myOpenItems = new HashSet<ZLTree<?>>();
	private final List<ZLTree<?>> myItems = new ArrayList<ZLTree<?>>();
	private ZLTree<?> mySelectedItem;

	protected ZLTreeAdapter(ListView parent, ZLTree<?> root) {
		myParent = parent;
		myRoot = root;
		rebuild();
	}

	private void rebuild() {
		myItems.clear();
		addItems(myRoot);
	}

	private void addItems(ZLTree<?> tree) {
		for (ZLTree<?> child : tree.subTrees()) {
			myItems.add(child);
			if (isOpen(child)) {
				addItems(child);
			}
		}
	}

	public final boolean isOpen(ZLTree<?> tree) {
		return myOpenItems.contains(tree);
	}

	/** Selects tree and opens its parents so that it shows. */
	public final void selectItem(ZLTree<?> tree) {
		mySelectedItem = tree;
		for (ZLTree<?> parent = tree != null ? tree.Parent : null; parent != null; parent = parent.Parent) {
			myOpenItems.add(parent);
		}
		rebuild();
		notifyDataSetChanged();
	}

	public final int getSelectedPosition() {
		return myItems.indexOf(mySelectedItem);
	}

	/** Opens or closes a tree with children; false for a leaf. */
	protected boolean runTreeItem(ZLTree<?> tree) {
		if (!tree.hasChildren()) {
			return false;
		}
		if (!myOpenItems.remove(tree)) {
			myOpenItems.add(tree);
		}
		rebuild();
		notifyDataSetChanged();
		myParent.invalidateViews();
		return true;
	}

	protected final void setIcon(ImageView imageView, ZLTree<?> tree) {
		if (tree.hasChildren()) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(isOpen(tree) ? R.drawable.ic_tree_open : R.drawable.ic_tree_closed);
		} else {
			imageView.setVisibility(View.INVISIBLE);
		}
	}

	public final int getCount() {
		return myItems.size();
	}

	public final ZLTree<?> getItem(int position) {
		return myItems.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		runTreeItem(getItem(position));
	}
}
