package com.talrivel.fbreader.network.urlInfo;

/**
 * A url of a network item, by what it leads to.
 */
public class UrlInfo {
	public static enum Type {
		Catalog
	}

	public final Type InfoType;
	public final String Url;

	public UrlInfo(Type type, String url) {
		InfoType = type;
		Url = url;
	}
}
