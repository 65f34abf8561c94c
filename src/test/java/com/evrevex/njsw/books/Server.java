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

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
