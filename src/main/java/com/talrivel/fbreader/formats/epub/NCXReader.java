/*
 * Collects the NCX navPoint tree while the XML is parsed, using a stack whose bottom is Root.
 * addTo then resolves each point through XHTMLReader's file aliases and the model's labels, so it
 * works only after the spine files have been read. Tags are compared by their lowercased local
 * name, whatever their prefix.
 */
package com.talrivel.fbreader.formats.epub;

import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.bookmodel.TOCTree;
import com.talrivel.fbreader.formats.xhtml.XHTMLReader;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.core.xml.ZLXMLReader;

import java.util.ArrayList;
import java.util.List;

/**
 * The NCX contents: each navPoint (nested as in the file) with its label text and the archive
 * path (with an optional #fragment) of its content.
 */
class NCXReader extends ZLXMLReader {
	static final class NavPoint {
		String Text = "";
		String Path;
		final List<NavPoint> Children = new ArrayList<NavPoint>();
	}

	final NavPoint Root = new NavPoint();
	private final String myPathPrefix;
	/**
	 * Its top is the innermost open navPoint. Root is never popped, so a stray closing navPoint
	 * cannot empty the stack.
	 */
	private final List<NavPoint> myStack = new ArrayList<NavPoint>();
	private boolean myInsideText;

	NCXReader(String pathPrefix) {
		myPathPrefix = pathPrefix;
		myStack.add(Root);
	}

	/** Adds the nav points whose target is found in the model under parent, in file order. */
	void addTo(TOCTree parent, NavPoint point, BookModel model, XHTMLReader reader) {
		for (NavPoint child : point.Children) {
			final BookModel.Label label = child.Path != null ? model.getLabel(labelOf(reader, child.Path)) : null;
			// A point with no path or an unresolved target is not dropped: its children are added
			// under the same parent instead.
			if (label == null) {
				addTo(parent, child, model, reader);
				continue;
			}
			final TOCTree entry = new TOCTree(parent);
			entry.setText(child.Text.trim());
			entry.setReference(label.Model, label.ParagraphIndex);
			addTo(entry, child, model, reader);
		}
	}

	/** The hyperlink label XHTMLReader gave to "path" or "path#id". */
	private static String labelOf(XHTMLReader reader, String path) {
		final int hash = path.indexOf('#');
		// Example: "Text/ch1.xhtml#s2" becomes the alias of "Text/ch1.xhtml" followed by "#s2".
		return hash < 0 ? reader.getFileAlias(path) : reader.getFileAlias(path.substring(0, hash)) + path.substring(hash);
	}

	private static String localName(String tag) {
		return tag.substring(tag.indexOf(':') + 1).toLowerCase();
	}

	@Override
	public boolean startElementHandler(String tag, ZLStringMap attributes) {
		final String name = localName(tag);
		if (name.equals("navpoint")) {
			final NavPoint point = new NavPoint();
			myStack.get(myStack.size() - 1).Children.add(point);
			myStack.add(point);
		} else if (name.equals("text") && myStack.size() > 1) {
			myInsideText = true;
		} else if (name.equals("content") && myStack.size() > 1) {
			final String src = attributes.getValue("src");
			if (src != null) {
				// src is relative to the NCX file's directory, so the prefix turns it into an
				// archive path.
				myStack.get(myStack.size() - 1).Path = myPathPrefix + EpubPlugin.decode(src);
			}
		}
		return false;
	}

	@Override
	public void characterDataHandler(char[] ch, int start, int length) {
		if (myInsideText) {
			final NavPoint point = myStack.get(myStack.size() - 1);
			// Character data can arrive in several chunks, so it is appended; addTo trims it.
			point.Text += new String(ch, start, length);
		}
	}

	@Override
	public boolean endElementHandler(String tag) {
		final String name = localName(tag);
		if (name.equals("navpoint") && myStack.size() > 1) {
			myStack.remove(myStack.size() - 1);
		} else if (name.equals("text")) {
			myInsideText = false;
		}
		return false;
	}
}
