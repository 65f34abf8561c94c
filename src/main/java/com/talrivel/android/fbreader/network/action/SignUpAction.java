/*
 * Shows a sign-up command on catalog root trees under the same authentication conditions as
 * sign-in. It also requires that the link supports registration. Running it opens the registration
 * dialog for the link.
 */
package com.talrivel.android.fbreader.network.action;

import android.app.Activity;

import com.talrivel.android.fbreader.network.Util;
import com.talrivel.fbreader.network.INetworkLink;
import com.talrivel.fbreader.network.NetworkTree;
import com.talrivel.fbreader.network.authentication.NetworkAuthenticationManager;
import com.talrivel.fbreader.network.tree.NetworkCatalogRootTree;

public class SignUpAction extends Action {
	public SignUpAction(Activity activity) {
		super(activity, 21, "signUp", -1);
	}

	@Override
	public boolean isVisible(NetworkTree tree) {
		if (!(tree instanceof NetworkCatalogRootTree)) {
			return false;
		}
		final INetworkLink link = tree.getLink();
		final NetworkAuthenticationManager mgr = link.authenticationManager();
		// The order matters: mgr is tested for null before mayBeAuthorised is called on it, and
		// the registration check runs only when both earlier tests pass.
		return
			mgr != null &&
			!mgr.mayBeAuthorised(false) &&
			Util.isRegistrationSupported(myActivity, link);
	}

	public void run(NetworkTree tree) {
		Util.runRegistrationDialog(myActivity, tree.getLink());
	}
}
