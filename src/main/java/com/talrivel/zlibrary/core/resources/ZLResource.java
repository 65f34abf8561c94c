package com.talrivel.zlibrary.core.resources;

/**
 * A node of the application's text tree: resource("dialog").getResource("button").getResource("ok")
 * and so on. A missing node answers a visible placeholder value.
 */
public abstract class ZLResource {
	/** The value a missing node answers. */
	public static final String MISSING_VALUE = "???";

	public static ZLResource resource(String key) {
		return ZLTreeResource.root().getResource(key);
	}

	public abstract ZLResource getResource(String key);

	public abstract String getValue();
}
