package com.talrivel.fbreader.tree;

import java.io.Serializable;

import com.talrivel.zlibrary.core.tree.ZLTree;

/**
 * A node of the bookshelf: a name, a key that finds it again, and how it opens.
 */
public abstract class FBTree extends ZLTree<FBTree> {
	/**
	 * A node's place in its tree: the parent's key and its own id.
	 */
	public static class Key implements Serializable {
		private static final long serialVersionUID = 1L;

		public final Key Parent;
		public final String Id;

		public Key(Key parent, String id) {
			Parent = parent;
			Id = id;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Key)) {
				return false;
			}
			final Key key = (Key)o;
			return Id.equals(key.Id) && (Parent == null ? key.Parent == null : Parent.equals(key.Parent));
		}

		@Override
		public int hashCode() {
			return Id.hashCode();
		}

		@Override
		public String toString() {
			return Parent == null ? Id : Parent + "/" + Id;
		}
	}

	public static enum Status {
		READY_TO_OPEN,
		WAIT_FOR_OPEN,
		ALWAYS_RELOAD_BEFORE_OPENING,
		CANNOT_OPEN
	}

	private Key myKey;

	protected FBTree() {
		super();
	}

	protected FBTree(FBTree parent) {
		super(parent);
	}

	public abstract String getName();

	/**
	 * The id that tells this node from its siblings.
	 */
	protected String getStringId() {
		return getName();
	}

	public String getTreeTitle() {
		return getName();
	}

	public final Key getUniqueKey() {
		if (myKey == null) {
			myKey = new Key(Parent != null ? Parent.getUniqueKey() : null, getStringId());
		}
		return myKey;
	}

	public Status getOpeningStatus() {
		return Status.READY_TO_OPEN;
	}

	/**
	 * The resource key of the message shown while the node opens, or of the error when it cannot.
	 */
	public String getOpeningStatusMessage() {
		return null;
	}

	public void waitForOpening() {
	}
}
