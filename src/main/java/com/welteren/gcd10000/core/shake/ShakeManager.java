package com.welteren.gcd10000.core.shake;

import android.os.Handler;

/**
 * 局域网搜索设备: runs one ShakeThread at a time. The handler gets what=18 for each device found
 * (JSON with ip, DID, mac, sid) and what=17 when the search ends.
 */
public class ShakeManager {

    private static ShakeManager manager = null;
    private ShakeThread shakeThread;
    private Handler handler;
    private long searchTime = 10000;
    private String address;

    public static synchronized ShakeManager getInstance() {
        if (manager == null) {
            manager = new ShakeManager();
        }
        return manager;
    }

    private ShakeManager() {
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** 搜索时长(毫秒) */
    public void setSearchTime(long searchTime) {
        this.searchTime = searchTime;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public synchronized void shaking() {
        stopShaking();
        shakeThread = new ShakeThread(handler);
        shakeThread.setSearchTime(searchTime);
        shakeThread.setAddress(address);
        shakeThread.start();
    }

    public synchronized void stopShaking() {
        if (shakeThread != null) {
            shakeThread.killThread();
            shakeThread = null;
        }
    }

    /** Ends the given search; it clears the manager only while that search is the current one. */
    synchronized void stopShaking(ShakeThread thread) {
        thread.killThread();
        if (shakeThread == thread) {
            shakeThread = null;
        }
    }
}
