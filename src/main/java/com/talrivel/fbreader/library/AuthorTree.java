/*
 * A library node named by one author's display name; the "@AuthorTree" prefix keeps its id apart
 * from other node kinds.
 */
package com.talrivel.fbreader.library;

/**
 * The books of one author.
 */
public class AuthorTree extends LibraryTree {
	public final Author Author;

	AuthorTree(LibraryTree parent, Author author) {
		super(parent);
		Author = author;
	}

	@Override
	public String getName() {
		return Author.DisplayName;
	}

	@Override
	protected String getStringId() {
		return "@AuthorTree " + Author.DisplayName;
	}
}
