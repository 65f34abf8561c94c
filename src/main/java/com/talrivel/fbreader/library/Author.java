package com.talrivel.fbreader.library;

/**
 * A book's author as read from the book's metadata.
 */
public final class Author {
	public final String DisplayName;

	public Author(String displayName) {
		DisplayName = displayName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Author && DisplayName.equals(((Author)o).DisplayName);
	}

	@Override
	public int hashCode() {
		return DisplayName.hashCode();
	}
}
