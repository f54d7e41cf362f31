/*
 * Checks each keep-alive route by reading the started-service queue in order. nextStarted takes
 * one intent and names its service class, so each assertion also checks the order of starts. The
 * single test walks through app start, DPS_Service creation and destruction, and WatcherService
 * scheduling a job and an alarm. It then covers the job itself, a boot broadcast, MainService
 * destruction, and the two process roles set through runAs.
 */
package com.torbemex.ppcs_api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.welteren.gcd10000.MyApplication;
import com.welteren.gcd10000.deamon.AliveJobService;
import com.welteren.gcd10000.deamon.WatcherService;
import com.welteren.gcd10000.deamon.jni.MainService;
import com.welteren.gcd10000.deamon.jni.ProService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/** Keep-alive: each service, job, receiver and process starts what brings the push service back. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The class of the service that the app started next (by class or by action), or null. */
    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedService();
        // Resolving through the package manager maps intents sent by action to their class name.
        return next == null ? null : app.getPackageManager().resolveService(next, 0).serviceInfo.name;
    }

    private void runAs(String process) {
        // The only listed process has this pid, so a lookup by pid returns the given name.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(process, Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        ((MyApplication) app).attachBaseContextByPush(app);
    }

    @Test
    public void eachPartStartsWhatBringsThePushServiceBack() throws Exception {
        // The service the application started at launch.
        assertEquals(MainService.class.getName(), nextStarted());
        ServiceController<DPS_Service> dps = Robolectric.buildService(DPS_Service.class).create();
        assertEquals(WatcherService.class.getName(), nextStarted());
        dps.destroy();
        // Destroying DPS_Service starts it again and then starts WatcherService.
        assertEquals(DPS_Service.class.getName(), nextStarted());
        assertEquals(WatcherService.class.getName(), nextStarted());

        // WatcherService schedules AliveJobService and a repeating alarm on DPS_Service.
        Robolectric.buildService(WatcherService.class).create();
        // The first pending job is taken to be the one WatcherService scheduled.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(AliveJobService.class.getName(), job.getService().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent targets DPS_Service directly.
        Intent woken = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(DPS_Service.class.getName(), woken.getComponent().getClassName());
        Robolectric.buildService(AliveJobService.class).create().get().onStartJob(null);
        assertEquals(DPS_Service.class.getName(), nextStarted());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs queued main-looper work so any receiver of the broadcast has run before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DPS_Service.class.getName(), nextStarted());

        Robolectric.buildService(MainService.class).create().destroy();
        assertEquals(MainService.class.getName(), nextStarted());

        // The two keep-alive processes start each other's service.
        runAs("com.welteren.gcd10000:main");
        // The main process starts ProService and the pro process starts MainService, because
        // attachBaseContextByPush picks the other configured process.
        assertEquals(ProService.class.getName(), nextStarted());
        runAs("com.welteren.gcd10000:pro");
        assertEquals(MainService.class.getName(), nextStarted());
    }
}
