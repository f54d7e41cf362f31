/*
 * Walks the LAN-scan and sound-wave add flows from Home's "+" menu to the add screen, then checks
 * that the camera appears on the account's server list. phoneOnWifi makes the shadow WifiManager
 * report an SSID and DHCP info before any screen reads them. Every screen built through open is
 * recorded, so tearDown can destroy it along with Home and clear FList. Two further tests check
 * the Wi-Fi password rules and the older sound-wave screen.
 */
package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.WiFiVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.standin.CameraStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding a camera found on the LAN: by a LAN scan, or after handing it the Wi-Fi by sound wave. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLanAddJobsTest {
    /**
     * Set only by fromAddMenu, so it is null in tests that open screens directly, which is why
     * tearDown checks it.
     */
    private ActivityController<MainActivity> main;


    /**
     * Controllers of the screens built by open, in opening order; tearDown destroys each one.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    @After
    public void tearDown() {
        // Runs each screen through pause, stop and destroy, so its teardown code runs before the
        // next test.
        for (ActivityController<? extends Activity> c : opened) {
            c.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        // Clears the shared device list, so cameras found or added here do not stay in the
        // singleton.
        FList.getInstance().clear();
        TestSupport.closeWindows();
    }

    /** Opens Home and taps an entry of its "+" menu; returns the screen that entry starts. */
    private Intent fromAddMenu(int entry) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.nextTap();
        main.get().findViewById(R.id.right_operate).performClick();
        TestSupport.nextTap();
        DeviceJobs.inDialog(entry).performClick();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /**
     * Sets the connected SSID and an empty DhcpInfo; the sound-wave flow expects this SSID in the
     * load screen's intent.
     */
    private static void phoneOnWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
    }

    /**
     * True when the server's list for the account holds an entry with this did.
     */
    private static boolean listed(String account, String did) throws Exception {
        JSONArray devices = DeviceJobs.onServer(account);
        for (int i = 0; i < devices.length(); i++) {
            if (did.equals(devices.getJSONObject(i).getString("did"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cameraPickedFromTheLanScanIsAdded() throws Exception {
        String account = TestSupport.logIn();
        phoneOnWifi("home-net");
        Activity scan = open(DeviceLANScanActivity.class, fromAddMenu(R.id.ll_lan_scan));
        ListView found = (ListView) scan.findViewById(R.id.lv_lan_scan);
        // Waits until the scan has listed at least one camera, then takes the first one's DID.
        TestSupport.waitFor(() -> found.getAdapter().getCount() > 0);
        String did = ((DeviceVO) found.getAdapter().getItem(0)).getDid();
        TestSupport.nextTap();
        // Clicks position 0 with a null view; the add screen it starts must carry lan=1 and the
        // picked DID.
        found.performItemClick(null, 0, 0);
        Intent addIntent = shadowOf(scan).getNextStartedActivity();
        assertEquals(1, addIntent.getIntExtra("lan", 0));
        Activity add = open(DeviceAddActivity.class, addIntent);
        assertEquals(did, ((EditText) add.findViewById(R.id.et_device_id)).getText().toString());
        TestSupport.nextTap();
        add.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(add::isFinishing);
        assertTrue(listed(account, did));
    }

    @Test
    public void cameraThatHeardTheWifiBySoundIsFoundAndAdded() throws Exception {
        String account = TestSupport.logIn();
        phoneOnWifi("home-net");
        Activity sound = open(DeviceSoundAddActivity.class, fromAddMenu(R.id.ll_sound_wave));
        TestSupport.nextTap();
        sound.findViewById(R.id.btn_next).performClick();
        // Next on the intro screen starts the Wi-Fi screen; "wifi-pass1" passes the password rules
        // tested below.
        Activity wifi = open(DeviceSoundWiFiActivity.class, shadowOf(sound).getNextStartedActivity());
        ((EditText) wifi.findViewById(R.id.et_pwd)).setText("wifi-pass1");
        TestSupport.nextTap();
        wifi.findViewById(R.id.btn_next).performClick();
        Intent loadIntent = shadowOf(wifi).getNextStartedActivity();
        assertEquals("home-net", loadIntent.getStringExtra("SSID"));
        Activity load = open(DeviceSoundLoadActivity.class, loadIntent);
        TestSupport.nextTap();
        load.findViewById(R.id.btn_next).performClick();
        Intent addIntent = DeviceJobs.started(DeviceAddActivity.class);
        assertEquals(CameraStandIn.DEFAULT_DID, addIntent.getStringExtra("DID"));
        Activity add = open(DeviceAddActivity.class, addIntent);
        TestSupport.nextTap();
        add.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(add::isFinishing);
        assertTrue(listed(account, CameraStandIn.DEFAULT_DID));
        // Handing the add screen's OK result back to the load screen makes it set result code 302.
        shadowOf(load).receiveResult(addIntent, Activity.RESULT_OK, null);
        assertEquals(302, shadowOf(load).getResultCode());
    }

    @Test
    public void soundWaveNeedsAWifiPasswordOfEightCharactersWithoutQuotes() throws Exception {
        phoneOnWifi("home-net");
        Activity wifi = open(DeviceSoundWiFiActivity.class, null);
        // Each row pairs a refused password (empty, too short, containing a quote) with the toast
        // it must produce.
        String[][] cases = {
                {"", wifi.getString(R.string.device_pwd_valid)},
                {"short", wifi.getString(R.string.wifi_pwd_length)},
                {"it's-my-wifi", wifi.getString(R.string.wifi_format_error)},
        };
        for (String[] c : cases) {
            ((EditText) wifi.findViewById(R.id.et_pwd)).setText(c[0]);
            TestSupport.nextTap();
            wifi.findViewById(R.id.btn_next).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // Peeks rather than takes, so nothing is removed from the queue between cases and any
            // started screen would stay visible.
            assertFalse(shadowOf(wifi).peekNextStartedActivity() != null);
        }
    }

    @Test
    public void olderSoundWaveScreenSendsTheNetworkPickedFromTheScanAndStopsWhenLeft() throws Exception {
        phoneOnWifi("home-net");
        ScanResult cafe = new ScanResult();
        cafe.SSID = "cafe-net";
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(cafe));
        ActivityController<DeviceSoundWaveActivity> controller = Robolectric.buildActivity(DeviceSoundWaveActivity.class).setup();
        DeviceSoundWaveActivity wave = controller.get();
        // The dialog lists the scanned networks; position 0 is cafe-net from setScanResults,
        // picked instead of the connected home-net.
        wave.wifiDialog();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_wifi_list)).performItemClick(null, 0, 0);
        ((EditText) wave.findViewById(R.id.et_pwd)).setText("wifi-pass1");
        TestSupport.nextTap();
        wave.findViewById(R.id.btn_submit).performClick();
        // Runs the work posted by the submit, after which cafe-net must be stored in the Wi-Fi
        // table.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DBManager.findWifi(wave, new WiFiVO("cafe-net")) != null);
        controller.pause().stop().destroy();
        // After destroy, the clock is advanced 31 seconds so any delayed work runs; the search
        // flag must be off afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(wave.isOpenSearch);
    }
}
