/*
 * Keeps DPS_Service being started. On creation it may schedule a periodic job for AliveJobService,
 * enables the DPS_Service component, and sets a repeating wake-up alarm that starts DPS_Service
 * every ten seconds. When the service is destroyed or its task is removed, it starts DPS_Service
 * once more and cancels both the jobs and the alarm. The static sPendingIntent links the alarm set
 * in onStart to the cancel in onEnd.
 */
package com.welteren.gcd10000.deamon;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.torbemex.ppcs_api.DPS_Service;
import com.welteren.gcd10000.utils.Utils;

@SuppressLint("NewApi")
public class WatcherService extends Service {
	/**
	 * Used both as the job id and as the PendingIntent request code, so the alarm cancelled in
	 * onEnd matches the one set in onStart.
	 */
	static final int HASH_CODE = 2;
	/**
	 * Alarm delay and repeat interval in milliseconds: 10 * 1000 = 10 seconds.
	 */
	static final int INTERVAL_WAKE_UP = 10 * 1000;
	private JobScheduler scheduler;
	/**
	 * Set by onStart and read by onEnd to cancel the repeating alarm.
	 */
	static PendingIntent sPendingIntent;

	public WatcherService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		onStart();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and so onStart again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		onEnd();
	}

	// 任务切换后的调用
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		onEnd();
	}

	/**
	 * Starts DPS_Service before tearing down, then cancels all of this scheduler's jobs and the
	 * repeating alarm; jobs are cancelled only if onStart created a scheduler.
	 */
	void onEnd() {
		startService(new Intent(getApplicationContext(), DPS_Service.class));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (scheduler != null) scheduler.cancelAll();
		}
		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		manager.cancel(sPendingIntent);
	}

	void onStart() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Scheduling is skipped when AliveJobService already runs, and then scheduler stays
			// null.
			if (!Utils.isServiceWorked(this, "com.welteren.gcd10000.deamon.AliveJobService")) {
				JobInfo.Builder builder = new JobInfo.Builder(
						HASH_CODE,
						new ComponentName(this, AliveJobService.class)
				);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// From Android N the job uses the smallest period and flex the platform
					// allows; older versions ask for 1000 ms.
					builder.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis());
				} else {
					builder.setPeriodic(1000);
				}
				builder.setPersisted(true);
				builder.setPersisted(true);
				// The job runs only while the device is charging, and setPersisted keeps it
				// scheduled across reboots.
				builder.setRequiresCharging(true);
				scheduler = (JobScheduler) getSystemService("jobscheduler");
				scheduler.schedule(builder.build());
			}
		}
		// Enables the DPS_Service component in case it was disabled, without killing the app.
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(getPackageName(), DPS_Service.class.getName()),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(this, DPS_Service.class);
		// FLAG_UPDATE_CURRENT returns the same PendingIntent for the same request code, so a
		// repeated onStart replaces the earlier alarm rather than adding another.
		sPendingIntent = PendingIntent.getService(this, HASH_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP wakes the device; the first firing is 10 s from now, then every 10 s.
		manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_WAKE_UP,
				INTERVAL_WAKE_UP, sPendingIntent);
	}
}
