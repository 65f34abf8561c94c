/*
 * Library node for one tag. The tag is its shown name, and its sibling id is the tag behind a
 * fixed prefix.
 */
package com.talrivel.fbreader.library;

/**
 * The books under one tag.
 */
public class TagTree extends LibraryTree {
	private final String myTag;

	TagTree(LibraryTree parent, String tag) {
		super(parent);
		myTag = tag;
	}

	@Override
	public String getName() {
		return myTag;
	}

	@Override
	protected String getStringId() {
		return "@TagTree " + myTag;
	}
}
