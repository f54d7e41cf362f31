package com.welteren.push;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * Base Application of the keep-alive pair: when the process starts as one of the two configured
 * processes, it starts the service of the other, so each process brings the other back.
 */
public class PushApplication extends Application {

	@Override
	protected final void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		attachBaseContextByPush(base);
	}

	public void attachBaseContextByPush(Context context) {
		PushConfigurations configurations = getPushConfigurations();
		if (configurations == null) {
			return;
		}
		String process = getProcessName(context);
		PushConfigurations.PushConfiguration other = null;
		if (configurations.PUSH_PROCESS_MAIN.PROCESS_NAME.equals(process)) {
			other = configurations.PUSH_PROCESS_PRO;
		} else if (configurations.PUSH_PROCESS_PRO.PROCESS_NAME.equals(process)) {
			other = configurations.PUSH_PROCESS_MAIN;
		}
		if (other != null) {
			context.startService(new Intent().setClassName(context, other.SERVICE_NAME));
		}
	}

	/** The two processes; null turns the keep-alive off. */
	protected PushConfigurations getPushConfigurations() {
		return null;
	}

	private static String getProcessName(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null && manager.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
				if (info.pid == android.os.Process.myPid()) {
					return info.processName;
				}
			}
		}
		return null;
	}
}
