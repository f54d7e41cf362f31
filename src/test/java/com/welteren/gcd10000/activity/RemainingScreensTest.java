/*
 * Covers group creation, group listing, editing and deleting, the demo centre, the settings
 * screen, two web pages, the GL test screen and four screens opened directly. Every screen is
 * opened through open, which records its ActivityController so tearDown can pause, stop and
 * destroy it. Demo cameras registered with ErpServer are recorded the same way, so tearDown
 * removes them. State that outlives a test is reset in tearDown: the object_logo session value,
 * known devices and open windows. Settings that a test changes itself are restored in finally
 * blocks.
 */
package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.egl.ECGL2Jni;
import com.welteren.egl.ECGLSurfaceView;
import com.welteren.egl.test.Activity.FillTriangleActivity;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.adapter.GroupAdapter;
import com.welteren.gcd10000.adapter.GroupColumnAdapter;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.module.activity.WebViewActivity;
import com.welteren.standin.CameraStandIn;
import com.welteren.standin.ErpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screens reached only under a setting the code reads, or by nothing: groups, the demo centre, the
 * settings screen, the web pages, the GL test screen and the screens of other versions.
 */
@RunWith(RobolectricTestRunner.class)
public class RemainingScreensTest {
    /**
     * Controllers of the screens opened in this test, in opening order, so tearDown can close them
     * from last to first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    /**
     * IDs of demo cameras this test registered with ErpServer, removed again in tearDown.
     */
    private final List<String> demos = new ArrayList<String>();

