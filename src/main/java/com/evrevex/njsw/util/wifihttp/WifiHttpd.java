/*
 * Runs an HTTP server on the NanoHTTPD base that serves a web app from the "web" asset folder and
 * manages files in one shared base directory. serve sends "/files" requests to listing, download,
 * delete and upload handling, "/progress" requests to a JSON upload report, and everything else to
 * assets. Upload progress arrives through notifyUploadProgress into progressMap, where
 * serveProgress reads it; getSaveFileName picks upload targets inside the base directory.
 * setBasePath must run before any "/files" request and setContext before any asset request,
 * because both fields are read without null checks.
 */
package com.evrevex.njsw.util.wifihttp;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiHttpd extends NanoHTTPD {
    private static final String TAG = "WifiHttp";

    public OnFileChangedListener getOnFileChangedListener() {
        return onFileChanged;
    }

    public void setOnFileChangedListener(OnFileChangedListener onFileChanged) {
        this.onFileChanged = onFileChanged;
    }

    /**
     * Does nothing when no listener is set; f is null for an upload posted to "/files" itself.
     */
    protected void callOnFileChanged(OnFileChangedListener.FileChangeType type, File f) {

        if (onFileChanged != null) {
            onFileChanged.onFileChanged(type, f);
        }

    }

    /**
     * 上传过程，文件名 -> 进度
     */
    private Map<String, ProgressInfo> progressMap = new ConcurrentHashMap<String, ProgressInfo>();
    /**
     * This field is static, so every server instance in the process shares one base directory.
     */
    private static File basePathFile;
    private Context context;
    /**
     * Stays 0 if the package lookup fails; it feeds the ETag, so asset tags change after an app
     * update.
     */
    private long appLastUpdateTime;
    private OnFileChangedListener onFileChanged;

    public WifiHttpd(int port) {
        this(null, port);
    }

    public WifiHttpd(String hostname, int port) {
        super(hostname, port);
    }

    public static void setBasePath(String basePath) {

        basePathFile = new File(basePath);
        if (!basePathFile.isDirectory()) {
            basePathFile.mkdirs();
        }

    }

    public void setContext(Context context) throws PackageManager.NameNotFoundException {
        this.context = context;
        try {
            appLastUpdateTime =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    @Override
    public Response serve(String uri, Method method, Map<String, String> headers,
                          Map<String, String> parms, Map<String, String> files) {
        Response response;

        // These are prefix matches, so "/filesX" or "/progressbar" also take these branches.
        if (uri.startsWith("/files")) {
            response = serveMyFiles(uri, method, headers, parms, files);
        } else if (uri.startsWith("/progress")) {
            response = serveProgress(uri);
        } else {
            if (uri.equals("/")) {
                uri = "/index.htm";
            }
            try {
                String mime = getMimeTypeForFile(uri);
                // A missing asset throws FileNotFoundException and gets a 404; other I/O errors
                // get a 500.
                InputStream is = context.getAssets().open("web" + uri);
                long fileLen = is.available();

                if (fileLen < 0)
                    fileLen = 0;
                // The tag is a hex hash of the URI, the update time and the length, so it changes
                // whenever any of them changes.
                String etag =
                        Integer.toHexString((uri + appLastUpdateTime + fileLen).hashCode());
                response = serveFile(uri, headers, etag, is, fileLen, mime);
            } catch (FileNotFoundException e) {
                response = getNotFoundResponse();
            } catch (IOException e) {
                e.printStackTrace();
                response = getInternalErrorResponse("serveFile");
            }
        }

        return response;
    }

    private Response serveProgress(String uri) {
        // "/progress/filename.zip"
        String uriFile = uri.length() > 10 ? uri.substring(10) : "";

        Response r;

        try {
            long size = 0;
            long curr = 0;
            float progress;

            ProgressInfo p = progressMap.get(uriFile);
            if (p != null) {
                progress = p.getProgress();
                size = p.getTotal();
                curr = p.getCurr();
            } else {
                // With no entry, size is still 0 at this point, so an unknown name reports
                // progress 0.
                if (size == 0) {

                    progress = 0;
                } else {
                    progress = (curr * 1f / size);
                }
            }

            // A finished upload is reported once and then removed, so later polls for that name
            // get progress 0.
            if (progress >= 1f) {
                progressMap.remove(uriFile);
            }

            JSONObject o =
                    new JSONObject().accumulate("progress", progress).accumulate("fileName", uriFile)
                            .accumulate("size", size).accumulate("curr", curr);

            r = this.createResponse(Response.Status.OK, "text/json", o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            r = this.getNotFoundResponse();
        }

        return r;
    }

    private Response serveMyFiles(String uri, Method method, Map<String, String> header,
                                  Map<String, String> parms, Map<String, String> files) {

        Response response;

        String op = parms.get("_method");

        // "/files/filename.zip"
        String uriFile = uri.substring(6);
        File f = null;
        // Stripping "/files" leaves "" for the listing or "/name"; a name that resolves outside
        // the base directory gets a 404.
        if (!uriFile.isEmpty()) {
            f = resolveInBase(uriFile);
            if (f == null) {
                return getNotFoundResponse();
            }
        }

        switch (method) {
            case GET: {
                if (f != null) {
                    return serveFile(uri, header, f, getMimeTypeForFile(uri));
                }

                return listFiles(uriFile, header);
            }
            case POST: {

                // A POST with _method=delete removes the named file, if there is one; any other
                // POST sends an uploaded notice; both reply with an empty 200.
                if ("delete".equals(op)) {
                    if (f != null) {
                        f.delete();

                        callOnFileChanged(OnFileChangedListener.FileChangeType.deleted, f);
                    }

                } else {
                    callOnFileChanged(OnFileChangedListener.FileChangeType.uploaded, f);
                }

                response = this.createResponse(Response.Status.OK, "text/plain", "");
                break;
            }
            default:
                response = super.serve(uri, method, header, parms, files);
        }

        return response;
    }

    private Response listFiles(String uri, Map<String, String> header) {

        // 获取basePath下的文件列表
        JSONArray j = new JSONArray();
        for (File f : basePathFile.listFiles()) {
            try {
                JSONObject o =
                        new JSONObject().accumulate("name", f.getName().toString()).accumulate(
                                "size", formatSize(f.length()));

                j.put(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new Response(Response.Status.OK, "text/json", j.toString());
    }

    /**
     * 500 gives "500 B", 1536 gives "1.50 KB" and 3145728 gives "3.00 MB".
     */
    private String formatSize(long len) {
        StringBuilder msg = new StringBuilder(10);

        if (len < 1024) {
            msg.append(len).append(" B");
        } else if (len < 1024 * 1024) {
            msg.append(String.format("%.2f KB", (len / 1024.0)));
        } else {
            msg.append(String.format("%.2f MB", (len / 1024.0 / 1024.0)));
        }

        return msg.toString();
    }

    @Override
    protected void notifyUploadProgress(ProgressInfo info, boolean isNew) {
        // Only the first report is stored, and later calls add nothing; serveProgress reads
        // whatever that stored object holds.
        if (isNew) {
            progressMap.put(info.fileName, info);
        }
    }

    @Override
    protected String getSaveFileName(IHTTPSession httpSession, String fieldName, String fileName) {

        // Only a POST to exactly "/files" gets a target: the absolute path under the base
        // directory, or null when the name leads outside it.
        if ("/files".equals(httpSession.getUri()) && httpSession.getMethod() == Method.POST) {
            File f = resolveInBase(fileName);
            if (f == null) {
                return null;
            }
            return f.getAbsolutePath();
        }

        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling such
     * as "/data/base2" from matching the base "/data/base", and "../x" yields null.
     */
    private static File resolveInBase(String name) {
        File f = new File(basePathFile, name);
        try {
            String base = basePathFile.getCanonicalPath();
            String path = f.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (path.equals(base) || path.startsWith(prefix)) {
                return f;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Notified after a file in the base directory is deleted or uploaded through "/files".
     */
    public static interface OnFileChangedListener {

        static enum FileChangeType {
            uploaded, deleted
        }

        void onFileChanged(FileChangeType type, File f);

    }

}
