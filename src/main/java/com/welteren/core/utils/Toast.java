package com.welteren.core.utils;

import android.content.Context;

/**
 * Shows a short or long toast message, from text or a string resource.
 */
public class Toast {

	public static void makeShort(Context context, String msg) {
		android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
	}

	public static void makeShort(Context context, int resId) {
		android.widget.Toast.makeText(context, resId, android.widget.Toast.LENGTH_SHORT).show();
	}

	public static void makeLong(Context context, String msg) {
		android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show();
	}
}
