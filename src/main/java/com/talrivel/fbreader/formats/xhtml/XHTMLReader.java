package com.talrivel.fbreader.formats.xhtml;

import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.core.xml.ZLXMLProcessor;
import com.talrivel.zlibrary.core.xml.ZLXMLReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the XHTML files of a book one after another into one model: each element of the body is
 * handed to its XHTMLTagAction, text goes to the open paragraph. Files get short aliases; a
 * hyperlink label "alias" marks the start of each file and "alias#id" each element with an id.
 */
public class XHTMLReader extends ZLXMLReader {
	private static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

	private final Map<String, XHTMLTagAction> myActions = new HashMap<String, XHTMLTagAction>();
	private final Map<String, String> myFileAliases = new HashMap<String, String>();
	private final BookReader myModelReader;
	private final String myArchivePrefix;
	private final List<XHTMLTagAction> myActionStack = new ArrayList<XHTMLTagAction>();
	private Map<String, String> myNamespaces = new HashMap<String, String>();
	private boolean myInsideBody;
	private boolean myLastCharWasSpace;

	/** The archive path and directory of the file being read, e.g. "/sdcard/a.epub:OEBPS/Text/". */
	public String myPathPrefix;
	/** The directory of the file being read inside the archive, e.g. "OEBPS/Text/". */
	public String myLocalPathPrefix;
	/** The file's alias followed by '#'. */
	public String myReferencePrefix;
	public boolean myPreformatted;
	public short myPreKind = -1;
	/** 1 inside an ordered list, 0 inside an unordered one. */
	public int myListNumStack = -1;
	public short myOLIndex;
	public String listStyleType = "";

	/** archivePrefix: the book's path followed by ZLFile.ARCHIVE_SEPARATOR. */
	public XHTMLReader(BookReader modelReader, String archivePrefix) {
		myModelReader = modelReader;
		myArchivePrefix = archivePrefix;
		myActions.put("p", new XHTMLTagParagraphAction((short) 51));
		myActions.put("div", new XHTMLTagParagraphAction((short) 52));
		myActions.put("h1", new XHTMLTagParagraphWithControlAction((short) 31));
		myActions.put("h2", new XHTMLTagParagraphWithControlAction((short) 32));
		myActions.put("h3", new XHTMLTagParagraphWithControlAction((short) 33));
		myActions.put("h4", new XHTMLTagParagraphWithControlAction((short) 34));
		myActions.put("h5", new XHTMLTagParagraphWithControlAction((short) 35));
		myActions.put("h6", new XHTMLTagParagraphWithControlAction((short) 36));
		myActions.put("a", new XHTMLTagHyperlinkAction());
		myActions.put("img", new XHTMLTagImageAction(null, "src", "img"));
		myActions.put("image", new XHTMLTagImageAction(XLINK_NAMESPACE, "href", "image"));
		myActions.put("link", new XHTMLTagLinkAction());
		myActions.put("ol", new XHTMLTagListAction((byte) 1));
		myActions.put("ul", new XHTMLTagListAction((byte) 0));
		myActions.put("li", new XHTMLTagItemAction());
		myActions.put("pre", new XHTMLTagPreAction());
	}

	public BookReader getModelReader() {
		return myModelReader;
	}

	/** The short alias of a file path inside the archive; "a/../b" and "b" share one alias. */
	public String getFileAlias(String path) {
		final String normalized = normalize(path);
		String alias = myFileAliases.get(normalized);
		if (alias == null) {
			alias = String.valueOf(myFileAliases.size());
			myFileAliases.put(normalized, alias);
		}
		return alias;
	}

