/*
 * Reads a TrueType font, or the first font of a TTC collection, from a forward-only stream and
 * collects its name-table strings by NameIds and language ID. While parsing it counts the bytes
 * consumed in pos and keeps pending table and name records as PositionData, sorted by file offset
 * and reached with forward skips. Records that point into bytes already read reuse strings cached
 * by offset in strs. FontInfo stores each name under a LanguagIDStrings, which picks one preferred
 * string per name using a static default language set in the static initializer. Static helpers
 * copy bundled asset fonts to external storage on a background thread and load a Typeface from the
 * card directory.
 */
package com.talrivel.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.SparseArray;

import com.talrivel.fbreader.Paths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

public class TtfInfo {
	/**
	 * Tag that marks the name table's entry in the table directory.
	 */
	private static final byte[] NAME_ARR;

	private final static int CHINESE_CODE_PAGE = 0x0804;

	static { // 将默认语言设置为中文，并设置NAME_ARR
		// Static, so the default language shapes the preferred-string choice for every
		// LanguagIDStrings created afterwards.
		LanguagIDStrings.setDefaultLanguage(CHINESE_CODE_PAGE);
		NAME_ARR = new byte[] { 'n', 'a', 'm', 'e' };
	}

	/**
	 * Running count of bytes consumed, used as the current file offset; since the stream cannot
	 * seek back, every move is a forward skipBytes.
	 */
	private long pos;
	/**
	 * Decoded name strings keyed by the file offset where their bytes start.
	 */
	private SparseArray<String> strs = new SparseArray<String>();

	private FontInfo fontInfo = new FontInfo();

	private LinkedList<PositionData> datas = new LinkedList<PositionData>();

	/**
	 * Only used by parseTtc, which fills in pos alone.
	 */
	private TtfInfo() {

	}

	/**
	 * Does not close the stream, and parsing stops at the last name record read.
	 */
	public TtfInfo(InputStream is) throws IOException {
		DataInputStream dis;
		if (is instanceof DataInputStream) {
			dis = (DataInputStream) is;
		} else {
			dis = new DataInputStream(is);
		}
		parseInternal(dis);
	}

	public static TtfInfo parse(InputStream is) throws IOException {
		return new TtfInfo(is);
	}

	@Deprecated
	public static TtfInfo[] parseTtc(InputStream is) throws IOException {
		DataInputStream dis;
		if (is instanceof DataInputStream) {
			dis = (DataInputStream) is;
		} else {
			dis = new DataInputStream(is);
		}
		try {
			long pos = 0;
			int ver = dis.readShort();
			int verMinor = dis.readShort();
			pos += 4;
			if (ver != 0x7474 || verMinor != 0x6366) {
				return null;
			}
			ver = dis.readShort();
			verMinor = dis.readShort();
			pos += 4;
			// The mask reads the count as unsigned (0 to 4294967295); counts above
			// Integer.MAX_VALUE cannot size an array and are rejected.
			long fontCount = dis.readInt() & 0xFFFFFFFFL;
			pos += 4;
			if (fontCount > Integer.MAX_VALUE) {
				throw new IOException("Invalid font count: " + fontCount);
			}

			for (long i = 0; i < fontCount; i++) {
				dis.readInt();
				pos += 4;
			}

			if (ver == 2) {
				dis.skipBytes(12);
				pos += 12;
			}

			TtfInfo[] infos = new TtfInfo[(int) fontCount];
			for (int i = 0; i < fontCount; i++) {
				infos[i] = new TtfInfo();
				infos[i].pos = pos;
			}
			return infos;
		} finally {
			// Closing the wrapper it created also closes the caller's stream; a passed-in
			// DataInputStream is left open.
			if (is != null && !(is instanceof DataInputStream)) {
				dis.close();
			}
		}
	}

	/**
	 * 返回当前语言的FontFamily。不建议使用这个方法，而应该自行调用getFontFamily(LangID)确定
	 * 
	 * @return 当前语言的FontFamily。
	 */
	public String getFontFamily() {
		// Returns the preferred-language string chosen by LanguagIDStrings, or null if no family
		// name was found.
		return fontInfo.getString(NameIds.Family);
	}

	public String getFontFamily(int langID) {
		return fontInfo.getString(NameIds.Family, langID);
	}

