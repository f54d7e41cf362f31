/*
 * A sticky service that, on each start command, spawns a thread which replaces any existing Timer
 * with a new one. The timer checks every 10 seconds, starting at once, whether DPS_Service is
 * running, and starts it if not. On destroy the service cancels the timer and sends a start
 * request to itself by action name within its own package. The timer field is guarded by the
 * service's monitor, shared between the worker thread and onDestroy.
 */
package com.welteren.gcd10000.deamon.jni;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torbemex.ppcs_api.DPS_Service;
import com.welteren.gcd10000.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {

    private static final String TAG = MainService.class.getSimpleName();
    Context context;
    private Timer timer;

    public MainService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        context = this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart startId=" + startId);
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        new Thread(new Runnable() {
            public void run() {
                // Locks on the service so this cancel-and-replace cannot interleave with onDestroy
                // cancelling the same timer.
                synchronized (MainService.this) {
                // Each start command cancels the previous timer, so only one polling timer runs
                // however often the service is started.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                timer = new Timer("awaken_DPS_Service");
                // Delay 0 and period 10000 ms: the first check runs immediately, then every 10
                // seconds on the timer's own thread.
                timer.schedule(new TimerTask() {
                    public void run() {
                        boolean isDpsRunning = Utils.isServiceWorked(MainService.this, "com.torbemex.ppcs_api.DPS_Service");
                        if (!isDpsRunning) {
                            startService(new Intent(MainService.this, DPS_Service.class));
                        }
                    }
                }, 0, 10000);
                }
            }
        }).start();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy success");
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        // The restart uses an implicit action narrowed to this package by setPackage, so it
        // resolves only if a service in the manifest declares that action.
        Intent mIntent = new Intent();
        mIntent.setAction("com.welteren.gcd10000.deamon.jni.MainService");
        mIntent.setPackage(getPackageName());
        startService(mIntent);
        super.onDestroy();
    }
}
