/*
 * Provides one shared ReceiveSettingListener, created on the first request. The Context from that
 * first call goes into the inherited static mcontext, and Contexts passed in later calls are
 * ignored.
 */
package com.welteren.gcd10000.core;

import android.content.Context;

import com.welteren.gcd10000.SettingListener;
import com.welteren.gcd10000.core.P2PInterface.IReceiveSettingListener;

public class ReceiveSettingListener extends SettingListener implements IReceiveSettingListener {
    private static ReceiveSettingListener receiveManager = null;

    /**
     * Returns the same instance as getInstance_2, typed as the base SettingListener.
     */
    public static SettingListener getInstance(Context context) {
        return getInstance_2(context);
    }

    private ReceiveSettingListener() {
    }

    public static synchronized ReceiveSettingListener getInstance_2(Context context) {
        if (receiveManager == null) {
            synchronized (ReceiveSettingListener.class) {
                mcontext = context;
                receiveManager = new ReceiveSettingListener();
            }
        }
        return receiveManager;
    }
}
