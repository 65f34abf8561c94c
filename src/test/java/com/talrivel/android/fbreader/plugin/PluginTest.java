/*
 * Installs three fake packages into Robolectric's package manager and expects plugin discovery to
 * return only one of them. It then resolves the API action inside this application and binds
 * ApiService to check that its binder answers a ping.
 */
package com.talrivel.android.fbreader.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.talrivel.android.fbreader.api.ApiService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plugins: the installed packages of the shared user are found, and the API service they bind answers. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /**
     * Builds just enough of a PackageInfo for discovery to read; the label "<name> label" lets the
     * test tell which package came back.
     */
    private static PackageInfo installed(String name, String sharedUserId) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.sharedUserId = sharedUserId;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.processName = name;
        p.applicationInfo.nonLocalizedLabel = name + " label";
        return p;
    }

    @Test
    public void pluginsOfTheSharedUserAreFoundAndTheApiBinds() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the first of the three should come back as a plugin: the second has the same shared
        // user id but is not returned, and the third has no shared user id.
        shadowOf(app.getPackageManager()).installPackage(installed("com.talrivel.fbreader.pdf", "com.talrivel.duzhecloud"));
        shadowOf(app.getPackageManager()).installPackage(installed("com.talrivel.duzhecloud", "com.talrivel.duzhecloud"));
        shadowOf(app.getPackageManager()).installPackage(installed("org.other.app", null));
        List<PluginBean> plugins = PlugInUtil.findPlugins(app);
        assertEquals(1, plugins.size());
        assertEquals("com.talrivel.fbreader.pdf label", plugins.get(0).getLabel());

        // Pinning the intent to this package makes resolveService look only at this application's
        // own services.
        Intent api = new Intent("android.fbreader.action.API").setPackage(app.getPackageName());
        assertNotNull(app.getPackageManager().resolveService(api, 0));
        // The service is created through its lifecycle before onBind, and the same intent is
        // handed on.
        IBinder binder = Robolectric.buildService(ApiService.class, api).create().get().onBind(api);
        assertTrue(binder.pingBinder());
    }
}
