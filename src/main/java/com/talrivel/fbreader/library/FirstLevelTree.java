package com.talrivel.fbreader.library;

/**
 * A top branch of the library, such as the books by title or by author.
 */
public class FirstLevelTree extends LibraryTree {
	private final String myId;
	private final String myName;

	FirstLevelTree(LibraryTree root, String id, String name) {
		super(root);
		myId = id;
		myName = name;
	}

	@Override
	public String getName() {
		return myName;
	}

	@Override
	protected String getStringId() {
		return myId;
	}
}
