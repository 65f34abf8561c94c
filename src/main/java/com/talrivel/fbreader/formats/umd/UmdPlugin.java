/*
 * Plugs the UMD format into the reader. It accepts files whose extension is "umd" and reports the
 * format as "umd". It builds a book model by handing a BookReader bound to the model's main text
 * to a UMDDecoder. Metadata reading succeeds without reading anything, and no cover or annotation
 * is returned.
 */
package com.talrivel.fbreader.formats.umd;

import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.formats.FormatPlugin;
import com.talrivel.fbreader.library.Book;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.image.ZLImage;

public class UmdPlugin extends FormatPlugin {

	@Override
	public boolean acceptsFile(ZLFile file) {
		if ("umd".equals(file.getExtension()) || "umd" == file.getExtension())
			return true;
		return false;
	}

	@Override
	public String getFormat() {
		return "umd";
	}

	@Override
	public boolean readMetaInfo(Book book) {
		return true;
	}

	/**
	 * Returns false if decoding fails; the error is printed, and the model keeps what was added
	 * before it.
	 */
	@Override
	public boolean readModel(BookModel model) {
		final ZLFile file = model.Book.File;
		try {
			// readBook turns any decoder exception into a RuntimeException after printing it, and
			// that is caught here and reported as false.
			readBook(model, file);
		} catch (RuntimeException e) {
			return false;
		}
		return true;
	}

	@Override
	public ZLImage readCover(ZLFile file) {

		return null;
	}

	@Override
	public String readAnnotation(ZLFile file) {
		return null;
	}

	private void readBook(BookModel model, ZLFile file) {

		final BookReader loader = new BookReader(model);
		loader.setMainTextModel();

		UMDDecoder umd = new UMDDecoder(loader, file);
		try {
			umd.decode();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

}
