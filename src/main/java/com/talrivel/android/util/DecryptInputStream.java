/*
 * A FilterInputStream that parses a container made of tagged chunks and returns the plaintext of
 * its REC chunk, decrypting it in 16-byte blocks through native methods. Construction reads a
 * 4-byte tag and scans for an RERO chunk. If one is found, it builds a buffer from the user id and
 * the header bytes and passes it to native calcKey. It then scans for REC and reads that chunk's
 * 4-byte length into size. Each read loads one raw block into decryptBuff, calls native
 * decryptPart, and serves bytes until decryptedSize reaches size. For a file that sits directly in
 * the book store directory, MyInputStream joins a per-user companion file ahead of the book file,
 * so they read as one stream.
 */
package com.talrivel.android.util;

import com.evrevex.njsw.util.DownloadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

public final class DecryptInputStream extends FilterInputStream {
	static {
		System.loadLibrary("DecryptInputStream");
	}

	static final byte[] RERO = { 0x52, 0x45, 0x52, 0x4f };
	static final byte[] REXI = { 0x52, 0x45, 0x58, 0x49 };
	static final byte[] REC = { 0x52, 0x45, 0x43 };
	public static boolean logEnable = false;
	/**
	 * resumeTime times the decryption of each block; resumeTime1 times the raw block reads.
	 */
	public static ResumeTime resumeTime = new ResumeTime();
	public static ResumeTime resumeTime1 = new ResumeTime();
	private static String BookPathPrefix;
	private static String BookRoPathPrefix;
	private static final int KEY_LEN = 16;
	
	/**
	 * Set only by the path and File constructors. verifyHead copies up to 16 of its characters
	 * into the key buffer.
	 */
	private String userId; //加密书的主键 

	private static class EndOfFileException extends FileFormatError {
		private static final long serialVersionUID = 8368009073526713714L;
		private static final String END_OF_FILE_EXCEPTION = "End Of File Exception";

		public EndOfFileException() {
			super(END_OF_FILE_EXCEPTION);
		}
	}
	
	/**
	 * Reads a list of files one after another as a single stream. currFileSize comes from
	 * available() and is used by skip to know how much of the current file is left.
	 */
	private static class MyInputStream extends InputStream {

		String[] files;
		int currFile = -1;
		long currFileSize;
		long currPos = 0;
		InputStream currIs;

		@Override
		public int read() throws IOException {
			// At the end of the current file, it opens the next one and reads its first byte; past
			// the last file it returns -1.
			int r = currIs.read();
			if (r == -1) {
				currFile++;
				if (currFile >= files.length) {
					return -1;
				} else {
					currIs.close();
					currIs = new FileInputStream(files[currFile]);
					currFileSize = currIs.available();
					currPos = 0;
					r = currIs.read();
				}
			}
			currPos++;
			return r;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int r = 0, l;
			do {
				l = currIs.read(b, off, len);
				if (l < 0) {
					currFile++;
					if (currFile >= files.length) {
						if (r == 0) {
							return -1;
						} else {
							return r;
						}
					} else {
						currIs.close();
						currIs = new FileInputStream(files[currFile]);
						currFileSize = currIs.available();
						currPos = 0;
					}
				} else {
					r += l;
					len -= l;
					off += l;
					currPos += l;
				}
			} while (len > 0);
			return r;
		}

		@Override
		public long skip(long n) throws IOException {
			long r = 0, l;
			do {
				long left = currFileSize - currPos;
				long n2 = Math.min(left, n);
				l = currIs.skip(n2);
				r += l;
				currPos += l;
				if (l == n) {
					return r;
				} else {
					n -= l;
					currFile++;
					if (currFile == files.length) {
						return r;
					}
					currIs = new FileInputStream(files[currFile]);
					currFileSize = currIs.available();
					currPos = 0;
				}
			} while (n > 0);
			return r;
		}

		@Override
		public void close() throws IOException {
			if (currIs != null) {
				currIs.close();
			}
			super.close();
		}

		public void setFiles(String[] files) throws IOException {
			if (files == null || files.length == 0) {
				throw new FileNotFoundException("empty");
			}
			this.files = files;
			init();
		}

