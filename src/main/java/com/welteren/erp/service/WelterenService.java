/*
 * An Android service that, when created, refreshes the ErpConstants app key, user name, password
 * and device id from the package meta-data and TelephonyManager. HttpOperate reads these fields
 * for its credentials. Unlike MyApplication.loadWelterenInfo, it leaves WELTEREN_ERP_BASE and the
 * version number untouched. Apart from that it only logs its lifecycle calls.
 */
package com.welteren.erp.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welteren.erp.constants.ErpConstants;

public class WelterenService extends Service{
	private static final String TAG = WelterenService.class.getSimpleName();
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "mothed:onCreate");
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// Overwrites the same ErpConstants fields that MyApplication.loadWelterenInfo sets. If
			// meta-data is absent, the exception is logged and earlier values stay.
			ErpConstants.WELTEREN_APPKEY = appInfo.metaData.getString("WELTEREN_APPKEY");
			ErpConstants.WELTEREN_USERNAME = appInfo.metaData.getString("WELTEREN_USERNAME");
			// Using get with String.valueOf turns a numeric meta-data value into text. A missing
			// entry becomes the text "null" rather than null.
			ErpConstants.WELTEREN_PASSWORD = String.valueOf(appInfo.metaData.get("WELTEREN_PASSWORD"));
			ErpConstants.WELTEREN_MID = telephonyManager.getDeviceId();
		} catch(Exception e) {
			Log.e(TAG,e.toString(),e);
		} 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "mothed:onStartCommand");
		// The return value is whatever the base Service.onStartCommand gives; no intent data is
		// read.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "mothed:onDestroy");
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can start this service but cannot bind to it.
		return null;
	}
}
