package com.welteren.gcd10000.activity;

import static com.welteren.gcd10000.TestSupport.waitFor;

import android.content.Intent;

import com.welteren.gcd10000.TestSupport;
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

/** The recorder view: one window per channel of the recorder, each with its own stream. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMoreActivityTest {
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