    @After
    public void tearDown() {
        // Closes in reverse order, so a screen opened from another one is destroyed before the
        // screen that opened it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        for (String did : demos) {
            ErpServer.removeDemo(did);
        }
        TestSupport.forgetDevices();
        // Puts object_logo back to "P6S". The demo-centre test changes it, and the login screen's
        // demo-centre button opens a different screen depending on this value.
        SessionManager.getInstance().putValue(RuntimeEnvironment.getApplication(), "object_logo", "P6S");
        TestSupport.closeWindows();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume. The controller is kept so tearDown can finish the
        // lifecycle.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static void toast(int id) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(id);
        // Polls because the toast may be posted after the tap returns. A toast with any other text
        // never ends the wait.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static JSONArray groupsOnServer(String account) throws Exception {
        // Reads the groups the server holds for the account, in the order findGroup returns them,
        // so tests can check what a screen saved.
        return TestSupport.post("group/findGroup", new JSONObject().put("sn", ErpConstants.WELTEREN_APPKEY)
                .put("account", account)).getJSONArray("data");
    }

    /** A tap on a view of a freshly bound row (the adapters bind their listeners in getView). */
    private static void tapRow(GridView grid, int position, int id) throws Exception {
        // A null convertView makes getView build a new row each time, so the tap works even though
        // the grid is never laid out.
        AccountJobsTest.tap(grid.getAdapter().getView(position, null, grid).findViewById(id));
    }

    @Test
    public void groupIsMadeOfTheChosenCameraChannelsOnTheServer() throws Exception {
        String account = TestSupport.logIn();
        String did = DeviceJobs.newCamera();
        DeviceVO cam = new DeviceVO("1", did, "Porch", "admin", "", null);
        // The camera is put in FList, connected and added on the server under the alias Porch
        // before GroupAddActivity opens.
        FList.getInstance().put(cam);
        TestSupport.connect(did);
        DeviceJobs.addOnServer(account, did, "", "Porch");

        GroupAddActivity add = open(GroupAddActivity.class, new Intent());
        GridView grid = (GridView) add.findViewById(R.id.gv_list_grid);
        // Waits until the grid has rows before tapping, since the rows appear after the screen
        // opens.
        TestSupport.waitFor(() -> grid.getAdapter().getCount() > 0);
        // Saving with an empty name is refused with group_name_isnull. Saving with a name but no
        // channel ticked is refused with device_channel_isnull.
        AccountJobsTest.tap(add.findViewById(R.id.right_operate));
        assertEquals(add.getString(R.string.group_name_isnull), ShadowToast.getTextOfLatestToast());
        AccountJobsTest.type(add, R.id.et_group_name, "Front");
        AccountJobsTest.tap(add.findViewById(R.id.right_operate));
        assertEquals(add.getString(R.string.device_channel_isnull), ShadowToast.getTextOfLatestToast());

        // Ticking the first channel lets the save go through, and the screen then finishes.
        tapRow(grid, 0, R.id.iv_option_check);
        AccountJobsTest.tap(add.findViewById(R.id.right_operate));
        toast(R.string.add_group_success);
        assertTrue(add.isFinishing());
        // The saved group holds one member: the camera on channel "0", with an alias built from
        // the device alias and the channel, "Porch-Cam1".
        JSONObject group = groupsOnServer(account).getJSONObject(0);
        assertEquals("Front", group.getString("name"));
        JSONObject member = group.getJSONArray("devices").getJSONObject(0);
        assertEquals(did, member.getString("did"));
        assertEquals("0", member.getString("channel"));
        assertEquals("Porch-Cam1", member.getString("alias"));
    }

    /** The groups HomeFragment loads (initGroup, which nothing calls) once the account's two cameras are online. */
    @SuppressWarnings("unchecked")
    private static List<GroupVO> homeGroups(HomeFragment home) throws Exception {
        // Waits until FList holds exactly two devices and every one reports isOnline 1. The null
        // check avoids unboxing a status that is not set yet.
        TestSupport.waitFor(() -> {
            for (DeviceVO d : FList.getInstance().list()) {
                if (d.getIsOnline() == null || d.getIsOnline() != 1) {
                    return false;
                }
            }
            return FList.getInstance().size() == 2;
        });
        // initGroup and groups are private, so they are reached by reflection. The returned list
        // is the same object the fragment fills, and it is polled until it holds both groups.
        Method initGroup = HomeFragment.class.getDeclaredMethod("initGroup");
        initGroup.setAccessible(true);
        initGroup.invoke(home);
        Field f = HomeFragment.class.getDeclaredField("groups");
        f.setAccessible(true);
        List<GroupVO> groups = (List<GroupVO>) f.get(home);
        TestSupport.waitFor(() -> groups.size() == 2);
        return groups;
    }

    /** Two groups made on the server, as another phone of the account would: Solo (one camera) and Pair. */
    private static void groupsOf(String account, String one, String two) throws Exception {
        // Both groups reuse member a, so Solo holds Gate only and Pair holds Gate and Yard, each
        // on channel "0".
        JSONObject a = new JSONObject().put("did", one).put("channel", "0").put("alias", "Gate");
        JSONObject b = new JSONObject().put("did", two).put("channel", "0").put("alias", "Yard");
        TestSupport.post("group/addGroup", new JSONObject().put("sn", ErpConstants.WELTEREN_APPKEY)
                .put("account", account).put("name", "Solo").put("devices", new JSONArray().put(a)));
        TestSupport.post("group/addGroup", new JSONObject().put("sn", ErpConstants.WELTEREN_APPKEY)
                .put("account", account).put("name", "Pair").put("devices", new JSONArray().put(a).put(b)));
    }

    @Test
    public void groupListOpensEditsAndDeletesGroups() throws Exception {
        String account = TestSupport.logIn();
        String one = DeviceJobs.newCamera(), two = DeviceJobs.newCamera();
        DeviceJobs.addOnServer(account, one, "", "Gate");
        DeviceJobs.addOnServer(account, two, "", "Yard");
        groupsOf(account, one, two);
        // The private homeFragment field is read so the test can load groups and build adapters
        // around the fragment MainActivity created.
        MainActivity main = open(MainActivity.class, new Intent());
        Field field = MainActivity.class.getDeclaredField("homeFragment");
        field.setAccessible(true);
        HomeFragment home = (HomeFragment) field.get(main);
        List<GroupVO> groups = homeGroups(home);
        // The adapters are bound to a GridView made here rather than one on screen, and tapRow
        // drives their rows directly.
        GroupAdapter adapter = new GroupAdapter(main, home, groups);
        GridView parent = new GridView(main);
        parent.setAdapter(adapter);

        // Row 0 is Solo. Tapping its image opens DeviceInfoActivity for its one camera, with DID
        // and channel passed as extras.
        tapRow(parent, 0, R.id.iv_device_img);
        Intent single = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceInfoActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(one, single.getStringExtra("DID"));
        assertEquals("0", single.getStringExtra("channel"));

        // Row 1 is Pair. Its more-camera view opens GroupMoreActivity, which must hold two entries
        // in openStreamMap with no value false.
        tapRow(parent, 1, R.id.ll_more_camera);
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupMoreActivity.class.getName(), more.getComponent().getClassName());
        GroupMoreActivity live = open(GroupMoreActivity.class, more);
        TestSupport.waitFor(() -> live.openStreamMap.size() == 2 && !live.openStreamMap.containsValue(false));
        // Closed here and taken out of opened, so tearDown does not destroy it a second time.
        TestSupport.close(opened.remove(opened.size() - 1));

        // Pair's modify button opens GroupAddActivity with both channels listed and the first one
        // already ticked.
        tapRow(parent, 1, R.id.iv_device_modify);
        Intent edit = shadowOf(main).getNextStartedActivity();
        GroupAddActivity modify = open(GroupAddActivity.class, edit);
        GridView grid = (GridView) modify.findViewById(R.id.gv_list_grid);
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 2);
        // Waits a further second, drains the main looper and checks the count again, so a late
        // second load that added rows would fail here.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_option_check).isSelected());
        AccountJobsTest.type(modify, R.id.et_group_name, "Both");
        // Unticking row 0 and renaming leave the group as "Both" with one channel. The server's
        // group at index 1 is checked because Pair was added second.
        tapRow(grid, 0, R.id.iv_option_check);
        AccountJobsTest.tap(modify.findViewById(R.id.right_operate));
        toast(R.string.modify_group_success);
        JSONObject renamed = groupsOnServer(account).getJSONObject(1);
        assertEquals("Both", renamed.getString("name"));
        assertEquals(1, renamed.getJSONArray("devices").length());

        // The delete button on row 0 of GroupColumnAdapter asks for confirmation. Confirming
        // removes Solo, which leaves only Both on the server.
        GridView column = new GridView(main);
        column.setAdapter(new GroupColumnAdapter(main, home, groups));
        tapRow(column, 0, R.id.iv_device_delete);
        AccountJobsTest.tap(DeviceJobs.inDialog(R.id.btn_ok));
        TestSupport.waitFor(() -> groupsOnServer(account).length() == 1);
        assertEquals("Both", groupsOnServer(account).getJSONObject(0).getString("name"));
    }

    /** A demo camera of the vendor's: on the camera stand-in with a strong password, listed by the server. */
    private String demoCamera(String type, String alias) throws Exception {
        // Builds a unique ID from the type letter and a six-digit number: the nanoTime remainder
        // plus 100000. For example, a remainder of 23456 gives "EZWYZP-123456-DEMOS" for type P.
        String did = String.format("EZWYZ%s-%06d-DEMOS", type, (int) (System.nanoTime() % 900000) + 100000);
        CameraStandIn.addCamera(did);
        Application app = RuntimeEnvironment.getApplication();
        AtomicBoolean changed = new AtomicBoolean();
        // Records whether the latest password-change broadcast was for this camera. A broadcast
        // for another DID sets the flag back to false, so the wait only ends on this camera's
        // broadcast.
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed.set(did.equals(intent.getStringExtra("DID")));
            }
        };
        app.registerReceiver(r, new IntentFilter("com.welteren.gcd10000.RET_MODIFY_PWD"));
        TestSupport.connect(did);
        // Changes the camera's password from empty to "Demo1234" over a live connection, waits for
        // the broadcast, then unregisters the receiver and disconnects.
        DevicesManage.getInstance().modifyPwd(did, "admin", "", "Demo1234");
        TestSupport.waitFor(changed::get);
        app.unregisterReceiver(r);
        DevicesManage.getInstance().disconnectDevice(did);
        // Lists the camera as a demo with the same credentials and a play count of 7, which the
        // demo list later shows.
        ErpServer.addDemo(did, "admin", "Demo1234", alias, 7);
        demos.add(did);
        return did;
    }

    private static View row(ListView list, String alias) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (alias.equals(((TextView) row.findViewById(R.id.tv_device_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + alias);
    }

    private static Intent tapDemo(Activity demo, View view) throws Exception {
        AccountJobsTest.tap(view);
        Intent next = shadowOf(demo).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void demoCentreListsTheVendorsCamerasAndOpensEachInItsViewer() throws Exception {
        TestSupport.startStandIns();
        String ipc = demoCamera("P", "Shop"), nvr = demoCamera("N", "Office"), fish = demoCamera("Q", "Lobby");
        // This camera keeps its empty password while the server lists it with "Stale123" and a
        // play count of 0, so opening it must fail.
        String stale = String.format("EZWYZP-%06d-DEMOX", (int) (System.nanoTime() % 900000) + 100000);
        CameraStandIn.addCamera(stale);
        ErpServer.addDemo(stale, "admin", "Stale123", "Attic", 0);
        demos.add(stale);
        Application app = RuntimeEnvironment.getApplication();
        // With this object_logo value, the login screen's demo-centre button opens
        // DemoCenterActivity. tearDown restores the default.
        SessionManager.getInstance().putValue(app, "object_logo", "AnShiCloud");
        LoginActivity login = open(LoginActivity.class, new Intent());
        AccountJobsTest.tap(login.findViewById(R.id.ll_demo_center));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DemoCenterActivity.class.getName(), next.getComponent().getClassName());

        DemoCenterActivity demo = open(DemoCenterActivity.class, next);
        ListView list = (ListView) demo.findViewById(R.id.lv_device_info);
        // The expected online text is the device string followed by the online string.
        String online = app.getString(R.string.device) + app.getString(R.string.online);
        // Waits until all four demos are listed and every row has validPwd set, so each password
        // check has finished.
        TestSupport.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                DeviceVO vo = (DeviceVO) list.getAdapter().getItem(i);
                if (vo.getValidPwd() == null) {
                    return false;
                }
            }
            return list.getAdapter().getCount() == 4;
        });
        // row finds rows by alias, building each one afresh. The Shop row must show online and a
        // play count of 7.
        View shop = row(list, "Shop");
        assertEquals(online, ((TextView) shop.findViewById(R.id.tv_offline_text)).getText().toString());
        assertEquals(app.getString(R.string.play_count, 7), ((TextView) shop.findViewById(R.id.tv_play_count)).getText().toString());

        // The Attic row's password is wrong, so tapping it shows pwd_error and starts nothing.
        AccountJobsTest.tap(row(list, "Attic").findViewById(R.id.iv_device_img));
        assertEquals(app.getString(R.string.pwd_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(demo).getNextStartedActivity());

        // Each demo type opens its own viewer. The P camera opens DeviceDemoInfoActivity with DID
        // and password extras, the N camera opens DeviceDemoMoreActivity, and the Q camera opens
        // DeviceInfo3DActivity from either its name or its 3D image.
        Intent info = tapDemo(demo, shop.findViewById(R.id.iv_device_img));
        assertEquals(DeviceDemoInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(ipc, info.getStringExtra("DID"));
        assertEquals("Demo1234", info.getStringExtra("password"));
        Intent more = tapDemo(demo, row(list, "Office").findViewById(R.id.tv_device_name));
        assertEquals(DeviceDemoMoreActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(nvr, more.getStringExtra("DID"));
        Intent round = tapDemo(demo, row(list, "Lobby").findViewById(R.id.tv_device_name));
        assertEquals(DeviceInfo3DActivity.class.getName(), round.getComponent().getClassName());
        Intent image = tapDemo(demo, row(list, "Lobby").findViewById(R.id.iv_device_img_3d));
        assertEquals(DeviceInfo3DActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(fish, image.getStringExtra("DID"));
        // Only the first two viewers are then opened, each built from the Intent the list
        // produced, and each must stay open.
        for (Intent viewer : new Intent[] { info, more }) {
            @SuppressWarnings("unchecked")
            Activity a = open((Class<Activity>) Class.forName(viewer.getComponent().getClassName()), viewer);
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void setScreenStoresAlarmArmingAndTheDecoderChoice() throws Exception {
        TestSupport.logIn();
        Application app = RuntimeEnvironment.getApplication();
        SetActivity set = open(SetActivity.class, new Intent());
        View alarm = set.findViewById(R.id.iv_alarm_set);
        // Alarm arming starts selected after login. One tap turns it off, shows the off toast and
        // stores isAlarm false in the session row for the logged-in USER_ID. A second tap stores
        // true again.
        assertTrue(alarm.isSelected());
        AccountJobsTest.tap(alarm);
        assertFalse(alarm.isSelected());
        assertEquals(app.getString(R.string.off), ShadowToast.getTextOfLatestToast());
        SessionVO session = DBManager.findSession(app, new SessionVO());
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString("USER_ID", ""), session.getUserId());
        assertFalse(session.getIsAlarm());
        AccountJobsTest.tap(alarm);
        assertTrue(DBManager.findSession(app, new SessionVO()).getIsAlarm());

        // isStartMcodec is static, so its value is kept here and restored in finally; otherwise
        // the flip would carry into later tests in the same JVM.
        boolean before = ConstantsCore.isStartMcodec;
        try {
            View codec = set.findViewById(R.id.iv_mcodec_set);
            AccountJobsTest.tap(codec);
            // A tap flips the flag and the button's selected state together.
            assertEquals(!before, ConstantsCore.isStartMcodec);
            assertEquals(!before, codec.isSelected());
        } finally {
            ConstantsCore.isStartMcodec = before;
        }

        // With isLocal set, a newly opened settings screen hides the alarm row. commit writes
        // before the screen reads the value, and the key is removed in finally.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isLocal", true).commit();
        try {
            SetActivity local = open(SetActivity.class, new Intent());
            assertEquals(View.GONE, local.findViewById(R.id.ll_alarm_set).getVisibility());
        } finally {
            PreferenceManager.getDefaultSharedPreferences(app).edit().remove("isLocal").commit();
        }
    }

    @Test
    public void webPagesLoadTheirUrlThroughTheServerSetting() throws Exception {
        TestSupport.startStandIns();
        // The server base the app is pointed at, read from the ErpServer.BASE_PROPERTY system
        // property.
        String base = System.getProperty(ErpServer.BASE_PROPERTY);
        LoginActivity login = open(LoginActivity.class, new Intent());
        // Under the default object_logo, the demo-centre button opens WebVideoActivity. That
        // screen loads the base URL with a trailing slash and titles itself demo_center.
        AccountJobsTest.tap(login.findViewById(R.id.ll_demo_center));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebVideoActivity.class.getName(), next.getComponent().getClassName());
        WebVideoActivity video = open(WebVideoActivity.class, next);
        assertEquals(base + "/", shadowOf((WebView) video.findViewById(R.id.video_webview)).getLastLoadedUrl());
        assertEquals(video.getString(R.string.demo_center),
                ((TextView) video.findViewById(R.id.tv_page_title)).getText().toString());

        Intent page = new Intent().putExtra("url", "http://www.mall.example/wap/index.html").putExtra("title", "Mall");
        WebViewActivity web = open(WebViewActivity.class, page);
        assertEquals(base + "/wap/index.html", shadowOf((WebView) web.findViewById(R.id.video_webview)).getLastLoadedUrl());
        assertEquals("Mall", ((TextView) web.findViewById(R.id.tv_page_title)).getText().toString());
    }

    @Test
    public void glTestScreenHandsTheChosenModelToTheRenderer() throws Exception {
        // The normal model starts selected. Choosing another model button moves the selection and
        // passes the model type to ECGLSurfaceView, and the degree buttons set the degree the same
        // way.
        FillTriangleActivity gl = open(FillTriangleActivity.class, new Intent());
        ECGLSurfaceView view = (ECGLSurfaceView) gl.findViewById(R.id.gl_view);
        Button normal = (Button) gl.findViewById(R.id.btn_normal_model);
        Button bowl = (Button) gl.findViewById(R.id.btn_bowl_model);
        assertTrue(normal.isSelected());
        bowl.performClick();
        assertTrue(bowl.isSelected());
        assertFalse(normal.isSelected());
        assertEquals(ECGL2Jni.MODEL_TYPE_MODEL.MODEL_TYPE_MODEL_BOWL, view.getiModelType());
        gl.findViewById(R.id.btn_degree_180_model).performClick();
        assertEquals(ECGL2Jni.MODEL_TYPE_DEGREE.MODE_TYPE_DEGREE_180, view.getiModelDegree());
        normal.performClick();
        assertEquals(ECGL2Jni.MODEL_TYPE_MODEL.MODEL_TYPE_MODEL_NORMAL, view.getiModelType());
    }

    @Test
    public void screensOfOtherVersionsOpen() throws Exception {
        TestSupport.startStandIns();
        // Each screen is opened with an empty Intent and must not finish itself during setup.
        Class<?>[] screens = { AlbumActivity_History.class, DeviceAddLocalActivity.class,
                DeviceSoundWaveActivity.class, DeviceWifiHotspotActivity.class };
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity a = open((Class<Activity>) screen, new Intent());
            assertFalse(screen.getName(), a.isFinishing());
        }
        // One of these screens shows wifi_not_connect, and the wait ends once that toast is the
        // latest.
        toast(R.string.wifi_not_connect);
    }
}
