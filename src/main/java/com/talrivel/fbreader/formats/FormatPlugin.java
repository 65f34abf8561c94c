/*
 * Abstract contract for a book format reader: a subclass names its format, decides whether it
 * accepts a file, and reads a book's metadata, its model, its cover image and its annotation.
 */
package com.talrivel.fbreader.formats;

import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.library.Book;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.image.ZLImage;

public abstract class FormatPlugin {

	/**
	 * 获取支持的文档格式
	 */
	public abstract String getFormat();

	/**
	 * 判断是否可以接受该格式文件
	 */
	public abstract boolean acceptsFile(ZLFile file);

	public abstract boolean readMetaInfo(Book book);

	public abstract boolean readModel(BookModel model);

	public abstract ZLImage readCover(ZLFile file);

	public abstract String readAnnotation(ZLFile file);
}