		/**
		 * Files that can't be opened are passed over, so the first one that exists becomes
		 * current. If none exists, the error names the last path.
		 */
		private void init() throws IOException {
			currFile = 0;
			if (currIs != null) {
				currIs.close();
			}
			currIs = null;
			do {
				try {
					currIs = new FileInputStream(files[currFile]);
				} catch (FileNotFoundException fnfe) {
					currFile++;
				}
			} while (currIs == null && currFile < files.length);
			if (currIs == null) {
				throw new FileNotFoundException(files[files.length - 1]);
			}
			currFileSize = currIs.available();
			currPos = 0;
		}
	}

	private native void closeNative();

	private long size;

	/**
	 * Cipher.getInstance can throw a GeneralSecurityException while a field is being initialized,
	 * which is why every constructor declares it.
	 */
	Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

	private byte[] decryptBuff = new byte[KEY_LEN];

	/**
	 * -1 means no block has been loaded yet. KEY_LEN means the current block is used up, so the
	 * next read loads another.
	 */
	private int decryptBuffPos = -1;

	private long decryptedSize = 0;

	Date expire = null;

	public DecryptInputStream(InputStream is) throws IOException,
			FileFormatError, GeneralSecurityException {
		super(is);
		init();
	}

	public DecryptInputStream(String path, String userId) throws IOException,
			FileFormatError, GeneralSecurityException {
		super(new MyInputStream());
		
		this.userId = userId;
		MyInputStream myIn = (MyInputStream) in;
		// Both prefixes are worked out once per process and cached in statics. A trailing
		// separator is added so startsWith matches only whole directory names.
		if (BookPathPrefix == null) {
			BookPathPrefix = DownloadUtil.getBookStoreDir(false, false).getPath();
			if (BookPathPrefix.charAt(BookPathPrefix.length()-1) != File.separatorChar) {
				BookPathPrefix += File.separatorChar;
			}
		}
		if (BookRoPathPrefix == null) {
			BookRoPathPrefix = DownloadUtil.getBookRoStoreDir().getPath();
			if (BookRoPathPrefix.charAt(BookRoPathPrefix.length()-1) != File.separatorChar) {
				BookRoPathPrefix += File.separatorChar;
			}
		}
		boolean isSeperated = false; //is seperate data file
		String str = "";
		// Only a file directly under the store directory counts as split. For example, with prefix
		// "/s/", the path "/s/abc.x" gives "abc.x", which has no further separator.
		if (path.startsWith(BookPathPrefix)) {
			str = path.substring(BookPathPrefix.length());
			if (str.indexOf(File.separatorChar) < 0) {
				isSeperated = true;
			} else {
				isSeperated = false;
			}
		}
		if (isSeperated) {
			String bookroPath;
			// The extension is removed ("abc.x" becomes "abc") before the companion file is looked
			// up by user id and name. The companion is read first, then the book file.
			int i = str.lastIndexOf('.');
			if (i > 0) {
				str = str.substring(0, i);
			}
			bookroPath = BookRoPathPrefix;
			bookroPath = DownloadUtil.getBookRoFile(userId, str).getAbsolutePath();
			myIn.setFiles(new String[] { bookroPath, path });
		} else {
			myIn.setFiles(new String[] { path });
		}
		// Parsing starts only after the underlying files are in place.
		init();
	}

	public DecryptInputStream(File file, String userId) throws IOException,
			FileFormatError, GeneralSecurityException {
		this(file.getPath(), userId);
	}

	public static boolean isLogEnable() {
		return logEnable;
	}

	public static void setLogEnable(boolean logEnable) {
		DecryptInputStream.logEnable = logEnable;
	}

	public long getTotleSize() {
		return size;
	}

	private void init() throws IOException, FileFormatError,
			GeneralSecurityException {
		byte[] sign = new byte[4];
		in.read(sign);
		// If the scan reaches an RERO chunk, verifyHead uses its header to set up the key and
		// reads the next tag into sign, from which the scan for REC continues.
		if (seekSign(sign, RERO)) {
			expire = null;
			verifyHead(sign);
		}
		if (expire != null) {
			System.out.println("expire: " + expire + " " + expire.getTime());
		}
		// REC has only three bytes, so only the first three bytes of the tag are compared.
		if (!seekSign(sign, REC)) {
			throw new FileFormatError();
		}
		size = readSize();
	}