	/**
	 * 返回当前语言的字体名称。不建议使用这个方法，而应该自行调用getName(LangID)确定
	 * 
	 * @return 当前语言的字体名
	 */
	public String getName() {
		return fontInfo.getString(NameIds.FullFontName);
	}

	public String getName(int langID) {
		return fontInfo.getString(NameIds.FullFontName, langID);
	}

	public String getString(NameIds id) {
		return fontInfo.getString(id);
	}

	public String getString(NameIds id, int langID) {
		return fontInfo.getString(id, langID);
	}

	private void parseInternal(DataInputStream dis) throws IOException {
		parseInternal(dis, true);
	}

	/**
	 * clearPos is false on the recursive call, so bytes already read from the TTC header stay
	 * counted in pos.
	 */
	private void parseInternal(DataInputStream dis, boolean clearPos)
			throws IOException {
		String str;

		// Only the name results are reset here; datas is not cleared.
		parseClear();

		if (clearPos) {
			pos = 0;
		}
		int ver = dis.readShort();
		int verMinor = dis.readShort();
		pos += 4;
		// ttc
		if (ver == 0x7474 && verMinor == 0x6366) {
			ver = dis.readShort();
			verMinor = dis.readShort();
			pos += 4;
			long fontCount = dis.readInt() & 0xFFFFFFFFL;
			pos += 4;
			if (fontCount == 0) {
				throw new IOException("Invalid font count: " + fontCount);
			}

			long firstOffset = 0;
			for (long i = 0; i < fontCount; i++) {
				// Only the first font's offset is kept, so only that font is parsed.
				long offset = dis.readInt();
				if (i == 0) {
					firstOffset = offset;
				}
				pos += 4;
			}

			// version2
			if (ver == 2) {
				dis.skipBytes(12);
				pos += 12;
			}

			// For example, version 1 with 2 fonts leaves pos at 4+4+4+8 = 20, and a first offset
			// of 32 skips 12 bytes.
			dis.skipBytes((int) (firstOffset - pos));
			pos = firstOffset;

			parseInternal(dis, false);
		} // 单个ttf
		else {
			// Skips the other 6 header bytes, and pos gains 8 since the first 4 were already
			// counted.
			int numTables = dis.readShort();
			dis.skipBytes(6);

			pos += 8;

			byte[] tag = new byte[4];
			for (int i = 0; i < numTables; i++) {
				dis.readFully(tag);
				// Each directory entry is 16 bytes. For the name table the 4 bytes after the tag
				// are skipped and offset and length are read; other entries skip all 12 bytes
				// after the tag.
				pos += 16;
				if (Arrays.equals(NAME_ARR, tag)) {
					dis.skipBytes(4);
					long offset = dis.readInt();
					long len = dis.readInt();
					datas.add(new TableData(
							com.talrivel.android.util.TtfInfo.TagType.name,
							offset, len));
				} else {
					dis.skipBytes(12);
				}
			}
			long lastPos = -1;
			// Offset order is required because the stream can only be skipped forward.
			Collections.sort(datas, POSITION_COMPARATOR);

			while (!datas.isEmpty()) {
				str = null;
				PositionData data = datas.poll();
				if (data instanceof NameData) {
					// The record starts behind bytes already consumed, so its string is taken from
					// the cache, or cut from the string cached at lastPos. Encoding 0 has one char
					// per byte and encoding 1 has two bytes per char, so with lastPos 100, a
					// UTF-16 record at 110 with length 8 becomes substring(5, 9).
					if (data.pos < pos) {
						str = strs.get((int) data.pos);
						if (str == null && lastPos != -1) {
							str = strs.get((int) lastPos);
							NameData nd = (NameData) data;
							switch (nd.encodingID) {
							case 0:
								str = substring(str,
										(int) (nd.pos - lastPos),
										(int) (nd.pos - lastPos) + (int) nd.len);
								break;
							case 1:
								str = substring(str,
										(int) (nd.pos - lastPos) / 2,
										(int) (nd.pos - lastPos) / 2 + (int) nd.len / 2);
								break;
							default:
								str = null;
								break;
							}
						}
					} else {
						dis.skipBytes((int) (data.pos - pos));
						pos = data.pos;
						// lastPos marks the start of the last string read from the stream, the
						// base for the substring case above.
						lastPos = pos;
					}
				} else {
					dis.skipBytes((int) (data.pos - pos));
					pos = data.pos;
				}

				if (data instanceof TableData) {
					switch (((TableData) data).type) {
					case name:
						parseNames(dis, data.len);
						// parseNames appended name records, so re-sorting puts them in offset
						// order before the loop continues.
						Collections.sort(datas, POSITION_COMPARATOR);
						break;
					}
				} else if (data instanceof NameData) {
					NameData nd = (NameData) data;
					if (nd.platformID == 1 || nd.platformID == 3) {
						// Reads only when no cached string was found and the bytes still lie
						// ahead.
						if (str == null && data.pos >= pos) {
							byte[] buff = new byte[(int) nd.len];
							dis.readFully(buff);
							pos += nd.len;
							switch (nd.encodingID) {

							case 0:
								str = new String(buff, "ISO_8859_1");
								break;
							case 1:
								str = new String(buff, "UTF-16BE");
								break;
							default:
								break;
							}
							// Other encodings cache and store a null string.
							strs.put((int) nd.pos, str);
						}
						// Name IDs above 15 have no enum constant and are ignored.
						if (nd.nameID < NameIds.values().length) {
							NameIds id = NameIds.values()[nd.nameID];
							fontInfo.put(id, nd.languageID, str);
						}
					}

				}

			}
		}
	}

