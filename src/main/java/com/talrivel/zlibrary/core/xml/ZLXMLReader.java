package com.talrivel.zlibrary.core.xml;

import java.util.Map;

/**
 * Receives the events of {@link ZLXMLProcessor#read}. Tag and attribute names are qualified
 * names as written (e.g. "dc:title"); a handler that returns true stops the reading.
 */
public abstract class ZLXMLReader {
	public boolean startElementHandler(String tag, ZLStringMap attributes) {
		return false;
	}

	public boolean endElementHandler(String tag) {
		return false;
	}

	public void characterDataHandler(char[] ch, int start, int length) {
	}

	/**
	 * Called before the start of an element that declares namespaces, with every prefix in scope
	 * mapped to its URI ("" for the default namespace).
	 */
	public void namespaceMapChangedHandler(Map<String, String> namespaces) {
	}

	public void startDocumentHandler() {
	}

	public void endDocumentHandler() {
	}
}
