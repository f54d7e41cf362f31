/*
 * Drives the playback screens against CameraStandIn and the ErpServer. signIn registers a new
 * account on the server, adds the cameras to it and writes the preferences the app reads at start;
 * openFromTab then opens the main screen, switches to the playback tab, taps the camera's row and
 * returns the started intent. The tests follow the camera's side through CameraStandIn.playback:
 * its text starts with the playing date and time and ends with " paused" or a speed such as "
 * x2.0", and it is null when nothing plays. Other tests cover refusing an offline camera, a day
 * without records, a recorder's channel popup, Monitor3D dropping frames, and reused
 * PlaybackAdapter rows.
 */
package com.welteren.gcd10000.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.activity.MainActivity;
import com.welteren.gcd10000.activity.Playback3DActivity;
import com.welteren.gcd10000.activity.PlaybackActivity;
import com.welteren.gcd10000.adapter.PlaybackAdapter;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.device.custom.Monitor3D;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.standin.CameraStandIn;
import com.welteren.standin.ErpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Playback tab: a camera's recordings on its card, by day, played with pause, seek, speed and close. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * One counter for the whole JVM, seeded from nanoTime modulo 90000 (0 to 89999). Each id or
     * account takes the next value, so none repeats within a run.
     */
    private static final AtomicInteger serial = new AtomicInteger((int) (System.nanoTime() % 90000));
    private String did;

    /** A camera on the stand-in that no other test uses; type "P", or "Q" for a fisheye. */
    static String newCamera(char type) {
        // 100000 plus the serial fills the six digits; for example, serial 12346 with type 'P'
        // gives "EZWYZP-112346-ALBUM".
        String id = String.format("EZWYZ%c-%06d-ALBUM", type, 100000 + serial.incrementAndGet());
        CameraStandIn.addCamera(id);
        return id;
    }

    /** A new account on the vendor server that owns the cameras, signed in as LoginActivity leaves it. */
    static void signIn(String... dids) throws Exception {
        TestSupport.startStandIns();
        // The account name comes from the same counter, for example "album12347".
        String account = "album" + serial.incrementAndGet();
        get("terminal/register/" + ErpServer.DEFAULT_APPKEY + "?account=" + account + "&pwd=Secret123&email="
                + URLEncoder.encode(account + "@example.com", "UTF-8"));
        // Each camera is added with user admin and an empty password. substring(7, 13) takes the
        // six digits, so "EZWYZP-112346-ALBUM" gets the alias "Cam112346".
        for (String id : dids) {
            get("userDevice/addDevice?sn=" + ErpServer.DEFAULT_APPKEY + "&account=" + account + "&did=" + id
                    + "&username=admin&pwd=&alias=Cam" + id.substring(7, 13));
        }
        // commit writes synchronously, so the account is stored before the test builds
        // MainActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_ID", account).putString("account", account).putString("password", "Secret123").commit();
    }

    private static void get(String call) throws Exception {
        // The base URL is read from the system property named by ErpServer.BASE_PROPERTY. Any
        // status other than 200 fails the test, and the stream is closed once the request is done.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(ErpServer.BASE_PROPERTY) + "/p6s/api/mgr/"
                + call).openConnection();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    @Before
    public void setUp() throws Exception {
        // Every test gets a new camera. Tests that use other devices leave it unconnected, and
        // tearDown disconnects it in every case.
        did = newCamera('P');
    }

    @After
    public void tearDown() {
        DevicesManage.getInstance().disconnectDevice(did);
        TestSupport.closeWindows();
    }

    /** The camera's row of the playback tab tapped once the camera is online; returns the screen it starts. */
    private static Intent openFromTab(String did) throws Exception {
        MainActivity main = AlbumJobsTest.openMain(did);
        main.findViewById(R.id.ll_tab_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = (ListView) main.findViewById(R.id.lv_playback_device);
        TestSupport.nextTap();
        shadowOf(devices).performItemClick(AlbumJobsTest.row(devices, did));
        return shadowOf(main).getNextStartedActivity();
    }

    private static String date(Calendar c) {
        return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** The calendar's position of a day of the month it shows. */
    private static int position(GridView grid, int day) {
        // The grid starts with cells before the "1" cell, so the day's position is offset from
        // that cell; with "1" at position 3, day 15 is at 17.
        int first = 0;
        while (!"1".equals(grid.getAdapter().getItem(first))) {
            first++;
        }
        return first + day - 1;
    }

    private static boolean marked(GridView grid, int day) {
        // Builds a fresh cell with no view to reuse; days with records are shown in bold.
        View cell = grid.getAdapter().getView(position(grid, day), null, grid);
        return ((TextView) cell.findViewById(R.id.tvtext)).getTypeface() == Typeface.DEFAULT_BOLD;
    }

    private static void pick(GridView grid, int day) {
        int p = position(grid, day);
        // The position is also passed as the item id.
        grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, p);
    }

    private static void drag(View v, float from, float to) {
        // Only DOWN at x=from and UP at x=to, both at y=10, with no move events between them.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void dayPickedInTheCalendarPlaysAndIsPausedSeekedSpedUpAndClosed() throws Exception {
        signIn(did);
        Intent next = openFromTab(did);
        assertEquals(PlaybackActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, next).setup();
        PlaybackActivity activity = controller.get();
        // today's record (the camera records all day) plays from its start
        TestSupport.waitFor(() -> CameraStandIn.playback(did) != null);

        Calendar day = Calendar.getInstance();
        // Steps back one day unless today is the 1st, so the picked day stays in the month the
        // calendar shows.
        if (day.get(Calendar.DAY_OF_MONTH) > 1) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        activity.findViewById(R.id.tv_date_time).performClick();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
        // Waits until the record days have been marked before picking one.
        TestSupport.waitFor(() -> marked(grid, day.get(Calendar.DAY_OF_MONTH)));
        pick(grid, day.get(Calendar.DAY_OF_MONTH));
        // The picked day plays from its 00:00.
        TestSupport.waitFor(() -> String.valueOf(CameraStandIn.playback(did)).startsWith(date(day) + " 00:00:"));
        View loading = activity.findViewById(R.id.pb_loading);
        TestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
        Monitor monitor = (Monitor) activity.findViewById(R.id.monitor_view);
        // Clears the last frame and waits for a new one, which shows that frames of this playback
        // arrive.
        monitor.setLastYuv(null);
        TestSupport.waitFor(() -> monitor.getLastYuv() != null);

        // iv_ing_play toggles between paused and playing.
        activity.findViewById(R.id.iv_ing_play).performClick();
        TestSupport.waitFor(() -> String.valueOf(CameraStandIn.playback(did)).endsWith(" paused"));
        activity.findViewById(R.id.iv_ing_play).performClick();
        TestSupport.waitFor(() -> !String.valueOf(CameraStandIn.playback(did)).endsWith(" paused"));

        // iv_right_play raises the speed to 2 and shows the toast "x2".
        activity.findViewById(R.id.iv_right_play).performClick();
        TestSupport.waitFor(() -> String.valueOf(CameraStandIn.playback(did)).endsWith(" x2.0"));
        assertEquals("x2", ShadowToast.getTextOfLatestToast());
        // 100 px of the time line are an hour; a seek keeps the speed, a new start would not
        drag(activity.findViewById(R.id.timeLineView), 300, 200);
        // Dragging 100 px to the left, from 300 to 200, moves playback forward one hour, from
        // 00:xx to 01:00.
        TestSupport.waitFor(() -> String.valueOf(CameraStandIn.playback(did)).startsWith(date(day) + " 01:00:"));
        assertTrue(CameraStandIn.playback(did).endsWith(" x2.0"));

        // Paused, then a day picked: that day plays and the button no longer shows paused.
        activity.findViewById(R.id.iv_ing_play).performClick();
        TestSupport.waitFor(() -> String.valueOf(CameraStandIn.playback(did)).endsWith(" paused"));
        Calendar today = Calendar.getInstance();
        activity.findViewById(R.id.tv_date_time).performClick();
        pick((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview), today.get(Calendar.DAY_OF_MONTH));
        TestSupport.waitFor(() -> String.valueOf(CameraStandIn.playback(did)).startsWith(date(today) + " 00:00:")
                && !CameraStandIn.playback(did).endsWith(" paused"));
        // An unselected play button means the button does not show paused.
        assertFalse(activity.findViewById(R.id.iv_ing_play).isSelected());

        controller.pause().stop().destroy();
        // Destroying the activity closes the playback on the camera.
        TestSupport.waitFor(() -> CameraStandIn.playback(did) == null);
    }

    @Test
    public void fisheyeCameraPlaysOnTheFisheyeScreen() throws Exception {
        String fisheye = newCamera('Q');
        signIn(fisheye);
        try {
            Intent next = openFromTab(fisheye);
            // A 'Q' camera opens Playback3DActivity instead of PlaybackActivity.
            assertEquals(Playback3DActivity.class.getName(), next.getComponent().getClassName());
            ActivityController<Playback3DActivity> controller = Robolectric.buildActivity(Playback3DActivity.class, next).setup();
            TestSupport.waitFor(() -> CameraStandIn.playback(fisheye) != null);
            View loading = controller.get().findViewById(R.id.pb_loading);
            TestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
            TestSupport.close(controller);
            TestSupport.waitFor(() -> CameraStandIn.playback(fisheye) == null);
        } finally {
            // tearDown only disconnects did, so this camera is disconnected here.
            DevicesManage.getInstance().disconnectDevice(fisheye);
        }
    }

    @Test
    public void offlineCameraDoesNotOpen() throws Exception {
        // This id is put on the account but never added to CameraStandIn, so it cannot come
        // online.
        String absent = String.format("EZWYZP-%06d-NOCAM", 100000 + serial.incrementAndGet());
        signIn(absent);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the server's device list includes the camera, even though it stays offline.
        TestSupport.waitFor(() -> FList.getInstance().getDeviceVOById(absent) != null);
        main.findViewById(R.id.ll_tab_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.nextTap();
        ListView devices = (ListView) main.findViewById(R.id.lv_playback_device);
        shadowOf(devices).performItemClick(AlbumJobsTest.row(devices, absent));
        assertEquals(main.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
        // The tap only shows the device_offline toast and starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void dayWithoutRecordsIsNotMarkedAndPlaysNothing() throws Exception {
        TestSupport.startStandIns();
        // Connects directly, without an account, and opens PlaybackActivity with the DID extra.
        TestSupport.connect(did);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class);
        intent.putExtra("DID", did);
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        PlaybackActivity activity = controller.get();
        TestSupport.waitFor(() -> CameraStandIn.playback(did) != null);

        // the camera keeps three days of records
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // After the 5th, day 1 lies outside the three recorded days; otherwise today+5, at most
        // 10, lies in the future of the same month. For example, today 3 gives 8, and today 20
        // gives 1.
        int empty = today > 5 ? 1 : today + 5;
        activity.findViewById(R.id.tv_date_time).performClick();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
        TestSupport.waitFor(() -> marked(grid, today));
        assertFalse(marked(grid, empty));
        pick(grid, empty);
        View info = activity.findViewById(R.id.tv_play_info);
        // The info text appears, and the camera has no open playback.
        TestSupport.waitFor(() -> info.getVisibility() == View.VISIBLE);
        assertNull(CameraStandIn.playback(did));
        controller.pause().stop().destroy();
    }

    @Test
    public void recordersChannelPickedInThePopupPlaysOnTheMonitor() throws Exception {
        String recorder = String.format("EZWYZN-%06d-ALBUM", 100000 + serial.incrementAndGet());
        // A recorder with four channels on CameraStandIn.
        CameraStandIn.addRecorder(recorder, 4);
        TestSupport.startStandIns();
        DevicesManage.getInstance().checkStatus(recorder);
        try {
            // verification returns false until the recorder is connected, so the test polls it.
            TestSupport.waitFor(() -> DevicesManage.getInstance().verification(recorder, "admin", ""));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class);
            intent.putExtra("DID", recorder);
            ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
            PlaybackActivity activity = controller.get();
            View loading = activity.findViewById(R.id.pb_loading);
            TestSupport.waitFor(() -> CameraStandIn.playback(recorder) != null && loading.getVisibility() == View.GONE);
            TextView channel = (TextView) activity.findViewById(R.id.tv_current_channel);
            // Keeps clicking the channel label until a popup window exists.
            TestSupport.waitFor(() -> {
                channel.performClick();
                return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
            });
            ListView channels = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.lv_protection);
            // One entry per channel.
            assertEquals(4, channels.getAdapter().getCount());
            Monitor monitor = (Monitor) activity.findViewById(R.id.monitor_view);
            shadowOf(channels).performItemClick(2);
            // Labels count from 1, so position 2 is shown as channel 3.
            assertEquals(activity.getString(R.string.channel) + " 3", channel.getText().toString());
            monitor.setLastYuv(null);
            TestSupport.waitFor(() -> monitor.getLastYuv() != null);
            TestSupport.close(controller);
        } finally {
            DevicesManage.getInstance().disconnectDevice(recorder);
        }
    }

    @Test
    public void fisheyeMonitorDropsFramesOnlyWhileAStreamHoldsItsPlayback() throws Exception {
        Monitor3D monitor = new Monitor3D(RuntimeEnvironment.getApplication(), null);
        String dir = RuntimeEnvironment.getApplication().getCacheDir().getPath() + "/";
        // With playback and the stream flag both set, incoming frames are dropped, so there is no
        // picture to save.
        monitor.setPlayback(true);
        monitor.setStreamFlag(true);
        monitor.updateMoreVFrame(did, 0, Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565));
        monitor.updateMoreYUVFrame(did, 0, new byte[6], 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(monitor.saveCutPicture(RuntimeEnvironment.getApplication(), dir, "held.jpg"));
        monitor.setStreamFlag(false);
        // A 2x2 YUV frame takes 2*2*3/2 = 6 bytes. With the flag cleared this frame is kept and
        // the snapshot is saved.
        monitor.updateMoreYUVFrame(did, 0, new byte[6], 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(monitor.saveCutPicture(RuntimeEnvironment.getApplication(), dir, "shown.jpg"));
    }

    @Test
    public void groupRowReusedForASmallerGroupHidesTheThumbnailsItHasNoCameraFor() {
        List<DevListVO> rows = new ArrayList<DevListVO>();
        // Two groups of type 2, with four members and with one member; each group's did is only
        // its member count as text.
        for (int members : new int[] {4, 1}) {
            DevListVO group = new DevListVO();
            group.setDid(String.valueOf(members));
            group.setType(2);
            group.setList(new ArrayList<DevListVO>());
            for (int i = 0; i < members; i++) {
                DevListVO member = new DevListVO();
                member.setDid(did);
                member.setChannel(String.valueOf(i));
                group.getList().add(member);
            }
            rows.add(group);
        }
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        PlaybackAdapter adapter = new PlaybackAdapter(RuntimeEnvironment.getApplication(), rows);
        // Row 0's view is passed back as the reused view for row 1. That row must keep slot 0
        // visible and make slots 1 to 3 invisible.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_device_img0).getVisibility());
        for (int slot : new int[] {R.id.iv_device_img1, R.id.iv_device_img2, R.id.iv_device_img3}) {
            assertEquals(View.INVISIBLE, row.findViewById(slot).getVisibility());
        }
    }
}