	private void parseClear() {
		fontInfo.clear();
		strs.clear();
	}

	/**
	 * Any out-of-range or null input becomes an IOException instead of a runtime exception.
	 */
	private static String substring(String str, int begin, int end)
			throws IOException {
		if (str == null || begin < 0 || begin > end || end > str.length()) {
			throw new IOException("Invalid name record");
		}
		return str.substring(begin, end);
	}

	/**
	 * String offsets are made absolute from the table start plus the storage offset read here.
	 * Version 1 carries count2 four-byte entries that are skipped. Each record is 12 bytes, and
	 * only platforms 1 and 3 are queued.
	 */
	private void parseNames(DataInputStream dis, long len) throws IOException {
		long pos2 = pos;
		int ver = dis.readShort();
		pos += 2;
		// countCard
		int count = dis.readShort();
		pos += 2;
		// offsetCard
		pos2 += dis.readUnsignedShort();
		pos += 2;
		if (ver == 1) {
			int count2 = dis.readShort();
			pos += 2;
			dis.skipBytes(count2 * 4);
			pos += count2 * 4;
		}
		NameData data;
		for (int i = 0; i < count; i++) {
			data = new NameData();
			data.platformID = dis.readShort();
			data.encodingID = dis.readShort();
			data.languageID = dis.readShort();
			data.nameID = dis.readShort();
			data.len = dis.readUnsignedShort();
			data.pos2 = dis.readUnsignedShort();
			data.pos = data.pos2 + pos2;
			if (data.platformID == 1 || data.platformID == 3) {
				datas.add(data);
			}
			pos += 12;
		}
	}

	private enum TagType {
		name
	}

	public static class LanguagIDStrings extends SparseArray<String> {
		private int lastLang = -1;
		private String str;
		private static int defaultLanguage = 0;

		@Override
		public void append(int lang, String str) {
			super.append(lang, str);
			// The preferred string is the first one appended, or a later one in the default
			// language, or one for language 0 unless the default is already chosen. With default
			// D, appending X, then 0, then D, then 0 leaves D.
			if (lastLang == -1 || lang == 0 && lastLang != defaultLanguage
					|| lang == defaultLanguage) {
				this.lastLang = lang;
				this.str = str;
			}
		}

		@Override
		public void clear() {
			super.clear();
			lastLang = -1;
			str = null;
		}

		public static void setDefaultLanguage(int lang) {
			defaultLanguage = lang;
		}

		public String getString() {
			return str;
		}
	}

	private static class FontInfo extends
			HashMap<NameIds, LanguagIDStrings> {
		private static final long serialVersionUID = 1L;

		public FontInfo() {
			super();
		}

		public void put(NameIds id, int langID, String str) {
			LanguagIDStrings lss = get(id);
			if (lss == null) {
				lss = new LanguagIDStrings();
				put(id, lss);
			}
			lss.append(langID, str);
		}

		/**
		 * A name ID with no entry yields null, handled through the caught NullPointerException.
		 */
		public String getString(NameIds id) {
			String s = null;
			try {
				s = get(id).getString();
			} catch (NullPointerException e) {
			}
			return s;
		}

		/**
		 * Exact language match only, with no fallback to the preferred string.
		 */
		public String getString(NameIds id, int langID) {
			String s = null;
			try {
				s = get(id).get(langID);
			} catch (NullPointerException e) {
			}
			return s;
		}
	}

