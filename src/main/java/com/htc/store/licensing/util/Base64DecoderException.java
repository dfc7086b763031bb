package com.htc.store.licensing.util;

/**
 * Thrown when a string is not valid base64.
 */
public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
