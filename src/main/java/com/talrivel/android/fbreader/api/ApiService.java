/*
 * Bound service that returns a new ApiServerImplementation as the binder for each bind request.
 */
package com.talrivel.android.fbreader.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ApiService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new ApiServerImplementation();
	}
}
