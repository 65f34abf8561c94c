/*
 * Tests the reader's book store and library under Robolectric, each starting from setUp, which
 * builds an SQLite database named READER and checks that the BooksDatabase singleton now points at
 * it. The helpers write fixture files into the app's files directory: epubWithCover packs a
 * minimal EPUB in memory, and importBook records file info, looks up or inserts the book and
 * returns its id for later assertions. The tests cover reading-history order, repeat imports and
 * cover extraction, note ranges, bookmark ordering by time, and removing a book from both the
 * library tree and the database.
 */
package com.talrivel.fbreader.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evrevex.njsw.model.BookDetailInfo;
import com.evrevex.njsw.model.FootPrintModel;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.filesystem.ZLPhysicalFile;
import com.talrivel.zlibrary.core.image.ZLImage;
import com.talrivel.zlibrary.core.image.ZLSingleImage;
import com.talrivel.zlibrary.text.view.ZLTextFixedPosition;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private Context myContext;
	private BooksDatabase myDatabase;

	@Before
	public void setUp() {
		myContext = RuntimeEnvironment.getApplication();
		// The constructed object is discarded; the test relies on construction making it the
		// instance that BooksDatabase.Instance() returns, which the assertSame below confirms.
		new SQLiteBooksDatabase(myContext, "READER");
		myDatabase = BooksDatabase.Instance();
		assertSame(SQLiteBooksDatabase.Instance(), myDatabase);
	}

	private File write(String name, byte[] data) throws Exception {
		// Files go into getFilesDir(), so writing the same name twice in one test overwrites the
		// earlier file.
		final File file = new File(myContext.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	private File textFile(String name, String text) throws Exception {
		return write(name, text.getBytes("UTF-8"));
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		// No closeEntry is needed: the next putNextEntry, or closing the stream, closes the open
		// entry.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
	}

	/** An EPUB whose OPF names a 30x40 green PNG as its cover. */
	private File epubWithCover(String name) throws Exception {
		final Bitmap picture = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// content.opf's cover meta names manifest item pic, which is cover.png, so the cover
			// is found by following container.xml to the OPF, then the meta, then the manifest.
			put(zip, "mimetype", "application/epub+zip".getBytes("UTF-8"));
			put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes("UTF-8"));
			put(zip, "content.opf", ("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Green Cover</dc:title><dc:language>en</dc:language>"
				+ "<meta name=\"cover\" content=\"pic\"/></metadata><manifest>"
				+ "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"pic\" href=\"cover.png\" media-type=\"image/png\"/></manifest>"
				+ "<spine><itemref idref=\"c1\"/></spine></package>").getBytes("UTF-8"));
			put(zip, "ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Text</p></body></html>".getBytes("UTF-8"));
			put(zip, "cover.png", png.toByteArray());
		}
		// The try-with-resources has closed the zip by now, so the bytes include the central
		// directory and the archive can be read back.
		return write(name, bytes.toByteArray());
	}

	/** The calls ChooseFilesActivity.importBookShell makes for one file; returns the book id. */
	private long importBook(File file) {
		final ZLFile zlfile = ZLFile.createFileByPath(file.getPath());
		final FileInfoSet fileInfos = new FileInfoSet(zlfile);
		final ZLPhysicalFile physicalfile = zlfile.getPhysicalFile();
		// The flag is true when the file sits inside an archive, since its physical file is then a
		// different object from zlfile.
		fileInfos.check(physicalfile, physicalfile != zlfile);
		fileInfos.save();
		final long fileId = fileInfos.getId(zlfile);
		// -1 means no book is stored for this file and name; a second import of the same file gets
		// the stored id back and skips the insert.
		long id = myDatabase.getBookId(fileId, zlfile.getShortName());
		if (id == -1) {
			final Book book = Book.getByFile(zlfile);
			assertNotNull(book);
			id = myDatabase.insertBookInfo(zlfile, book.getEncoding(), book.getLanguage(), book.getTitle(), Book.getFont());
		}
		// This runs on every call, even when the id already existed; the import test still expects
		// one downloaded-book row after two imports.
		myDatabase.insertDownloadedBook(file.getPath(), file.getName(), id, "epub");
		return id;
	}

	private static void pause() throws InterruptedException {
		// 3 ms apart gives consecutive saves distinct times, which the newest-first ordering
		// checks depend on.
		Thread.sleep(3);
	}

	@Test
	public void footPrintsComeBackNewestFirst() throws Exception {
		final FootPrintModel model = new FootPrintModel();
		// Book 11 is saved twice; the list keeps one entry per book and the later save makes 11
		// newest, so 2 rows come back, 11 before 12.
		for (String id : new String[] { "11", "12", "11" }) {
			final BookDetailInfo info = new BookDetailInfo();
			info.setBookId(id);
			info.setBookName("name" + id);
			info.setBookSummary("desc" + id);
			info.setAuthorName("author" + id);
			model.saveFootPrint(info);
			pause();
		}
		final List<Map<String, String>> prints = model.loadFootPrints();
		assertEquals(2, prints.size());
		assertEquals("11", prints.get(0).get("book_id"));
		assertEquals("name11", prints.get(0).get("book_name"));
		assertEquals("desc11", prints.get(0).get("book_desc"));
		assertEquals("author11", prints.get(0).get("book_author"));
		assertEquals("12", prints.get(1).get("book_id"));
	}

	@Test
	public void importedBookGetsAnIdOnceAndACover() throws Exception {
		final File file = epubWithCover("green.epub");
		final long id = importBook(file);
		assertNotEquals(-1, id);
		// Importing the same file again must return the same id, not a new row.
		assertEquals(id, importBook(file));
		assertEquals(1, myDatabase.loadDownloadedBooks().size());

		final Book book = Book.getById(id);
		assertEquals("Green Cover", book.getTitle());
		assertEquals("en", book.getLanguage());
		assertEquals(file.getPath(), book.File.getPath());

		final ZLImage image = Library.getCover(book.File);
		assertTrue(image instanceof ZLSingleImage);
		// Width 30 and a green pixel at (10, 10) show the PNG came out of the archive intact.
		final Bitmap cover = BitmapFactory.decodeStream(((ZLSingleImage)image).inputStream());
		assertEquals(30, cover.getWidth());
		assertEquals(Color.GREEN, cover.getPixel(10, 10));

		// the reader keeps the cover with the book
		assertNull(myDatabase.loadBitmap(id));
		// loadBitmap gives null until a bitmap is stored; reading back height 40 shows the stored
		// image kept its size.
		myDatabase.insertBookBitmap(id, cover);
		assertEquals(40, myDatabase.loadBitmap(id).getHeight());
	}

	@Test
	public void noteForARangeIsReadBackEditedAndDeleted() {
		// Book 8's note is there to prove that selecting, editing and deleting book 7's note leave
		// other books' notes alone.
		final long noteId = myDatabase.insertBookNotes(7, new ZLTextFixedPosition(3, 4, 0), new ZLTextFixedPosition(3, 9, 2), 2, "first");
		myDatabase.insertBookNotes(8, new ZLTextFixedPosition(1, 0, 0), new ZLTextFixedPosition(1, 1, 0), 1, "");

		List<Map<String, Object>> notes = myDatabase.selectBookNotesByBookID(7);
		assertEquals(1, notes.size());
		final Map<String, Object> note = notes.get(0);
		// Ids come back boxed as Long, so they are unboxed before comparing with the primitive id.
		assertEquals(noteId, ((Long)note.get("booknotes_id")).longValue());
		assertEquals(7L, ((Long)note.get("book_id")).longValue());
		assertEquals(new ZLTextFixedPosition(3, 4, 0), note.get("starPosition"));
		assertEquals(new ZLTextFixedPosition(3, 9, 2), note.get("endPosition"));
		assertEquals("first", note.get("content"));

		myDatabase.updateBookNotes(noteId, "second");
		assertEquals("second", myDatabase.selectBookNotesByBookID(7).get(0).get("content"));

		myDatabase.deleteBookNotes(noteId);
		assertTrue(myDatabase.selectBookNotesByBookID(7).isEmpty());
		assertEquals(1, myDatabase.selectBookNotesByBookID(8).size());
	}

	@Test
	public void bookmarksSortNewestFirst() throws Exception {
		// A text file's title is its name without extension, so this book is titled marks, as
		// getBookTitle checks below.
		final Book book = Book.getById(importBook(textFile("marks.txt", "Some text to mark.\n")));
		final Bookmark first = new Bookmark(book, "first", new ZLTextFixedPosition(0, 0, 0), true);
		first.save();
		pause();
		final Bookmark second = new Bookmark(book, "second", new ZLTextFixedPosition(0, 0, 0), true);
		second.save();
		pause();

		List<Bookmark> marks = Bookmark.bookmarksByBookId(book.getId());
		// ByTimeComparator puts the most recently touched mark first, so second leads here.
		Collections.sort(marks, new Bookmark.ByTimeComparator());
		assertEquals("second", marks.get(0).getText());
		assertEquals("marks", marks.get(0).getBookTitle());

		// onOpen followed by save gives first a newer time than second, so it now sorts first
		// across all bookmarks.
		first.onOpen();
		first.save();
		marks = Bookmark.bookmarks();
		Collections.sort(marks, new Bookmark.ByTimeComparator());
		assertEquals("first", marks.get(0).getText());
		assertEquals(2, marks.size());

		// both marks stand at one place, yet removing one leaves the other
		final Bookmark older = marks.get(1);
		marks.remove(older);
		assertEquals(1, marks.size());
		assertEquals("first", marks.get(0).getText());
		// delete removes only this mark's row; the book keeps one bookmark.
		older.delete();
		assertEquals(1, Bookmark.bookmarksByBookId(book.getId()).size());
	}

	@Test
	public void removedBookLeavesTheLibraryAndTheDatabase() throws Exception {
		final Library library = Library.Instance();
		// The build is polled for at most 500 x 10 ms, i.e. 5 s, before the test fails.
		library.startBuild();
		for (int i = 0; i < 500 && !library.isUpToDate(); ++i) {
			Thread.sleep(10);
		}
		assertTrue(library.isUpToDate());

		final Book book = Book.getByFile(ZLFile.createFileByPath(textFile("gone.txt", "Soon gone.\n").getPath()));
		// Storing the book gives it an id other than -1 and puts it in the root tree.
		book.insertIntoBookList();
		final long id = book.getId();
		assertNotEquals(-1, id);
		// A note is attached so the test can check that removing the book also removes its notes.
		myDatabase.insertBookNotes(id, new ZLTextFixedPosition(0, 0, 0), new ZLTextFixedPosition(0, 1, 0), 1, "");
		assertTrue(library.getRootTree().containsBook(book));

		// A fresh Book for the same file is passed, so removal must find the book by its file or
		// id rather than by object identity.
		library.removeBook(Book.getByFile(book.File), 1);
		assertFalse(library.getRootTree().containsBook(book));
		assertNull(Book.getById(id));
		assertTrue(myDatabase.selectBookNotesByBookID(id).isEmpty());
	}
}
