/*
 * Runs one-time startup work and then closes itself without showing anything. It makes sure the
 * application has a main window backed by a new FBReaderApp, opens and closes the data file, and
 * builds a LineBreaker. It then starts a background thread to fetch ad data and calls finish. A
 * NetworkMonitorUtil is created on entry and unbound when the activity pauses or is destroyed.
 */
package com.talrivel.android.fbreader;

import android.app.Activity;
import android.os.Bundle;

import com.evrevex.njsw.app.ZLAndroidApplication;
import com.evrevex.njsw.app.ZLAndroidApplicationWindow;
import com.talrivel.android.util.AdUtil;
import com.talrivel.android.util.DecryptInputStream;
import com.talrivel.android.util.FileFormatError;
import com.talrivel.android.util.service.NetworkMonitorUtil;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.filesystem.ZLFile;

import org.vimgadgets.linebreak.LineBreaker;

public class DummyActivity extends Activity {
	private NetworkMonitorUtil networkMonitorUtil;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		networkMonitorUtil = new NetworkMonitorUtil(this);

        // The window is built only when none exists, so a later launch reuses the existing
        // application.
        if (((ZLAndroidApplication) getApplication()).myMainWindow == null) {
            final ZLApplication application = new FBReaderApp(null, null);
            ((ZLAndroidApplication) getApplication()).myMainWindow =
                    new ZLAndroidApplicationWindow(application);
        }
        // Open and close the encrypted data file once at startup
        try {
			DecryptInputStream dis = new DecryptInputStream(ZLFile.createFileByPath("data/RERO.dat").getInputStream());
			dis.close();
		} catch (FileFormatError e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
        // Create a line breaker once at startup
        new LineBreaker("en");
        // Fetch the ad slideshow's ad.json and pictures into the cache that ShowAdActivity reads
        new Thread("getAdInfo") {
            public void run() {
                AdUtil.Instance().getAdInfo(DummyActivity.this);
            }
        }.start();
        // finish runs right after the thread starts; the ad fetch carries on in its own thread.
        finish();
	}
	@Override
	protected void onDestroy() {
		networkMonitorUtil.unbind();
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		networkMonitorUtil.unbind();
		super.onPause();
	}
	
	

}
