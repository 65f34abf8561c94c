/*
 * Parses two XML files with one reader: first the container, where only the first rootfile's
 * full-path counts, then the package file. PathPrefix is set between the two reads, so manifest
 * hrefs get the package's directory. Spine idrefs, the spine's toc id and the cover meta can refer
 * to manifest items in any order, so they are resolved through the id maps only after parsing. Of
 * the text elements, the first non-empty title, language and description are kept, and every
 * non-empty creator is added.
 */
package com.talrivel.fbreader.formats.epub;

import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.core.xml.ZLXMLProcessor;
import com.talrivel.zlibrary.core.xml.ZLXMLReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An EPUB package: META-INF/container.xml names the package (OPF) file, which holds the metadata,
 * the manifest (id to file), the spine (reading order) and the contents (NCX) file.
 */
class OPFReader extends ZLXMLReader {
	/** The package file's directory inside the archive, e.g. "OEBPS/". */
	String PathPrefix = "";
	String Title;
	String Language;
	String Description;
	final List<String> Authors = new ArrayList<String>();
	/** Archive paths of the spine's files, in reading order. */
	final List<String> Spine = new ArrayList<String>();
	/** Archive path of the NCX file, or null. */
	String NCXPath;
	/** Archive path and media type of the cover image, or null. */
	String CoverPath;
	String CoverType;

	/**
	 * Manifest id to archive path, and id to media-type.
	 */
	private final Map<String, String> myHrefs = new HashMap<String, String>();
	private final Map<String, String> myTypes = new HashMap<String, String>();
	private final List<String> mySpineIds = new ArrayList<String>();
	private String myTocId;
	private String myCoverId;
	/**
	 * Taken from the first rootfile only; later ones are ignored.
	 */
	private String myPackagePath;
	private String myTextTag;
	private final StringBuilder myText = new StringBuilder();

	/** Reads container and package; false when the file is no EPUB (no readable package). */
	boolean read(ZLFile epub) {
		final ZLFile container = ZLFile.createFile(epub, "META-INF/container.xml");
		// There is no EPUB when the container is missing, does not parse or names no package.
		if (container == null || !ZLXMLProcessor.read(this, container) || myPackagePath == null) {
			return false;
		}
		// "OEBPS/content.opf" gives "OEBPS/"; "content.opf" with no slash gives "".
		PathPrefix = myPackagePath.substring(0, myPackagePath.lastIndexOf('/') + 1);
		final ZLFile opf = ZLFile.createFile(epub, myPackagePath);
		if (!ZLXMLProcessor.read(this, opf)) {
			return false;
		}
		for (String id : mySpineIds) {
			// Spine entries whose idref is absent or not in the manifest are skipped.
			if (myHrefs.get(id) != null) {
				Spine.add(myHrefs.get(id));
			}
		}
		if (myTocId != null) {
			NCXPath = myHrefs.get(myTocId);
		}
		// An item marked cover-image in the manifest wins over the meta name="cover" route.
		if (myCoverId != null && CoverPath == null) {
			CoverPath = myHrefs.get(myCoverId);
			CoverType = myTypes.get(myCoverId);
		}
		return true;
	}

	private static String localName(String tag) {
		return tag.substring(tag.indexOf(':') + 1).toLowerCase();
	}

	@Override
	public boolean startElementHandler(String tag, ZLStringMap attributes) {
		final String name = localName(tag);
		if (name.equals("rootfile")) {
			if (myPackagePath == null) {
				myPackagePath = attributes.getValue("full-path");
			}
		} else if (name.equals("item")) {
			final String id = attributes.getValue("id");
			final String href = attributes.getValue("href");
			if (id != null && href != null) {
				final String path = PathPrefix + EpubPlugin.decode(href);
				myHrefs.put(id, path);
				myTypes.put(id, attributes.getValue("media-type"));
				final String properties = attributes.getValue("properties");
				// A plain substring test on the properties attribute.
				if (properties != null && properties.contains("cover-image")) {
					CoverPath = path;
					CoverType = attributes.getValue("media-type");
				}
			}
		} else if (name.equals("itemref")) {
			mySpineIds.add(attributes.getValue("idref"));
		} else if (name.equals("spine")) {
			myTocId = attributes.getValue("toc");
		} else if (name.equals("meta")) {
			if ("cover".equals(attributes.getValue("name"))) {
				myCoverId = attributes.getValue("content");
			}
		} else if (name.equals("title") || name.equals("creator") || name.equals("language") || name.equals("description")) {
			myTextTag = name;
			// Opening a text element clears the buffer, so only that element's text is captured.
			myText.setLength(0);
		}
		return false;
	}

	@Override
	public void characterDataHandler(char[] ch, int start, int length) {
		if (myTextTag != null) {
			myText.append(ch, start, length);
		}
	}

	@Override
	public boolean endElementHandler(String tag) {
		// Only the end tag matching the captured element stops capture; text that is empty after
		// trimming is discarded.
		if (myTextTag != null && myTextTag.equals(localName(tag))) {
			final String text = myText.toString().trim();
			if (text.length() > 0) {
				if (myTextTag.equals("title") && Title == null) {
					Title = text;
				} else if (myTextTag.equals("creator")) {
					Authors.add(text);
				} else if (myTextTag.equals("language") && Language == null) {
					Language = text;
				} else if (myTextTag.equals("description") && Description == null) {
					Description = text;
				}
			}
			myTextTag = null;
		}
		return false;
	}
}
