package com.talrivel.fbreader.bookmodel;

import com.talrivel.fbreader.formats.FormatPlugin;
import com.talrivel.fbreader.formats.PluginCollection;
import com.talrivel.fbreader.library.Book;
import com.talrivel.zlibrary.core.image.ZLImage;
import com.talrivel.zlibrary.text.model.ZLTextModel;
import com.talrivel.zlibrary.text.model.ZLTextPlainModel;

import java.util.HashMap;
import java.util.Map;

/**
 * A book read into memory: its text, its table of contents, its images and the labels that
 * internal hyperlinks point at.
 */
public class BookModel {
	/**
	 * Reads the book with the plugin for its file; null when no plugin accepts the file or the
	 * plugin cannot read it.
	 */
	public static BookModel createModel(Book book) {
		final FormatPlugin plugin = PluginCollection.Instance().getPlugin(book.File);
		if (plugin == null) {
			return null;
		}
		final BookModel model = new BookModel(book);
		return plugin.readModel(model) ? model : null;
	}

	public final Book Book;
	public final TOCTree TOCTree = new TOCTree();
	public ZLTextModel BookTextModel;

	private final Map<String, ZLImage> myImageMap = new HashMap<String, ZLImage>();
	private final Map<String, Label> myLabels = new HashMap<String, Label>();

	public BookModel(Book book) {
		Book = book;
		BookTextModel = new ZLTextPlainModel(myImageMap);
	}

	void addImage(String id, ZLImage image) {
		myImageMap.put(id, image);
	}

	void addHyperlinkLabel(String label, ZLTextModel model, int paragraphIndex) {
		myLabels.put(label, new Label(model, paragraphIndex));
	}

	/** Where an internal hyperlink id points, or null for an unknown id. */
	public Label getLabel(String id) {
		return myLabels.get(id);
	}

	public static final class Label {
		public final ZLTextModel Model;
		public final int ParagraphIndex;

		public Label(ZLTextModel model, int paragraphIndex) {
			Model = model;
			ParagraphIndex = paragraphIndex;
		}
	}
}
