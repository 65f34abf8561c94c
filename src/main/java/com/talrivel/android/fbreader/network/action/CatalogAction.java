/*
 * Base for network catalogue actions that take the network library screen as their activity and
 * show only on catalogue nodes.
 */
package com.talrivel.android.fbreader.network.action;

import com.talrivel.android.fbreader.network.NetworkLibraryActivity;
import com.talrivel.fbreader.network.NetworkTree;
import com.talrivel.fbreader.network.tree.NetworkCatalogTree;

/**
 * An action on a catalogue node of the network library screen.
 */
public abstract class CatalogAction extends Action {
	protected CatalogAction(NetworkLibraryActivity activity, int code, String resourceKey, int iconId) {
		super(activity, code, resourceKey, iconId);
	}

	@Override
	public boolean isVisible(NetworkTree tree) {
		// A null node, or any node that isn't a NetworkCatalogTree, hides the action; subclasses
		// still decide isEnabled and run.
		return tree instanceof NetworkCatalogTree;
	}
}
