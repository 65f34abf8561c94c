package com.talrivel.fbreader.library;

import com.talrivel.fbreader.tree.FBTree;

/**
 * A node of the local library.
 */
public abstract class LibraryTree extends FBTree {
	protected LibraryTree() {
		super();
	}

	protected LibraryTree(LibraryTree parent) {
		super(parent);
	}

	/**
	 * Whether the book is this node's or one of its subtrees'.
	 */
	public boolean containsBook(Book book) {
		if (book == null) {
			return false;
		}
		for (FBTree tree : subTrees()) {
			if (((LibraryTree)tree).containsBook(book)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSelectable() {
		return true;
	}

	/**
	 * Takes the book's trees out of this node and its subtrees; subtrees left empty go too.
	 */
	boolean removeBook(Book book) {
		boolean removed = false;
		for (FBTree tree : new java.util.ArrayList<FBTree>(subTrees())) {
			if (tree instanceof BookTree && book.equals(((BookTree)tree).Book)) {
				tree.removeSelf();
				removed = true;
			} else if (tree instanceof LibraryTree && !(tree instanceof FileTree) && ((LibraryTree)tree).removeBook(book)) {
				removed = true;
				if (!(tree instanceof FirstLevelTree) && !tree.hasChildren()) {
					tree.removeSelf();
				}
			}
		}
		return removed;
	}
}
