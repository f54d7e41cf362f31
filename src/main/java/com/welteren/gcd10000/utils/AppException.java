package com.welteren.gcd10000.utils;

/**
 * Checked exception of the app's helpers (see Tools.parseBytesToHex).
 */
public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppException(String message) {
		super(message);
	}
}