	/** The attribute name in namespace (any namespace when null), or null when absent. */
	public String getAttributeValue(ZLStringMap attributes, String namespace, String name) {
		if (namespace == null) {
			return attributes.getValue(name);
		}
		for (Map.Entry<String, String> entry : myNamespaces.entrySet()) {
			if (namespace.equals(entry.getValue()) && entry.getKey().length() > 0) {
				final String value = attributes.getValue(entry.getKey() + ":" + name);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	/** Reads one file whose path inside the archive is localPath; false when it cannot be parsed. */
	public boolean readFile(ZLFile file, String localPath) {
		final int slash = localPath.lastIndexOf('/');
		myLocalPathPrefix = localPath.substring(0, slash + 1);
		myPathPrefix = myArchivePrefix + myLocalPathPrefix;
		myReferencePrefix = getFileAlias(localPath) + "#";
		myInsideBody = false;
		myPreformatted = false;
		myActionStack.clear();
		myModelReader.addHyperlinkLabel(getFileAlias(localPath));
		final boolean result = ZLXMLProcessor.read(this, file);
		myModelReader.endParagraph();
		return result;
	}

	static String normalize(String path) {
		final List<String> parts = new ArrayList<String>();
		for (String part : path.split("/")) {
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else if (part.length() > 0 && !part.equals(".")) {
				parts.add(part);
			}
		}
		final StringBuilder result = new StringBuilder();
		for (String part : parts) {
			if (result.length() > 0) {
				result.append('/');
			}
			result.append(part);
		}
		return result.toString();
	}

	private static String localName(String tag) {
		return tag.substring(tag.indexOf(':') + 1).toLowerCase();
	}

	@Override
	public void namespaceMapChangedHandler(Map<String, String> namespaces) {
		myNamespaces = namespaces;
	}

	@Override
	public boolean startElementHandler(String tag, ZLStringMap attributes) {
		final String name = localName(tag);
		if (name.equals("body")) {
			myInsideBody = true;
		}
		final XHTMLTagAction action = myInsideBody || name.equals("link") ? myActions.get(name) : null;
		myActionStack.add(action);
		if (action != null) {
			action.doAtStart(this, attributes);
		} else if (myInsideBody && name.equals("br") && myModelReader.paragraphIsOpen()) {
			myModelReader.endParagraph();
			myModelReader.beginParagraph();
		}
		final String id = attributes.getValue("id");
		if (myInsideBody && id != null) {
			myModelReader.addHyperlinkLabel(myReferencePrefix + id);
		}
		return false;
	}

	@Override
	public boolean endElementHandler(String tag) {
		if (!myActionStack.isEmpty()) {
			final XHTMLTagAction action = myActionStack.remove(myActionStack.size() - 1);
			if (action != null) {
				action.doAtEnd(this);
			}
		}
		if (localName(tag).equals("body")) {
			myInsideBody = false;
		}
		return false;
	}

	/**
	 * Preformatted text keeps its spaces and starts a new line (paragraph) at each '\n'; other
	 * text has each run of white space turned into one space, and no paragraph starts with white
	 * space or is opened by it.
	 */
	@Override
	public void characterDataHandler(char[] ch, int start, int length) {
		if (!myInsideBody || length <= 0) {
			return;
		}
		if (myPreformatted) {
			int lineStart = start;
			for (int i = start; i < start + length; ++i) {
				if (ch[i] == '\n') {
					myModelReader.addData(ch, lineStart, i - lineStart, false);
					myModelReader.endParagraph();
					myModelReader.beginParagraph();
					myModelReader.addControl(myPreKind >= 0 ? myPreKind : 54, true);
					lineStart = i + 1;
				}
			}
			myModelReader.addData(ch, lineStart, start + length - lineStart, false);
			myLastCharWasSpace = false;
			return;
		}
		final StringBuilder text = new StringBuilder(length);
		boolean space = !myModelReader.paragraphIsOpen() || !myModelReader.paragraphIsNonEmpty() || myLastCharWasSpace;
		for (int i = start; i < start + length; ++i) {
			final char c = ch[i];
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
				if (!space) {
					text.append(' ');
					space = true;
				}
			} else {
				text.append(c);
				space = false;
			}
		}
		myLastCharWasSpace = space;
		if (text.length() > 0) {
			final char[] data = text.toString().toCharArray();
			myModelReader.addData(data, 0, data.length, false);
		}
	}
}
