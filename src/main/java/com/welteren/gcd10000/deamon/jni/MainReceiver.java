package com.welteren.gcd10000.deamon.jni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the ":main" process in the keep-alive pair; a broadcast to it only wakes the process.
 */
public class MainReceiver extends BroadcastReceiver {

    public MainReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
