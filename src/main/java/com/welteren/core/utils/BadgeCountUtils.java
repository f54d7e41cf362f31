/*
 * Sets or clears the app icon's unread badge number through ShortcutBadger, passing the context
 * and count straight through.
 */
package com.welteren.core.utils;

import android.content.Context;

import com.welteren.shortcutbadger.ShortcutBadger;

public class BadgeCountUtils {

	public static void setBadgeCount (Context context, int count){
		
		ShortcutBadger.applyCount(context, count);
	}
	
	public static void removeBadge(Context context){
		ShortcutBadger.removeCount(context);
	}
	
}
