package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.standin.CameraStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Local mode: cameras kept in the phone's database, opened from the login screen's local-device button. */
@RunWith(RobolectricTestRunner.class)
public class LocalModeJobsTest {

    @Before
    public void setUp() {
        TestSupport.startStandIns();
        phoneOnWifi("ECAP_001A2B020001");
    }

    /** The phone's Wi-Fi: joined to ssid, with an address on this machine. */
    private static void phoneOnWifi(String ssid) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // The address and netmask go into the shadow's DhcpInfo, so app code that calls
        // WifiManager.getDhcpInfo reads these values.
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x00ffffff;
        shadowOf(wm).setDhcpInfo(dhcp);
        // The SSID lives on the WifiInfo that getConnectionInfo returns, which is where screens
        // read the current network name.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        wm.setWifiEnabled(true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is set too, so a check through either WifiManager or ConnectivityManager
        // sees a connected Wi-Fi network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Reaches the screen the way a user does: sets up LoginActivity, clicks the local-device
     * button, asserts the started intent targets MainLocalActivity, and builds that activity from
     * the same intent. The main looper is then idled so work posted during setup runs before the
     * test reads views. The controller is returned so a test can pause and resume the screen.
     */
    private ActivityController<MainLocalActivity> openLocal() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        TestSupport.nextTap();
        login.findViewById(R.id.tv_local_device).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainLocalActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainLocalActivity> c = Robolectric.buildActivity(MainLocalActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** A camera of the stand-in that no other test uses. */
    private static String newCamera() {
        // nanoTime modulo 1,000,000 keeps six digits, zero-padded; for example a nanoTime ending
        // in 1234567 gives 234567 and the ID "EZWYZL-234567-LOCAL".
        String did = String.format("EZWYZL-%06d-LOCAL", (int) (System.nanoTime() % 1000000));
        CameraStandIn.addCamera(did);
        return did;
    }

    private static void store(String did, String name) {
        // Stores user "admin" with an empty password at this machine's address; the wrong-password
        // test uses the same shape with "wrong", and only that one shows the password error.
        DBManager.addDevice(RuntimeEnvironment.getApplication(), new DeviceVO("-1", did, name, "admin", "", "127.0.0.1"));
    }

    private static ListView deviceList(MainLocalActivity a) {
        return (ListView) a.findViewById(R.id.lv_device_info);
    }

    /** The list row showing name, laid out, or null. */
    private static View row(MainLocalActivity a, String name) {
        ListView list = deviceList(a);
        // Robolectric does not lay views out on its own, so the list is measured and laid out at
        // 480 by 2000 px to make it create child rows from its adapter; only rows that fit in that
        // height can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Header views have no tv_device_name, so the null check skips them.
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_device_name);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Null lets waitFor conditions and assertNull treat a missing row as not shown.
        return null;
    }

    private static String status(View row) {
        // This text shows the row's state: the tests compare it with device_online, device_offline
        // and pwd_error.
        return ((TextView) row.findViewById(R.id.tv_offline_text)).getText().toString();
    }

    private static String didOf(String name) {
        // Returns the first entry in the FList singleton with this name, or null when none has it.
        for (DeviceVO vo : FList.getInstance().list()) {
            if (name.equals(vo.getName())) {
                return vo.getDid();
            }
        }
        return null;
    }

    /** Waits until the row of name shows online (connected and checked over P2P). */
    private static View online(final MainLocalActivity a, final String name) throws Exception {
        final String text = a.getString(R.string.device_online);
        // Both the shown row and the model must agree: the row text reads online and the FList
        // entry's getValidPwd is 2. The row is looked up again on each poll because the list
        // rebuilds its children.
        TestSupport.waitFor(() -> row(a, name) != null && text.equals(status(row(a, name)))
                && FList.getInstance().getDeviceVOById(didOf(name)).getValidPwd() == 2);
        return row(a, name);
    }

    /** Pulls the device list down, as a user asks for a new search. */
    private static void pull(ListView list) {
        // A drag from y 5 to y 600 (595 px) down the list, with all three events sharing one
        // timestamp.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    /** The next screen that host started is cls, and it opens (then closes again). */
    private static void opens(android.app.Activity host, Class<? extends android.app.Activity> cls) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // screen. The screen is then built from that same intent and closed, which checks that its
        // setup runs.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        TestSupport.close(Robolectric.buildActivity(cls, next).setup());
    }

    @After
    public void closeWindows() {
        // Runs after every test so windows left open do not reach the next one.
        TestSupport.closeWindows();
    }

