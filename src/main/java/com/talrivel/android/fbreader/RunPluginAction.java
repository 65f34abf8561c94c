/*
 * Starts the plugin activity that answers the run action for the URI given at construction. If no
 * installed app handles that intent, the ActivityNotFoundException is caught and the action does
 * nothing.
 */
package com.talrivel.android.fbreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talrivel.android.fbreader.api.PluginApi;
import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * Runs a plugin's action: the plugin's activity for the action's URI.
 */
class RunPluginAction extends FBAndroidAction {
	private final Uri myUri;

	RunPluginAction(FBReader baseActivity, FBReaderApp fbreader, Uri uri) {
		super(baseActivity, fbreader);
		myUri = uri;
	}

	@Override
	protected void run(Object... params) {
		try {
			BaseActivity.startActivity(new Intent(PluginApi.ACTION_RUN, myUri));
		} catch (ActivityNotFoundException e) {
		}
	}
}
