/*
 * Wraps android.util.Base64 with DEFAULT flags, turning the platform's IllegalArgumentException on
 * bad input into a checked Base64DecoderException that carries the same message.
 */
package com.htc.store.licensing.util;

public class Base64 {
	public static byte[] decode(String base64) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}

	public static String encode(byte[] input) {
		return android.util.Base64.encodeToString(input, android.util.Base64.DEFAULT);
	}
}
