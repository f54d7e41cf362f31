package com.welteren.gcd10000.utils;

import android.content.pm.PackageManager;

import com.welteren.gcd10000.MyApplication;

/**
 * Facts about the installed app.
 */
public class AppManage {

	/**
	 * versionName of the app, "" when it cannot be read.
	 */
	public static String getAppVerName() {
		try {
			return MyApplication.app.getPackageManager().getPackageInfo(MyApplication.app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
