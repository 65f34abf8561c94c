/*
 * Receives broadcasts and does nothing with them, because onReceive is empty.
 */
package com.talrivel.android.fbreader.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KillerCallback extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
