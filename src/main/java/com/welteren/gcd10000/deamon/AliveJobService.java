/*
 * Checks by class name whether the service is running and starts it if it isn't; the job then
 * finishes at once.
 */
package com.welteren.gcd10000.deamon;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.torbemex.ppcs_api.DPS_Service;
import com.welteren.gcd10000.utils.Utils;

/**
 * Periodic job scheduled by WatcherService: starts DPS_Service when it is not running.
 */
@SuppressLint("NewApi")
public class AliveJobService extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		if (!Utils.isServiceWorked(this, "com.torbemex.ppcs_api.DPS_Service")) {
			startService(new Intent(this, DPS_Service.class));
		}
		// False tells the scheduler the work ended inside onStartJob, so jobFinished is never
		// needed.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// False asks the scheduler not to run a stopped job again.
		return false;
	}
}
