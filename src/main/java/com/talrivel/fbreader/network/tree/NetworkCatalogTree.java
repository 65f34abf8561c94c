package com.talrivel.fbreader.network.tree;

import com.talrivel.fbreader.network.INetworkLink;
import com.talrivel.fbreader.network.NetworkCatalogItem;
import com.talrivel.fbreader.network.NetworkLibrary;
import com.talrivel.fbreader.network.NetworkTree;

/**
 * A catalog in the network library; its entries come from the item's loader.
 */
public class NetworkCatalogTree extends NetworkTree {
	public final NetworkCatalogItem Item;

	protected NetworkCatalogTree(NetworkCatalogItem item) {
		super();
		Item = item;
	}

	public NetworkCatalogTree(NetworkTree parent, NetworkCatalogItem item) {
		super(parent);
		Item = item;
	}

	@Override
	public INetworkLink getLink() {
		return Item.Link;
	}

	@Override
	public String getName() {
		return String.valueOf(Item);
	}

	public void clearCatalog() {
		clear();
	}

	/**
	 * Loads the entries on a thread of their own; the thread is the tree's stored loader while it
	 * runs. The entries are loaded again whether or not they are cached or the user is signed in.
	 */
	public void startItemsLoader(boolean authenticate, boolean resumeNotLoad) {
		final Thread loader = new Thread("NetworkCatalogTree.loader") {
			public void run() {
				try {
					Item.loadChildren(NetworkCatalogTree.this);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					NetworkLibrary.Instance().storeLoader(NetworkCatalogTree.this, null);
				}
			}
		};
		NetworkLibrary.Instance().storeLoader(this, loader);
		loader.start();
	}
}
