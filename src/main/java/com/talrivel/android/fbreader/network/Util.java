/*
 * Sends catalogue sign-in and sign-up to the app's LoginActivity and RegisterActivity screens.
 */
package com.talrivel.android.fbreader.network;

import android.app.Activity;
import android.content.Intent;

import com.evrevex.njsw.activity.LoginActivity;
import com.evrevex.njsw.activity.RegisterActivity;
import com.talrivel.fbreader.network.INetworkLink;

/**
 * Sign-in and sign-up for a network catalogue: both go through the app's own account screens.
 */
public abstract class Util {
	public static void runAuthenticationDialog(Activity activity, INetworkLink link, Runnable onSuccess) {
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	public static boolean isRegistrationSupported(Activity activity, INetworkLink link) {
		// Registration counts as supported when the package manager resolves an explicit intent
		// for RegisterActivity, that is, when that activity is declared in the app.
		return activity.getPackageManager().resolveActivity(new Intent(activity, RegisterActivity.class), 0) != null;
	}

	public static void runRegistrationDialog(Activity activity, INetworkLink link) {
		activity.startActivity(new Intent(activity, RegisterActivity.class));
	}
}
