/*
 * Robolectric tests drive a camera's maintenance pages: reboot, alarm sound and light with factory
 * reset, firmware upgrade, and joining Wi-Fi in normal and access-point mode. Several actions end
 * the camera session. Those tests wait for the page's activity to finish, reconnect with
 * connect(did, "") and reopen the page to read the result. Buttons that open a confirmation dialog
 * are answered through confirm(R.id.btn_ok). openWifiPage waits for the RET_GET_WIFI_INFO
 * broadcast before returning, so Wi-Fi assertions see the camera's answer.
 */
package com.welteren.gcd10000.fragment.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.activity.DeviceWifiStatusActivity;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Device pages of a camera's settings: reboot, factory reset with alarm sound and light, firmware upgrade, Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceSettingsTest extends SettingsTestBase {

    /**
     * Runs after every test and closes windows through TestSupport, so none opened by one test
     * remain for the next.
     */
    @After
    public void closeWindows() {
        TestSupport.closeWindows();
    }

    @Test
    public void rebootRestartsTheCameraAndClosesTheSettings() throws Exception {
        String did = "EZWYZP-000401-MAINT";
        DeviceSetActivity set = openSetScreen(onlineDevice(did, ""));
        final RebootResetSetFragment page = openPage(set, R.id.ll_set_reboot_reset);
        // Waits for the address; model and version are then checked without waiting.
        TestSupport.waitFor(() -> "127.0.0.1".equals(text(page, R.id.tv_device_ip)));
        assertEquals("IPC-S1", text(page, R.id.tv_device_model));
        assertEquals("1.0.0", text(page, R.id.tv_device_version));
        click(view(page, R.id.btn_remote_reboot));
        confirm(R.id.btn_ok);
        awaitToast(s(R.string.remote_reboot_success));
        // the camera drops the session and comes back
        TestSupport.waitFor(() -> !DevicesManage.getInstance().verification(did, "admin", ""));
        TestSupport.waitFor(() -> page.getActivity().isFinishing());
        // The settings activity must finish with result code 1 after a reboot.
        assertEquals(1, shadowOf(page.getActivity()).getResultCode());
        // A new connection after the reboot must pass verification with the same empty password.
        connect(did, "");
        assertTrue(DevicesManage.getInstance().verification(did, "admin", ""));
    }

    @Test
    public void alarmSoundAndLightAreReadChangedAndFactoryResetRestoresThem() throws Exception {
        DeviceSetActivity set = openSetScreen(onlineDevice("EZWYZQ-000402-MAINT", ""));
        final RebootResetSetFragment page = openPage(set, R.id.ll_set_reboot_reset);
        // the page reads the alarm sound and the light before the network address
        TestSupport.waitFor(() -> "127.0.0.1".equals(text(page, R.id.tv_device_ip)));
        // The alarm starts on and the light off; each click toasts the new state.
        assertTrue(view(page, R.id.iv_alert_enable).isSelected());
        assertFalse(view(page, R.id.iv_led).isSelected());
        click(view(page, R.id.iv_alert_enable));
        awaitToast(s(R.string.device_alert_close));
        click(view(page, R.id.iv_led));
        awaitToast(s(R.string.device_light_open));
        closePage(page);

        final RebootResetSetFragment again = openPage(set, R.id.ll_set_reboot_reset);
        TestSupport.waitFor(() -> "127.0.0.1".equals(text(again, R.id.tv_device_ip)));
        assertTrue(view(again, R.id.iv_led).isSelected());
        assertFalse(view(again, R.id.iv_alert_enable).isSelected());
        click(view(again, R.id.btn_resume_factory));
        confirm(R.id.btn_ok);
        awaitToast(s(R.string.resume_factory_success));
        // Factory reset finishes the activity. The next open must show the alarm back on and the
        // light off, as at the start.
        assertTrue(again.getActivity().isFinishing());
        closePage(again);

        final RebootResetSetFragment reset = openPage(set, R.id.ll_set_reboot_reset);
        TestSupport.waitFor(() -> "127.0.0.1".equals(text(reset, R.id.tv_device_ip)));
        assertTrue(view(reset, R.id.iv_alert_enable).isSelected());
        assertFalse(view(reset, R.id.iv_led).isSelected());
    }

    @Test
    public void firmwareUpgradeShowsProgressAndTheCameraComesBackWithTheNewVersion() throws Exception {
        String did = "EZWYZQ-000403-MAINT";
        DeviceSetActivity set = openSetScreen(onlineDevice(did, ""));
        final FirmwareUpgradeFragment page = openPage(set, R.id.ll_device_upgrade);
        // The page shows 1.0.1 as the latest version while the camera still runs 1.0.0.
        TestSupport.waitFor(() -> "1.0.1".equals(text(page, R.id.tv_latest_version)));
        assertEquals("1.0.0", text(page, R.id.tv_current_version));
        click(view(page, R.id.btn_upgrade));
        confirm(R.id.btn_ok);
        // Progress reaching 100% is waited for first, then the completion text.
        TestSupport.waitFor(() -> "100%".equals(text(page, R.id.tv_upgrade_rate)));
        TestSupport.waitFor(() -> s(R.string.device_upgrade_complete).equals(text(page, R.id.tv_upgrade_success)));
        closePage(page);

        // The upgrade ends the session, so the test reconnects before reopening the page to read
        // the new current version.
        connect(did, "");
        final FirmwareUpgradeFragment again = openPage(set, R.id.ll_device_upgrade);
        TestSupport.waitFor(() -> "1.0.1".equals(text(again, R.id.tv_current_version)));
        // nothing newer: the upgrade is refused
        click(view(again, R.id.btn_upgrade));
        // With current and latest both 1.0.1, the upgrade button only shows the already-latest
        // message.
        awaitToast(s(R.string.current_latest_version));
    }

    /** Opens the Wi-Fi page and waits until the camera's Wi-Fi info has reached it. */
    private WifiSetFragment openWifiPage(DeviceSetActivity set) throws Exception {
        // A one-element array lets the anonymous receiver increase a count that the enclosing
        // method reads, since a captured local must be effectively final.
        final int[] wifiInfo = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wifiInfo[0]++;
            }
        };
        // Registered before the page opens, so a broadcast sent while it opens is not missed.
        RuntimeEnvironment.getApplication().registerReceiver(receiver, new IntentFilter("com.welteren.gcd10000.RET_GET_WIFI_INFO"));
        try {
            WifiSetFragment page = openPage(set, R.id.ll_set_network);
            TestSupport.waitFor(() -> wifiInfo[0] > 0);
            return page;
        } finally {
            RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
        }
    }

    @Test
    public void wifiNetworkIsListedJoinedAndReadBack() throws Exception {
        String did = "EZWYZP-000404-MAINT";
        DeviceSetActivity set = openSetScreen(onlineDevice(did, ""));
        final WifiSetFragment page = openWifiPage(set);
        // Before the join, the camera reports a wired connection and lists three access points.
        assertEquals(s(R.string.network_type_wire), text(page, R.id.tv_network_type));
        ListView aps = (ListView) view(page, R.id.lv_wifi_list);
        assertEquals(3, aps.getAdapter().getCount());
        Thread.sleep(510);
        // Item 1 is the second access point; its dialog must name standin-ap-2.
        shadowOf(aps).performItemClick(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("standin-ap-2", ((TextView) dialog.findViewById(R.id.tv_wifi_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_wifi_pwd)).setText("short");
        // The password "short" is refused by the dialog with the length message, and wifipass1 is
        // then accepted.
        click(dialog.findViewById(R.id.btn_ok));
        awaitToast(s(R.string.wifi_pwd_length));
        ((EditText) dialog.findViewById(R.id.et_wifi_pwd)).setText("wifipass1");
        click(dialog.findViewById(R.id.btn_ok));
        awaitToast(s(R.string.wifi_set_info_success));
        // the page drops the connection and closes while the camera joins the network
        TestSupport.waitFor(() -> page.getActivity().isFinishing());
        closePage(page);

        connect(did, "");
        final WifiSetFragment again = openWifiPage(set);
        assertEquals(s(R.string.network_type_wireless), text(again, R.id.tv_network_type));
        ListView list = (ListView) view(again, R.id.lv_wifi_list);
        // After the rejoin the type reads wireless, the joined item 1 is marked selected and item
        // 0 is not.
        assertTrue(((APListVO) list.getAdapter().getItem(1)).isSelected());
        assertFalse(((APListVO) list.getAdapter().getItem(0)).isSelected());
    }

    @Test
    public void accessPointModeWifiIsJoinedOverTheLanAndTheStatusPageSeesTheCameraBack() throws Exception {
        String did = "EZWYZP-000405-APMOD";
        DeviceSetActivity set = openSetScreen(onlineDevice(did, ""));
        final WifiSetFragment page = openWifiPage(set);
        click(view(page, R.id.btn_enter_soft_ap));
        confirm(R.id.btn_ok);
        awaitToast(s(R.string.enter_soft_ap_success));
        // Entering AP mode also ends the activity with result code 1.
        assertEquals(1, shadowOf(page.getActivity()).getResultCode());
        // the page lets the connection go, then the device list reconnects
        awaitToast(s(R.string.reconnect_device));
        closePage(page);
        connect(did, "");

        // in AP mode the camera is configured over the LAN; the phone then joins the same network
        final WifiSetFragment ap = openPage(set, R.id.ll_set_network);
        awaitToast(s(R.string.wifi_get_info_success));
        // In AP mode the page hides its Wi-Fi button block.
        assertEquals(android.view.View.GONE, view(ap, R.id.ll_wifi_btn).getVisibility());
        // Shadows make the phone appear connected to Wi-Fi with SSID standin-ap-1 before the join
        // is submitted.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("standin-ap-1");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        Thread.sleep(510);
        shadowOf((ListView) view(ap, R.id.lv_wifi_list)).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_wifi_pwd)).setText("wifipass1");
        click(dialog.findViewById(R.id.btn_ok));
        awaitToast(s(R.string.wifi_set_info_success));
        // peekNextStartedActivity leaves the intent in place, so the wait does not consume it
        // before getNextStartedActivity takes it.
        TestSupport.waitFor(() -> shadowOf(ap.getActivity()).peekNextStartedActivity() != null);
        Intent status = shadowOf(ap.getActivity()).getNextStartedActivity();
        assertEquals(DeviceWifiStatusActivity.class.getName(), status.getComponent().getClassName());
        closePage(ap);

        // The status page is built from the recorded intent; it must show its enter-home button
        // and the connect-success text.
        final DeviceWifiStatusActivity statusPage = track(Robolectric.buildActivity(DeviceWifiStatusActivity.class, status).setup()).get();
        TestSupport.waitFor(() -> statusPage.findViewById(R.id.btn_enter_home).getVisibility() == android.view.View.VISIBLE);
        assertEquals(s(R.string.device_connect_success), ((TextView) statusPage.findViewById(R.id.tv_content)).getText().toString());
    }

    private static String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }
}
