package com.talrivel.android.fbreader.network.action;

import android.app.Activity;

import com.talrivel.fbreader.network.NetworkTree;

/**
 * An action of the network catalogue screen on one tree node: its menu code, resource key and icon
 * (-1 for none), when it shows, when it is enabled, and what it does.
 */
public abstract class Action {
	public final int Code;
	public final String ResourceKey;
	public final int IconId;
	protected final Activity myActivity;

	protected Action(Activity activity, int code, String resourceKey, int iconId) {
		myActivity = activity;
		Code = code;
		ResourceKey = resourceKey;
		IconId = iconId;
	}

	public abstract boolean isVisible(NetworkTree tree);

	public boolean isEnabled(NetworkTree tree) {
		return true;
	}

	public abstract void run(NetworkTree tree);
}
