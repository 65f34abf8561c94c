package com.talrivel.fbreader.network.authentication;

/**
 * Signs a user in to one network link.
 */
public abstract class NetworkAuthenticationManager {
	/**
	 * Whether the user is, or may be, signed in; with quick set, no server is asked.
	 */
	public abstract boolean mayBeAuthorised(boolean quick);
}
