/*
 * Checks ZLFile path handling on real files in a JUnit temporary folder. A zip saved as book.epub
 * opens as a physical archive, and its entries can be named either by createFile(parent, name) or
 * by an archive:entry path, with both forms giving equal files. Entry parent, short name and
 * extension, resolving of .. inside entry paths, child listing, and the format error for a non-zip
 * file are covered too.
 */
package com.talrivel.zlibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.filesystem.ZLPhysicalFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String read(ZLFile file) throws Exception {
		try (InputStream stream = file.getInputStream()) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one string.
			return new Scanner(stream, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void fileByPathAndEntryInsideZipReadBack() throws Exception {
		final File epub = folder.newFile("book.epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
			zip.putNextEntry(new ZipEntry("mimetype"));
			zip.write("application/epub+zip".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("OEBPS/Text/ch1.xhtml"));
			zip.write("<p>第一章</p>".getBytes("UTF-8"));
		}

		final ZLFile book = ZLFile.createFileByPath(epub.getPath());
		assertTrue(book instanceof ZLPhysicalFile);
		assertTrue(book.exists() && book.isArchive());
		assertFalse(((ZLPhysicalFile) book).isFileFormatError());
		assertEquals("book.epub", book.getShortName());
		assertEquals("application/epub+zip", read(ZLFile.createFile(book, "mimetype")));

		// A colon separates the archive's path from the entry's path inside it.
		final ZLFile chapter = ZLFile.createFileByPath(epub.getPath() + ":OEBPS/Text/ch1.xhtml");
		assertEquals("<p>第一章</p>", read(chapter));
		assertEquals("ch1.xhtml", chapter.getShortName());
		assertEquals("xhtml", chapter.getExtension());
		assertEquals(book, chapter.getParent());
		// An image path relative to another chapter, as the XHTML reader builds it.
		assertEquals(chapter, ZLFile.createFileByPath(epub.getPath() + ":OEBPS/Images/../Text/ch1.xhtml"));
		assertFalse(ZLFile.createFile(book, "OEBPS/none.xhtml").exists());

		final List<ZLFile> children = book.children();
		// Only the two entries written come back; the zip has no separate directory entries.
		assertEquals(2, children.size());
		assertTrue(children.contains(chapter));
	}

	@Test
	public void damagedArchiveIsAFormatError() throws Exception {
		final File broken = folder.newFile("broken.epub");
		try (FileOutputStream out = new FileOutputStream(broken)) {
			// The name ends in .epub but the bytes are not a zip, which must be reported as a
			// format error rather than read as an empty archive.
			out.write("not a zip".getBytes("UTF-8"));
		}
		assertTrue(((ZLPhysicalFile) ZLFile.createFileByPath(broken.getPath())).isFileFormatError());
	}
}