	private static final int HEAD_SIZE = 56;

	private void verifyHead(byte[] sign) throws IOException, FileFormatError,
			GeneralSecurityException {

		// Buffer layout: bytes 0..15 hold the user id bytes, padded with zeros; bytes 16..19 hold
		// the tag; bytes 20..71 hold the rest of the header from the stream; then come any extra
		// bytes.
		byte[] buff = new byte[KEY_LEN + HEAD_SIZE];

		Arrays.fill(buff, (byte) 0);

		MyArrays.copyRangeTo(buff,
				KEY_LEN, sign, 0, 4);
		int len = userId.length();
		// ISO-8859-1 gives one byte per character, so capping the character count at 16 also caps
		// the bytes copied.
		if (len > KEY_LEN) {
			len = KEY_LEN;
		}
		byte[] data = userId.getBytes("iso-8859-1");
		if (data == null) { //不可能出现 
			data = new byte[0];
			len = 0;
		}
		MyArrays.copyRangeTo(buff, 0, data, 0, len); //userid 
		in.read(buff, KEY_LEN + 4, KEY_LEN + HEAD_SIZE - (KEY_LEN + 4));
		// A big-endian 16-bit length at offset 20 gives the size of the extra header data. For
		// example, bytes 0x01 0x00 make the buffer grow by 256 bytes.
		int size = readShort(buff, KEY_LEN + 4);
		if (size > 0) {
			byte[] buff2 = new byte[buff.length + size];
			MyArrays.copyRangeTo(buff2, 0, buff, 0, buff.length);
			buff = buff2;
			in.read(buff, KEY_LEN + HEAD_SIZE, size);
		}
		// The next chunk tag must be read in full before the key is computed; otherwise the REC
		// scan would start from a bad tag.
		if (4 != in.read(sign)) {
			throw new FileFormatError();
		}
		calcKey(buff);
	}

	/**
	 * Returns true as soon as the first find.length bytes of sign match. Otherwise it reads the
	 * chunk's 4-byte length, skips that many bytes (48 more if the chunk is RERO), and reads the
	 * next tag. It returns false when a tag read comes up short.
	 */
	private boolean seekSign(byte[] sign, byte[] find) throws IOException {
		while (true) {
			int i = 0;
			while (true) {
				if (i >= find.length) {
					break;
				} else if (sign[i] != find[i]) {
					break;
				}
				i++;
			}
			if (i == find.length) {
				return true;
			}
			long size = readSize();
			int j = 0;
			while (true) {
				if (j >= RERO.length) {
					break;
				} else if (sign[j] != RERO[j]) {
					break;
				}
				j++;
			}
			if (j == RERO.length) {
				size += 48;
			}
			in.skip(size);
			if (4 != in.read(sign)) {
				return false;
			}
		}
	}

	public long readSize() throws IOException, FileFormatError {
		byte[] buff = new byte[4];
		if (4 != in.read(buff)) {
			throw new FileFormatError();
		}
		return readSize(buff, 0);
	}

	/**
	 * Builds an unsigned big-endian 32-bit value. For example, bytes 00 00 01 02 give 258, and a
	 * long keeps values above 2^31 positive.
	 */
	public static long readSize(byte[] buff, int i) {
		long size = 0;
		for (int j = 0; j < 4; j++) {
			size <<= 8;
			size += (buff[i + j] & 0xff);
		}
		return size;
	}
	
	public int readShort() throws IOException, FileFormatError {
		byte[] buff = new byte[2];
		if (2 != in.read(buff)) {
			throw new FileFormatError();
		}
		return readShort(buff, 0);
	}

