/*
 * Builds TXT, EPUB and UMD files in the application's files directory and opens them the way the
 * reader does. The resulting models are compared through two views: each paragraph's text, and
 * each contents entry paired with the text of the paragraph it points at. The EPUB tests also
 * check hyperlink labels, images, and stylesheets reaching the text style collection of an
 * FBReaderApp made before the book opens. Unreadable inputs must give null: the image bytes under
 * a .pdf name, an EPUB with no container, and bytes that are not UMD. A custom runner changes
 * which org.w3c classes Robolectric loads, for the CSS parsing these books need.
 */
package com.talrivel.fbreader.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.bookmodel.TOCTree;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.Book;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.image.ZLSingleImage;
import com.talrivel.zlibrary.text.model.ZLTextModel;
import com.talrivel.zlibrary.text.model.ZLTextParagraph;

/** Books made here are opened as the reader opens them: Book.getByFile, then BookModel.createModel. */
@RunWith(FormatsTest.Runner.class)
public class FormatsTest {
	/**
	 * Robolectric leaves org.w3c.* to the JVM's class loader, so the SAC parser factory would make
	 * cssparser's parser outside the sandbox, and cssparser's own media parsing then fails (on a
	 * device there is one loader). Here only org.w3c.dom stays outside; naming one of its classes
	 * too gives this test a sandbox of its own (Robolectric tells sandboxes apart by classes).
	 */
	public static class Runner extends RobolectricTestRunner {
		/**
		 * Only passes the test class on; all changes are in createClassLoaderConfig.
		 */
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// The builder starts from Robolectric's default configuration for this method, so only
			// the org.w3c entries change.
			final InstrumentationConfiguration.Builder builder =
					new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
			// Removing the "org.w3c." prefix lets the sandbox load all of org.w3c; the next line
			// puts org.w3c.dom back outside it.
			builder.packagesToNotAcquire.remove("org.w3c.");
			return builder.doNotAcquirePackage("org.w3c.dom.").doNotAcquireClass("org.w3c.dom.css.CSSStyleSheet").build();
		}
	}

	/**
	 * Bytes used as the EPUB's image content, compared after reading back; they also fill the .pdf
	 * file that must not open.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };

	/**
	 * Files go into the application's files directory; a file of the same name is overwritten.
	 */
	private File write(String name, byte[] data) throws Exception {
		final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	private static BookModel open(File file) {
		final Book book = Book.getByFile(ZLFile.createFileByPath(file.getPath()));
		// A null Book from getByFile is passed on as a null model, so tests can assert on
		// unreadable files.
		return book != null ? BookModel.createModel(book) : null;
	}

	/** Each paragraph's text; an end-of-section paragraph shows as "|", an image as "[img]". */
	private static List<String> texts(ZLTextModel model) {
		final List<String> result = new ArrayList<String>();
		for (int i = 0; i < model.getParagraphsNumber(); ++i) {
			final ZLTextParagraph paragraph = model.getParagraph(i);
			final StringBuilder text = new StringBuilder(
					paragraph.getKind() == ZLTextParagraph.Kind.END_OF_SECTION_PARAGRAPH ? "|" : "");
			// Only text and image entries add to the string; control entries such as hyperlinks
			// add nothing, so "Alpha to two" reads as plain text.
			for (ZLTextParagraph.EntryIterator it = paragraph.iterator(); it.hasNext(); ) {
				it.next();
				if (it.getType() == ZLTextParagraph.Entry.TEXT) {
					text.append(it.getTextData(), it.getTextOffset(), it.getTextLength());
				} else if (it.getType() == ZLTextParagraph.Entry.IMAGE) {
					text.append("[img]");
				}
			}
			result.add(text.toString());
		}
		return result;
	}

	/** "title@paragraph text" for each entry below the root, in order. */
	private static List<String> contents(BookModel model) {
		final List<String> result = new ArrayList<String>();
		final List<String> texts = texts(model.BookTextModel);
		for (TOCTree entry : model.TOCTree) {
			// The iteration includes the root itself, which has no text of its own and is skipped.
			if (entry != model.TOCTree) {
				// The reference's paragraph index picks from the texts list, so "One@Chapter One"
				// means that entry One points at paragraph 0.
				result.add(entry.getText() + "@" + texts.get(entry.getReference().ParagraphIndex));
			}
		}
		return result;
	}

	@Test
	public void txtOpensOneParagraphPerLine() throws Exception {
		// 700 repetitions of "ab" give a 1400-character line, which must stay one paragraph.
		final StringBuilder longLine = new StringBuilder();
		for (int i = 0; i < 700; ++i) {
			longLine.append("ab");
		}
		// No byte-order mark: the plugin's default charset, GBK.
		// Lone '\r's end no paragraph: the text between them stays, and the second is kept.
		final String text = "第一行\r\n第二行\n" + longLine + "\nx\ry\rlast";
		final BookModel model = open(write("book.txt", text.getBytes("GBK")));
		// "\r\n" ends a paragraph just as "\n" does, and plain text yields no contents entries.
		assertEquals(List.of("第一行", "第二行", longLine.toString(), "xy\rlast"), texts(model.BookTextModel));
		assertEquals(0, model.TOCTree.subTrees().size());

		// An empty file still opens, with zero paragraphs, unlike the .pdf below, for which
		// getByFile returns null.
		assertEquals(0, open(write("empty.txt", new byte[0])).BookTextModel.getParagraphsNumber());
		assertNull(Book.getByFile(ZLFile.createFileByPath(write("book.pdf", PNG).getPath())));
	}

	/**
	 * The entry is left open; the next putNextEntry or closing the stream ends it.
	 */
	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
	}

	/**
	 * Every chapter links "style.css" relative to its own folder; epubWithStyles rewrites that
	 * href.
	 */
	private static String xhtml(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
				+ "<head><title>x</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body>"
				+ body + "</body></html>";
	}

	@Test
	public void epubOpensSpineInOrderWithContentsStylesAndImage() throws Exception {
		// Made before the book opens, so the stylesheet's descriptions can be read from this app's
		// style collection afterwards.
		final FBReaderApp app = new FBReaderApp(null);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
					+ " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
					+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
					+ "</rootfiles></container>");
			// The manifest lists ch2 before ch1, but the spine names c1 then c2, and the expected
			// paragraphs follow the spine.
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
					+ " version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:title>Two Chapters</dc:title><dc:creator>A. Writer</dc:creator><dc:language>en</dc:language>"
					+ "<meta name=\"cover\" content=\"pic\"/></metadata><manifest>"
					+ "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"css\" href=\"text/style.css\" media-type=\"text/css\"/>"
					+ "<item id=\"pic\" href=\"images/pic.png\" media-type=\"image/png\"/>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
			// "Second half" is nested inside "One", and its src carries the fragment #half, the id
			// of the Beta paragraph.
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
					+ "<navPoint id=\"n1\"><navLabel><text>One</text></navLabel><content src=\"text/ch1.xhtml\"/>"
					+ "<navPoint id=\"n2\"><navLabel><text>Second half</text></navLabel>"
					+ "<content src=\"text/ch1.xhtml#half\"/></navPoint></navPoint>"
					+ "<navPoint id=\"n3\"><navLabel><text>Two</text></navLabel><content src=\"text/ch2.xhtml\"/></navPoint>"
					+ "</navMap></ncx>");
			put(zip, "OEBPS/text/style.css", "h1 { color: red; }\nul { margin-left: 2em; }");
			put(zip, "OEBPS/text/ch1.xhtml", xhtml("<h1>Chapter  One</h1>\n<p>Alpha <a href=\"ch2.xhtml\">to two</a>"
					+ "</p>\n<p id=\"half\">Beta&nbsp;!</p><p><img src=\"../images/pic.png\"/></p>"));
			put(zip, "OEBPS/text/ch2.xhtml", xhtml("<h1>Chapter Two</h1><ol><li>one<ul><li>item</li></ul></li><li>two</li></ol><p>Gamma</p>"));
			zip.putNextEntry(new ZipEntry("OEBPS/images/pic.png"));
			zip.write(PNG);
		}
		final File file = write("two.epub", bytes.toByteArray());
		final BookModel model = open(file);
		assertEquals("Two Chapters", model.Book.getTitle());
		// Paragraphs 0 to 5 come from ch1: the heading's double space collapses, &nbsp; stays
		// U+00A0, and the image sits at 4 between two empty paragraphs. Paragraph 6 is the section
		// end, and 7 to 11 come from ch2, where ordered items get "1." and "2.", the nested item a
		// bullet, each followed by two no-break spaces.
		assertEquals(List.of("Chapter One", "Alpha to two", "Beta\u00A0!", "", "[img]", "", "|",
				"Chapter Two",
				"1.\u00A0\u00A0one", "\u25CF\u00A0\u00A0item", "2.\u00A0\u00A0two", "Gamma"), texts(model.BookTextModel));
		assertEquals(List.of("One@Chapter One", "Second half@Beta\u00A0!", "Two@Chapter Two"), contents(model));
		// The nested navPoint becomes the single child of the first top-level entry.
		assertEquals(1, model.TOCTree.subTrees().get(0).subTrees().size());

		// The internal hyperlink names a label that leads to chapter two.
		final ZLTextParagraph.EntryIterator it = model.BookTextModel.getParagraph(1).iterator();
		// Steps to the first hyperlink control in paragraph 1, the link around "to two".
		do {
			it.next();
		} while (it.getType() != ZLTextParagraph.Entry.HYPERLINK_CONTROL);
		// The label for ch2.xhtml resolves to paragraph 7, "Chapter Two", counting in the list
		// above.
		assertEquals(7, model.getLabel(it.getHyperlinkId()).ParagraphIndex);

		// The image (between paragraphs, as XHTMLTagImageAction places it) and the cover read the archive entry.
		final ZLTextParagraph.EntryIterator image = model.BookTextModel.getParagraph(4).iterator();
		do {
			image.next();
		} while (image.getType() != ZLTextParagraph.Entry.IMAGE);
		// The image entry's stream is read to its end and must equal the bytes stored in the
		// archive.
		try (InputStream in = ((ZLSingleImage) image.getImageEntry().getImage()).inputStream()) {
			assertArrayEquals(PNG, in.readAllBytes());
		}
		// The cover meta names the manifest item pic, the same image; readCover must return
		// something for it.
		assertNotNull(PluginCollection.Instance().getPlugin(model.Book.File).readCover(model.Book.File));

		// The stylesheet reached the reader's style collection: h1 is kind 31, ul (not "ui") 56.
		assertNotNull(app.getTextStyleCollection().getDescription((short) 31));
		// Both descriptions come from the href "style.css" in text/ch1.xhtml, which resolves to
		// OEBPS/text/style.css.
		assertNotNull(app.getTextStyleCollection().getDescription((short) 56));

		final ByteArrayOutputStream broken = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(broken)) {
			put(zip, "mimetype", "application/epub+zip");
		}
		// No container: neither metadata nor text can be read.
		assertNull(open(write("broken.epub", broken.toByteArray())));
	}

	/** A one-chapter EPUB whose chapter, Text/ch1.xhtml, links the stylesheet at cssPath by href. */
	private File epubWithStyles(String name, String cssPath, String href, String css) throws Exception {
		// The package file sits at the archive root, so chapter hrefs resolve from there.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
					+ " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
					+ "<rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/>"
					+ "</rootfiles></container>");
			put(zip, "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
					+ " version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Styled</dc:title>"
					+ "</metadata><manifest><item id=\"c1\" href=\"Text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "</manifest><spine><itemref idref=\"c1\"/></spine></package>");
			put(zip, cssPath, css);
			// replace swaps the href in the link tag, the only place "style.css" occurs in xhtml's
			// output.
			put(zip, "Text/ch1.xhtml", xhtml("<h1>Title</h1><p>Text</p>").replace("style.css", href));
		}
		return write(name, bytes.toByteArray());
	}

	@Test
	public void epubReadsAStylesheetInTheParentFolderOfAChapterOneFolderBelowTheRoot() throws Exception {
		final FBReaderApp app = new FBReaderApp(null);
		// The chapter is in Text/ and the stylesheet in Styles/, so "../Styles/style.css" climbs
		// to the root and down again.
		final BookModel model = open(epubWithStyles("styled.epub", "Styles/style.css", "../Styles/style.css", "h1 { color: red; }"));
		assertEquals(List.of("Title", "Text"), texts(model.BookTextModel));
		// The h1 rule reaching kind 31 shows that the stylesheet was found and parsed.
		assertNotNull(app.getTextStyleCollection().getDescription((short) 31));
	}

	@Test
	public void epubOpensWithAnRgbaColourInItsStylesheet() throws Exception {
		final FBReaderApp app = new FBReaderApp(null);
		final BookModel model = open(epubWithStyles("rgba.epub", "Text/style.css", "style.css",
				"h1 { border-color: rgba(255, 0, 0, 0.5); }"));
		assertEquals(List.of("Title", "Text"), texts(model.BookTextModel));
		// Worked value: alpha 0.5 becomes 0x80 over red 0xFF0000, giving 0x80FF0000 as the top
		// border colour.
		assertEquals(0x80FF0000, app.getTextStyleCollection().getDescription((short) 31).BorderInfoOption.getBorderTopColorOption().intValue());
	}

	/**
	 * Writes '#', the id's low and high bytes, a zero, a length byte of data + 5 for those five
	 * header bytes, then the data. The 2-byte title "书" gives a length of 7.
	 */
	private static void umdProperty(ByteArrayOutputStream out, int id, byte[] data) {
		out.write('#');
		out.write(id);
		out.write(id >> 8);
		out.write(0);
		out.write(data.length + 5);
		out.write(data, 0, data.length);
	}

	/**
	 * Writes '$', eight header bytes with the total length in three little-endian bytes, then the
	 * data. The length counts the '$' and the header, so 8 data bytes give 17.
	 */
	private static void umdBlock(ByteArrayOutputStream out, byte[] data) {
		out.write('$');
		final int length = data.length + 9;
		out.write(new byte[] { 1, 0, 0, 0, (byte) length, (byte) (length >> 8), (byte) (length >> 16), 0 }, 0, 8);
		out.write(data, 0, data.length);
	}

	/**
	 * One deflate call into a buffer 64 bytes larger than the input; the result is trimmed to the
	 * bytes written.
	 */
	private static byte[] zlib(byte[] data) {
		final Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		final byte[] buffer = new byte[data.length + 64];
		final int length = deflater.deflate(buffer);
		return java.util.Arrays.copyOf(buffer, length);
	}

	@Test
	public void umdOpensChaptersFromCompressedBlocks() throws Exception {
		// U+2029 and "\r\n" both end paragraphs. The first chapter is 7 characters, so 14 bytes in
		// UTF-16LE.
		final String one = "第一章\u2029甲乙\u2029";
		final String two = "第二章\r\n丙丁";
		final byte[] text = (one + two).getBytes("UTF-16LE");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The file begins with these four fixed bytes, before any record.
		out.write(new byte[] { (byte) 0x89, (byte) 0x9B, (byte) 0x9A, (byte) 0xDE }, 0, 4);
		umdProperty(out, 1, new byte[] { 1, 0, 0 });
		umdProperty(out, 2, "书".getBytes("UTF-16LE"));
		// The text in two compressed blocks, split inside the first chapter.
		umdBlock(out, zlib(java.util.Arrays.copyOf(text, 6)));
		// The first block holds 6 bytes, the three heading characters 第一章; the second holds the
		// rest of the text.
		umdBlock(out, zlib(java.util.Arrays.copyOfRange(text, 6, text.length)));
		umdProperty(out, 0x83, new byte[] { 0, 0, 0, 0 });
		// Worked value: 7 characters × 2 bytes = 14, the byte offset where the second chapter
		// starts in the text.
		final int second = one.length() * 2;
		// The block after property 0x83 holds two little-endian offsets, 0 and 14, one for each
		// chapter.
		umdBlock(out, new byte[] { 0, 0, 0, 0, (byte) second, 0, 0, 0 });
		umdProperty(out, 0x84, new byte[] { 0, 0, 0, 0 });
		final ByteArrayOutputStream titles = new ByteArrayOutputStream();
		// Each title is written as its byte length (2 for one character), followed by its UTF-16LE
		// bytes.
		for (String title : new String[] { "一", "二" }) {
			final byte[] t = title.getBytes("UTF-16LE");
			titles.write(t.length);
			titles.write(t, 0, t.length);
		}
		umdBlock(out, titles.toByteArray());
		final BookModel model = open(write("book.umd", out.toByteArray()));
		// Chapter one's trailing U+2029 leaves no empty paragraph, and a "|" section end separates
		// the chapters.
		assertEquals(List.of("第一章", "甲乙", "|", "第二章", "丙丁"), texts(model.BookTextModel));
		// Titles 一 and 二 pair with the headings at offsets 0 and 14.
		assertEquals(List.of("一@第一章", "二@第二章"), contents(model));

		// Not a UMD file: the decoder's error makes the plugin refuse it, so no model is made.
		assertNull(open(write("wrong.umd", "not a umd book".getBytes("UTF-8"))));
	}
}
