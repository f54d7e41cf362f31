/*
 * Exercises the live viewers DeviceInfoActivity, DeviceInfo3DActivity, DeviceMoreActivity, the
 * demo screens and GroupMoreActivity against cameras that camera() adds to CameraStandIn, connects
 * and records in dids. Helpers open a screen and keep its controller for tearDown, tap with a 600
 * ms pause to clear the screens' tap guard, send raw touches and poll for toasts. Tests read
 * package-visible fields of the activities (bOpenStream, m_monitor, monitors, openStreamMap,
 * isTalk) and ask CameraStandIn what the camera received, such as talk bytes and PTZ commands.
 * tearDown destroys the last opened screen, then Home if one was opened (clearing FList), then
 * disconnects every camera in dids.
 */
package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.egl.ECGL2Jni;
import com.welteren.egl.ECVideoRender;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Live video jobs on the viewers: listen, talk, quality, PTZ, full screen, closing, fisheye, demo and group views. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoJobsTest {
    /**
     * Static, so it keeps counting across the tests of one run; its start comes from
     * System.nanoTime() % 50000, so DIDs differ between runs.
     */
    private static int serial = (int) (System.nanoTime() % 50000);
    /**
     * Every DID made by camera(), each disconnected in tearDown.
     */
    private final List<String> dids = new ArrayList<String>();
    /**
     * Holds only the last screen opened; open overwrites it, so a test that opens a second screen
     * first closes the one before.
     */
    private ActivityController<? extends Activity> controller;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // Destroys the viewer before Home and before the cameras are disconnected.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
            // FList is cleared only when Home was opened.
            FList.getInstance().clear();
        }
        for (String did : dids) {
            DevicesManage.getInstance().disconnectDevice(did);
        }
        TestSupport.closeWindows();
    }

    /** A camera of the given DID type (P plain, N recorder, Q fisheye) on the stand-in, connected as the device list does. */
    private String camera(char type) throws Exception {
        // Pre-increments serial before adding: with serial at 1234 and type 'P' the DID is
        // "EZWYZP-201235-LIVEV".
        final String did = String.format("EZWYZ%c-%06d-LIVEV", type, 200000 + ++serial);
        TestSupport.startStandIns();
        // 'N' gets four channels and every other type one.
        CameraStandIn.addRecorder(did, type == 'N' ? 4 : 1);
        dids.add(did);
        TestSupport.connect(did);
        return did;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // The controller is kept so tearDown or the test can close it.
        controller = c;
        return c.get();
    }

    private static Intent viewer(Class<?> type, String did) {
        // The same extras every viewer reads: DID, name, admin and an empty password.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("DID", did).putExtra("name", "Door")
                .putExtra("username", "admin").putExtra("password", "");
    }

    private DeviceInfoActivity openSingle(String did) throws Exception {
        final DeviceInfoActivity activity = open(DeviceInfoActivity.class, viewer(DeviceInfoActivity.class, did));
        // Open only once the stream flag is set and a frame has been decoded.
        TestSupport.waitFor(() -> activity.bOpenStream && activity.m_monitor.getLastYuv() != null);
        return activity;
    }

    /** Taps a view the way a user does; the screens ignore taps closer than 500 ms to the last one. */
    private static void tap(View v) throws Exception {
        Thread.sleep(600);
        assertTrue(v.performClick());
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // One event at (10, 10) with down and event time both now.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private static void waitForToast(final String text) throws Exception {
        // showedToast matches any toast shown so far, so a later toast does not hide the awaited
        // one.
        TestSupport.waitFor(() -> ShadowToast.showedToast(text));
    }

    /**
     * Waits until the screen's own quality queries are answered (the camera answers in order), so a late
     * answer does not overwrite the quality the user picks next.
     */
    private static void settleQuality(String did) throws Exception {
        // Counts every quality answer, including those the screen asked for itself.
        final AtomicLong answers = new AtomicLong();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.incrementAndGet();
            }
        };
        RuntimeEnvironment.getApplication().registerReceiver(r, new IntentFilter("com.welteren.gcd10000.RET_GET_DEVICEQUALITY"));
        // Asks for channel "0" so at least one answer is certain.
        DevicesManage.getInstance().getDeviceImageQuality(did, "0");
        TestSupport.waitFor(() -> answers.get() > 0);
        // then until no further answer comes
        TestSupport.quiet();
        // Stops counting only after the answers have gone quiet.
        RuntimeEnvironment.getApplication().unregisterReceiver(r);
    }

    /** Taps the row of the device list that shows the name and returns the screen it starts. */
    private Intent tapRow(ListView list, String name) throws Exception {
        // Skips the header views and builds each row through the adapter to read its name.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_device_name)).getText().toString())) {
                tap(row.findViewById(R.id.ll_all_operate));
                // The row's tap starts its viewer from Home, so the intent is read from Home's
                // shadow.
                return shadowOf(main.get()).getNextStartedActivity();
            }
        }
        // A missing row fails the test with its name.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void tappingAnOnlineCameraInTheListOpensTheViewerOfItsType() throws Exception {
        String account = TestSupport.logIn();
        // One camera of each type, each on its own DID.
        final String ipc = camera('P'), nvr = camera('N'), eye = camera('Q');
        DevicesManage.getInstance().modifyPwd(eye, "admin", "", "Eye12345"); // a weak one opens the password page first
        DeviceJobs.addOnServer(account, ipc, "", "Door");
        DeviceJobs.addOnServer(account, nvr, "", "Recorder");
        // The server holds the password just set on the camera, so the Hall row opens the fisheye
        // viewer itself.
        DeviceJobs.addOnServer(account, eye, "Eye12345", "Hall");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView list = (ListView) main.get().findViewById(R.id.lv_device_info);
        final String online = main.get().getString(R.string.device_online);
        // All three rows must be online before any is tapped.
        TestSupport.waitFor(() -> online.equals(DeviceJobs.status(list, "Door"))
                && online.equals(DeviceJobs.status(list, "Recorder")) && online.equals(DeviceJobs.status(list, "Hall")));

        assertEquals(DeviceMoreActivity.class.getName(), tapRow(list, "Recorder").getComponent().getClassName());
        assertEquals(DeviceInfo3DActivity.class.getName(), tapRow(list, "Hall").getComponent().getClassName());
        Intent door = tapRow(list, "Door");
        assertEquals(ipc, door.getStringExtra("DID"));
        final DeviceInfoActivity activity = open(DeviceInfoActivity.class, door);
        // The plain camera's viewer must actually stream, not just open.
        TestSupport.waitFor(() -> activity.bOpenStream && activity.m_monitor.getLastYuv() != null);
    }

    @Test
    public void listenPlaysTheCamerasSoundUntilTurnedOff() throws Exception {
        final AtomicLong played = new AtomicLong();
        // Counts the bytes written to any AudioTrack; the listener is registered through a static
        // call, so it is removed in finally.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            final DeviceInfoActivity activity = openSingle(camera('P'));
            // The same button turns listening on and, below, off again.
            tap(activity.findViewById(R.id.iv_monitor));
            waitForToast(activity.getString(R.string.open_audio_success));
            TestSupport.waitFor(() -> played.get() > 0);
            tap(activity.findViewById(R.id.iv_monitor));
            waitForToast(activity.getString(R.string.close_audio_success));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    /** On the plain and the fisheye viewer (which waits for the camera's talk replies). */
    @Test
    public void holdingTalkSendsTheMicrophoneToTheCameraUntilReleased() throws Exception {
        // Runs the same steps on both viewers, each with its own camera of the matching type.
        for (Class<? extends LiveViewActivity> type : Arrays.asList(DeviceInfoActivity.class, DeviceInfo3DActivity.class)) {
            final String did = camera(type == DeviceInfoActivity.class ? 'P' : 'Q');
            final LiveViewActivity activity = open(type, viewer(type, did));
            TestSupport.waitFor(() -> activity.bOpenStream);
            View talk = activity.findViewById(R.id.ll_talk);
            // isTalk is checked right after, so pressing sets it without waiting on the camera.
            touch(talk, MotionEvent.ACTION_DOWN);
            assertTrue(activity.isTalk);
            TestSupport.waitFor(() -> CameraStandIn.talkBytes(did) > 0);
            touch(talk, MotionEvent.ACTION_UP);
            assertFalse(activity.isTalk);
            assertFalse(activity.iv_full_talk.isSelected());
            // The first pause lets audio already sent arrive; over the second the byte count must
            // not grow.
            Thread.sleep(500);
            long sent = CameraStandIn.talkBytes(did);
            Thread.sleep(500);
            assertEquals(sent, CameraStandIn.talkBytes(did));
            // Closed and nulled so tearDown does not destroy it again, and the next pass opens a
            // fresh screen.
            TestSupport.close(controller);
            controller = null;
        }
    }

    @Test
    public void choosingHdSwitchesTheCameraToItsLargerPicture() throws Exception {
        String did = camera('P');
        final DeviceInfoActivity activity = openSingle(did);
        // The stream starts at 320 pixels wide.
        assertEquals(320, activity.m_monitor.m_width);
        // Late answers to the screen's own quality queries could otherwise overwrite the choice
        // made below.
        settleQuality(did);
        tap(activity.findViewById(R.id.iv_image_quality));
        // The quality menu is the content of the newest popup window, a ListView.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Clears the 500 ms tap guard left by the tap that opened the menu.
        Thread.sleep(600);
        menu.performItemClick(null, 0, 0);
        String hd = activity.getString(R.string.quality_hd);
        waitForToast(activity.getString(R.string.imagequality_success, hd));
        // HD shows as 640 pixels wide, and the button's label turns to HD.
        TestSupport.waitFor(() -> activity.m_monitor.m_width == 640);
        assertEquals(hd, activity.btn_monitor_quality.getText().toString());
    }

    @Test
    public void zoomAndPresetsReachTheCameraAndTheCruiseDialogListsItsPoints() throws Exception {
        final String did = camera('P');
        DeviceInfoActivity activity = openSingle(did);
        tap(activity.findViewById(R.id.iv_zoom_plus));
        // Each PTZ tap must arrive at the camera as its own command, checked through
        // CameraStandIn.ptzCommand.
        TestSupport.waitFor(() -> "zoomin".equals(CameraStandIn.ptzCommand(did)));
        tap(activity.findViewById(R.id.iv_focus_reduce));
        TestSupport.waitFor(() -> "focus_near".equals(CameraStandIn.ptzCommand(did)));
        ((Spinner) activity.findViewById(R.id.sp_preset)).setSelection(2);
        tap(activity.findViewById(R.id.iv_preset_modify));
        waitForToast(activity.getString(R.string.ptz_preset_update));
        tap(activity.findViewById(R.id.iv_preset_play));
        waitForToast(activity.getString(R.string.ptz_preset_run));

        tap(activity.findViewById(R.id.iv_cruise_modify));
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.btn_add));
        // Adding a point leaves two rows in the dialog, and clearing leaves none.
        assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.ll_all_content)).getChildCount());
        tap(dialog.findViewById(R.id.btn_clear));
        assertEquals(0, ((LinearLayout) dialog.findViewById(R.id.ll_all_content)).getChildCount());
        tap(dialog.findViewById(R.id.btn_close));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fullScreenShowsOnlyThePictureUntilBack() throws Exception {
        DeviceInfoActivity activity = openSingle(camera('P'));
        // Full screen hides the title, shows the full-screen controls and stretches the picture to
        // full height.
        tap(activity.findViewById(R.id.iv_full_screen));
        assertEquals(View.GONE, activity.findViewById(R.id.in_title).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_full_screen_operate).getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.m_monitor.getLayoutParams().height);
        // Back leaves full screen instead of closing the screen.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.in_title).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingTheScreenClosesTheStream() throws Exception {
        String did = camera('P');
        openSingle(did);
        // Streams are listed under DID plus "_0" for channel 0.
        assertTrue(P2PNewDev.getInstance().m_locationList.contains(did + "_0"));
        // Destroying the screen must remove that entry.
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(P2PNewDev.getInstance().m_locationList.contains(did + "_0"));
    }

    @Test
    public void anOfflineCameraShowsItsMessage() throws Exception {
        // This DID is never added to CameraStandIn, so the camera cannot answer.
        String did = "EZWYZP-" + (300000 + ++serial) + "-GONEV";
        final DeviceInfoActivity activity = open(DeviceInfoActivity.class, viewer(DeviceInfoActivity.class, did));
        // A status check makes the screen show device_offline, and no stream opens.
        DevicesManage.getInstance().checkStatus(did);
        waitForToast(activity.getString(R.string.device_offline));
        assertFalse(activity.bOpenStream);
    }

    @Test
    public void fisheyeShowsFramesSwitchesModelsAndTakesSnapshots() throws Exception {
        final String did = camera('Q');
        final DeviceInfo3DActivity activity = open(DeviceInfo3DActivity.class, viewer(DeviceInfo3DActivity.class, did));
        TestSupport.waitFor(() -> activity.bOpenStream);
        tap(activity.findViewById(R.id.iv_model_degree_line));
        // The degree model is read from the static ECVideoRender.iModelDegree.
        assertEquals(ECGL2Jni.MODEL_TYPE_DEGREE.MODE_TYPE_DEGREE_180, ECVideoRender.iModelDegree);
        tap(activity.findViewById(R.id.iv_model_circle));
        // Down, move and up at the same point on the picture.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            touch(activity.m_monitor, action);
        }
        final String saved = activity.getString(R.string.capture_success);
        // Taps again on each poll until the capture_success toast has shown; the count below
        // proves only one snapshot was saved.
        TestSupport.waitFor(() -> {
            tap(activity.findViewById(R.id.ll_cut_photo));
            return ShadowToast.showedToast(saved);
        });
        assertEquals(1, DBManager.findBatchFileInfo(activity, new FileVO(did, 0), 0, Integer.MAX_VALUE).size());
    }

    @Test
    public void recorderSnapshotsAndSwitchesQualityOfTheSelectedChannel() throws Exception {
        final String did = camera('N');
        final DeviceMoreActivity activity = open(DeviceMoreActivity.class, viewer(DeviceMoreActivity.class, did));
        // Waits for four channels and for channel 1's stream and first frame.
        TestSupport.waitFor(() -> activity.channelTotal == 4 && Boolean.TRUE.equals(activity.openStreamMap.get(1))
                && activity.monitors.get(1).getLastYuv() != null);
        // A touch down on monitor 1 selects that channel.
        touch(activity.monitors.get(1), MotionEvent.ACTION_DOWN);
        assertEquals(1, activity.channelCurSelected);
        tap(activity.findViewById(R.id.iv_cut_photo));
        waitForToast(activity.getString(R.string.capture_success));
        // Snapshots are stored under FileVO type 0, as in the fisheye test.
        assertEquals(1, DBManager.findBatchFileInfo(activity, new FileVO(did, 0), 0, Integer.MAX_VALUE).size());

        // Late answers to the screen's own quality queries could otherwise undo the choice below.
        settleQuality(did);
        tap(activity.findViewById(R.id.iv_image_quality));
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Thread.sleep(600);
        // Position 2 in the quality menu, expected to be LD.
        menu.performItemClick(null, 2, 2);
        waitForToast(activity.getString(R.string.imagequality_success, activity.getString(R.string.quality_ld)));
        // Only the selected channel drops to 176 pixels; channel 0 stays at 320.
        TestSupport.waitFor(() -> activity.monitors.get(1).m_width == 176);
        assertEquals(320, activity.monitors.get(0).m_width);
    }

    @Test
    public void demoViewersShowTheDemoCamerasStreams() throws Exception {
        String did = camera('P');
        final DeviceDemoInfoActivity single = open(DeviceDemoInfoActivity.class, viewer(DeviceDemoInfoActivity.class, did));
        TestSupport.waitFor(() -> single.m_monitor.getLastYuv() != null);
        // The single viewer is closed before the multi-channel one replaces it in controller.
        TestSupport.close(controller);
        final DeviceDemoMoreActivity more = open(DeviceDemoMoreActivity.class, viewer(DeviceDemoMoreActivity.class, did));
        TestSupport.waitFor(() -> more.monitors.get(0).getLastYuv() != null);
    }

    @Test
    public void groupViewerShowsEachMembersStreamAndSnapshots() throws Exception {
        String did = camera('P');
        // A group with one member, channel "0" of the camera, logged in as admin with an empty
        // password.
        GroupDeviceVO member = new GroupDeviceVO();
        member.setDid(did);
        member.setChannel("0");
        member.setAlias("Door");
        member.setUsername("admin");
        member.setPwd("");
        GroupVO group = new GroupVO();
        group.setName("Front");
        List<GroupDeviceVO> members = new ArrayList<GroupDeviceVO>();
        members.add(member);
        group.setDevices(members);
        final GroupMoreActivity activity = open(GroupMoreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupMoreActivity.class).putExtra("group", group));
        // Here streams are keyed by DID and channel, e.g. did + "_0", not by channel number as in
        // DeviceMoreActivity.
        TestSupport.waitFor(() -> Boolean.TRUE.equals(activity.openStreamMap.get(did + "_0")));
        final String saved = activity.getString(R.string.capture_success);
        // Taps again on each poll until the capture_success toast has shown; exactly one snapshot
        // must then be stored.
        TestSupport.waitFor(() -> {
            tap(activity.findViewById(R.id.iv_cut_photo));
            return ShadowToast.showedToast(saved);
        });
        assertEquals(1, DBManager.findBatchFileInfo(activity, new FileVO(did, 0), 0, Integer.MAX_VALUE).size());
    }
}