    @Test
    public void storedCamerasListWithTheirStatusOverP2p() throws Exception {
        String did = newCamera();
        store(did, "porch");
        store("EZWYZL-999999-NONEX", "gone");
        MainLocalActivity a = openLocal().get();
        View row = online(a, "porch");
        TestSupport.waitFor(() -> a.getString(R.string.device_offline).equals(status(row(a, "gone"))));
        // The empty-list placeholder is hidden once stored cameras fill the list.
        assertEquals(View.GONE, a.findViewById(R.id.ll_nothing_device).getVisibility());
    }

    @Test
    public void cameraFoundOnItsHotspotIsAddedByItself() throws Exception {
        MainLocalActivity a = openLocal().get();
        // No camera is stored yet, so the placeholder shows at first.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_nothing_device).getVisibility());
        // the search of the opening only counts what it finds; pulling the list searches again
        TestSupport.waitFor(() -> a.findViewById(R.id.ll_discover_device).getVisibility() == View.VISIBLE);
        pull(deviceList(a));
        TestSupport.waitFor(() -> FList.getInstance().size() > 0);
        DeviceVO found = FList.getInstance().get(0);
        // The name given to the found camera is characters 7 to 12 of its DID; for
        // "EZWYZL-123456-LOCAL" that is "123456".
        assertEquals(found.getDid().substring(7, 13), found.getName());
        assertTrue(row(a, found.getName()) != null);
        boolean stored = false;
        // A query with a null DID, also used below to read back every stored device; the loop ORs
        // the matches, so any row with the found DID passes.
        for (DeviceVO vo : DBManager.findDevices(a, new DeviceVO("-1", null))) {
            stored |= found.getDid().equals(vo.getDid());
        }
        assertTrue(stored);
    }

    @Test
    public void addMenuStoresTheCameraOnThePhone() throws Exception {
        String did = newCamera();
        ActivityController<MainLocalActivity> c = openLocal();
        MainLocalActivity a = c.get();
        TestSupport.nextTap();
        // The right-hand button opens a dialog; DeviceJobs.inDialog finds the add entry inside it.
        a.findViewById(R.id.right_operate).performClick();
        TestSupport.nextTap();
        DeviceJobs.inDialog(R.id.ll_add_device).performClick();
        DeviceSelectAddActivity select = Robolectric.buildActivity(DeviceSelectAddActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        TestSupport.nextTap();
        select.findViewById(R.id.ll_manually_add).performClick();
        DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.et_device_id)).setText(did);
        ((EditText) add.findViewById(R.id.et_device_name)).setText("garden");
        ((EditText) add.findViewById(R.id.et_device_username)).setText("admin");
        TestSupport.nextTap();
        add.findViewById(R.id.btn_submit).performClick();
        // The screen finishing means the submit was accepted.
        assertTrue(add.isFinishing());
        assertEquals("garden", DBManager.findDevices(a, new DeviceVO("-1", did)).get(0).getName());

