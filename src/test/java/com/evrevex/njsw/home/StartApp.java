package com.evrevex.njsw.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.GuideActivity;
import com.evrevex.njsw.activity.HomeActivity;
import com.evrevex.njsw.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android does, under Robolectric, with the replacement server standing in for
 * the app's hosts: the Application, the launcher from the manifest, then each screen it opens (the
 * guide is left from its last page, the home screen is shown tab by tab). Prints the texts each
 * screen shows and saves a picture of it under target/startapp/ (real pixels only with
 * -Drobolectric.graphicsMode=NATIVE, on x86). Not part of the test run: its name matches no test
 * pattern. Start it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final File out = new File("target/startapp");
    private int shots;

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        StubServer.useProxy(server.start());
        try {
            out.mkdirs();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            while (intent != null) {
                Activity screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                run(2000);
                show(screen, "");
                if (screen instanceof GuideActivity) {
                    ViewPager pager = screen.findViewById(R.id.activity_guide_viewpager);
                    pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                    run(500);
                    show(screen, "last page");
                    StartTest.pull(pager);
                } else if (screen instanceof HomeActivity) {
                    GridView tabs = screen.findViewById(R.id.activity_home_gridview);
                    for (int i = 1; i < tabs.getCount(); i++) {
                        tabs.performItemClick(tabs.getChildAt(i), i, i);
                        run(2000);
                        show(screen, "tab " + (i + 1));
                    }
                }
                intent = shadowOf(screen).getNextStartedActivity();
            }
        } finally {
            StubServer.clearProxy();
            server.stop();
        }
    }

    /** Lets the app's time pass, with the server's replies arriving meanwhile. */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private void show(Activity screen, String what) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // a first drawing ends the pagers' scrolls, as the screen's frames would have
        root.draw(new Canvas(picture));
        run(100);
        root.draw(new Canvas(picture));
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        String name = String.format("%02d-%s%s", ++shots, screen.getClass().getSimpleName(), what.isEmpty() ? "" : "-" + what.replace(' ', '-'));
        System.out.println("== " + name + ": " + String.join(" | ", texts));
        try (OutputStream os = new FileOutputStream(new File(out, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        // pages of a pager beside the current one are laid out off the screen
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
