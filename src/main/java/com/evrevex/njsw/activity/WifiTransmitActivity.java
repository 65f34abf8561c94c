/*
 * Runs a WifiHttpd server with base path Constants.BOOK_WIFI_PATH and shows the address to reach
 * it. initUI starts the server, retrying on successive ports, then shows the current network name
 * and an http URL that can be copied to the clipboard. A non-reference-counted wake lock is taken
 * when a start is attempted and released when the server stops; the back arrow, the Back key and
 * onDestroy all go through stopHttpd.
 */
package com.evrevex.njsw.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.app.ZLAndroidApplication;
import com.evrevex.njsw.util.Constants;
import com.evrevex.njsw.util.wifihttp.InetUtil;
import com.evrevex.njsw.util.wifihttp.WifiHttpd;
import com.testin.agent.TestinAgent;

import java.io.IOException;
import java.net.InetAddress;

public class WifiTransmitActivity extends BaseActivity {
	private TextView tvTitle;
	private WifiHttpd httpd;
	private PowerManager.WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_transmit_book);
		initUI();
	}

	private void initUI() {
		View titleBarParent = findViewById(R.id.common_title_parent);
		setTitleBarColor(titleBarParent);

		tvTitle = (TextView) findViewById(R.id.common_title_tv_title);
		tvTitle.setText(res.getString(R.string.title_wifi_transmit_book));
		ViewStub viewStub = (ViewStub) findViewById(R.id.common_title_view_stub_back);
		viewStub.inflate();
		{
			ImageView back = (ImageView) findViewById(R.id.common_title_iv_back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					stopHttpd(httpd);
					WifiTransmitActivity.this.finish();
				}
			});
		}

		//WifiTransmit Server开始
		int port = 3321;
		// The port set here is replaced by setPort in the retry loop below. If setContext fails,
		// the error is logged and sent to TestinAgent, and startup carries on.
		httpd = new WifiHttpd(port);
		try {
			httpd.setContext(this);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
            TestinAgent.uploadException(getApplicationContext(),"WiFiTransmitBook 55行",e1);
		}

		TextView text1 = (TextView) findViewById(R.id.wifi_transmit_book_text1);
		TextView text2 = (TextView) findViewById(R.id.wifi_transmit_book_text2);
		TextView ip = (TextView) findViewById(R.id.wifi_transmit_book_ip);
		WifiHttpd.setBasePath(Constants.BOOK_WIFI_PATH);

		// Each IOException moves to the next port and uses up one try. Ports 3321 to 3330 are
		// tried, ten in all; after the tenth failure the loop breaks with started still false.
		int checkCount = 10; // try at most 10 ports
		boolean started = false;
		while (true) {
			try {
				httpd.setPort(port);
				startHttpd(httpd);
				started = true;
			} catch (IOException e) {
				e.printStackTrace();
				port++;
				if (checkCount > 0 && --checkCount > 0) {
					continue;
				}
			}
			break;
		}
		if (!started) {
			// Failed starts may already hold the wake lock taken in startHttpd, so it is released
			// here.
			releaseWakeLock();
			text1.setText("WiFi服务启动失败");
			return;
		}
		text1.setText(R.string.wifiserverstar);
		text2.setText("当前已链接" + InetUtil.getSSID(this));
		InetAddress iadd = InetUtil.getLocalInetAddress(this);
		final String ipAddress = String.format("http:/%s:%d", iadd == null ? "" : iadd.toString(), httpd.getPort());
		ip.setText(ipAddress);
		ImageView copy = (ImageView) findViewById(R.id.wifi_transmit_book_copy);
		copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager manager = (ClipboardManager) ZLAndroidApplication.Instance()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				manager.setText(ipAddress);
				Toast.makeText(WifiTransmitActivity.this, ipAddress + "\n已复制", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the server, sets result code 1 and finishes the activity; the superclass is
		// still called afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopHttpd(httpd);
			setResult(1);
			WifiTransmitActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (httpd != null) {
			stopHttpd(httpd);
		}
		super.onDestroy();
	}

	/**
	 * The wake lock is taken before start, so it is already held if start throws.
	 */
	private void startHttpd(WifiHttpd httpd) throws IOException{
		takeWakeLock();
		httpd.start();
	}

	/**
	 * May run more than once (the back arrow or Back key, then onDestroy). The server is stopped
	 * only while it is alive, and the wake-lock release does nothing once the field is null.
	 */
	private void stopHttpd(WifiHttpd httpd) {
		if (httpd.isAlive()) {
			httpd.stop();
		}
		releaseWakeLock();
	}

	/**
	 * Not reference counted, so one release clears the several acquires made during port retries;
	 * FULL_WAKE_LOCK keeps the screen and CPU on while it is held.
	 */
	private void takeWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WifiHttp");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
