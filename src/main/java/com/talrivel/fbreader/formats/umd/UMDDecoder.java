package com.talrivel.fbreader.formats.umd;

import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.bookmodel.TOCTree;
import com.talrivel.zlibrary.core.filesystem.ZLFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a UMD text book into the model. The file is the 4-byte signature 89 9B 9A DE followed by
 * records, all numbers little-endian:
 * <ul>
 * <li>'#' u16 id, u8 flags, u8 length (of the whole record, header included), data: a property.
 * Id 1 holds the book type (1 = text), 2..9 hold title, author, ... as UTF-16LE.</li>
 * <li>'$' u32 check, u32 length (header included), data: a data block that belongs to the last
 * property. After property 0x83 it lists the chapters' start offsets (u32 each, in bytes of the
 * whole text), after 0x84 the chapter titles (u8 byte length + UTF-16LE each), after the other
 * table properties (0x81 block checks, 0x82 cover, 0x87 pages) other data that is not read here;
 * any other data block is a zlib-compressed part of the text, in order.</li>
 * </ul>
 * The text is UTF-16LE; U+2029 or '\n' ends a paragraph, '\r' is dropped.
 */
class UMDDecoder {
	private static final int SIGNATURE = 0xde9a9b89;
	private static final int CHAPTER_OFFSETS = 0x83;
	private static final int CHAPTER_TITLES = 0x84;

	private final BookReader myReader;
	private final ZLFile myFile;

	UMDDecoder(BookReader reader, ZLFile file) {
		myReader = reader;
		myFile = file;
	}

	void decode() throws IOException {
		final InputStream stream = myFile.getInputStream();
		try {
			decode(new DataInputStream(stream));
		} finally {
			stream.close();
		}
	}

	private void decode(DataInputStream in) throws IOException {
		if (readInt(in) != SIGNATURE) {
			throw new IOException("not a UMD file: " + myFile.getPath());
		}
		final ByteArrayOutputStream text = new ByteArrayOutputStream();
		final List<Integer> offsets = new ArrayList<Integer>();
		final List<String> titles = new ArrayList<String>();
		int property = -1;
		while (true) {
			final int tag = in.read();
			if (tag == -1) {
				break;
			} else if (tag == '#') {
				property = readShort(in);
				in.readUnsignedByte();
				final byte[] data = new byte[in.readUnsignedByte() - 5];
				in.readFully(data);
				if (property == 1 && data.length > 0 && data[0] != 1) {
					throw new IOException("not a UMD text book: " + myFile.getPath());
				}
			} else if (tag == '$') {
				readInt(in);
				final byte[] data = new byte[readInt(in) - 9];
				in.readFully(data);
				if (property == CHAPTER_OFFSETS) {
					for (int i = 0; i + 4 <= data.length; i += 4) {
						offsets.add(intAt(data, i));
					}
				} else if (property == CHAPTER_TITLES) {
					for (int i = 0; i < data.length; ) {
						final int length = data[i] & 0xFF;
						titles.add(new String(data, i + 1, length, "UTF-16LE"));
						i += 1 + length;
					}
				} else if (property < 0x81 || property > 0x87) {
					inflate(data, text);
				}
			} else {
				throw new IOException("broken UMD record at tag " + tag);
			}
		}
		if (text.size() == 0) {
			throw new EOFException("no text in UMD file: " + myFile.getPath());
		}
		addText(text.toString("UTF-16LE"), offsets, titles);
	}

	/** Adds the text chapter by chapter: each chapter after the first starts a new section. */
	private void addText(String text, List<Integer> offsets, List<String> titles) {
		if (offsets.isEmpty() || offsets.get(0) != 0) {
			offsets.add(0, 0);
			titles.add(0, null);
		}
		for (int i = 0; i < offsets.size(); ++i) {
			final int start = Math.min(offsets.get(i) / 2, text.length());
			final int end = i + 1 < offsets.size() ? Math.min(offsets.get(i + 1) / 2, text.length()) : text.length();
			if (start >= end) {
				continue;
			}
			if (myReader.Model.BookTextModel.getParagraphsNumber() > 0) {
				myReader.insertEndOfSectionParagraph();
			}
			final String title = i < titles.size() ? titles.get(i) : null;
			if (title != null) {
				final TOCTree entry = new TOCTree(myReader.Model.TOCTree);
				entry.setText(title);
				entry.setReference(myReader.Model.BookTextModel, myReader.Model.BookTextModel.getParagraphsNumber());
			}
			addParagraphs(text.substring(start, end));
		}
	}

	/** One paragraph per line; the empty rest after the last line end is no paragraph. */
	private void addParagraphs(String text) {
		final String[] lines = text.replace("\r", "").split("[\u2029\n]", -1);
		for (int i = 0; i < lines.length; ++i) {
			if (i < lines.length - 1 || lines[i].length() > 0) {
				final char[] data = lines[i].toCharArray();
				myReader.beginParagraph();
				myReader.addData(data, 0, data.length, false);
				myReader.endParagraph();
			}
		}
	}

	private static void inflate(byte[] data, ByteArrayOutputStream out) throws IOException {
		final Inflater inflater = new Inflater();
		inflater.setInput(data);
		final byte[] buffer = new byte[0x8000];
		try {
			while (!inflater.finished()) {
				final int count = inflater.inflate(buffer);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("truncated UMD text block");
				}
				out.write(buffer, 0, count);
			}
		} catch (DataFormatException e) {
			throw new IOException("broken UMD text block", e);
		} finally {
			inflater.end();
		}
	}

	private static int intAt(byte[] data, int i) {
		return (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8 | (data[i + 2] & 0xFF) << 16 | (data[i + 3] & 0xFF) << 24;
	}

	private static int readInt(DataInputStream in) throws IOException {
		final byte[] b = new byte[4];
		in.readFully(b);
		return intAt(b, 0);
	}

	private static int readShort(DataInputStream in) throws IOException {
		return in.readUnsignedByte() | in.readUnsignedByte() << 8;
	}
}
