package com.talrivel.fbreader.network;

import com.talrivel.fbreader.tree.FBTree;

/**
 * A node of the network library.
 */
public abstract class NetworkTree extends FBTree {
	protected NetworkTree() {
		super();
	}

	protected NetworkTree(NetworkTree parent) {
		super(parent);
	}

	public abstract INetworkLink getLink();
}
