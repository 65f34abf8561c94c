/*
 * Keeps one shared instance, made lazily under a lock. It maps each network tree to the loader now
 * running for it.
 */
package com.talrivel.fbreader.network;

import java.util.HashMap;
import java.util.Map;

/**
 * The network library: which catalog trees have a loader running.
 */
public class NetworkLibrary {
	private static NetworkLibrary ourInstance;

	public static synchronized NetworkLibrary Instance() {
		if (ourInstance == null) {
			ourInstance = new NetworkLibrary();
		}
		return ourInstance;
	}

	private final Map<NetworkTree, Object> myLoaders = new HashMap<NetworkTree, Object>();

	public synchronized Object getStoredLoader(NetworkTree tree) {
		return myLoaders.get(tree);
	}

	public synchronized void storeLoader(NetworkTree tree, Object loader) {
		// A null loader removes the tree's entry, so a finished loader leaves no mapping behind.
		if (loader != null) {
			myLoaders.put(tree, loader);
		} else {
			myLoaders.remove(tree);
		}
	}
}
