/*
 * Drives the Home screen's device list through MainActivity, using accounts from TestSupport.logIn
 * and devices registered with DeviceJobs.addOnServer, and reads each row's status back through
 * DeviceJobs.status. Every test opens Home through openHome, which keeps the controller in main so
 * tearDown can close it and any windows left open. cameraTime asks a camera for its clock through
 * DevicesManage and takes the answer from a broadcast, so a test can compare the clock before and
 * after Home opens. The tests cover online and offline rows, a refused stored password,
 * pull-to-refresh, and the LAN discovery banner leading on to DeviceListDIDActivity and
 * DeviceAddActivity.
 */
package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The Home tab's device list: the account's cameras with their P2P status, refreshed on demand. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListJobsTest {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Set by openHome; tearDown hands it to TestSupport.closeMain even when a test fails before
     * Home opens, so it may still be null there.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // Home is closed first, then whatever windows remain.
        TestSupport.closeMain(main);
        TestSupport.closeWindows();
    }

    private ListView openHome() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Rows sit below the list's header views, so tests start indexing at
        // getHeaderViewsCount().
        return (ListView) main.get().findViewById(R.id.lv_device_info);
    }

    /** The camera's clock as the app reads it over P2P. */
    private static Calendar cameraTime(Context context, String did) throws Exception {
        // The receiver writes on delivery and the waitFor condition reads, so the value passes
        // through an AtomicReference.
        final AtomicReference<Calendar> time = new AtomicReference<Calendar>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                time.set((Calendar) intent.getSerializableExtra("time"));
            }
        };
        // Registered before the request goes out, so a quick answer is not missed.
        context.registerReceiver(r, new IntentFilter("com.welteren.gcd10000.RET_GET_DEVICETIME"));
        DevicesManage.getInstance().getDeviceSysTime(did);
        TestSupport.waitFor(() -> time.get() != null);
        // Unregistered each time because cameraTime is called again on every poll of a waitFor
        // condition, and receivers would otherwise pile up.
        context.unregisterReceiver(r);
        return time.get();
    }

    @Test
    public void listShowsOnlineAndOfflineCamerasAndSetsAClockThatIsDaysOff() throws Exception {
        String account = TestSupport.logIn();
        // A camera made by DeviceJobs.newCamera shows online; the second DID is registered without
        // ever being created that way and is expected to show offline.
        String did = DeviceJobs.newCamera();
        DeviceJobs.addOnServer(account, did, "", "Door");
        DeviceJobs.addOnServer(account, "EZWYZP-999998-NONEX", "", "Gone");
        TestSupport.connect(did);
        // Sets the camera's clock three days back before Home is opened.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -3);
        DevicesManage.getInstance().setDeviceSysTime(did, past);
        Context app = RuntimeEnvironment.getApplication();
        // Sends a fresh clock query on each poll until the camera reports more than two days
        // behind: three days is 259,200,000 ms, which is above 2 * DAY = 172,800,000 ms.
        TestSupport.waitFor(() -> System.currentTimeMillis() - cameraTime(app, did).getTimeInMillis() > 2 * DAY);

        ListView list = openHome();
        Context context = main.get();
        // Both rows are checked in one condition, so either status may arrive first.
        TestSupport.waitFor(() -> context.getString(R.string.device_online).equals(DeviceJobs.status(list, "Door"))
                && context.getString(R.string.device_offline).equals(DeviceJobs.status(list, "Gone")));
        // After Home opens, the camera's clock must come within 60,000 ms (one minute) of the
        // phone's, so the list has set the clock that was days off.
        TestSupport.waitFor(() -> Math.abs(cameraTime(context, did).getTimeInMillis()
                - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void cameraRefusingTheStoredPasswordShowsAsLockedAndDoesNotOpen() throws Exception {
        String account = TestSupport.logIn();
        // The stored password is one the camera does not accept.
        DeviceJobs.addOnServer(account, DeviceJobs.newCamera(), "not-its-password", "Locked");
        ListView list = openHome();
        TestSupport.waitFor(() -> main.get().getString(R.string.pwd_error).equals(DeviceJobs.status(list, "Locked")));
        // With one device registered, the first row after the headers is "Locked"; the adapter
        // builds a fresh row view for it.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Called before each click, because the screens ignore taps closer than 500 ms to the last
        // one.
        TestSupport.nextTap();
        row.findViewById(R.id.ll_all_operate).performClick();
        // The tap only shows the pwd_error toast and starts no screen.
        assertEquals(main.get().getString(R.string.pwd_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void pullingTheListDownShowsACameraAddedElsewhere() throws Exception {
        String account = TestSupport.logIn();
        DeviceJobs.addOnServer(account, DeviceJobs.newCamera(), "", "Hall");
        ListView list = openHome();
        TestSupport.waitFor(() -> DeviceJobs.status(list, "Hall") != null);
        // Yard is added on the server only after the list has loaded Hall.
        DeviceJobs.addOnServer(account, DeviceJobs.newCamera(), "", "Yard");
        // Four seconds of main-looper time pass with no user action, and Yard must still be
        // missing, so the list does not pick it up on its own in that time.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertNull(DeviceJobs.status(list, "Yard"));

        // All three events share down and event time t; together they drag from y 10 to y 800, a
        // pull down on the list.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 800, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 800, 0));
        TestSupport.waitFor(() -> main.get().getString(R.string.device_online).equals(DeviceJobs.status(list, "Yard")));
    }

    @Test
    public void bannerCountsCamerasFoundOnTheLanAndOpensTheirList() throws Exception {
        TestSupport.logIn();
        openHome();
        View banner = main.get().findViewById(R.id.ll_discover_device);
        // The banner only becomes visible once LAN discovery has found a camera.
        TestSupport.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        TextView text = (TextView) main.get().findViewById(R.id.tv_discover_device);

        TestSupport.nextTap();
        banner.performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DeviceListDIDActivity.class.getName(), next.getComponent().getClassName());
        Activity found = Robolectric.buildActivity(DeviceListDIDActivity.class, next).setup().get();
        ListView lan = (ListView) found.findViewById(R.id.lv_device_list);
        // The banner text is discover_device formatted with the LAN screen's entry count, so the
        // two screens must agree on how many cameras were found.
        assertEquals(main.get().getString(R.string.discover_device, lan.getAdapter().getCount()), text.getText().toString());
        TestSupport.nextTap();
        // Tapping the first LAN entry must open DeviceAddActivity with that entry's DID in the
        // "DID" extra.
        lan.performItemClick(null, 0, 0);
        Intent add = shadowOf(found).getNextStartedActivity();
        assertEquals(DeviceAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(((DeviceVO) lan.getAdapter().getItem(0)).getDid(), add.getStringExtra("DID"));
    }
}
