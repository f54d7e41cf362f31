/*
 * A broadcast receiver whose onReceive does nothing, so every broadcast it gets is ignored.
 */
package com.welteren.gcd10000.deamon.jni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProReceiver extends BroadcastReceiver {

    private static final String TAG = ProReceiver.class.getSimpleName();

    public ProReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

    }

}
