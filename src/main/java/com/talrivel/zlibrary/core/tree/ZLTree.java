/*
 * Each node links up to Parent and keeps an ordered list of children, made when the first child
 * arrives. A node attaches itself to its parent in its constructor, so a tree is built by
 * constructing nodes parent-first. Iteration visits each node before its children, in the order
 * they were added.
 */
package com.talrivel.zlibrary.core.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A node of an ordered tree. Iteration walks this node and all its descendants in pre-order.
 */
public abstract class ZLTree<T extends ZLTree<T>> implements Iterable<T> {
	public final T Parent;
	private List<T> mySubTrees;

	protected ZLTree() {
		this(null);
	}

	@SuppressWarnings("unchecked")
	protected ZLTree(T parent) {
		Parent = parent;
		if (parent != null) {
			final ZLTree<T> p = parent;
			if (p.mySubTrees == null) {
				p.mySubTrees = new ArrayList<T>();
			}
			// The unchecked cast relies on each subclass passing itself as T.
			p.mySubTrees.add((T) this);
		}
	}

	public final boolean hasChildren() {
		return mySubTrees != null && !mySubTrees.isEmpty();
	}

	public final List<T> subTrees() {
		return mySubTrees == null ? Collections.<T>emptyList() : Collections.unmodifiableList(mySubTrees);
	}

	/** Detaches this node from its parent. */
	public void removeSelf() {
		if (Parent != null && ((ZLTree<T>) Parent).mySubTrees != null) {
			((ZLTree<T>) Parent).mySubTrees.remove(this);
		}
	}

	/** Drops all the subtrees of this node. */
	public void clear() {
		// Detached children keep their Parent field pointing at this node.
		mySubTrees = null;
	}

	@SuppressWarnings("unchecked")
	public final Iterator<T> iterator() {
		final LinkedList<T> stack = new LinkedList<T>();
		stack.add((T) this);
		return new Iterator<T>() {
			public boolean hasNext() {
				return !stack.isEmpty();
			}

			public T next() {
				if (stack.isEmpty()) {
					throw new NoSuchElementException();
				}
				final T node = stack.removeFirst();
				final List<T> children = node.subTrees();
				// Children are pushed in reverse so the first child comes out first. For A with
				// children B and C, the stack becomes [B, C]. Children are read only when their
				// node is reached.
				for (int i = children.size() - 1; i >= 0; --i) {
					stack.addFirst(children.get(i));
				}
				return node;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
