/*
 * Byte codes classifying a hyperlink as none, internal or external.
 */
package com.talrivel.fbreader.bookmodel;

public interface FBHyperlinkType {
	final byte NONE = 0;
	final byte INTERNAL = 1;
	final byte EXTERNAL = 2;
}
