/*
 * Reads an XML resource file once into nested maps, one child for each node element under its
 * enclosing node, and then answers lookups from memory. If the read fails, ourRoot stays unset:
 * the caller gets a tree that is not kept, and the next call reads again. Missing returns itself
 * for every key, so a getResource chain never yields null.
 */
package com.talrivel.zlibrary.core.resources;

import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.core.xml.ZLXMLProcessor;
import com.talrivel.zlibrary.core.xml.ZLXMLReader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The text tree, read from the resource file resources/zh.xml: nested
 * {@code <node name="..." value="...">} elements.
 */
final class ZLTreeResource extends ZLResource {
	static final String FILE = "resources/zh.xml";

	private static ZLTreeResource ourRoot;

	private final String myValue;
	private final HashMap<String, ZLTreeResource> myChildren = new HashMap<String, ZLTreeResource>();

	private ZLTreeResource(String value) {
		myValue = value;
	}

	static synchronized ZLTreeResource root() {
		if (ourRoot == null) {
			final ZLTreeResource root = new ZLTreeResource(null);
			final ZLFile file = ZLFile.createFileByPath(FILE);
			// Only a read that returns true is cached. A failed one is retried on the next root()
			// call.
			if (file == null || !ZLXMLProcessor.read(new Loader(root), file)) {
				// No library yet, or no readable file: answer placeholders now and try again later.
				return root;
			}
			ourRoot = root;
		}
		return ourRoot;
	}

	@Override
	public ZLResource getResource(String key) {
		final ZLTreeResource child = myChildren.get(key);
		return child != null ? child : Missing.INSTANCE;
	}

	@Override
	public String getValue() {
		return myValue != null ? myValue : MISSING_VALUE;
	}

	private static final class Missing extends ZLResource {
		static final Missing INSTANCE = new Missing();

		@Override
		public ZLResource getResource(String key) {
			return this;
		}

		@Override
		public String getValue() {
			return MISSING_VALUE;
		}
	}

	private static final class Loader extends ZLXMLReader {
		private final ArrayList<ZLTreeResource> myStack = new ArrayList<ZLTreeResource>();

		Loader(ZLTreeResource root) {
			myStack.add(root);
		}

		@Override
		public boolean startElementHandler(String tag, ZLStringMap attributes) {
			if ("node".equals(tag)) {
				final ZLTreeResource node = new ZLTreeResource(attributes.getValue("value"));
				// A node adds itself under the top of the stack, its enclosing node. A repeated
				// name replaces the earlier child.
				myStack.get(myStack.size() - 1).myChildren.put(attributes.getValue("name"), node);
				myStack.add(node);
			}
			return false;
		}

		@Override
		public boolean endElementHandler(String tag) {
			if ("node".equals(tag)) {
				// Only node elements push and pop, so other tags never unbalance the stack.
				myStack.remove(myStack.size() - 1);
			}
			return false;
		}
	}
}
