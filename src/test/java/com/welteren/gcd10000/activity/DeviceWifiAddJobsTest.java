/*
 * Walks the hotspot add flow from Home's add menu through DeviceSelectAddActivity,
 * DeviceListWifiActivity, DeviceAddWiFiActivity and DeviceWifiStatusActivity. phoneOn rewrites the
 * Robolectric shadows of WifiManager and ConnectivityManager to report which network the phone is
 * on. The test calls it wherever a real phone would change networks: home, then the camera's
 * hotspot, then home again. Each screen is built by open, which records its controller so tearDown
 * can pause, stop and destroy them all before forgetting devices and closing windows. The final
 * checks are the camera in FList's local devices, on the server under the account, and answering
 * admin with an empty password.
 */
package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding a camera through its own hotspot: the phone joins it, hands it the home Wi-Fi, and waits till it is online. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWifiAddJobsTest {
    /** The stand-in camera's hotspot; its name carries the camera's Wi-Fi MAC. */
    private static final String CAMERA_AP = "ZWAP_001A2B020001";


    /**
     * Controllers in the order their screens were opened; tearDown destroys them in that order.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> c : opened) {
            c.pause().stop().destroy();
        }
        TestSupport.forgetDevices();
        TestSupport.closeWindows();
    }

    /**
     * A strong signal of -40 dBm, set straight on the ScanResult fields.
     */
    private static ScanResult network(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = -40;
        return r;
    }

    /** What the phone's system reports: the network it is on, and the networks around it. */
    private static void phoneOn(String ssid) {
        // Only the connected SSID changes between calls; the scan list always holds both home-net
        // and CAMERA_AP, and Wi-Fi is always reported connected.
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        // An empty DhcpInfo, so reading DHCP details returns an object rather than nothing.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        shadowOf(wifi).setScanResults(Arrays.asList(network("home-net"), network(CAMERA_AP)));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void cameraGivenTheHomeWifiOverItsHotspotIsAddedAndComesOnline() throws Exception {
        String account = TestSupport.logIn();
        // The phone starts on home-net, which the app later passes on as lanSSID.
        phoneOn("home-net");
        Activity main = open(MainActivity.class, null);
        TestSupport.nextTap();
        // The add entry sits in the dialog this button opens, and is found there through
        // DeviceJobs.inDialog.
        main.findViewById(R.id.right_operate).performClick();
        TestSupport.nextTap();
        DeviceJobs.inDialog(R.id.ll_add_device).performClick();
        // Each next screen is built from the intent the previous one started.
        Activity select = open(DeviceSelectAddActivity.class, shadowOf(main).getNextStartedActivity());
        TestSupport.nextTap();
        select.findViewById(R.id.ll_ap_connect).performClick();
        Activity hotspots = open(DeviceListWifiActivity.class, shadowOf(select).getNextStartedActivity());
        ListView list = (ListView) hotspots.findViewById(R.id.lv_device_list);
        // Of the two scanned networks only one is listed, the camera's hotspot.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);

        TestSupport.nextTap();
        // Tapping it makes the app add a network for the hotspot, which shows up in the configured
        // networks.
        list.performItemClick(null, 0, 0);
        WifiManager wifi = (WifiManager) hotspots.getSystemService(Context.WIFI_SERVICE);
        TestSupport.waitFor(() -> wifi.getConfiguredNetworks().toString().contains(CAMERA_AP));
        // The shadows do not change networks by themselves, so the test reports the phone on the
        // hotspot.
        phoneOn(CAMERA_AP);
        // The configure screen's intent carries the camera's DID and the home SSID recorded before
        // the switch.
        Intent configure = DeviceJobs.started(DeviceAddWiFiActivity.class);
        String did = configure.getStringExtra("DID");
        assertEquals("home-net", configure.getStringExtra("lanSSID"));
        Activity add = open(DeviceAddWiFiActivity.class, configure);
        // The screen reads the camera's Wi-Fi settings, with a success toast and the SSID field
        // prefilled as home-net.
        TestSupport.waitFor(() -> add.getString(R.string.wifi_get_info_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("home-net", ((EditText) add.findViewById(R.id.et_wifi_ssid)).getText().toString());
        ((EditText) add.findViewById(R.id.et_wifi_pwd)).setText("wifi-pass1");
        TestSupport.nextTap();
        add.findViewById(R.id.btn_next).performClick();
        // Sending the home Wi-Fi and password to the camera ends in wifi_set_info_success.
        TestSupport.waitFor(() -> add.getString(R.string.wifi_set_info_success).equals(ShadowToast.getTextOfLatestToast()));

        // Back on the home network, where the camera is expected to appear.
        phoneOn("home-net");
        Intent wait = DeviceJobs.started(DeviceWifiStatusActivity.class);
        // Waits until FList counts the camera as a local device.
        TestSupport.waitFor(() -> FList.getInstance().isLocalDevice(did));
        JSONArray devices = DeviceJobs.onServer(account);
        // The only device under the account must be the new camera.
        assertEquals(did, devices.getJSONObject(0).getString("did"));
        Activity status = open(DeviceWifiStatusActivity.class, wait);
        View enter = status.findViewById(R.id.btn_enter_home);
        // The enter button shows once the status screen reports success.
        TestSupport.waitFor(() -> enter.getVisibility() == View.VISIBLE);
        assertEquals(status.getString(R.string.device_connect_success),
                ((TextView) status.findViewById(R.id.tv_content)).getText().toString());
        assertTrue(DevicesManage.getInstance().verification(did, "admin", ""));
    }
}
