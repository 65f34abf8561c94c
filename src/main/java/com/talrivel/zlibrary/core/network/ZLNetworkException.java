/*
 * The checked error for a missing or invalid URL, a failed connection, a non-2xx status or an
 * unreadable body.
 */
package com.talrivel.zlibrary.core.network;

public class ZLNetworkException extends Exception {
	private static final long serialVersionUID = 1L;

	public ZLNetworkException() {
		super();
	}

	public ZLNetworkException(String message) {
		super(message);
	}

	public ZLNetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
