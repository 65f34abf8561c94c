package com.talrivel.zlibrary.text.view.style;

import java.util.HashMap;
import java.util.Map;

/**
 * The base style and the CSS descriptions of the open book, by the kind (tag or class label)
 * they style.
 */
public class ZLTextStyleCollection {
	private final ZLTextBaseStyle myBaseStyle = new ZLTextBaseStyle("sans-serif", 20);
	private final Map<Integer, ZLTextNGStyleDescription> myDescriptions = new HashMap<Integer, ZLTextNGStyleDescription>();

	public ZLTextBaseStyle getBaseStyle() {
		return myBaseStyle;
	}

	public ZLTextNGStyleDescription getDescription(short kind) {
		return myDescriptions.get((int) kind);
	}

	public void addDescription(short kind, ZLTextNGStyleDescription description) {
		myDescriptions.put((int) kind, description);
	}

	/** Adds a rule's CSS properties to the description of a kind, making it if there is none. */
	public void updateDescription(int kind, String selector, Map<String, String> properties) {
		ZLTextNGStyleDescription description = myDescriptions.get(kind);
		if (description == null) {
			description = new ZLTextNGStyleDescription(selector);
			myDescriptions.put(kind, description);
		}
		description.update(properties);
	}

	/**
	 * A new description named name that merges a tag's style with its class's and then its
	 * id's, the later winning; any of the three may be null.
	 */
	public ZLTextNGStyleDescription restructuring(ZLTextNGStyleDescription tagStyle,
			ZLTextNGStyleDescription classStyle, ZLTextNGStyleDescription idStyle, String name) {
		final ZLTextNGStyleDescription result = new ZLTextNGStyleDescription(name);
		for (ZLTextNGStyleDescription d : new ZLTextNGStyleDescription[] { tagStyle, classStyle, idStyle }) {
			if (d != null) {
				result.update(d.myProperties);
				result.BorderInfoOption.setBorderInfo(d.BorderInfoOption);
				if (d.isElementColor()) {
					result.setElementColor(true);
				}
			}
		}
		return result;
	}
}
