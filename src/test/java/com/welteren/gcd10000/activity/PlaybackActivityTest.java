package com.welteren.gcd10000.activity;

import android.content.Intent;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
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
    public void setUp() throws Exception {
        CameraStandIn.start();
        TestSupport.connect(DID);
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
        final Monitor monitor = (Monitor) controller.get().findViewById(R.id.monitor_view);
        TestSupport.waitFor(() -> monitor.getLastYuv() != null);
        controller.pause().stop().destroy();
    }
}
