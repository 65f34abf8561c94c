/*
 * Resolves where book files, preview files and per-user rights files live on disk, and runs
 * downloads one at a time on a single shared background thread. A call to beginDownload creates a
 * DownloadData, puts it on the static pendingDownload queue, and then starts or wakes
 * DownloadThread. That thread polls one item at a time, streams its first URL into a temporary
 * cache file, copies the cache into the target file and reports each step through
 * OnDownloadProgressListener. beginDownloadBook first asks the server for URLs; for full books it
 * wraps the listener so that a completed file without a ZIP signature triggers a rights-file fetch
 * through beginDownloadBookRo. setApplicationContext must be called before beginDownload, because
 * temp files are created in the context's cache directory, and cancellation is shared through the
 * static isCanceling flag.
 */
package com.evrevex.njsw.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.talrivel.android.util.BitmapUtil;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.talrivel.android.util.ImageCache;
import com.talrivel.zlibrary.core.network.ZLNetworkException;
import com.talrivel.zlibrary.core.network.ZLNetworkManager;
import com.talrivel.zlibrary.core.network.ZLNetworkRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadUtil {
    /**
     * Statuses sent to onDownloadStatus: pending when an item is queued, downloading when the
     * worker picks it up, then complete, failed or canceled.
     */
    public enum DownloadStatus {
        pending, downloading, complete, failed, canceled,
    }

    /**
     * FIFO queue of waiting downloads, guarded by synchronizing on the list itself; it is also the
     * monitor the worker waits on and that beginDownload notifies.
     */
    private static LinkedList<DownloadData> pendingDownload = new LinkedList<DownloadData>();
    /**
     * The single worker, created when the class loads and started by the first beginDownload call.
     */
    private static DownloadThread downloadThread = new DownloadThread();
    /**
     * Set by cancelDownload when the item now downloading is cancelled. It is read after each
     * chunk in processInputStream and in doDownload to choose canceled over finishing, and the
     * worker resets it before each poll. It is volatile so the worker sees writes made by the
     * cancelling thread.
     */
    protected static volatile boolean isCanceling = false;
    /**
     * Used for the cache directory that holds temp files and for loading cover images.
     */
    protected static Context context;

    public static void setApplicationContext(Context context) {
        DownloadUtil.context = context;
    }

    /**
     * Existence check on the path from getBookStoreFile; the lookup may create the store directory
     * as a side effect.
     */
    public static boolean hasBook(String bookId, boolean isPreview) {
        File file = getBookStoreFile(bookId, isPreview);
        return file.exists();
    }

    /**
     * bookId is first tried as a path and returned as is if a file exists there. Otherwise the
     * name becomes bookId plus ".epub" inside the preview or download directory, without the user
     * suffix. For example, "123" when not a preview gives BOOK_DOWNLOAD_PATH/123.epub.
     */
    public static File getBookStoreFile(String bookId, boolean isPreview) {
        File file = new File(bookId);
        if (file.exists()) {
            return file;
        }
        File dir = getBookStoreDir(isPreview, false);
        file = new File(dir, bookId + ".epub");
        return file;
    }

    /**
     * Previews share one directory. Full downloads can use the download path with the logged-in
     * user id appended directly to the path string; no separator is added here.
     */
    public static File getBookStoreDir(boolean isPreview, boolean containUser) {
        String path;
        if (isPreview) {
            path = Constants.BOOK_PREVIEW_PATH;
        } else {
            path = Constants.BOOK_DOWNLOAD_PATH;
            if (containUser) {
                DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
                if (inter.hasLogin() && inter.getUserId() != null) {
                    path = path + inter.getUserId();
                }
            }
        }
        File dir = new File(path);
        // Creates the directory on demand; the result of mkdirs is ignored, so the returned File
        // may still not exist.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getBookRoStoreDir() {
        // No directory is created here; callers create the user subfolder when they need it.
        return new File(Constants.BOOK_BOOKRO_PATH);
    }

    /**
     * Rights files live at BOOK_BOOKRO_PATH/userId/bookId. A null, empty or "undefined" user id
     * maps to the folder "0", so (null, "42") resolves to .../0/42.
     */
    public static File getBookRoFile(String userId, String bookId) {
        File storeDir = DownloadUtil.getBookRoStoreDir();
        if ((userId == null) || (userId.length() == 0) || "undefined".equals(userId)) {
            userId = "0";
        }
        File userDir = new File(storeDir, userId);
        File bookFile = new File(userDir, bookId);
        return bookFile;
    }

    /**
     * Fetches the rights bytes on a new thread and writes them to the rights file. It returns that
     * Thread, which is also the download object passed to every listener callback. The thread is
     * not queued, so cancel() does not affect it.
     */
    public static Object beginDownloadBookRo(final String userId, final String bookId, final OnDownloadProgressListener listener, final Object otherData) {
        Thread t = new Thread("DownloadBookRo") {
            public void run() {
                // The listener gets the thread handle first, before any network call.
                if (listener != null) {
                    listener.onDownloadObject(this, otherData);
                }
                File file = null;
                try {
                    byte[] content = DuzheInterfaceUtil.Instance().getBookRo(bookId);
                    // Null content is turned into an exception so the generic catch below reports
                    // failure.
                    if (content == null) {
                        throw new Exception();
                    }
                    boolean beforeLogin = DuzheInterfaceUtil.Instance().beforeHasLogin();
                    boolean hasLogin = DuzheInterfaceUtil.Instance().hasLogin();
                    // If the user was logged in earlier but is not now, the empty user id sends
                    // the file to the anonymous folder "0" instead of the passed user's folder.
                    if (beforeLogin && !hasLogin) {
                        file = getBookRoFile("", bookId);
                    } else {
                        file = getBookRoFile(userId, bookId);
                    }
                    // Creates the user's rights folder on first use.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    OutputStream os = new FileOutputStream(file);
                    try {
                        os.write(content);
                    } finally {
                        os.close();
                    }
                    if (listener != null) {
                        listener.onDownloadStatus(this, DownloadStatus.complete, null);
                    }
                } catch (DuzheInterfaceUtil.NotLoginExeption e) {
                    // The not-logged-in case reports that exception's message constant and, unlike
                    // the generic branch, deletes no file.
                    if (listener != null) {
                        listener.onDownloadStatus(this, DownloadStatus.failed, DuzheInterfaceUtil.NotLoginExeption.ErrorMssage);
                    }
                    e.printStackTrace();
                } catch (Exception e) {
                    // Any other failure, including null content, deletes the file if a path was
                    // already chosen and reports a fixed failure message.
                    e.printStackTrace();
                    if (file != null) {
                        file.delete();
                    }
                    if (listener != null) {
                        listener.onDownloadStatus(this, DownloadStatus.failed, "获取权限失败");
                    }
                }
            }
        };
        t.start();
        return t;
    }

    /**
     * Starts two independent tasks, a cover-image fetch and a URL lookup that then enqueues the
     * book. It always returns null, so callers get the DownloadData handle only through
     * onDownloadObject.
     */
    public static Object beginDownloadBook(final String bookId, final boolean isPreview, final OnDownloadProgressListener listener, final Object otherData) {
        String imageUrl = DuzheInterfaceUtil.getBookImageUrl(bookId, "small");
        // The small cover loads asynchronously and BitmapUtil saves it, keyed by the full-download
        // path even for previews; it neither blocks nor affects the book download.
        ImageCache.getInstance().loadAsync(imageUrl, "small_cover", new ImageCache.ImageCallback() {
            public void onImageLoaded(Drawable image, String url, File file) {
                if (image != null) {
                    String downloadPath = Constants.BOOK_DOWNLOAD_PATH + bookId + ".epub";
                    BitmapUtil.saveImage(((BitmapDrawable) image).getBitmap(), downloadPath, Constants.BOOK_COVER_PATH);
                }
            }
        }, context, true);
        // The URL lookup is a network call, so it runs on its own thread rather than the caller's.
        new Thread("beginDownloadBook getBookDownloadUrl") {
            public void run() {
                File f = getBookStoreFile(bookId, isPreview);
                DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
                JSONArray ret = inter.getBookDownloadUrl(bookId, isPreview);
                // A null response, or one with no usable URL, is signalled only by
                // onDownloadObject(null, otherData), with no status callback.
                if (ret == null) {
                    if (listener != null) {
                        listener.onDownloadObject(null, otherData);
                    }
                } else {
                    ArrayList<String> urls = new ArrayList<String>();
                    for (int i = 0; i < ret.length(); i++) {
                        try {
                            String url = ret.getString(i);
                            // Entries of length 0 or 1 are skipped.
                            if (url.length() > 1) {
                                urls.add(url);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (urls.size() > 0) {
                        // Full books get DownloadBookProgressListener, which checks the file
                        // signature on completion and may fetch the rights file; previews use the
                        // caller's listener directly.
                        if (!isPreview) {
                            OnDownloadProgressListener listener2 = new DownloadBookProgressListener(listener, bookId, f);
                            DownloadData data = (DownloadData) beginDownload(urls, f, listener2, otherData);
                            // Records the book id so getPendingDownload can report it while the
                            // item waits.
                            data.bookId = bookId;
                        } else {
                            DownloadData data = (DownloadData) beginDownload(urls, f, listener, otherData);
                            data.bookId = bookId;
                        }
                    } else if (listener != null) {
                        listener.onDownloadObject(null, otherData);
                    }
                }
            }
        }.start();
        return null;
    }

    /**
     * Wraps a single URL in a list.
     */
    public static Object beginDownload(String url, File file, OnDownloadProgressListener listener, Object otherData) {
        List<String> urls = new ArrayList<String>();
        urls.add(url);
        return beginDownload(urls, file, listener, otherData);
    }

    /**
     * Returns the DownloadData as an opaque handle for cancel(); the worker uses only the first
     * URL in the list.
     */
    public static Object beginDownload(List<String> url, File file, OnDownloadProgressListener listener, Object otherData) {
        DownloadData data = new DownloadData();
        data.url = url;
        data.file = file;
        data.listener = listener;
        data.otherData = otherData;
        try {
            // A failure here is tolerated because doDownload tries again to create the temp file.
            data.fileCache = File.createTempFile("download", null, context.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (pendingDownload) {
            pendingDownload.offer(data);
        }
        // These callbacks run on the caller's thread after the item is queued, so the worker may
        // already be processing it; the handle is reported before the pending status.
        if (data.listener != null) {
            data.listener.onDownloadObject(data, otherData);
        }
        if (data.listener != null) {
            data.listener.onDownloadStatus(data, DownloadStatus.pending, null);
        }
        // The first call starts the worker; later calls use notify to wake it if it is waiting on
        // an empty queue.
        synchronized (pendingDownload) {
            if (!downloadThread.isAlive()) {
                downloadThread.start();
            } else {
                pendingDownload.notify();
            }
        }
        return data;
    }

    /**
     * Snapshot of the book ids of queued items, in queue order. It excludes the item now
     * downloading and holds null for items that have no book id.
     */
    public static List<String> getPendingDownload() {
        List<String> result = new ArrayList<String>();
        synchronized (pendingDownload) {
            for (DownloadData dd : pendingDownload) {
                result.add(dd.bookId);
            }
        }
        return result;
    }

    /**
     * See cancelDownload for what the result means.
     */
    public static boolean cancel(Object obj) {
        return downloadThread.cancelDownload(obj);
    }

    /**
     * Runs for the life of the process and handles one DownloadData at a time.
     */
    private static final class DownloadThread extends Thread {

        /**
         * The item now being processed; cancelDownload compares against it to detect a cancel of
         * the running download.
         */
        private DownloadData data;

        public DownloadThread() {
            setName("DownloadUtilThread");
        }

        public void run() {
            while (true) {
                // Clears the cancel flag before each item so a cancel aimed at the previous item
                // does not stop the next one.
                isCanceling = false;
                data = null;
                try {
                    synchronized (pendingDownload) {
                        // poll returns null on an empty queue rather than throwing.
                        data = pendingDownload.poll();
                    }
                } catch (EmptyStackException e) {
                    e.printStackTrace();
                }
                if (data != null) {
                    doDownload(data);
                    // The temp file is removed after every attempt, whatever the outcome.
                    if (data.fileCache != null) {
                        data.fileCache.delete();
                    }
                }
                try {
                    // The emptiness check and the wait hold the same lock as beginDownload's offer
                    // and notify, so a notify cannot slip in between them.
                    synchronized (pendingDownload) {
                        if (pendingDownload.isEmpty())
                            pendingDownload.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @SuppressLint("DefaultLocale")
        protected void doDownload(DownloadData data) {
            try {
                if (data.listener != null) {
                    data.listener.onDownloadStatus(data, DownloadStatus.downloading, null);
                }
                if (data.fileCache == null) {
                    data.fileCache = File.createTempFile("download", null, context.getCacheDir());
                }
                if (!data.fileCache.exists()) {
                    data.fileCache.getParentFile().mkdirs();
                    data.fileCache.createNewFile();
                }
                String url = data.url.get(0);
                // Only the first five lower-cased characters pick the protocol: an "ftp" prefix
                // uses FtpUtil, an "http" prefix (which also covers https) uses ZLNetworkRequest,
                // and anything else fails.
                String prefix = url.toLowerCase().substring(0, 5);
                data.ret = true;
                if (prefix.startsWith("ftp")) {
                    FtpUtil ftp = null;
                    try {
                        ftp = new FtpUtil(url);
                        // The server-reported size becomes the base for progress percentages.
                        data.total = ftp.getSize();
                        InputStream is = ftp.getInputStream();
                        try {
                            processInputStream(is, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            data.ret = false;
                        }
                        is.close();
                        // completePendingCommand confirms the transfer ended; its result replaces
                        // ret only when the stream copy succeeded, so a stream error stays a
                        // failure.
                        boolean ret2 = ftp.completePendingCommand();
                        if (data.ret) {
                            data.ret = ret2;
                        }
                    } catch (Exception e) {
                        // Errors while connecting report failed and return at once, skipping the
                        // cancel check; the finally block still disconnects.
                        e.printStackTrace();
                        if (data.listener != null) {
                            data.listener.onDownloadStatus(data, DownloadStatus.failed, null);
                        }
                        return;
                    } finally {
                        if (ftp != null) {
                            try {
                                ftp.disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (prefix.startsWith("http")) {
                    // ZLNetworkManager.perform calls handleStream on this thread with the content
                    // length, which is stored as data.total.
                    ZLNetworkRequest req = new ZLNetworkRequest(url, null, null, true) {

                        @Override
                        public void handleStream(InputStream inputStream, int length) throws IOException, ZLNetworkException {
                            data.total = length;
                            try {
                                processInputStream(inputStream, data);
                            } catch (Exception e) {
                                e.printStackTrace();
                                data.ret = false;
                            }
                        }
                    };
                    try {
                        ZLNetworkManager.Instance().perform(req);
                    } catch (ZLNetworkException e) {
                        e.printStackTrace();
                        data.ret = false;
                    }
                } else {
                    data.ret = false;
                }
                // After a cancel, processInputStream returns early and ret may still be true, so
                // the flag, not ret, decides between canceled and finishing.
                if (!DownloadUtil.isCanceling) {
                    finishDownload(data);
                } else if (data.listener != null) {
                    data.listener.onDownloadStatus(data, DownloadStatus.canceled, null);
                }
            } catch (IndexOutOfBoundsException e) {
                // Covers URLs shorter than five characters and empty URL lists.
                e.printStackTrace();
                if (data.listener != null) {
                    data.listener.onDownloadStatus(data, DownloadStatus.failed, null);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (data.listener != null) {
                    data.listener.onDownloadStatus(data, DownloadStatus.failed, null);
                }
            }
        }

        /**
         * Copies the cache file to the target in 256-byte chunks. On any copy error it deletes the
         * target and reports failed with the exception message; otherwise it reports complete.
         * Both streams are closed before the status callback, so a listener that reads the file,
         * as DownloadBookProgressListener does, sees it complete.
         */
        private void finishDownload(DownloadData data) throws IOException {
            if (!data.ret) {
                if (data.listener != null) data.listener.onDownloadStatus(data, DownloadStatus.failed, null);
            } else {
                InputStream cacheIn = null;
                OutputStream targetOut = null;
                String errorMsg = "";
                try {
                    if (!data.file.getParentFile().exists()) {
                        data.file.getParentFile().mkdirs();
                    }
                    cacheIn = new FileInputStream(data.fileCache);
                    targetOut = new FileOutputStream(data.file);
                    byte[] buffer = new byte[256];
                    int readed;
                    while (true) {
                        readed = cacheIn.read(buffer);
                        // A read that returns 0 or -1 ends the copy.
                        if (readed <= 0) {
                            break;
                        }
                        targetOut.write(buffer, 0, readed);
                    }
                } catch (Exception e) {
                    data.ret = false;
                    errorMsg = e.getMessage();
                } finally {
                    if (cacheIn != null) {
                        cacheIn.close();
                    }
                    if (targetOut != null) {
                        targetOut.close();
                    }
                }
                if (!data.ret) {
                    data.file.delete();
                    if (data.listener != null) {
                        data.listener.onDownloadStatus(data, DownloadStatus.failed, errorMsg);
                    }
                } else {
                    if (data.listener != null) {
                        data.listener.onDownloadStatus(data, DownloadStatus.complete, null);
                    }
                }
            }
        }

        /**
         * Streams into the cache file in 1 KB chunks and reports progress after each chunk. When
         * total is known the percentage is current*100/total, so 524288 of 2097152 bytes gives
         * 25.0; when total is 0 or less it reports 0 with the raw byte count. It returns early on
         * cancel, leaving the cache partial, and the output stream is closed either way.
         */
        private void processInputStream(InputStream is, DownloadData data) throws IOException {
            if (!data.fileCache.exists()) data.fileCache.createNewFile();
            OutputStream os = new FileOutputStream(data.fileCache);
            int readed = 0;
            byte[] buffer = new byte[1024];
            long current = 0;
            try {
                while ((readed = is.read(buffer)) > 0) {
                    os.write(buffer, 0, readed);
                    if (data.listener != null) {
                        current += readed;
                        if (data.total <= 0) {
                            data.listener.onDownloadProgress(data, 0, data.total, current);
                        } else {
                            data.listener.onDownloadProgress(data, current * 100f / data.total, data.total, current);
                        }
                    }
                    if (isCanceling) return;
                }
            } finally {
                os.close();
            }
        }

        /**
         * Returns true in three cases: obj is null; obj was queued, in which case it is removed
         * and its temp file deleted; or obj is the current item, in which case the flag is set and
         * the worker stops after the next chunk. It returns false for an unknown or finished item.
         * A queued item removed this way gets no status callback.
         */
        public boolean cancelDownload(Object obj) {
            if (obj == null) return true;
            synchronized (pendingDownload) {
                if (!pendingDownload.remove(obj)) {
                    if (obj == this.data) {
                        DownloadUtil.isCanceling = true;
                    } else {
                        return false;
                    }
                } else if (((DownloadData) obj).fileCache != null) {
                    ((DownloadData) obj).fileCache.delete();
                }
            }
            return true;
        }
    }

    /**
     * Holds the state of one download; the caller gets it as a handle and the worker updates it,
     * and the worker writes its fields without locking.
     */
    private static class DownloadData {
        File file;
        List<String> url;
        public OnDownloadProgressListener listener;
        File fileCache;
        /**
         * Stays -1 until the transport reports a size; any value of 0 or less means unknown.
         */
        long total = -1;
        /**
         * Outcome flag set by doDownload and finishDownload.
         */
        boolean ret = false;
        Object otherData;
        String bookId;

        public String toString() {
            return String.format("DownloadData file: %s, othder: %s", file.getName(), otherData);
        }
    }

    /**
     * onDownloadObject and the pending status are called on the thread that called beginDownload,
     * the other download callbacks on the worker thread. downloadObject is the handle (a
     * DownloadData, or the rights Thread), or null when no download was created.
     */
    public static interface OnDownloadProgressListener {
        public void onDownloadStatus(Object downloadObject, DownloadStatus status, String otherMsg);

        public void onDownloadProgress(Object downloadObject, float progress, long total, long current);

        public void onDownloadObject(Object downloadObject, Object otherData);
    }

    public static class SimpleProgressListener implements OnDownloadProgressListener {
        /**
         * Routes only the terminal statuses to overridable hooks and ignores pending and
         * downloading; the hooks' boolean results are not used here.
         */
        public void onDownloadStatus(Object downloadObject, DownloadStatus status, String otherMsg) {
            switch (status) {
                case complete:
                    if (onComplete(downloadObject, status, otherMsg)) ;
                    break;
                case failed:
                    if (onFailed(downloadObject, status, otherMsg)) ;
                    break;
                case canceled:
                    if (onCanceled(downloadObject, status, otherMsg)) ;
                    break;
            }
        }

        protected boolean onComplete(Object downloadObject, DownloadStatus status, String otherMsg) {
            return false;
        }

        protected boolean onFailed(Object downloadObject, DownloadStatus status, String otherMsg) {
            return false;
        }

        protected boolean onCanceled(Object downloadObject, DownloadStatus status, String otherMsg) {
            return false;
        }

        @Override
        public void onDownloadProgress(Object downloadObject, float progress, long total, long current) {
        }

        @Override
        public void onDownloadObject(Object downloadObject, Object otherData) {
        }
    }

    /**
     * Forwards events to a target held only weakly, so the target can be garbage collected and its
     * events then dropped. For terminal statuses a subclass hook returns true to consume the
     * status or false to let it be forwarded.
     */
    public static class TrainProgressListener implements OnDownloadProgressListener {
        final protected WeakReference<OnDownloadProgressListener> listener;

        public TrainProgressListener(OnDownloadProgressListener listener) {
            this.listener = new WeakReference<DownloadUtil.OnDownloadProgressListener>(listener);
        }

        @Override
        public void onDownloadStatus(Object downloadObject, DownloadStatus status, String otherMsg) {
            // Once the target has been collected, statuses are silently dropped.
            OnDownloadProgressListener target = listener.get();
            if (target != null) {
                switch (status) {
                    case complete:
                        if (!onComplete(downloadObject, status, otherMsg)) {
                            target.onDownloadStatus(downloadObject, status, otherMsg);
                        }
                        break;
                    case failed:
                        if (!onFailed(downloadObject, status, otherMsg)) {
                            target.onDownloadStatus(downloadObject, status, otherMsg);
                        }
                        break;
                    case canceled:
                        if (!onCanceled(downloadObject, status, otherMsg)) {
                            target.onDownloadStatus(downloadObject, status, otherMsg);
                        }
                        break;
                    default:
                        target.onDownloadStatus(downloadObject, status, otherMsg);
                        break;
                }
            }
        }

        protected boolean onComplete(Object downloadObject, DownloadStatus status, String otherMsg) {
            return false;
        }

        protected boolean onFailed(Object downloadObject, DownloadStatus status, String otherMsg) {
            return false;
        }

        protected boolean onCanceled(Object downloadObject, DownloadStatus status, String otherMsg) {
            return false;
        }

        @Override
        public void onDownloadProgress(Object downloadObject, float progress, long total, long current) {
            OnDownloadProgressListener target = listener.get();
            if (target != null) {
                target.onDownloadProgress(downloadObject, progress, total, current);
            }
        }

        @Override
        public void onDownloadObject(Object downloadObject, Object otherData) {
            OnDownloadProgressListener target = listener.get();
            if (target != null) {
                target.onDownloadObject(downloadObject, otherData);
            }
        }
    }

    /**
     * Used for full book downloads. On completion it reads the file's first four bytes and, if
     * they do not start with the ZIP signature, fetches the rights file before reporting
     * completion.
     */
    private static final class DownloadBookProgressListener extends TrainProgressListener {
        private final String bookId;
        private final File file;

        public DownloadBookProgressListener(OnDownloadProgressListener listener, String bookId, File file) {
            super(listener);
            this.bookId = bookId;
            this.file = file;
        }

        @Override
        protected boolean onComplete(Object downloadObject, DownloadStatus status, String otherMsg) {
            // Starts by assuming EPUB, so a file that cannot be read, or that is shorter than four
            // bytes, skips the rights fetch and reports complete.
            boolean isEpub = true;
            try {
                InputStream is = new FileInputStream(file);
                byte[] signBuffer = new byte[4];
                int len = is.read(signBuffer);
                is.close();
                if (len == signBuffer.length) {
                    // Each byte is widened to a char on its own; only the first two chars matter
                    // for the "PK" test.
                    char[] cb = new char[signBuffer.length];
                    for (int i = 0; i < signBuffer.length; i++) {
                        cb[i] = (char) signBuffer[i];
                    }
                    String sign = new String(cb);
                    // a file without the ZIP signature "PK" needs its rights file
                    if (!sign.startsWith("PK")) {
                        isEpub = false;
                    } else {
                        isEpub = true;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!isEpub) {
                // The book's download handle goes in as otherData so the rights listener can
                // report the final status against it rather than against the thread. Returning
                // true keeps the base class from forwarding complete now.
                beginDownloadBookRo(DuzheInterfaceUtil.Instance().getUserId(), bookId, new DownloadBookRoProgressListener(listener.get(), otherMsg), downloadObject);
                return true;
            }
            // Forwards complete directly; returning true below keeps the base class from
            // forwarding it a second time.
            OnDownloadProgressListener target = listener.get();
            if (target != null) {
                target.onDownloadStatus(downloadObject, DownloadStatus.complete, otherMsg);
            }
            return true;
        }

        /**
         * Passes rights-download events on to the book's original listener, replacing the handle
         * with the book's handle and carrying the book's message.
         */
        private static final class DownloadBookRoProgressListener extends TrainProgressListener {
            private Object downloadObject;
            private final String otherMsg;

            private DownloadBookRoProgressListener(OnDownloadProgressListener listener, String otherMsg) {
                super(listener);
                this.otherMsg = otherMsg;
            }

            @Override
            public void onDownloadObject(Object downloadObject, Object otherData) {
                // otherData is the book's DownloadData from onComplete and is kept for the status
                // callbacks, while the thread handle is still forwarded here.
                this.downloadObject = otherData;
                super.onDownloadObject(downloadObject, otherData);
            }

            @Override
            public void onDownloadStatus(Object downloadObject, DownloadStatus status, String msg) {
                OnDownloadProgressListener target = listener.get();
                if (target != null) {
                    switch (status) {
                        case complete:
                            // Once the rights file is saved, the book download finally reports
                            // complete with its original message.
                            target.onDownloadStatus(this.downloadObject, status, otherMsg);
                            break;
                        // Swallowed because this listener is never queued and the book already
                        // reported pending.
                        case pending:
                            break;
                        default:
                            // Joins the book's message and the rights message with a space: a null
                            // book message with "x" gives "x", and "a" with "b" gives "a b".
                            target.onDownloadStatus(this.downloadObject, status, otherMsg != null ? otherMsg + " " + msg : msg);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the user's rights folder as a side effect, then reports whether the rights file is
     * present.
     */
    public static boolean hasBookRo(String userId, String bookId) {
        File bookRoFile = getBookRoFile(userId, bookId);
        if (!bookRoFile.getParentFile().isDirectory()) {
            bookRoFile.getParentFile().mkdirs();
        }
        return bookRoFile.exists();
    }

    /**
     * Puts parentMsg and connectStr in front of every status message; progress and object events
     * pass through unchanged via the base class.
     */
    public static final class CombineMsgProgressListener extends TrainProgressListener {
        protected String parentMsg;
        protected String connectStr;

        public CombineMsgProgressListener(String parentMsg, OnDownloadProgressListener listener) {
            this(parentMsg, null, listener);
        }

        public CombineMsgProgressListener(String parentMsg, String connectStr, OnDownloadProgressListener listener) {
            super(listener);
            this.parentMsg = parentMsg;
            this.connectStr = connectStr;
        }

        @Override
        public void onDownloadStatus(Object downloadObject, DownloadStatus status, String otherMsg) {
            if (listener != null) {
                listener.get().onDownloadStatus(downloadObject, status, combineMsg(otherMsg));
            }
        }

        /**
         * Null parts are skipped, so ("Book", ": ", "failed") gives "Book: failed" and all nulls
         * give "".
         */
        protected String combineMsg(String msg) {
            StringBuilder sb = new StringBuilder();
            if (parentMsg != null) sb.append(parentMsg);
            if (connectStr != null) sb.append(connectStr);
            if (msg != null) sb.append(msg);
            return sb.toString();
        }

    }
}
