/*
 * Reads text lines byte by byte from a pushback stream, ending a line at LF, CR or CR LF, and
 * copies raw bytes to an OutputStream under an optional byte limit. Each byte becomes one char
 * from 0 to 255. That is why the static helpers reencode through ISO-8859-1 to get back the
 * original bytes and then decode them with the platform default charset. readLine pushes back the
 * byte after a lone CR, so the pushback buffer must hold at least one byte.
 */
package com.evrevex.njsw.util.wifihttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;

/**
 * 根据换行符读取流中的一行字符
 *
 */
public class LineInputStream extends PushbackInputStream {
    private static final String BYTE8_CHARSET = "ISO-8859-1";
    public final static int LIMIT_NO_LIMIT = -1;
    /**
     * Set by each readLine call; true only when the last line ended with CR LF.
     */
    private boolean isCrLf;

    public boolean isCrLf() {
        return isCrLf;
    }

    public LineInputStream(InputStream in) {
        super(in);
    }

    public LineInputStream(InputStream in, int size) {
        super(in, size);
    }

    public String readLine() throws IOException {
        int c = -1;
        StringBuilder sb = new StringBuilder(100);

        boolean end = false;

        isCrLf = false;
        // On "ab\rcd" this returns "ab" and pushes 'c' back; on "ab\r\ncd" it returns "ab" and
        // consumes both terminators.
        while (!end && ((c = read()) >= 0)) {
            switch (c) {
                case '\r':
                    end = true;
                    int next = read();
                    if (next == '\n') {
                        isCrLf = true;
                    } else if (next >= 0) {
                        unread(next);
                    }
                    break;
                case '\n':
                    end = true;
                    break;
                default:
                    sb.append((char) c);
                    break;
            }

        }

        // Returns null only when the stream ended before any byte of this line; an empty line
        // still returns "" because c holds its terminator.
        return (c > 0 || sb.length() != 0) ? sb.toString() : null;
    }

    /**
     * Terminator bytes count toward limit; a negative limit means no limit, and a limit of 0
     * returns null without reading.
     */
    public String readLine(int limit) throws IOException {

        if (limit < 0) {
            return readLine();
        }

        int c = -1;
        StringBuilder sb = new StringBuilder(100);

        boolean end = false;

        isCrLf = false;
        while (limit > 0 && !end && ((c = read()) >= 0)) {
            switch (c) {
                case '\r':
                    end = true;
                    limit--;
                    // When the CR used up the limit, the LF is left unread: limit 3 on "ab\r\n"
                    // returns "ab" with isCrLf false and the LF still in the stream.
                    int next = limit > 0 ? read() : -1;
                    if (next == '\n') {
                        limit--;
                        isCrLf = true;
                    } else if (next >= 0) {
                        unread(next);
                    }
                    break;
                case '\n':
                    limit--;
                    end = true;
                    break;
                default:
                    limit--;
                    sb.append((char) c);
                    break;
            }
        }

        return (c > 0 || sb.length() != 0) ? sb.toString() : null;
    }

    public static final String strToDefaultEncode(String str) throws UnsupportedEncodingException {
        return
                new String(str.getBytes(BYTE8_CHARSET));
    }

    public static final String strToDefaultEncodeWithDefault(String str, String defaultStr) {
        try {
            // Throwable is caught, so a null str also yields defaultStr.
            return new String(str.getBytes(BYTE8_CHARSET));
        } catch (Throwable t) {

        }
        return defaultStr;

    }

    public static final String strToDefaultEncodeWithDefault(String str) {
        return strToDefaultEncodeWithDefault(str, null);
    }

    public int readUntil(byte[] boundary, OutputStream os) throws IOException {
        return readUntil(boundary, os, LIMIT_NO_LIMIT, null);
    }

    public int readUntil(byte[] boundary, OutputStream os, int limit) throws IOException {
        return readUntil(boundary, os, limit, null);
    }

    /**
     * Copies at most limit bytes from this stream to os in chunks of up to 8192. It
     * reports the running total against limit after each chunk and returns the count copied, fewer
     * if the stream ends first.
     */
    public int readUntil(byte[] boundary, OutputStream os, int limit, ProgressListener progressListener) throws IOException {
        int len = 0;
        byte[] buff = new byte[8192];
        int saved = 0;

        // A negative limit copies until end of stream, and the listener then receives -1 as total.
        int left = limit < 0 ? Integer.MAX_VALUE : limit;

        len = Math.min(left, buff.length);

        // read may return fewer than len bytes, so limit 10000 takes at least two chunks: 8192,
        // then up to 1808.
        while (len > 0 && (len = read(buff, 0, len)) >= 0) {
            saved += len;

            left -= len;

            os.write(buff, 0, len);

            if (progressListener != null) {
                progressListener.onProgress(saved, limit);
            }

            len = Math.min(left, buff.length);

        }

        return saved;
    }

    /**
     * Called after each chunk with the running byte count and the limit passed to readUntil.
     */
    public static interface ProgressListener {

        /**
         * 读取进度改变时的回调
         *
         * @param readed 已读取的字节数
         * @param total  总长度
         */
        public void onProgress(long readed, long total);
    }


}
