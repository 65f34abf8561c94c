/*
 * Adds a reload command for catalog trees in the network library. It is shown only for URL-based
 * catalog items that have a catalog URL, and it is disabled while a loader is stored for the tree.
 * Running it clears the catalog and starts loading its items again.
 */
package com.talrivel.android.fbreader.network.action;

import com.evrevex.njsw.R;
import com.talrivel.android.fbreader.network.NetworkLibraryActivity;
import com.talrivel.fbreader.network.NetworkCatalogItem;
import com.talrivel.fbreader.network.NetworkLibrary;
import com.talrivel.fbreader.network.NetworkTree;
import com.talrivel.fbreader.network.NetworkURLCatalogItem;
import com.talrivel.fbreader.network.tree.NetworkCatalogTree;
import com.talrivel.fbreader.network.urlInfo.UrlInfo;

public class ReloadCatalogAction extends CatalogAction {
	public ReloadCatalogAction(NetworkLibraryActivity baseActivity) {
		super(baseActivity, 11, "reload", R.drawable.ic_menu_refresh);
	}

	@Override
	public boolean isVisible(NetworkTree tree) {
		if (!super.isVisible(tree))
			return false;
		// The cast assumes that any tree passing the base check is a NetworkCatalogTree; any other
		// tree would throw ClassCastException here.
		final NetworkCatalogItem item = ((NetworkCatalogTree) tree).Item;
		return
			(item instanceof NetworkURLCatalogItem) &&
			(((NetworkURLCatalogItem)item).getUrl(UrlInfo.Type.Catalog) != null);
	}

	@Override
	public boolean isEnabled(NetworkTree tree) {
		return NetworkLibrary.Instance().getStoredLoader(tree) == null;
	}
	
	@Override
	public void run(NetworkTree tree) {
		// The stored loader is checked again here, not only in isEnabled, so a reload never starts
		// while a loader is still stored.
		if (NetworkLibrary.Instance().getStoredLoader(tree) != null) {
			return;
		}
		((NetworkCatalogTree)tree).clearCatalog();
		((NetworkCatalogTree)tree).startItemsLoader(false, false);
	}
}
