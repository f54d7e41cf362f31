/*
 * Runs DeviceMoreActivity on a recorder of four channels added to CameraStandIn and connected in
 * setUp, then disconnected in tearDown. The single test reads the activity's package-visible
 * fields (channelTotal, openStreamMap, monitors, channelCurSelected) to wait for every channel's
 * stream, selects channel 2 by touch, records a video on it and then starts remote playback. The
 * recording is checked on disk in the DID's Video folder and in DBManager. Leaving for
 * PlaybackActivity must remove every channel's entry from P2PNewDev's location list.
 */
package com.welteren.gcd10000.activity;

import static com.welteren.gcd10000.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/** The recorder view: one window per channel of the recorder, each with its own stream and recording. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMoreActivityTest {
    /** Its own recorder of 4 channels, as the album folder outlives a test. */
    private static final String DID = "EZWYZN-000078-MOREV";

    /**
     * CameraStandIn must be running and hold the recorder before TestSupport.connect is called.
     */
    @Before
    public void setUp() throws Exception {
        CameraStandIn.start();
        CameraStandIn.addRecorder(DID, 4);
        TestSupport.connect(DID);
    }

    @After
    public void tearDown() {
        // Drops the connection so the next test starts without it.
        DevicesManage.getInstance().disconnectDevice(DID);
        TestSupport.closeWindows();
    }

    @Test
    public void everyChannelStreamsAndTheSelectedOneRecordsAndOpensPlayback() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceMoreActivity.class);
        intent.putExtra("DID", DID);
        intent.putExtra("name", "Recorder");
        intent.putExtra("username", "admin");
        intent.putExtra("password", "");
        // DID, name and credentials reach the screen only through these intent extras.
        ActivityController<DeviceMoreActivity> controller = Robolectric.buildActivity(DeviceMoreActivity.class, intent).setup();
        final DeviceMoreActivity activity = controller.get();
        // The count is filled in after connecting and must match the 4 passed to addRecorder.
        waitFor(() -> activity.channelTotal == 4);
        for (int ch = 0; ch < 4; ch++) {
            // The lambda needs an effectively final copy of the loop variable.
            final int c = ch;
            // Each channel needs its stream flag set and at least one decoded frame.
            waitFor(() -> Boolean.TRUE.equals(activity.openStreamMap.get(c)) && activity.monitors.get(c).getLastYuv() != null);
        }
        long now = SystemClock.uptimeMillis();
        // A single touch down on monitor 2 selects that channel.
        activity.monitors.get(2).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(2, activity.channelCurSelected);

        // record the selected channel from its button: the file is listed in the album
        Thread.sleep(600);
        // The 600 ms pause clears the 500 ms tap guard; this first click starts recording.
        assertTrue(activity.findViewById(R.id.iv_album_video).performClick());
        final String videoDir = Utils.getImageOrVideoPath(activity, "Video", DID);
        // Waits for exactly one .mp4 of nonzero length in the DID's Video folder, listed with the
        // same 1 that the FileVO query below uses.
        waitFor(() -> Utils.getImageOrVideoPath(videoDir, 1, ".mp4").size() == 1
                && new File(Utils.getImageOrVideoPath(videoDir, 1, ".mp4").get(0)).length() > 0);
        Thread.sleep(600);
        // The second click stops recording, and the database is expected to hold exactly one entry
        // right after it.
        assertTrue(activity.findViewById(R.id.iv_album_video).performClick());
        // Queried from 0 up to Integer.MAX_VALUE, so no entry is left out.
        List<FileVO> videos = DBManager.findBatchFileInfo(activity, new FileVO(DID, 1), 0, Integer.MAX_VALUE);
        assertEquals(1, videos.size());
        assertTrue(new File(videos.get(0).getPath()).length() > 0);

        // remote playback from this channel: every stream closes and the playback screen opens
        Thread.sleep(600);
        assertTrue(activity.findViewById(R.id.ll_remote_playback).performClick());
        waitFor(activity::isFinishing);
        assertEquals(PlaybackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        for (int ch = 0; ch < 4; ch++) {
            // Location keys are DID, underscore, channel, e.g. "EZWYZN-000078-MOREV_3" for channel
            // 3.
            assertFalse(P2PNewDev.getInstance().m_locationList.contains(DID + "_" + ch));
        }
        TestSupport.close(controller);
    }
}
