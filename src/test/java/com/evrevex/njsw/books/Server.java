package com.evrevex.njsw.books;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrevex.njsw.stubserver.StubServer;

import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

/** The replacement server for a test (a JUnit rule), and a bounded wait on the main looper. */
public class Server extends ExternalResource {
    StubServer server;

    @Override
    protected void before() throws Throwable {
        server = new StubServer();
        StubServer.useProxy(server.start());
    }

    @Override
    protected void after() {
        StubServer.clearProxy();
        server.stop();
    }

    /** Empties the app's book folders, which other tests of this run may have filled. */
    static void clearBooks() throws java.io.IOException {
        java.nio.file.Path home = java.nio.file.Paths.get(com.evrevex.njsw.util.Constants.BOOK_HOME_PATH);
        if (java.nio.file.Files.exists(home)) {
            try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(home)) {
                all.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(java.io.File::delete);
            }
        }
    }

    /** A finger tap on the list's row at the given adapter position. */
    static void tap(android.support.v7.widget.RecyclerView list, int position) {
        android.view.View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // the main looper's clock moves with real time, so delayed posts come due too
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
