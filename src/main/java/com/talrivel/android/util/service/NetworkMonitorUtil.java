/*
 * Client helper that binds a Context to NetworkMonitorService and closes that Context when the
 * serial check fails. The constructor registers a receiver for ACTION_CHECK_SERIAL_FAILED and
 * binds at once. On connection it also reads any result the service already holds, because the
 * broadcast may have been sent before this helper existed. Both paths go through finishActivity,
 * which unbinds and, when the Context is an Activity, finishes it on the UI thread.
 */
package com.talrivel.android.util.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public class NetworkMonitorUtil {

	private NetworkMonitorInterface monitor;

	private Context context;

	public NetworkMonitorUtil(Context context) {
		this.context = context;

		IntentFilter filter = new IntentFilter(NetworkMonitorService.ACTION_CHECK_SERIAL_FAILED);
		context.registerReceiver(broadcastReceiver, filter);
		bind();
	}

	/**
	 * Null until onServiceConnected runs, and null again after a disconnection.
	 */
	public NetworkMonitorInterface getNetworkMonitorInterface() {
		return monitor;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			monitor = NetworkMonitorInterface.Stub.asInterface(service);
			try {
				if (monitor.getCheckSerialHasResponse()) {
					if (!monitor.getCheckSerialResult()) {
						//指定的监控CPU序列号不符合要求
						finishActivity();
					}
				}
			} catch (RemoteException ignore) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			monitor = null;
		}
	};

	// 这里使用动态注册方式，也可以像Service一样在AndroidManifest里使用静态注册方式
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finishActivity();
		}
	};

	public void bind() {
		Intent serviceIntent = new Intent(context, NetworkMonitorService.class);
		context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public void unbind() {
		// context is cleared after the first call, so repeated calls do nothing.
		if (context != null) {
			context.unregisterReceiver(broadcastReceiver);
			context.unbindService(serviceConnection);
			context = null;
		}
	}

	private boolean isTerminated = false;
	
	private void finishActivity(){
		isTerminated = true;
		// A local copy is taken because unbind clears the field.
		Context context = this.context;
		unbind();
		if (context instanceof Activity) {
			final Activity activity = (Activity) context;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.finish();
				}
			});
		}
	}
	
	//负责查询方服务成功启动，且查询到CPU序列号不符合要求的情况.
	public boolean isTerminated(){
		return isTerminated;
	}
}
