package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.device.custom.Monitor;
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

/** Playing back the camera's recordings of today. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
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

    @Test
    public void todaysFirstRecordPlaysOnTheMonitor() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class);
        intent.putExtra("DID", DID);
        intent.putExtra("name", "Door");
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        Monitor monitor = (Monitor) controller.get().findViewById(R.id.monitor_view);
        long end = System.currentTimeMillis() + 20000;
        while (monitor.getLastYuv() == null) {
            assertTrue("no playback frames", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        controller.pause().stop().destroy();
    }
}
