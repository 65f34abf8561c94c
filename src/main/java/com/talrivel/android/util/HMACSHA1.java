/*
 * Computes an HMAC-SHA1 of UTF-8 text under a UTF-8 key and renders bytes as lower-case hex.
 * byte2hex turns the 20-byte MAC into a 40-character string.
 */
package com.talrivel.android.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 signatures of the interface requests.
 */
public class HMACSHA1 {
	private static final String MAC_NAME = "HmacSHA1";
	private static final String ENCODING = "UTF-8";

	public static byte[] HmacSHA1Encrypt(String data, String key)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance(MAC_NAME);
		mac.init(new SecretKeySpec(key.getBytes(ENCODING), MAC_NAME));
		return mac.doFinal(data.getBytes(ENCODING));
	}

	/** Lower-case hex, two digits a byte. */
	public static String byte2hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask makes the signed byte non-negative: byte -1 gives "ff", not "ffffffff", and
			// 0x0A gives "a", which the check below pads to "0a".
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
}
