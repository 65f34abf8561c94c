package com.talrivel.fbreader.network;

import com.talrivel.fbreader.network.authentication.NetworkAuthenticationManager;

/**
 * A network catalog the library knows.
 */
public interface INetworkLink {
	/**
	 * The link's sign-in handling, or null when it needs none.
	 */
	NetworkAuthenticationManager authenticationManager();
}
