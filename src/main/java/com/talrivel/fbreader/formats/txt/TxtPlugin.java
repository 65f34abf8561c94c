package com.talrivel.fbreader.formats.txt;

import android.util.Log;

import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.formats.FormatPlugin;
import com.talrivel.fbreader.library.Book;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.image.ZLImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Plain-text plugin: detects the charset from the first bytes, then splits the text into
 * paragraphs at line breaks.
 */
public class TxtPlugin extends FormatPlugin {

	/**
	 * Number of leading bytes that checkEncode reads to pick a charset.
	 */
	static final int buffLen = 3;// Length of the encoding header
	private long size;// File.Length

	private String encode;

	/**
	 * Added as text for each extra '\r' that follows a '\r', so runs of '\r' are kept rather than
	 * dropped.
	 */
	static final char[] chNLR = { '\r' };
	private static final String LOG_TAG = "TxtPlugin";

	// Determines the current scan status
	enum ParseState {
		Normal, HasNewLineR,
	}

	/**
	 * Only the exact lowercase extensions "txt" and "text" are accepted; "TXT" is not.
	 */
	@Override
	public boolean acceptsFile(ZLFile file) {
		if ("txt".equals(file.getExtension())
				|| "text".equals(file.getExtension())) {
			return true;
		}

		return false;
	}

	/**
	 * Nothing is read from a text file here, so this always succeeds.
	 */
	@Override
	public boolean readMetaInfo(Book book) {
		return true;
	}

	/**
	 * Returns true whenever the header could be read. Errors inside readBook are printed there and
	 * do not change the result.
	 */
	@Override
	public boolean readModel(BookModel model) {
		boolean bResult = false;

		try {
			final ZLFile file = model.Book.File;
			final InputStream in = file.getInputStream();

			// The header is read on this first stream only; it is closed and a new stream is
			// opened for the text.
			bResult = checkEncode(in);
			in.close();
			if (bResult) {
				this.size = file.size();
				// The new stream starts again at byte 0, so the header bytes are passed to the
				// decoder too.
				readBook(model, file.getInputStream());
				bResult = true;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return bResult;
	}

	/**
	 * Sets encode from up to buffLen header bytes; "gbk" is the default when no pattern matches.
	 * Bytes that are not read stay 0, so an empty or short file also ends up as "gbk". Returns
	 * false only when the read throws.
	 */
	private boolean checkEncode(InputStream in) {
		byte[] head = new byte[buffLen];
		try {
			in.read(head);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// Never set to false below, so any header that can be read gives true.
		boolean isSuccess = true;// back value

		encode = "gbk";
		if (head[0] == (byte) 0xFF && head[1] == (byte) 0xFE) {
			isSuccess = true;
			encode = "Unicode";
		} else if (head[0] == (byte) 0xFE && head[1] == (byte) 0xFF) {
			isSuccess = true;
			encode = "UTF-16";
		} else if (((head[0] == (byte) 0xE6) || (head[0] == (byte) 0xEF) || (head[0] == (byte) 0xE7))
				&& ((head[1] == (byte) 0x9C) || (head[1] == (byte) 0xAC) || (head[1] == (byte) 0xBB))
				&& ((head[2] == (byte) 0xAC) || (head[2] == (byte) 0xBF))) {
			isSuccess = true;
			encode = "UTF-8";
		} else if ((head[0] == (byte) 0x2C) && (head[1] == (byte) 0x7B)) {
			isSuccess = true;
			encode = "UTF-16LE";
		} else if ((head[0] == (byte) 0x7B) && (head[1] == (byte) 0x2C)) {
			isSuccess = true;
			encode = "UTF-16BE";
		}

		return isSuccess;
	}

	/**
	 * Feeds the decoded text to the main text model, with one paragraph per line. The last
	 * paragraph is closed after the input ends; an empty file produces only that final
	 * endParagraph.
	 */
	private void readBook(BookModel model, InputStream in) {

		final BookReader loader = new BookReader(model);
		loader.setMainTextModel();

		final int buff = 1024;// Buff length
		try {
			@SuppressWarnings("resource")
			InputStreamReader reader;
			try {
				// An unknown charset name falls back to the platform default charset instead of
				// failing.
				reader = new InputStreamReader(in, encode);
			} catch (UnsupportedEncodingException e) {
				Log.i(LOG_TAG, "UnsupportedEncodingException " + encode, e);
				reader = new InputStreamReader(in);
			}
			char[] buffer = new char[buff];

			int count;
			char ch;
			int start = 0;
			ParseState currentState = ParseState.Normal;
			// A short read, such as the last chunk of the file, is handled by the block below.
			while ((count = reader.read(buffer)) > 0) {
				// Fill the file data into the buff after the buff array.
				if (count < buffer.length) {
					start = buffer.length - count;
					System.arraycopy(buffer, 0, buffer, start, count);
					count = buffer.length;
				} else {
					start = 0;
				}

				// Scanning stops when the index runs past the end of the buffer
				int i = start - 1;
				// The scan loops have no bounds check: ArrayIndexOutOfBoundsException is the only
				// way out. The handler adds the text from start to the buffer end, so the last
				// line of a chunk is kept without closing its paragraph.
				try {
					parse: while (true) {
						switch (currentState) {
						case Normal:
							while (true) {
								i++;
								ch = buffer[i];
								switch (ch) {
								case '\n':
									loader.addData(buffer, start, i - start,
											false);// Append text
									loader.endParagraph();// Paragraph end
									loader.beginParagraph();// Paragraph start
									// The next paragraph starts after the '\n', which itself is
									// never added as text.
									start = i + 1;
									break;
								// Text up to the '\r' is added now; whether the paragraph ends
								// depends on the next character.
								case '\r':
									currentState = ParseState.HasNewLineR;
									// Append text
									loader.addData(buffer, start, i - start,
											false);
									start = i + 1;
									continue parse;
								}
							}
						// After a '\r', a '\n' ends the paragraph and a further '\r' adds chNLR.
						// Any other character leaves the state unchanged, so scanning stays here.
						// Those characters are added together when the next '\n' arrives or the
						// chunk ends, or before the chNLR of a further '\r'.
						case HasNewLineR:
							i++;
							ch = buffer[i];

							switch (ch) {
							// start is already just past the '\r' and i is the '\n', so the length
							// added is the text in between (0 for a plain "\r\n").
							case '\n':// "\r\n"
								loader.addData(buffer, start, i - start,
										false);// Append text
								loader.endParagraph();// Paragraph end
								loader.beginParagraph();// Paragraph start
								start = i + 1;
								currentState = ParseState.Normal;
								break;
							case '\r':// Continuous 0x0D,adding to 0x0D
								loader.addData(buffer, start, i - start, false);
								start = i + 1;
								loader.addData(chNLR);// Append text
								break;
							}
							break;
						}
					}
				} catch (ArrayIndexOutOfBoundsException index) {
					// Append the rest of the buffer
					loader.addData(buffer, start, count - start, false);
				}
			}
			// Closes the last paragraph, which no '\n' ended.
			reader.close();
			loader.endParagraph();
		} catch (NullPointerException nullEx) {
			nullEx.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public ZLImage readCover(ZLFile file) {
		return null;
	}

	@Override
	public String readAnnotation(ZLFile file) {
		return null;
	}

	@Override
	public String getFormat() {
		return "txt";
	}

}
