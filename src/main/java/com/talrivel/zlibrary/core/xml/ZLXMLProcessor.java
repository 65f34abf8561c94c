/*
 * Runs the platform pull parser over a stream and turns its tokens into calls on a ZLXMLReader:
 * start document, then a start call with attributes for each element, text calls and end calls,
 * then end document. Namespace processing is off, so names keep their prefixes, and the processor
 * tracks xmlns declarations itself in a stack of scopes keyed by element depth. Each time that
 * stack changes, the reader gets the full prefix map. A handler returning true ends the reading at
 * once with true and without endDocumentHandler; parse and I/O errors give false.
 */
package com.talrivel.zlibrary.core.xml;

import android.util.Xml;

import com.talrivel.zlibrary.core.filesystem.ZLFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feeds an XML document to a {@link ZLXMLReader} through the platform's pull parser.
 */
public final class ZLXMLProcessor {
	/** The HTML entities that XHTML books use without declaring them. */
	private static final String[][] ENTITIES = {
		{ "nbsp", "\u00A0" }, { "copy", "\u00A9" }, { "reg", "\u00AE" }, { "middot", "\u00B7" },
		{ "laquo", "\u00AB" }, { "raquo", "\u00BB" }, { "ndash", "\u2013" }, { "mdash", "\u2014" },
		{ "lsquo", "\u2018" }, { "rsquo", "\u2019" }, { "ldquo", "\u201C" }, { "rdquo", "\u201D" },
		{ "hellip", "\u2026" }, { "bull", "\u2022" }, { "times", "\u00D7" }, { "shy", "\u00AD" },
	};

	private ZLXMLProcessor() {
	}

	/** Returns false when the file cannot be opened or is not well-formed. */
	public static boolean read(ZLXMLReader reader, ZLFile file) {
		// Declared outside the try so the finally block can close whatever was opened, even when
		// parsing fails.
		InputStream stream = null;
		try {
			stream = file.getInputStream();
			return read(reader, stream);
		} catch (IOException e) {
			// Only opening can throw here, since read(reader, stream) turns its own I/O errors
			// into false.
			return false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Returns false when the stream is not well-formed or cannot be read. */
	public static boolean read(ZLXMLReader reader, InputStream stream) {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			// Off, so element and attribute names come back as written, prefix included, and xmlns
			// attributes appear as ordinary attributes that the loop below can see.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// The DOCTYPE is skipped, not processed: the parser then takes our entity definitions.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
			// A null encoding lets the parser detect the encoding from the stream.
			parser.setInput(stream, null);
			// Each name maps to its character, so a reference such as &nbsp; arrives as an
			// ENTITY_REF whose text is that character.
			for (String[] e : ENTITIES) {
				parser.defineEntityReplacementText(e[0], e[1]);
			}
			// Namespace scopes: one map per open element that declared something.
			final List<Integer> scopeDepths = new ArrayList<Integer>();
			final List<Map<String, String>> scopes = new ArrayList<Map<String, String>>();
			reader.startDocumentHandler();
			// nextToken rather than next, so entity references, CDATA and ignorable whitespace
			// come as separate tokens; comments, processing instructions and the DOCTYPE come too
			// but fall through the switch.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
				switch (event) {
					case XmlPullParser.START_TAG: {
						final ZLStringMap attributes = new ZLStringMap();
						Map<String, String> declared = null;
						// Every attribute, xmlns ones included, goes into the reader's map.
						for (int i = 0; i < parser.getAttributeCount(); ++i) {
							final String name = parser.getAttributeName(i);
							final String value = parser.getAttributeValue(i);
							attributes.put(name, value);
							if (name.equals("xmlns") || name.startsWith("xmlns:")) {
								if (declared == null) {
									// The first declaration on an element copies the enclosing
									// scope, so the new map holds every prefix in scope, and inner
									// declarations override outer ones.
									declared = scopes.isEmpty()
										? new HashMap<String, String>()
										: new HashMap<String, String>(scopes.get(scopes.size() - 1));
								}
								// "xmlns" gives the default-namespace key "", and "xmlns:dc" gives
								// "dc".
								declared.put(name.length() > 5 ? name.substring(6) : "", value);
							}
						}
						if (declared != null) {
							// Recorded with the element's depth so that the matching END_TAG,
							// which reports the same depth, pops it.
							scopeDepths.add(parser.getDepth());
							scopes.add(declared);
							// Sent before startElementHandler, so the element's own prefixes are
							// already known when its start is reported.
							reader.namespaceMapChangedHandler(declared);
						}
						if (reader.startElementHandler(parser.getName(), attributes)) {
							return true;
						}
						break;
					}
					case XmlPullParser.END_TAG:
						// The reader sees the end tag while the element's own scope is still
						// current; the scope is popped only after that.
						if (reader.endElementHandler(parser.getName())) {
							return true;
						}
						if (!scopeDepths.isEmpty() && scopeDepths.get(scopeDepths.size() - 1) == parser.getDepth()) {
							scopeDepths.remove(scopeDepths.size() - 1);
							scopes.remove(scopes.size() - 1);
							// An empty map is sent when no scope is left.
							reader.namespaceMapChangedHandler(
								scopes.isEmpty() ? new HashMap<String, String>() : scopes.get(scopes.size() - 1)
							);
						}
						break;
					case XmlPullParser.TEXT:
					case XmlPullParser.CDSECT:
					case XmlPullParser.ENTITY_REF:
					case XmlPullParser.IGNORABLE_WHITESPACE: {
						// Text pieces are passed as they come, so one run of text can reach the
						// reader in several calls, e.g. "a&nbsp;b" in three.
						final String text = parser.getText();
						if (text != null && text.length() > 0) {
							final char[] data = text.toCharArray();
							reader.characterDataHandler(data, 0, data.length);
						}
						break;
					}
				}
			}
			// Reached only when the whole document was read without a handler stopping it.
			reader.endDocumentHandler();
			return true;
		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
}
