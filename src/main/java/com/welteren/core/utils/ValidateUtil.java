package com.welteren.core.utils;

import java.util.regex.Pattern;

/**
 * Checks input text against a regular expression.
 */
public class ValidateUtil {

	/**
	 * True when the whole of value matches regex; null never matches.
	 */
	public static boolean check(String regex, String value) {
		return value != null && Pattern.matches(regex, value);
	}
}
