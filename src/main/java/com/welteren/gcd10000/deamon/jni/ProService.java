package com.welteren.gcd10000.deamon.jni;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service of the ":pro" process in the keep-alive pair; running it keeps that process alive.
 */
public class ProService extends Service {

    public ProService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
