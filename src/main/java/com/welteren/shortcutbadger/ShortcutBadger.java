/*
 * Sends a badge-count broadcast that names the app's launcher activity.
 */
package com.welteren.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Shows a count on the app's launcher icon by the launcher broadcast
 * android.intent.action.BADGE_COUNT_UPDATE; a count of 0 removes it.
 */
public class ShortcutBadger {
	public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

	public static void applyCount(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName component = launch == null ? null : launch.getComponent();
		// Without a launch intent or its component, nothing is sent.
		if (component == null) {
			return;
		}
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra("badge_count", count);
		// The package and class of the launcher activity identify which icon the count belongs to.
		intent.putExtra("badge_count_package_name", component.getPackageName());
		intent.putExtra("badge_count_class_name", component.getClassName());
		context.sendBroadcast(intent);
	}

	public static void removeCount(Context context) {
		// A count of 0 clears the badge.
		applyCount(context, 0);
	}
}
