package com.talrivel.zlibrary.text.view.style;

import com.talrivel.fbreader.formats.css.BorderInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The style of one kind of text as a book's CSS gives it: the CSS properties by name, with the
 * box properties and the list style also as fields.
 */
public class ZLTextNGStyleDescription {
	public final String Name;
	final Map<String, String> myProperties = new HashMap<String, String>();

	public String MarginTopOption = "";
	public String MarginBottomOption = "";
	public String MarginLeftOption = "";
	public String MarginRightOption = "";
	public String PaddingTopOption = "";
	public String PaddingBottomOption = "";
	public String PaddingLeftOption = "";
	public String PaddingRightOption = "";
	public String ListStyleType = "";
	public BorderInfo BorderInfoOption = new BorderInfo();
	private boolean myElementColor;

	public ZLTextNGStyleDescription(String name) {
		Name = name;
	}

	/** Takes CSS properties over the ones it has. */
	void update(Map<String, String> properties) {
		myProperties.putAll(properties);
		MarginTopOption = value("margin-top", MarginTopOption);
		MarginBottomOption = value("margin-bottom", MarginBottomOption);
		MarginLeftOption = value("margin-left", MarginLeftOption);
		MarginRightOption = value("margin-right", MarginRightOption);
		PaddingTopOption = value("padding-top", PaddingTopOption);
		PaddingBottomOption = value("padding-bottom", PaddingBottomOption);
		PaddingLeftOption = value("padding-left", PaddingLeftOption);
		PaddingRightOption = value("padding-right", PaddingRightOption);
		ListStyleType = value("list-style-type", ListStyleType);
		BorderInfoOption.setBorderInfo(properties);
	}

	private String value(String name, String old) {
		final String value = myProperties.get(name);
		return value != null ? value : old;
	}

	public String getValue(String property) {
		return myProperties.get(property);
	}

	/** Whether the element (an image's border) is drawn in the text colour. */
	public void setElementColor(boolean elementColor) {
		myElementColor = elementColor;
	}

	public boolean isElementColor() {
		return myElementColor;
	}
}