	/**
	 * Builds an unsigned big-endian 16-bit value in the same way, from 0 to 65535.
	 */
	public static int readShort(byte[] buff, int i) {
		int size = 0;
		for (int j = 0; j < 2; j++) {
			size <<= 8;
			size += (buff[i + j] & 0xff);
		}
		return size;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		// The skip is clamped to the plaintext that is left. Then, if it stays inside the current
		// block, only the position moves; otherwise whole raw blocks are skipped and the next
		// block is loaded at the remainder.
		if (byteCount > size - decryptedSize) {
			byteCount = size - decryptedSize;
		}
		long l = byteCount;
		if (decryptBuffPos < 0) {
			try {
				readDecryptBuff();
			} catch (EndOfFileException e) {
				return 0;
			} catch (GeneralSecurityException e) {
				throw new IOException("GeneralSecurityException "
						+ e.getMessage());
			}
		}

		int buffLeft = KEY_LEN - decryptBuffPos;

		if (l < buffLeft) {
			decryptBuffPos += l;
		} else {
			l -= buffLeft;
			// Example: at position 10, skipping 40 leaves 34 after the 6 bytes remaining in this
			// block. That is 32 raw bytes to skip (two blocks) and position 2 in the next block: 6
			// + 32 + 2 = 40.
			long left = l % KEY_LEN;
			long skip = l - left;
			in.skip(skip);
			try {
				readDecryptBuff();
				decryptBuffPos = (int) left;
			} catch (EndOfFileException e) {
				// If the end comes exactly on a block boundary, the block is marked as used up. If
				// the end comes partway into a block, 0 is returned and decryptedSize is not
				// changed.
				if (left != 0) {
					return 0;
				}
				decryptBuffPos = KEY_LEN;
			} catch (GeneralSecurityException e) {
				throw new IOException("GeneralSecurityException "
						+ e.getMessage());
			}
		}

		decryptedSize += byteCount;
		return byteCount;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void close() throws IOException {
		super.close();
		closeNative();
	}

	@Override
	public int available() throws IOException {
		return (int) (size - decryptedSize);
	}

	@Override
	public int read() throws IOException {
		// Reads through the array path and masks the byte into 0..255, so -1 can only mean end of
		// stream.
		byte[] buff = new byte[1];
		int i = read(buff);
		if (i >= 0) {
			i = buff[0] & 0xff;
		}
		return i;
	}

	@Override
	public int read(byte[] buffer, int offset, int byteCount) throws IOException {

		int i = 0;

		try {
			if (decryptBuffPos < 0) {
				readDecryptBuff();
			}

			// The loop stops at size, so the zero padding of the last block is never returned.
			for (; i < byteCount; i++) {
				if (size == decryptedSize) {
					throw new EndOfFileException();
				}
				byte b;
				try {
					// Running past the 16-byte block raises an index exception, which loads the
					// next block and retries.
					b = decryptBuff[decryptBuffPos++];
				} catch (ArrayIndexOutOfBoundsException e) {
					readDecryptBuff();
					b = decryptBuff[decryptBuffPos++];
				}
				buffer[offset + i] = b;
				decryptedSize++;
			}
		} catch (EndOfFileException e) {
			// End of stream returns the bytes already copied, or -1 if none were copied.
			if (i == 0) {
				i = -1;
			}
		} catch (GeneralSecurityException e) {
			throw new IOException("GeneralSecurityException " + e.getMessage());
		}

		return i;
	}

	private void readDecryptBuff() throws IOException, EndOfFileException,
			GeneralSecurityException {
		int i;
		resumeTime1.start();
		i = in.read(decryptBuff);
		resumeTime1.stop();
		if (i <= 0) {
			throw new EndOfFileException();
		} else {
			resumeTime.start();
			// A short final read is padded with zeros to a full 16-byte block, because the cipher
			// works on whole blocks with no padding. read then serves bytes from decryptBuff
			// starting at position 0.
			for (; i < KEY_LEN; i++) {
				decryptBuff[i] = 0;
			}
			decryptBuffPos = 0;
			decryptPart(KEY_LEN);
			resumeTime.stop();
		}

	}

	private native void calcKey(byte[] createKey) throws FileFormatError,
			GeneralSecurityException;

	private native void decryptPart(int length) throws GeneralSecurityException;

}
