package com.talrivel.fbreader.network.tree;

import com.talrivel.fbreader.network.NetworkCatalogItem;

/**
 * The top catalog of one network link.
 */
public class NetworkCatalogRootTree extends NetworkCatalogTree {
	public NetworkCatalogRootTree(NetworkCatalogItem item) {
		super(item);
	}
}
