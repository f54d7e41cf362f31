/*
 * An Application subclass for process start-up. It sizes buffer limits from the device memory
 * class and records the screen size. It sets up and resets the device manager and loads ERP
 * settings from manifest meta-data into ErpConstants. It then stores a default object_logo value
 * and starts MainService. getPushConfigurations gives the push base class two process
 * configurations, :main with MainService and MainReceiver and :pro with ProService and
 * ProReceiver.
 */
package com.welteren.gcd10000;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.ReceiveSettingListener;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.deamon.jni.MainReceiver;
import com.welteren.gcd10000.deamon.jni.MainService;
import com.welteren.gcd10000.deamon.jni.ProReceiver;
import com.welteren.gcd10000.deamon.jni.ProService;
import com.welteren.push.PushApplication;
import com.welteren.push.PushConfigurations;

import java.util.Locale;

public class MyApplication extends PushApplication {
	/**
	 * The screen size in pixels comes from the default display. Both values are filled in onCreate
	 * and stay 0 until then.
	 */
	public static int iScreenWidth = 0;
	public static int iScreenHeight = 0;

	/**
	 * Set in onCreate, and null before the application object has been created.
	 */
	public static MyApplication app;

	/**
	 * Language of the phone, sent with statistics.
	 */
	public static String mLanguage = Locale.getDefault().getLanguage();

	/**
	 * The app's private preferences.
	 */
	public static SharedPreferences getConfig(Context context) {
		return context.getSharedPreferences(SessionManager.ROOT, Context.MODE_PRIVATE);
	}

	@Override
	public void attachBaseContextByPush(Context context) {

		super.attachBaseContextByPush(context);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// lMaxMemory first holds the memory class only to choose a tier, then is overwritten. For
		// example, a memory class of 256 gives lMaxVideoBuff 1600 × 1024 and lMaxMemory 800 ×
		// 1024, while 192 gives 1000 × 1024 and 500 × 1024.
		ConstantsCore.lMaxMemory = activityManager.getMemoryClass();
		if(ConstantsCore.lMaxMemory >= 256) {
			ConstantsCore.lMaxVideoBuff = 1600 * 1024;
			ConstantsCore.lMaxMemory = 800 * 1024;
		} else {
			ConstantsCore.lMaxVideoBuff = 1000 * 1024;
			ConstantsCore.lMaxMemory = 500 * 1024;
		}
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		iScreenWidth = wm.getDefaultDisplay().getWidth();
		iScreenHeight = wm.getDefaultDisplay().getHeight();
		DevicesManage.getInstance().initAll();
		DevicesManage.getInstance().breakConnect();
		DevicesOperate.getInstance()
				.setCallBack(ReceiveSettingListener.getInstance_2(this));

		// Fills the ErpConstants fields that HttpOperate reads: the base URL for route and the
		// user name and password for credentials.
		loadWelterenInfo();
		/**
		 * 默认值为P6S
		 */
		SessionManager.getInstance()
				.putValue(this, "object_logo", "P6S");

        //启动Service
        startService(new Intent(this, MainService.class));
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Android calls onTerminate only in emulated process environments, not on production
		// devices, so deinitAll here cannot be counted on to run.
		DevicesManage.getInstance().deinitAll();
	}
	
	/**
	 * Only NameNotFoundException is caught here, whereas WelterenService.onCreate catches every
	 * exception. Bundle.getString returns null for an absent key. A null user name makes
	 * HttpOperate send requests without credentials, and a null base makes route return URLs
	 * unchanged.
	 */
	private void loadWelterenInfo() {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			ErpConstants.WELTEREN_APPKEY = appInfo.metaData.getString("WELTEREN_APPKEY");
			ErpConstants.WELTEREN_ERP_BASE = appInfo.metaData.getString("WELTEREN_ERP_BASE");
			ErpConstants.WELTEREN_USERNAME = appInfo.metaData.getString("WELTEREN_USERNAME");
			// Using get with String.valueOf keeps a numeric password as text. An absent password
			// becomes the text "null".
			ErpConstants.WELTEREN_PASSWORD = String.valueOf(appInfo.metaData.get("WELTEREN_PASSWORD"));
			ErpConstants.WELTEREN_MID = telephonyManager.getDeviceId();
			// versionName is read from the PackageInfo fetched with flags 0.
			ErpConstants.WELTEREN_VERSION_NO = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

    @Override
    protected PushConfigurations getPushConfigurations() {
        // Each configuration names a process together with the service and receiver classes, by
        // canonical name, that belong to it. The third argument to PushConfigurations is passed as
        // null.
        PushConfigurations.PushConfiguration configurationMain = new PushConfigurations.PushConfiguration("com.welteren.gcd10000:main", MainService.class.getCanonicalName(), MainReceiver.class.getCanonicalName());
        PushConfigurations.PushConfiguration configurationPush = new PushConfigurations.PushConfiguration("com.welteren.gcd10000:pro", ProService.class.getCanonicalName(), ProReceiver.class.getCanonicalName());
        PushConfigurations configurations = new PushConfigurations(configurationMain, configurationPush, null);
        return configurations;
    }
}
