package com.talrivel.fbreader.formats.epub;

import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.formats.FormatPlugin;
import com.talrivel.fbreader.formats.util.CSSLabel;
import com.talrivel.fbreader.formats.xhtml.XHTMLReader;
import com.talrivel.fbreader.library.Book;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.image.ZLFileImage;
import com.talrivel.zlibrary.core.image.ZLImage;
import com.talrivel.zlibrary.core.util.MimeType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * EPUB books: metadata and cover from the package (OPF) file, the text from the spine's XHTML
 * files in order, the contents from the NCX file (or, without one, from the books' h1/h2 titles).
 */
public class EpubPlugin extends FormatPlugin {
	@Override
	public String getFormat() {
		return "epub";
	}

	@Override
	public boolean acceptsFile(ZLFile file) {
		return "epub".equals(file.getExtension());
	}

	@Override
	public boolean readMetaInfo(Book book) {
		final OPFReader opf = new OPFReader();
		if (!opf.read(book.File)) {
			return false;
		}
		if (opf.Title != null) {
			book.setTitle(opf.Title);
		}
		if (opf.Language != null) {
			book.setLanguage(opf.Language);
		}
		for (String author : opf.Authors) {
			book.addAuthor(author);
		}
		return true;
	}

	/** False when the book has no package file or none of its spine files can be read. */
	@Override
	public boolean readModel(BookModel model) {
		final ZLFile epub = model.Book.File;
		final OPFReader opf = new OPFReader();
		if (!opf.read(epub)) {
			return false;
		}
		// The class labels of the last book's CSS go with its styles (the reader drops those when
		// it opens a book).
		CSSLabel.exit();
		final BookReader modelReader = new BookReader(model);
		modelReader.setMainTextModel();
		final XHTMLReader xhtmlReader = new XHTMLReader(modelReader, epub.getPath() + ZLFile.ARCHIVE_SEPARATOR);
		boolean found = false;
		for (String path : opf.Spine) {
			if (xhtmlReader.readFile(ZLFile.createFile(epub, path), path)) {
				found = true;
			}
		}
		if (!found) {
			return false;
		}
		if (opf.NCXPath != null) {
			final NCXReader ncx = new NCXReader(opf.NCXPath.substring(0, opf.NCXPath.lastIndexOf('/') + 1));
			if (com.talrivel.zlibrary.core.xml.ZLXMLProcessor.read(ncx, ZLFile.createFile(epub, opf.NCXPath))
					&& !ncx.Root.Children.isEmpty()) {
				model.TOCTree.clear();
				ncx.addTo(model.TOCTree, ncx.Root, model, xhtmlReader);
			}
		}
		return true;
	}

	@Override
	public ZLImage readCover(ZLFile file) {
		final OPFReader opf = new OPFReader();
		if (!opf.read(file) || opf.CoverPath == null) {
			return null;
		}
		final ZLFile image = ZLFile.createFile(file, opf.CoverPath);
		return image.exists()
				? new ZLFileImage(opf.CoverType != null ? opf.CoverType : MimeType.IMAGE_AUTO, image) : null;
	}

	@Override
	public String readAnnotation(ZLFile file) {
		final OPFReader opf = new OPFReader();
		return opf.read(file) ? opf.Description : null;
	}

	/** An href as a path: "%20" and the like decoded, "+" kept. */
	static String decode(String href) {
		try {
			return URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return href;
		} catch (IllegalArgumentException e) {
			return href;
		}
	}
}