        // The new camera only shows after the main screen is paused and resumed; the test relies
        // on resume to reload the list and connect.
        c.pause().resume();
        online(a, "garden");
    }

    @Test
    public void rowEditRenamesTheStoredCamera() throws Exception {
        String did = newCamera();
        store(did, "hall");
        MainLocalActivity a = openLocal().get();
        TestSupport.nextTap();
        // The modify icon is taken from the row only once it is online.
        online(a, "hall").findViewById(R.id.iv_device_modify).performClick();
        DeviceAddActivity edit = Robolectric.buildActivity(DeviceAddActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // The edit screen opens with the stored DID filled in.
        assertEquals(did, ((EditText) edit.findViewById(R.id.et_device_id)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_device_name)).setText("stairs");
        TestSupport.nextTap();
        edit.findViewById(R.id.btn_submit).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("stairs", DBManager.findDevices(a, new DeviceVO("-1", did)).get(0).getName());
        // Polled because the list updates after the edit screen's write, not at the same moment.
        TestSupport.waitFor(() -> row(a, "stairs") != null);
    }

    @Test
    public void rowDeleteRemovesTheCameraAndDisconnects() throws Exception {
        String did = newCamera();
        store(did, "shed");
        MainLocalActivity a = openLocal().get();
        TestSupport.nextTap();
        online(a, "shed").findViewById(R.id.iv_device_delete).performClick();
        // A status of zero or more means a P2P session to this camera exists before the delete is
        // confirmed; after confirming it must drop below zero.
        assertTrue(P2PNewDev.getInstance().checkDevStatus(did) >= 0);
        TestSupport.nextTap();
        DeviceJobs.inDialog(R.id.btn_ok).performClick();
        // Idling runs the posted list update before the row and placeholder are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(a, "shed"));
        assertTrue(DBManager.findDevices(a, new DeviceVO("-1", did)).isEmpty());
        assertTrue(P2PNewDev.getInstance().checkDevStatus(did) < 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_nothing_device).getVisibility());
    }

    @Test
    public void apButtonSetsTheCameraWifiThenShowsItComingOnline() throws Exception {
        String did = newCamera();
        store(did, "attic");
        MainLocalActivity a = openLocal().get();
        TestSupport.nextTap();
        View ap = online(a, "attic").findViewById(R.id.iv_device_ap);
        // The AP icon shows on this online row.
        assertEquals(View.VISIBLE, ap.getVisibility());
        ap.performClick();
        DeviceWifiActivity wifi = Robolectric.buildActivity(DeviceWifiActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        final ListView aps = (ListView) wifi.findViewById(R.id.lv_wifi_list);
        TestSupport.waitFor(() -> aps.getAdapter().getCount() == 3
                && wifi.getString(R.string.wifi_get_info_success).equals(ShadowToast.getTextOfLatestToast()));
        // getView builds the first row directly from the adapter, without layout, just to read its
        // SSID.
        View first = aps.getAdapter().getView(0, null, aps);
        assertEquals("standin-ap-1", ((TextView) first.findViewById(R.id.tv_ssid)).getText().toString());
        TestSupport.nextTap();
        // Clicking an access point opens a password dialog, filled in and confirmed below.
        aps.performItemClick(first, 0, 0);
        ((EditText) DeviceJobs.inDialog(R.id.et_wifi_pwd)).setText("garden-net");
        TestSupport.nextTap();
        DeviceJobs.inDialog(R.id.btn_ok).performClick();
        TestSupport.waitFor(() -> wifi.getString(R.string.wifi_set_info_success).equals(ShadowToast.getTextOfLatestToast()));
        // After the camera takes the new network, the phone joins that network too; only then does
        // the Wi-Fi screen start the status screen.
        phoneOnWifi("standin-ap-1");
        // peekNextStartedActivity does not remove the intent, so getNextStartedActivity below
        // still finds it.
        TestSupport.waitFor(() -> shadowOf(wifi).peekNextStartedActivity() != null);

        DeviceWifiStatusActivity status = Robolectric.buildActivity(DeviceWifiStatusActivity.class,
                shadowOf(wifi).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> status.getString(R.string.device_connect_success).equals(
                ((TextView) status.findViewById(R.id.tv_content)).getText().toString()));
        TestSupport.nextTap();
        status.findViewById(R.id.btn_enter_home).performClick();
        // Leaving through the home button returns the camera's DID as the result under "DID".
        assertEquals(did, shadowOf(status).getResultIntent().getStringExtra("DID"));
    }

    @Test
    public void cameraFoundOnAnotherWifiIsOnlyOffered() throws Exception {
        // On a network whose name lacks the ECAP_ prefix, a found camera must not be stored.
        phoneOnWifi("HomeNet");
        MainLocalActivity a = openLocal().get();
        TestSupport.waitFor(() -> a.findViewById(R.id.ll_discover_device).getVisibility() == View.VISIBLE);
        pull(deviceList(a));
        final long end = System.currentTimeMillis() + 5000;
        // The condition only turns true once 5 s of wall time have passed, so this is a fixed wait
        // that gives the search time to finish.
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        // Header rows are subtracted, so zero means no camera rows were added.
        assertEquals(0, deviceList(a).getAdapter().getCount() - deviceList(a).getHeaderViewsCount());
        assertTrue(DBManager.findDevices(a, new DeviceVO("-1", null)).isEmpty());
        TestSupport.nextTap();
        a.findViewById(R.id.ll_discover_device).performClick();
        Intent offer = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceListDIDActivity.class.getName(), offer.getComponent().getClassName());
        // The banner passes the found cameras as the serializable "deviceList" extra; its size
        // must match the count in the banner text.
        int offered = ((java.util.List<?>) offer.getSerializableExtra("deviceList")).size();
        assertTrue(offered > 0);
        assertEquals(a.getString(R.string.discover_device, offered),
                ((TextView) a.findViewById(R.id.tv_discover_device)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsOnTheRowAndKeepsTheViewerShut() throws Exception {
        String did = newCamera();
        DBManager.addDevice(RuntimeEnvironment.getApplication(), new DeviceVO("-1", did, "cellar", "admin", "wrong", "127.0.0.1"));
        MainLocalActivity a = openLocal().get();
        TestSupport.waitFor(() -> row(a, "cellar") != null && a.getString(R.string.pwd_error).equals(status(row(a, "cellar"))));
        TestSupport.nextTap();
        row(a, "cellar").findViewById(R.id.ll_all_operate).performClick();
        assertEquals(a.getString(R.string.pwd_error), ShadowToast.getTextOfLatestToast());
        // No screen starts: the click only shows the password toast.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void addingAStoredCameraAgainIsRefused() throws Exception {
        String did = newCamera();
        store(did, "loft");
        // The returned controller is not kept; only the opening itself is needed here.
        openLocal();
        DeviceAddActivity add = Robolectric.setupActivity(DeviceAddActivity.class);
        ((EditText) add.findViewById(R.id.et_device_id)).setText(did);
        ((EditText) add.findViewById(R.id.et_device_username)).setText("admin");
        TestSupport.nextTap();
        add.findViewById(R.id.btn_submit).performClick();
        // device_exists is formatted with an empty argument, and the stored row count stays at
        // one.
        assertEquals(add.getString(R.string.device_exists, ""), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DBManager.findDevices(add, new DeviceVO("-1", did)).size());
    }

    @Test
    public void rowOpensViewerSettingsAlbumAndPlayback() throws Exception {
        String did = newCamera();
        store(did, "yard");
        // An empty file under the camera's image folder, recorded in the database, gives the album
        // tab one entry for this camera.
        File shot = new File(Utils.getImageOrVideoPath(RuntimeEnvironment.getApplication(), "Image", did) + "yard.jpg");
        shot.getParentFile().mkdirs();
        new FileOutputStream(shot).close();
        DBManager.addFileInfo(RuntimeEnvironment.getApplication(), new FileVO(did, shot.getPath(), 0));
        MainLocalActivity a = openLocal().get();
        View row = online(a, "yard");
        TestSupport.nextTap();
        // The row's whole area opens the device info screen, and the settings icon opens the
        // settings screen.
        row.findViewById(R.id.ll_all_operate).performClick();
        opens(a, DeviceInfoActivity.class);
        TestSupport.nextTap();
        row.findViewById(R.id.iv_device_set).performClick();
        opens(a, DeviceSetActivity.class);

        // Tabs are switched through onTabClick, then the looper is idled so the tab's content
        // loads.
        a.onTabClick(a.findViewById(R.id.ll_tab_album));
        shadowOf(Looper.getMainLooper()).idle();
        final ListView albums = (ListView) a.findViewById(R.id.lv_album_device);
        // Polled because the album list loads asynchronously, while the playback list below is
        // checked at once.
        TestSupport.waitFor(() -> albums.getAdapter().getCount() == 1);
        TestSupport.nextTap();
        // performItemClick is given a null view and only needs the position.
        albums.performItemClick(null, 0, 0);
        opens(a, AlbumActivity.class);

        a.onTabClick(a.findViewById(R.id.ll_tab_video));
        shadowOf(Looper.getMainLooper()).idle();
        ListView playbacks = (ListView) a.findViewById(R.id.lv_playback_device);
        assertEquals(1, playbacks.getAdapter().getCount());
        TestSupport.nextTap();
        playbacks.performItemClick(null, 0, 0);
        opens(a, PlaybackActivity.class);
    }

    @Test
    public void myTabShowsOnlyTheRowsWithoutAccount() throws Exception {
        MainLocalActivity a = openLocal().get();
        a.onTabClick(a.findViewById(R.id.ll_tab_my));
        shadowOf(Looper.getMainLooper()).idle();
        // In local mode, the account, demo, logout and message rows of the My tab are hidden.
        for (int id : new int[] { R.id.ll_account_set, R.id.ll_demo_center, R.id.ll_logout, R.id.ll_push_message }) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        // isShown also needs every parent to be visible, unlike the getVisibility checks above.
        assertTrue(a.findViewById(R.id.ll_about_us).isShown() && a.findViewById(R.id.ll_app_upgrade).isShown());
        TestSupport.nextTap();
        a.findViewById(R.id.ll_about_us).performClick();
        opens(a, AboutUsActivity.class);
        TestSupport.nextTap();
        a.findViewById(R.id.ll_app_upgrade).performClick();
        opens(a, APPUpgradeActivity.class);
    }

    @Test
    public void backDisconnectsEveryCamera() throws Exception {
        String one = newCamera();
        String two = newCamera();
        store(one, "front");
        store(two, "rear");
        MainLocalActivity a = openLocal().get();
        online(a, "front");
        online(a, "rear");
        // A single back key-down finishes the screen.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        // Disconnecting runs after finishing, so the test polls until both sessions are gone and
        // FList is empty.
        TestSupport.waitFor(() -> P2PNewDev.getInstance().checkDevStatus(one) < 0
                && P2PNewDev.getInstance().checkDevStatus(two) < 0 && FList.getInstance().size() == 0);
    }
}
