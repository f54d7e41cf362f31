package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** The recorder view: one window per channel of the recorder, each with its own stream. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMoreActivityTest {
    private static final String DID = CameraStandIn.DEFAULT_DID;

    @Before
    public void setUp() {
        CameraStandIn.start();
        DevicesManage.getInstance().checkStatus(DID);
        long end = System.currentTimeMillis() + 10000;
        while (!DevicesManage.getInstance().verification(DID, "admin", "") && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    @After
    public void tearDown() {
        DevicesManage.getInstance().disconnectDevice(DID);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void channelsOfTheRecorderShowTheirStreamsUntilClosed() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceMoreActivity.class);
        intent.putExtra("DID", DID);
        intent.putExtra("name", "Recorder");
        intent.putExtra("username", "admin");
        intent.putExtra("password", "");
        ActivityController<DeviceMoreActivity> controller = Robolectric.buildActivity(DeviceMoreActivity.class, intent).setup();
        final DeviceMoreActivity activity = controller.get();
        waitFor(() -> activity.channelTotal == 1 && Boolean.TRUE.equals(activity.openStreamMap.get(0)));
        waitFor(() -> activity.monitors.get(0).getLastYuv() != null);

        activity.closeAllStream();
        waitFor(() -> Boolean.FALSE.equals(activity.openStreamMap.get(0)));
        controller.pause().stop().destroy();
    }
}
