package com.welteren.erp;

import android.app.Application;
import android.content.Intent;

import com.welteren.erp.service.WelterenService;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Starts WelterenService each time the app process is created, before any activity.
		startService(new Intent(MyApplication.this, WelterenService.class));
	}
}
