package com.talrivel.zlibrary.text.model;

import com.talrivel.zlibrary.core.image.ZLImage;

import java.util.Map;

/**
 * An image placed in the text; the image itself is looked up by Id in the model's image map, so
 * it may be added after its reference.
 */
public final class ZLImageEntry {
	private final Map<String, ZLImage> myImageMap;
	public final String Id;
	public final short VOffset;
	public final short Kind;

	ZLImageEntry(Map<String, ZLImage> imageMap, String id, short vOffset, short kind) {
		myImageMap = imageMap;
		Id = id;
		VOffset = vOffset;
		Kind = kind;
	}

	public ZLImage getImage() {
		return myImageMap.get(Id);
	}
}
