package com.welteren.gcd10000.global;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The logged-in user and this installation as the app reports them.
 */
public class NpcCommon {

	public static NpcCommon mThis = new NpcCommon();

	private final String uuid = UUID.randomUUID().toString();

	/**
	 * The user id stored at login (Constants.USER_ID), "" when nobody is logged in.
	 */
	public static String getUserID(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.USER_ID, "");
	}

	/**
	 * Identifier of this app run, the same for every call.
	 */
	public String getUUID() {
		return uuid;
	}
}
