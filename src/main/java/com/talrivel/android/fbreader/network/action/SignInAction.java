/*
 * Shows a sign-in command only on catalog root trees. The tree's link must have an authentication
 * manager, and that manager's mayBeAuthorised(false) must return false. Running the command opens
 * the authentication dialog for that link.
 */
package com.talrivel.android.fbreader.network.action;

import android.app.Activity;

import com.talrivel.android.fbreader.network.Util;
import com.talrivel.fbreader.network.NetworkTree;
import com.talrivel.fbreader.network.authentication.NetworkAuthenticationManager;
import com.talrivel.fbreader.network.tree.NetworkCatalogRootTree;

public class SignInAction extends Action {
	public SignInAction(Activity activity) {
		super(activity, 22, "signIn", -1);
	}

	@Override
	public boolean isVisible(NetworkTree tree) {
		if (!(tree instanceof NetworkCatalogRootTree)) {
			return false;
		}
		final NetworkAuthenticationManager mgr = tree.getLink().authenticationManager();
		// Links with no authentication manager get no sign-in entry; the null test also keeps
		// mayBeAuthorised from being called on null.
		return mgr != null && !mgr.mayBeAuthorised(false);
	}

	public void run(NetworkTree tree) {
		Util.runAuthenticationDialog(myActivity, tree.getLink(), null);
	}
}
