/*
 * Runs a small HTTP/1.1 server for uploads over the local network. start binds a socket, and a
 * daemon listen thread accepts connections, handing each socket to its own daemon thread. handle
 * reads one request through process, which parses the request line, headers, query string and body
 * into maps and streams multipart file parts to the paths that getSaveFileName gives, reporting
 * through notifyUploadProgress, before calling serve. The Response is sent with Connection: close
 * and the socket is then closed, so each connection carries one request.
 */
package com.evrevex.njsw.util.wifihttp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 简单的 HTTP 服务器：每个连接一个线程，一次请求后关闭连接。解析请求行、头、查询串和表单，
 * multipart 上传的文件直接写到 getSaveFileName 给出的路径，并通过 notifyUploadProgress 报告进度；
 * 然后交给子类的 serve。
 */
public abstract class NanoHTTPD {
    private static final String MIME_DEFAULT = "application/octet-stream";

    private final String hostname;
    private int port;
    private ServerSocket serverSocket;
    private Thread listenThread;

    public NanoHTTPD(String hostname, int port) {
        // 不指定地址时监听所有接口（同一 WiFi 下的电脑访问）；系统属性 njsw.httpd.host 可指定监听地址
        this.hostname = hostname != null ? hostname : System.getProperty("njsw.httpd.host");
        this.port = port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        // After start this is the bound port, which differs from the field when port 0 asked the
        // system for any free port.
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    public void start() throws IOException {
        final ServerSocket ss = new ServerSocket();
        // Must be set before bind to take effect. It lets a restarted server bind a port that
        // still has connections in TIME_WAIT.
        ss.setReuseAddress(true);
        try {
            ss.bind(hostname != null ? new InetSocketAddress(hostname, port) : new InetSocketAddress(port));
        } catch (IOException e) {
            // The unbound socket is closed before rethrowing, so a failed bind leaves no open
            // socket and serverSocket stays unchanged.
            ss.close();
            throw e;
        }
        serverSocket = ss;
        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only when stop closes ss. accept then throws, and isClosed becomes
                // true.
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(s);
                            }
                        }, "httpd-request");
                        // Daemon threads do not keep the process alive, and stop does not wait for
                        // requests still running in them.
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // 服务器关闭
                    }
                }
            }
        }, "httpd-listen");
        listenThread.setDaemon(true);
        listenThread.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                // Closing the socket unblocks accept. join then waits until the listen thread has
                // left its loop.
                serverSocket.close();
            }
            if (listenThread != null) {
                listenThread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isAlive() {
        // True only between a successful start and stop.
        return serverSocket != null && !serverSocket.isClosed() && listenThread != null && listenThread.isAlive();
    }

    /**
     * 子类覆盖以应答请求。uri 已解码；parms 含查询串和表单字段（文件字段的值为原文件名）；
     * files 为文件字段 -> 保存路径。
     */
    @Deprecated
    public Response serve(String uri, Method method, Map<String, String> headers,
                          Map<String, String> parms, Map<String, String> files) {
        // The default answers every request with 404.
        return getNotFoundResponse();
    }

    /** 上传开始（isNew）和每收到一段数据时调用。 */
    protected void notifyUploadProgress(ProgressInfo info, boolean isNew) {
    }

    /** 上传文件的保存路径；null 表示不接收这个文件。 */
    protected String getSaveFileName(IHTTPSession session, String fieldName, String fileName) {
        // The default returns null for every file, so uploads are read and discarded.
        return null;
    }

    public Response createResponse(Response.Status status, String mimeType, String message) {
        return new Response(status, mimeType, message);
    }

    public Response getNotFoundResponse() {
        return createResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }

    public Response getInternalErrorResponse(String s) {
        return createResponse(Response.Status.INTERNAL_ERROR, "text/plain", "INTERNAL ERROR: " + s);
    }

    public String getMimeTypeForFile(String uri) {
        // Without a dot, lastIndexOf gives -1 and the whole uri becomes the extension. So
        // "/readme" matches nothing and falls back to MIME_DEFAULT. "Book.EPUB" is lowercased and
        // matches.
        String ext = uri.substring(uri.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String[][] types = {{"htm", "text/html"}, {"html", "text/html"}, {"css", "text/css"},
                {"js", "application/javascript"}, {"json", "application/json"}, {"txt", "text/plain"},
                {"png", "image/png"}, {"jpg", "image/jpeg"}, {"gif", "image/gif"}, {"ico", "image/x-icon"},
                {"epub", "application/epub+zip"}, {"pdf", "application/pdf"}};
        for (String[] t : types) {
            if (t[0].equals(ext)) {
                return t[1];
            }
        }
        return MIME_DEFAULT;
    }

    public Response serveFile(String uri, Map<String, String> headers, File f, String mime) {
        if (!f.isFile()) {
            return getNotFoundResponse();
        }
        try {
            // The tag is the hex hashCode of the path, modification time and length joined
            // together, so it changes when the file is rewritten or resized.
            String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + f.length()).hashCode());
            return serveFile(uri, headers, etag, new FileInputStream(f), f.length(), mime);
        } catch (IOException e) {
            return getInternalErrorResponse("serveFile");
        }
    }

    /** 浏览器缓存的 ETag 相同时回 304，否则送出整个内容。 */
    public Response serveFile(String uri, Map<String, String> headers, String etag, InputStream is,
                              long len, String mime) {
        Response r;
        // Header keys were lowercased in process. The comparison is an exact string match, so a
        // quoted tag or a list of tags in the header never matches.
        if (etag.equals(headers.get("if-none-match"))) {
            try {
                // The 304 response carries its own empty body, so the file stream opened by the
                // caller would otherwise never be closed.
                is.close();
            } catch (IOException e) {
                // ignore
            }
            r = new Response(Response.Status.NOT_MODIFIED, mime, "");
        } else {
            r = new Response(Response.Status.OK, mime, is, len);
        }
        r.addHeader("ETag", etag);
        return r;
    }

    private void handle(Socket socket) {
        try {
            // The counter sits between the buffer and the line reader, so count is the number of
            // bytes the line reader has pulled from the buffer, not from the socket.
            CountingInputStream counter = new CountingInputStream(new BufferedInputStream(socket.getInputStream()));
            LineInputStream in = new LineInputStream(counter);
            OutputStream out = socket.getOutputStream();
            Response r;
            try {
                // Any exception from parsing or from serve, including a non-numeric
                // Content-Length, becomes a 500 response. A null message reads "null".
                r = process(in, counter);
            } catch (Exception e) {
                e.printStackTrace();
                r = getInternalErrorResponse(String.valueOf(e.getMessage()));
            }
            // process returns null when the connection closed before a request line arrived, and
            // then nothing is written.
            if (r != null) {
                r.send(out);
            }
        } catch (IOException e) {
            // 连接中断
        } finally {
            try {
                // Runs in every case, so each socket serves exactly one request.
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private Response process(LineInputStream in, CountingInputStream counter) throws IOException {
        String requestLine = in.readLine();
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        // At least a method and a target are needed. "GET" alone, or an unknown method such as
        // "PATCH", gets a 400.
        final Method method = parts.length > 1 ? Method.lookup(parts[0]) : null;
        if (method == null) {
            return createResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad request");
        }
        String target = parts[1];
        Map<String, String> parms = new HashMap<String, String>();
        // The query is split off before decoding, so an encoded %3F in the path stays part of the
        // path.
        int q = target.indexOf('?');
        if (q >= 0) {
            decodeParms(target.substring(q + 1), parms);
            target = target.substring(0, q);
        }
        final String uri = URLDecoder.decode(target, "UTF-8");

        Map<String, String> headers = new HashMap<String, String>();
        String line;
        // Headers end at the first empty line. Keys are lowercased and trimmed, a repeated header
        // keeps its last value, and lines with no colon or a leading colon are skipped.
        while ((line = in.readLine()) != null && line.length() > 0) {
            int c = line.indexOf(':');
            if (c > 0) {
                headers.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
            }
        }

        Map<String, String> files = new HashMap<String, String>();
        // Without Content-Length no body is read.
        long length = headers.containsKey("content-length") ? Long.parseLong(headers.get("content-length")) : 0;
        if (length > 0) {
            // bodyStart + length is where the body ends, measured on the same counter, and
            // readMultipart uses it as the end.
            long bodyStart = counter.count;
            String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
            IHTTPSession session = new IHTTPSession() {
                @Override
                public String getUri() {
                    return uri;
                }

                @Override
                public Method getMethod() {
                    return method;
                }
            };
            if (type.startsWith("multipart/form-data")) {
                // Takes everything after "boundary=" with the quotes removed, so
                // `multipart/form-data; boundary="xyz"` gives xyz.
                String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                readMultipart(session, in, counter, bodyStart + length, boundary, parms, files);
            } else {
                byte[] body = new byte[(int) length];
                int n = 0;
                // Reads until the buffer is full or the stream ends, and n holds the bytes
                // actually read. Bodies of other types are read so the stream is consumed, then
                // dropped.
                for (int r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) ;
                if (type.startsWith("application/x-www-form-urlencoded")) {
                    decodeParms(new String(body, 0, n, "UTF-8"), parms);
                }
            }
        }
        // files stays empty unless a multipart file part was saved.
        return serve(uri, method, headers, parms, files);
    }

    /**
     * 读 multipart 正文。普通字段读到下一个分隔行；文件字段是表单的最后一项，
     * 其内容长度 = 正文末尾 - 当前位置 - 结束分隔行（"\r\n--boundary--\r\n"）的长度。
     */
    private void readMultipart(IHTTPSession session, LineInputStream in, CountingInputStream counter, long end,
                               String boundary, Map<String, String> parms, Map<String, String> files) throws IOException {
        String delimiter = "--" + boundary;
        String line = in.readLine();
        // Each pass handles one part. The loop stops at the closing "--boundary--" line, or at any
        // line that is not a delimiter.
        while (line != null && line.startsWith(delimiter) && !line.startsWith(delimiter + "--")) {
            String name = null;
            String fileName = null;
            // The part's headers run up to the empty line. Only Content-Disposition is used, for
            // the field name and the file name.
            while ((line = in.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                }
            }
            if (fileName == null) {
                StringBuilder value = new StringBuilder();
                // A text value is every line up to the next delimiter, joined with "\n". That
                // delimiter is left in line for the loop condition after continue.
                while ((line = in.readLine()) != null && !line.startsWith(delimiter)) {
                    value.append(value.length() > 0 ? "\n" : "").append(line);
                }
                if (name != null) {
                    parms.put(name, LineInputStream.strToDefaultEncodeWithDefault(value.toString(), value.toString()));
                }
                continue;
            }
            fileName = LineInputStream.strToDefaultEncodeWithDefault(fileName, fileName);
            // For example, with end 5000, count 300 and boundary "abc", the terminator
            // "\r\n--abc--\r\n" is 13 characters, so size = 4687. This only works when the file is
            // the last part.
            int size = (int) (end - counter.count - ("\r\n" + delimiter + "--\r\n").length());
            // An empty file name, or a null path from the subclass, sends the data to a sink that
            // drops it.
            String path = fileName.length() == 0 ? null : getSaveFileName(session, name, fileName);
            OutputStream os = path == null ? new OutputStream() {
                @Override
                public void write(int b) {
                }

                @Override
                public void write(byte[] b, int off, int len) {
                }
            } : new FileOutputStream(path);
            final ProgressInfo info = new ProgressInfo(fileName, size);
            if (path != null) {
                // isNew is reported only for a file that is being saved.
                notifyUploadProgress(info, true);
            }
            try {
                // Progress callbacks are passed only when saving. Each callback updates info's
                // current count before notifying.
                in.readUntil(delimiter.getBytes("ISO-8859-1"), os, size, path == null ? null : new LineInputStream.ProgressListener() {
                    @Override
                    public void onProgress(long readed, long total) {
                        info.setCurr(readed);
                        notifyUploadProgress(info, false);
                    }
                });
            } finally {
                // Closing in finally releases the file even when reading fails partway through.
                os.close();
            }
            if (path != null) {
                // files maps the field to the saved path, and parms maps the field to the file's
                // name.
                files.put(name, path);
                parms.put(name, fileName);
            }
            in.readLine();
            // line ends up as the second line read after the file data. The loop goes on only if
            // that line is a delimiter other than the closing one.
            line = in.readLine();
        }
    }

    private static String attribute(String header, String key) {
        // Parts are trimmed and matched on key plus "=". Looking up "name" therefore does not
        // match "filename=...", because that part does not start with "name=".
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static void decodeParms(String query, Map<String, String> parms) throws IOException {
        for (String pair : query.split("&")) {
            // Pairs without '=' or with an empty key are skipped, so "a=1&b&=2" stores only a.
            int e = pair.indexOf('=');
            if (e > 0) {
                parms.put(URLDecoder.decode(pair.substring(0, e), "UTF-8"), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
            }
        }
    }

    /** 记下已从连接读出的字节数，用于定位 multipart 正文的末尾。 */
    private static class CountingInputStream extends FilterInputStream {
        long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // The -1 returned at end of stream is not counted.
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }
    }

    public enum Method {
        GET, PUT, POST, DELETE, HEAD, OPTIONS;

        static Method lookup(String method) {
            for (Method m : values()) {
                // Case-insensitive, so "post" maps to POST.
                if (m.name().equalsIgnoreCase(method)) {
                    return m;
                }
            }
            return null;
        }
    }

    public interface IHTTPSession {
        String getUri();

        Method getMethod();
    }

    public static class Response {
        public enum Status {
            OK(200, "OK"), NOT_MODIFIED(304, "Not Modified"), BAD_REQUEST(400, "Bad Request"),
            NOT_FOUND(404, "Not Found"), INTERNAL_ERROR(500, "Internal Server Error");

            private final int code;
            private final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }
        }

        private final Status status;
        private final String mimeType;
        private final InputStream data;
        private final long length;
        private final Map<String, String> header = new LinkedHashMap<String, String>();

        public Response(Status status, String mimeType, String text) {
            // The text is sent as UTF-8 bytes, and null text gives an empty body.
            this(status, mimeType, new ByteArrayInputStream(bytes(text)), bytes(text).length);
        }

        public Response(Status status, String mimeType, InputStream data, long length) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.length = length;
        }

        private static byte[] bytes(String text) {
            try {
                return (text == null ? "" : text).getBytes("UTF-8");
            } catch (IOException e) {
                return new byte[0];
            }
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }

        void send(OutputStream out) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status.code).append(' ')
                    .append(status.description).append("\r\n");
            // Only text/ types get "; charset=utf-8" added.
            String type = mimeType != null && mimeType.startsWith("text/") ? mimeType + "; charset=utf-8" : mimeType;
            head.append("Content-Type: ").append(type).append("\r\n");
            // A 304 always declares length 0 and sends no body, whatever data holds.
            head.append("Content-Length: ").append(status == Status.NOT_MODIFIED ? 0 : length).append("\r\n");
            for (Map.Entry<String, String> e : header.entrySet()) {
                head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("UTF-8"));
            try {
                if (status != Status.NOT_MODIFIED) {
                    byte[] buf = new byte[8192];
                    long left = length;
                    // Copies at most length bytes and stops early if the stream ends. The int cast
                    // is safe because the value is never above 8192.
                    for (int n; left > 0 && (n = data.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
                        out.write(buf, 0, n);
                    }
                }
                out.flush();
            } finally {
                // data is closed even when writing fails, so a file stream passed to serveFile is
                // always released here.
                data.close();
            }
        }
    }
}
