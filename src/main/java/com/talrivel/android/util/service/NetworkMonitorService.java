/*
 * Bound Android service that tracks whether the device has a connected mobile or Wi-Fi network,
 * and exposes that state and a serial-check result through NetworkMonitorInterface. onCreate
 * forwards to the binder object, which computes the state once and registers for connectivity
 * broadcasts so that each change recomputes it. When the state moves from none to a connected
 * type, a background thread runs CheckSerialUtil.CheckSerial and stores the outcome in two flags
 * read by the binder getters. If the check returns false, the thread broadcasts
 * ACTION_CHECK_SERIAL_FAILED. The binder object is held in a static field, so every instance of
 * the service shares one state.
 */
package com.talrivel.android.util.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.IBinder;
import android.os.RemoteException;

import com.talrivel.android.util.CheckSerialUtil;
import com.talrivel.android.util.CheckSerialUtil.NoResponseException;
import com.talrivel.android.util.service.NetworkState.NetworkStateEnum;

public class NetworkMonitorService extends Service {

	protected static final String LOG_TAG = "NetworkMonitor";

	private class ServerImplementation extends NetworkMonitorInterface.Stub {

		/**
		 * Starts at none, so the first calcNetworkState that finds a connection counts as going
		 * online and triggers a serial check.
		 */
		NetworkState state = new NetworkState(NetworkStateEnum.none);

		/**
		 * checkSerialHasResponse stays false until a check returns without NoResponseException;
		 * only after that is checkSerialResult meaningful.
		 */
		private boolean checkSerialHasResponse, checkSerialResult;

		@Override
		public NetworkState getNetworkState() throws RemoteException {
			return state;
		}

		public boolean onUnbind(Intent intent) {
			try {
				// Wrapped in try because unregisterReceiver throws when the receiver is not
				// registered.
				NetworkMonitorService.this.unregisterReceiver(mNetworkStateReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning false means onRebind is not requested.
			return false;
		}

		private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				calcNetworkState();
			}
		};

		public void onCreate() {
			calcNetworkState();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			NetworkMonitorService.this.registerReceiver(mNetworkStateReceiver, filter);
		}

		private void calcNetworkState() {
			boolean success = false;
			// The previous state is kept so the offline-to-online transition can be detected
			// below.
			NetworkStateEnum oldState = state.data;
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			State nstate = State.UNKNOWN;
			if (networkInfo != null) {
				nstate = networkInfo.getState();
			}
			if (State.CONNECTED == nstate) {
				success = true;
				state.data = NetworkStateEnum.mobile;
			}
			// Wi-Fi is checked after mobile, so when both report CONNECTED the result is wifi.
			networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			nstate = networkInfo != null ? networkInfo.getState() : State.UNKNOWN;
			if (State.CONNECTED == nstate) {
				success = true;
				state.data = NetworkStateEnum.wifi;
			}
			// Any state other than CONNECTED, such as CONNECTING, leaves success false and yields
			// none.
			if (!success) {
				state.data = NetworkStateEnum.none;
			}
			// Re-check the serial once the device goes from offline to online
			if (oldState == NetworkStateEnum.none && state.data != NetworkStateEnum.none) {
				// The check runs off the thread that delivers the connectivity broadcast.
				new Thread() {
					public void run() {
						try {
							checkSerialResult = CheckSerialUtil.CheckSerial(NetworkMonitorService.this);
							checkSerialHasResponse = true;
							if (!checkSerialResult) {
								Intent intent = new Intent();
								intent.setAction(ACTION_CHECK_SERIAL_FAILED);
								NetworkMonitorService.this.sendBroadcast(intent);
							}
						} catch (NoResponseException e) {

						}
					};
				}.start();
			}
		}

		@Override
		public boolean getCheckSerialHasResponse() throws RemoteException {
			return checkSerialHasResponse;
		}

		@Override
		public boolean getCheckSerialResult() throws RemoteException {
			return checkSerialResult;
		}

		public void onDestroy() {

		}
	}

	public static final String ACTION_CHECK_SERIAL_FAILED = "com.talrivel.android.util.CHECK_SERIAL_FAILED";

	private static ServerImplementation implement;

	public NetworkMonitorService() {
		// Only the first construction creates the binder; later service instances reuse it,
		// including its state and receiver.
		if (implement == null) {
			implement = new ServerImplementation();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Computes the initial state and registers the connectivity receiver.
		implement.onCreate();
	}

	@Override
	public void onDestroy() {
		implement.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return implement;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return implement.onUnbind(intent);
	}
}
