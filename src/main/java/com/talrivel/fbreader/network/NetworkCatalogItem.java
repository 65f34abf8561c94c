package com.talrivel.fbreader.network;

import com.talrivel.fbreader.network.tree.NetworkCatalogTree;

/**
 * A catalog of a network link, whose entries are loaded on demand.
 */
public abstract class NetworkCatalogItem {
	public final INetworkLink Link;

	protected NetworkCatalogItem(INetworkLink link) {
		Link = link;
	}

	/**
	 * Adds the catalog's entries under the tree.
	 */
	public abstract void loadChildren(NetworkCatalogTree tree) throws Exception;
}
