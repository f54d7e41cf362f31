package com.welteren.gcd10000.core.wifi;

import android.os.Handler;

/**
 * AP 模式配网: sends the WifiData datagram each second through one WifiThread. The handler gets
 * what=162 with the device's JSON reply and what=161 when the thread ends.
 */
public class WifiManager {

    private static WifiManager manager = null;
    private WifiThread wifiThread;
    private Handler handler;
    private WifiData wifiData;
    private long searchTime = 10000;

    public static synchronized WifiManager getInstance() {
        if (manager == null) {
            manager = new WifiManager();
        }
        return manager;
    }

    private WifiManager() {
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setWifiData(WifiData wifiData) {
        this.wifiData = wifiData;
    }

    /** 发送时长(毫秒) */
    public void setSearchTime(long searchTime) {
        this.searchTime = searchTime;
    }

    public synchronized void shaking() {
        stopShaking();
        wifiThread = new WifiThread(handler, wifiData);
        wifiThread.setSearchTime(searchTime);
        wifiThread.start();
    }

    public synchronized void stopShaking() {
        if (wifiThread != null) {
            wifiThread.killThread();
            wifiThread = null;
        }
    }
}
