package com.evrevex.njsw.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.evrevex.njsw.books.Server.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evrevex.njsw.activity.LoginActivity;
import com.evrevex.njsw.activity.RegisterActivity;
import com.evrevex.njsw.cputil.weather.CPWeatherListener;
import com.evrevex.njsw.cputil.weather.CPWeatherUtil;
import com.evrevex.njsw.stubserver.StubServer;
import com.google.gson.JsonParser;
import com.talrivel.android.fbreader.network.action.SignInAction;
import com.talrivel.android.fbreader.network.action.SignUpAction;
import com.talrivel.fbreader.network.NetworkCatalogItem;
import com.talrivel.fbreader.network.authentication.NetworkAuthenticationManager;
import com.talrivel.fbreader.network.tree.NetworkCatalogRootTree;
import com.talrivel.fbreader.network.tree.NetworkCatalogTree;
import com.talrivel.android.fbreader.HistoryToday;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Public pieces nothing in the app starts yet, called as their callers call them. */
@RunWith(RobolectricTestRunner.class)
public class LeftoversTest {

    /** An ftp:// download link, read as DownloadUtil reads it. */
    @Test
    public void ftpLinkGivesItsFileAndSize() throws Exception {
        byte[] book = "一本书的内容".getBytes(StandardCharsets.UTF_8);
        FakeFtpServer ftpServer = new FakeFtpServer();
        ftpServer.setServerControlPort(0);
        ftpServer.addUserAccount(new UserAccount("reader", "secret", "/"));
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        FileEntry file = new FileEntry("/books/a.txt");
        file.setContents(book);
        fs.add(file);
        ftpServer.setFileSystem(fs);
        // SIZE, which FtpUtil asks first, is an extension the fake server leaves out: answer it from its files
        ftpServer.setCommandHandler("SIZE", new AbstractFakeCommandHandler() {
            @Override
            protected void handle(Command command, Session session) {
                session.sendReply(213, Long.toString(getFileSystem().getEntry(getRealPath(session, command.getParameter(0))).getSize()));
            }
        });
        ftpServer.start();
        try {
            FtpUtil ftp = new FtpUtil("ftp://reader:secret@127.0.0.1:" + ftpServer.getServerControlPort() + "/books/a.txt");
            assertEquals(book.length, ftp.getSize());
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try (InputStream is = ftp.getInputStream()) {
                is.transferTo(got);
            }
            assertTrue(ftp.completePendingCommand());
            ftp.disconnect();
            assertArrayEquals(book, got.toByteArray());
        } finally {
            ftpServer.stop();
        }
    }

    /** "History today" pictures of two days land in the ad folder, one file a picture. */
    @Test
    public void historyTodayStoresEachDaysPictures() throws Exception {
        StubServer server = new StubServer();
        StubServer.useProxy(server.start());
        try {
            new HistoryToday("历史上的今天", "2026-12-25", "2026-12-26");
            assertTrue(new File(Constants.BOOK_AD_PATH + "20261225000.png").length() > 0);
            assertTrue(new File(Constants.BOOK_AD_PATH + "20261226001.png").length() > 0);
        } finally {
            StubServer.clearProxy();
            server.stop();
        }
    }

    /** The weather host's answer for the city asked for. */
    @Test
    public void weatherOfTheCityAskedFor() throws Exception {
        StubServer server = new StubServer();
        StubServer.useProxy(server.start());
        try {
            String[] got = new String[1];
            new CPWeatherUtil().setListener(new CPWeatherListener() {
                public void onStart() {
                }

                public void onSuccess(String weatherJson) {
                    got[0] = weatherJson;
                }

                public void onError(String msg) {
                    got[0] = "error: " + msg;
                }
            }).getWeatherByCityName("合肥");
            waitFor(() -> got[0] != null);
            assertEquals("合肥", JsonParser.parseString(got[0]).getAsJsonObject().getAsJsonObject("retData").get("city").getAsString());
        } finally {
            StubServer.clearProxy();
            server.stop();
        }
    }

    /** The catalogue's sign-in and sign-up show on a root whose link is not signed in, and open the account screens. */
    @Test
    public void catalogueSignInAndSignUpOpenTheAccountScreens() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] signedIn = {false};
        NetworkAuthenticationManager mgr = new NetworkAuthenticationManager() {
            @Override
            public boolean mayBeAuthorised(boolean quick) {
                return signedIn[0];
            }
        };
        NetworkCatalogRootTree root = new NetworkCatalogRootTree(new NetworkCatalogItem(() -> mgr) {
            @Override
            public void loadChildren(NetworkCatalogTree tree) {
            }
        });
        SignInAction signIn = new SignInAction(screen);
        SignUpAction signUp = new SignUpAction(screen);
        assertTrue(signIn.isVisible(root) && signUp.isVisible(root));
        signIn.run(root);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        signUp.run(root);
        assertEquals(RegisterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        signedIn[0] = true;
        assertTrue(!signIn.isVisible(root) && !signUp.isVisible(root));
    }
}
