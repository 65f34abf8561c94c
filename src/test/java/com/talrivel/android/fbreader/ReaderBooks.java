/*
 * Builds test books in the app's cache directory, namely a GBK text, an EPUB 2 with NCX contents
 * and a UMD file, and starts the reader on one as the shelf does. open first points the licence
 * monitor's bind at a real NetworkMonitorService with no network set. It then launches FBReader
 * with the book's extras and polls until the global FBReaderApp's model holds that file and has a
 * current view. Every builder ends in write, so a later book of the same name replaces an earlier
 * one.
 */
package com.talrivel.android.fbreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.talrivel.android.util.service.NetworkMonitorService;

import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.application.ZLApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Books the reader tests make, and the reader started on one as the app starts it. */
public final class ReaderBooks {
	private ReaderBooks() {
	}

	static File write(String name, byte[] data) throws Exception {
		// FileOutputStream truncates an existing file, so the same name is rewritten rather than
		// appended to.
		final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/** A GBK text of lines "第i行……", long enough for many pages. */
	static File txt(String name, int lines) throws Exception {
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < lines; ++i) {
			text.append("第").append(i).append("行，白日依山尽，黄河入海流。欲穷千里目，更上一层楼。\n");
		}
		// GBK takes two bytes for each Chinese character and one for each digit of the line
		// number.
		return write(name, text.toString().getBytes("GBK"));
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
	}

	/** An EPUB of chapters "Chapter 1".."Chapter n", each with paragraphs of filler, in its contents. */
	public static File epub(String name, int chapters) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			final StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
			// Chapter 3, for example, gets manifest id c3, file c3.xhtml, a spine reference and a
			// navPoint n3 labelled "Chapter 3" that points at that file.
			for (int c = 1; c <= chapters; ++c) {
				manifest.append("<item id=\"c").append(c).append("\" href=\"c").append(c).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(c).append("\"/>");
				nav.append("<navPoint id=\"n").append(c).append("\"><navLabel><text>Chapter ").append(c)
					.append("</text></navLabel><content src=\"c").append(c).append(".xhtml\"/></navPoint>");
				final StringBuilder body = new StringBuilder("<h1>Chapter " + c + "</h1>");
				for (int p = 0; p < 30; ++p) {
					body.append("<p>Paragraph ").append(p).append(" of chapter ").append(c).append(", words to fill the page.</p>");
				}
				put(zip, "OEBPS/c" + c + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>x</title></head><body>"
					+ body + "</body></html>");
			}
			// The spine's toc attribute names the ncx manifest item, which makes the navMap below
			// the book's contents.
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Chapters</dc:title><dc:language>en</dc:language></metadata>"
				+ "<manifest>" + manifest + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
				+ "<spine toc=\"ncx\">" + spine + "</spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>" + nav + "</navMap></ncx>");
		}
		// The zip is closed by the try block before its bytes are read, so its end records are
		// written.
		return write(name, bytes.toByteArray());
	}

	/**
	 * A property is '#', its id as two little-endian bytes, a zero, and one length byte counting
	 * those five header bytes plus the data, followed by the data; 3 data bytes give length 8.
	 * Only the low byte of the length is written, so it holds for data up to 250 bytes.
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
	 * A block is '$', then eight header bytes whose fifth to seventh carry the length
	 * little-endian, then the data. The length counts the data plus those nine leading bytes, so 4
	 * data bytes give 13.
	 */
	private static void umdBlock(ByteArrayOutputStream out, byte[] data) {
		out.write('$');
		final int length = data.length + 9;
		out.write(new byte[] { 1, 0, 0, 0, (byte) length, (byte) (length >> 8), (byte) (length >> 16), 0 }, 0, 8);
		out.write(data, 0, data.length);
	}

	/** A UMD text book of one chapter with many paragraphs. */
	static File umd(String name) throws Exception {
		final StringBuilder chapter = new StringBuilder("第一章");
		for (int i = 0; i < 120; ++i) {
			// U+2029, the Unicode paragraph separator, comes before each of the 120 paragraphs.
			chapter.append("\u2029第").append(i).append("段，白日依山尽，黄河入海流。");
		}
		final byte[] text = chapter.toString().getBytes("UTF-16LE");
		final Deflater deflater = new Deflater();
		deflater.setInput(text);
		deflater.finish();
		final byte[] buffer = new byte[text.length + 64];
		// copyOf keeps only as many bytes as the single deflate call reports written.
		final byte[] packed = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, (byte) 0x9B, (byte) 0x9A, (byte) 0xDE }, 0, 4);
		umdProperty(out, 1, new byte[] { 1, 0, 0 });
		umdProperty(out, 2, "书".getBytes("UTF-16LE"));
		umdBlock(out, packed);
		umdProperty(out, 0x83, new byte[] { 0, 0, 0, 0 });
		umdBlock(out, new byte[] { 0, 0, 0, 0 });
		umdProperty(out, 0x84, new byte[] { 0, 0, 0, 0 });
		final byte[] title = "一".getBytes("UTF-16LE");
		final ByteArrayOutputStream titles = new ByteArrayOutputStream();
		// This block holds one length byte, 2 for the two UTF-16LE bytes of the character,
		// followed by those bytes.
		titles.write(title.length);
		titles.write(title, 0, title.length);
		umdBlock(out, titles.toByteArray());
		return write(name, out.toByteArray());
	}

	/**
	 * As on a device, the reader's licence monitor binds the declared service; the device is
	 * offline, so no check answers and reading goes on.
	 */
	public static void offlineMonitor() {
		final Application app = RuntimeEnvironment.getApplication();
		final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are set to no info, so the device looks offline.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		final NetworkMonitorService service = Robolectric.buildService(NetworkMonitorService.class).create().get();
		// Binding the declared service's component then connects to this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkMonitorService.class), service.onBind(null));
	}

	/** Starts the reader on file as the shelf does, and waits until the book is open and drawn. */
	public static ActivityController<FBReader> open(File file) throws Exception {
		offlineMonitor();
		final ActivityController<FBReader> controller = Robolectric.buildActivity(FBReader.class, new Intent()
			.putExtra(FBReader.BOOK_PATH_KEY, file.getPath())
			.putExtra(FBReader.NAME_PATH_KEY, file.getPath())
			.putExtra(FBReader.BOOK_NAME_KEY, file.getName())
			.putExtra(FBReader.BOOK_ID_KEY, "7")).setup();
		// Each round sleeps 20 ms and runs the main looper's queued work. After 200 rounds, about
		// 4 s, it goes on whether or not the book opened.
		for (int i = 0; i < 200 && !isOpen(file); ++i) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private static boolean isOpen(File file) {
		final FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		// Each step is checked for null before the next is read, since the app and model may not
		// exist yet while loading.
		return app != null && app.Model != null && file.getPath().equals(app.Model.Book.File.getPath())
			&& app.getCurrentView() != null;
	}
}