	/**
	 * Ordinal equals the name ID, and parsing maps IDs with values()[nameID].
	 */
	public enum NameIds {
		CopyrightNote, // 0
		Family, // 1
		Subfamily, // 2
		UniqueIdentifier, // 3
		FullFontName, // 4
		Version, // 5
		PostscriptName, // 6
		Trademark, // 7
		Manufacturer, // 8
		Designer, // 9
		Description, // 10
		VendorUrl, // 11
		DesignerUrl, // 12
		License, // 13
		LicenseUrl, // 14
		Reserved, // 15

	}

	private static class PositionData {
		/**
		 * Absolute file offset and byte length; for NameData, pos2 is the offset inside string
		 * storage.
		 */
		long pos;
		long len;

		public PositionData(long pos, long len) {
			this.pos = pos;
			this.len = len;
		}
	}

	private static class TableData extends PositionData {
		TagType type;

		public TableData(TagType type, long pos, long len) {
			super(pos, len);
			this.type = type;
		}
	}

	private static class NameData extends PositionData {
		int platformID;
		int encodingID;
		int languageID;
		int nameID;
		long pos2;

		public NameData() {
			super(0, 0);
		}

		public NameData(long pos2, long pos, long len) {
			super(pos, len);
			this.pos2 = pos2;
		}
	}

	private static final Comparator<PositionData> POSITION_COMPARATOR = new Comparator<PositionData>() {
				public int compare(PositionData lhs, PositionData rhs) {
					// Orders records by ascending file offset, using the difference cast to int.
					return (int) (lhs.pos - rhs.pos);
				}
			};

	/**
	 * Copies each file under assets "Fonts" into a Fonts directory on external storage. Unless
	 * isCover is set, files that already exist are skipped. One exception ends the rest of the
	 * copying, since the try wraps the whole loop.
	 */
	public static void copyFontsToSdcard(final Context context,
			final boolean isCover) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				String sdcard = Environment.getExternalStorageDirectory()
						.toString();
				File toFile = new File(sdcard + "/Fonts");
				if (!toFile.exists()) {
					toFile.mkdirs();
				}

				AssetManager manager = context.getAssets();
				try {
					String[] ret = manager.list("Fonts");
					for (String str : ret) {
						// 判断是否需要覆盖
						if (!isCover) {
							File toFont = new File(toFile + "/" + str);
							if (toFont.exists()) {
								continue;
							}
						}
						// 从assets目录下拷贝字体文件
						InputStream fromFileIs = context.getResources()
								.getAssets().open("Fonts/" + str);
						FileOutputStream fileOutputStream = null;
						try {
							/* 根据文件大小分配空间 */
							int length = fromFileIs.available();
							byte[] buffer = new byte[length];

							fileOutputStream = new FileOutputStream(
									toFile + "/" + str);
							BufferedInputStream bufferedInputStream = new BufferedInputStream(
									fromFileIs);
							BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
									fileOutputStream);
							/* 将文件读出到buffer中 */
							int len = bufferedInputStream.read(buffer);
							while (len != -1) {
								/* 将buffer中的字节写到文件中 */
								bufferedOutputStream.write(buffer, 0, len);
								len = bufferedInputStream.read(buffer);
							}
							// 关闭打开的各项流
							bufferedInputStream.close();
							// Closing the buffered stream flushes it to the file; the finally
							// block then closes the raw streams again.
							bufferedOutputStream.close();
						} finally {
							try {
								fromFileIs.close();
							} finally {
								if (fileOutputStream != null) {
									fileOutputStream.close();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The path is relative to Paths.cardDirectory(). If loading throws, the file is deleted and
	 * null is returned.
	 */
	public static Typeface getTypeface(String path) {
		String filepath = Paths.cardDirectory() + "/" + path;
		Typeface typeface = null;
		try {
			typeface = Typeface.createFromFile(filepath);
		} catch (Exception e) {
			e.printStackTrace();
			File f = new File(filepath);
			if (f.exists() && f.isFile()) {
				f.delete();
			}
		}
		return typeface;
	}
}
