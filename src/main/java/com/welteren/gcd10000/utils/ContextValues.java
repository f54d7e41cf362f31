package com.welteren.gcd10000.utils;

/**
 * Keys of values the app keeps in its preferences.
 */
public class ContextValues {

	public static class KEY {
		public static final String USER_NAME = "account";
		public static final String USER_PASSWORD = "password";
		public static final String APPLOGINACCOUNT = "appLoginAccount";
	}
}
