/*
 * A library node for one book, titled by the book's title; containsBook matches by file path
 * through Book.equals, which lets Library skip duplicates.
 */
package com.talrivel.fbreader.library;

/**
 * A book in a library branch.
 */
public class BookTree extends LibraryTree {
	public final Book Book;

	BookTree(LibraryTree parent, Book book) {
		super(parent);
		Book = book;
	}

	public Book getBook() {
		return Book;
	}

	@Override
	public String getName() {
		return Book.getTitle();
	}

	@Override
	protected String getStringId() {
		return "@BookTree " + Book.File.getPath();
	}

	@Override
	public boolean containsBook(Book book) {
		return Book.equals(book);
	}
}
