/*
 * Catalog item that holds its urls by type. getUrl gives the url string for a type, or null when
 * the map is null or lacks that type.
 */
package com.talrivel.fbreader.network;

import java.util.Map;

import com.talrivel.fbreader.network.urlInfo.UrlInfo;

/**
 * A catalog reached through urls.
 */
public abstract class NetworkURLCatalogItem extends NetworkCatalogItem {
	private final Map<UrlInfo.Type, UrlInfo> myUrls;

	protected NetworkURLCatalogItem(INetworkLink link, Map<UrlInfo.Type, UrlInfo> urls) {
		super(link);
		myUrls = urls;
	}

	public String getUrl(UrlInfo.Type type) {
		final UrlInfo info = myUrls != null ? myUrls.get(type) : null;
		return info != null ? info.Url : null;
	}
}
