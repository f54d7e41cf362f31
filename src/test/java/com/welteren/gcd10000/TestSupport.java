package com.welteren.gcd10000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.standin.CameraStandIn;
import com.welteren.standin.ErpServer;
import com.welteren.standin.PushServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** Shared by the tests: starts the stand-ins and waits on the app's background threads. */
public final class TestSupport {
    /** The vendor server's API as the app calls it (HttpOperate routes it to the stand-in). */
    public static final String API = "http://erp.device-cloud.example:8080/p6s/api/mgr/";
    private static final AtomicInteger serial = new AtomicInteger((int) (System.nanoTime() % 90000));

    private TestSupport() {
    }

    /** Camera, vendor server and push server on 127.0.0.1; each start is idempotent. */
    public static void startStandIns() {
        CameraStandIn.start();
        ErpServer.start();
        PushServer.start();
    }

    /** Runs the main looper until done holds, failing after 20 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Closes a screen once broadcasts are quiet: Robolectric still hands a broadcast sent before the close to
     * the closed screen's receivers, where Android drops it.
     */
    public static void close(ActivityController<?> screen) throws Exception {
        quiet();
        screen.pause().stop().destroy();
    }

    /** Waits until no broadcast has been sent for a second (10 s at most). */
    public static void quiet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        int seen;
        do {
            seen = shadowOf(app).getBroadcastIntents().size();
            long quiet = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > quiet);
        } while (shadowOf(app).getBroadcastIntents().size() != seen && System.currentTimeMillis() < end);
    }

    /** Connects to the camera and waits until it takes the admin login with an empty password, as the device list does. */
    public static void connect(final String did) throws Exception {
        DevicesManage.getInstance().checkStatus(did);
        waitFor(() -> DevicesManage.getInstance().verification(did, "admin", ""));
    }

    /** Closes the main screen (when it was opened), then forgets the listed devices as forgetDevices() does. */
    public static void closeMain(ActivityController<?> main) {
        if (main != null) {
            main.pause().stop().destroy();
        }
        forgetDevices();
    }

    /** Disconnects every device of the app's list and empties the list. */
    public static void forgetDevices() {
        for (String did : FList.getInstance().map().keySet()) {
            DevicesManage.getInstance().disconnectDevice(did);
        }
        FList.getInstance().clear();
    }

    /**
     * Removes every window that the test left open (screens and their dialogs), as leaving the app does, so that late
     * work of the test lays none of them out while Robolectric sets up the next test without an application.
     */
    public static void closeWindows() {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManagerGlobal.getInstance().removeView(window, true);
        }
    }

    /** Lets the app's guard against double taps (Utils.isFastDoubleClick) pass the next tap. */
    public static void nextTap() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(600);
    }

    /** Registers a new account on the vendor server and stores the session as LoginActivity does. */
    public static String logIn() throws Exception {
        startStandIns();
        String account = "devlist" + serial.incrementAndGet() + "@example.com";
        JSONObject reg = new JSONObject().put("account", account).put("email", account).put("pwd", "Secret123");
        post("terminal/register/" + ErpConstants.WELTEREN_APPKEY, reg);
        JSONObject user = post("terminal/loginVerify/" + ErpConstants.WELTEREN_APPKEY,
                new JSONObject().put("account", account).put("password", "Secret123")).getJSONObject("data");
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("USER_ID", user.getString("userId"))
                .putString("cid", user.getString("cid")).putString("account", account)
                .putString("password", "Secret123").commit();
        DBManager.addSession(app, new SessionVO(ErpConstants.WELTEREN_APPKEY, account, "Secret123",
                user.getString("cid"), user.getString("userId"), true));
        return account;
    }

    /** Posts a call to the vendor server and checks that it answers code 0. */
    public static JSONObject post(String call, JSONObject body) throws Exception {
        JSONObject reply = new JSONObject(HttpOperate.requestPost(API + call, body.toString()));
        assertEquals(reply.toString(), "0", reply.getString("code"));
        return reply;
    }
}
