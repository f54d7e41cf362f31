/*
 * Robolectric tests open a camera's settings screen and check which rows it shows for IDs that
 * differ in the letter after EZWYZ. They then drive the time, daylight-saving and device-password
 * pages: read what the camera reports, change it, submit, and reopen the page so the second read
 * must come from the camera. Values filled in from camera replies are waited for with
 * TestSupport.waitFor or awaitToast rather than asserted at once. The password test also registers
 * an account and binds the device on the ERP server, through post and get on its /p6s/api/mgr/
 * calls at the base URL held in the ErpServer system property, and then checks RET_AUTH
 * broadcasts.
 */
package com.welteren.gcd10000.fragment.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.activity.DSTSetActivity;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.widget.WheelView;
import com.welteren.standin.ErpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The settings screen of a camera (rows by DID type), its time and DST pages and the device password page. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetScreenTest extends SettingsTestBase {

    /**
     * Runs after every test and closes windows through TestSupport, so none opened by one test
     * remain for the next.
     */
    @After
    public void closeWindows() {
        TestSupport.closeWindows();
    }

    /**
     * The three DIDs differ only in the letter after EZWYZ. A P camera shows the image rows but no
     * upgrade row, a Q camera shows the upgrade row but neither mirror nor night vision, and an N
     * camera keeps reboot/reset but drops network and motion.
     */
    @Test
    public void rowsFollowTheDeviceTypeAndShowWhatTheCameraReports() throws Exception {
        final DeviceSetActivity ipc = openSetScreen(onlineDevice("EZWYZP-000103-ROWSP", ""));
        // The mirror label is waited for because it is filled in only once the camera reports its
        // mode; after that the motion label must already read low.
        TestSupport.waitFor(() -> text(ipc, R.id.tv_set_mirror).equals(s(R.string.mirror_mode) + ": " + s(R.string.mirror_disable)));
        assertEquals(s(R.string.motion_sensitivity) + ": " + s(R.string.motion_low), text(ipc, R.id.tv_set_motion));
        // All eight of these rows must be visible for a P camera.
        for (int row : new int[]{R.id.ll_set_time, R.id.ll_set_network, R.id.ll_set_mirror, R.id.ll_set_video,
                R.id.ll_set_motion, R.id.ll_set_ircut, R.id.ll_set_sdcard, R.id.ll_set_reboot_reset}) {
            assertEquals(View.VISIBLE, ipc.findViewById(row).getVisibility());
        }
        assertEquals(View.GONE, ipc.findViewById(R.id.ll_device_upgrade).getVisibility());

        final DeviceSetActivity panorama = openSetScreen(onlineDevice("EZWYZQ-000104-ROWSQ", ""));
        // The upgrade row's label carries the version the camera reports, here 1.0.0.
        TestSupport.waitFor(() -> text(panorama, R.id.tv_device_upgrade).equals(s(R.string.version_info) + ": 1.0.0"));
        assertEquals(View.VISIBLE, panorama.findViewById(R.id.ll_device_upgrade).getVisibility());
        assertEquals(View.GONE, panorama.findViewById(R.id.ll_set_mirror).getVisibility());
        assertEquals(View.GONE, panorama.findViewById(R.id.ll_set_ircut).getVisibility());

        // These visibility checks run without any wait, so they must hold as soon as the screen is
        // set up.
        DeviceSetActivity recorder = openSetScreen(onlineDevice("EZWYZN-000105-ROWSN", ""));
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.ll_set_reboot_reset).getVisibility());
        assertEquals(View.GONE, recorder.findViewById(R.id.ll_set_network).getVisibility());
        assertEquals(View.GONE, recorder.findViewById(R.id.ll_set_motion).getVisibility());
    }

    @Test
    public void cameraTimeIsReadChangedAndReadBack() throws Exception {
        DeviceSetActivity set = openSetScreen(onlineDevice("EZWYZP-000106-CLOCK", ""));
        final TimeSetFragment page = openPage(set, R.id.ll_set_time);
        TestSupport.waitFor(() -> text(page, R.id.tv_date_time).length() > 0);
        ((WheelView) view(page, R.id.date_year)).setCurrentItem(2031 - 2000);
        // The year wheel just set counts from 2000, so item 31 is 2031; the reopened page later
        // expects a date starting with 2031-.
        WheelView zone = (WheelView) view(page, R.id.date_zone);
        // Steps to the next zone index and wraps with % 24, so current item 23 becomes 0 rather
        // than 24; a current item of 8 gives 9.
        final int picked = (zone.getCurrentItem() + 1) % 24;
        zone.setCurrentItem(picked);
        click(view(page, R.id.btn_timeset_submit));
        awaitToast(s(R.string.time_set_success));
        // A successful submit finishes the hosting activity, and closePage clears it before the
        // page is opened again.
        assertTrue(page.getActivity().isFinishing());
        closePage(page);

        final TimeSetFragment again = openPage(set, R.id.ll_set_time);
        // Waiting on the 2031- prefix means the date shown was read back from the camera, not left
        // over from the first page.
        TestSupport.waitFor(() -> text(again, R.id.tv_date_time).startsWith("2031-"));
        assertEquals(picked, ((WheelView) view(again, R.id.date_zone)).getCurrentItem());
    }

    @Test
    public void daylightSavingIsReadChangedAndReadBack() throws Exception {
        DeviceSetActivity set = openSetScreen(onlineDevice("EZWYZP-000107-DSTPP", ""));
        TimeSetFragment time = openPage(set, R.id.ll_set_time);
        final DSTSetActivity dst = openDst(time);
        // the camera's rule: last Sunday of March 02:00 to last Sunday of October, one hour
        TestSupport.waitFor(() -> "02:00:00".equals(((EditText) dst.findViewById(R.id.et_start_time)).getText().toString()));
        // Month positions count from January as 0, so 9 is October, as in the camera's rule; the
        // next line moves the end to November.
        assertEquals(9, ((Spinner) dst.findViewById(R.id.sp_end_month)).getSelectedItemPosition());
        ((Spinner) dst.findViewById(R.id.sp_end_month)).setSelection(10);
        ((Spinner) dst.findViewById(R.id.sp_time_diff)).setSelection(1);
        // Submits with the end month moved to November and the time-difference spinner on its
        // second entry.
        click(dst.findViewById(R.id.btn_dst_submit));
        awaitToast(s(R.string.dst_set_success));
        assertTrue(dst.isFinishing());

        final DSTSetActivity again = openDst(time);
        // The end month is waited for because the spinners are set only when the camera's reply
        // arrives. End week 4, which was not changed, must survive the round trip.
        TestSupport.waitFor(() -> ((Spinner) again.findViewById(R.id.sp_end_month)).getSelectedItemPosition() == 10);
        assertEquals(1, ((Spinner) again.findViewById(R.id.sp_time_diff)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) again.findViewById(R.id.sp_end_week)).getSelectedItemPosition());
    }

    @Test
    public void devicePasswordChangesOnTheCameraAndOnTheServer() throws Exception {
        String did = "EZWYZP-000108-SECUR";
        DeviceVO vo = onlineDevice(did, "");
        // System.nanoTime makes the account name unique on each run, so registration does not
        // collide with an account from an earlier run.
        String account = "settings" + System.nanoTime();
        post("terminal/register/" + ErpConstants.WELTEREN_APPKEY, new JSONObject().put("account", account)
                .put("email", account + "@example.com").put("pwd", "secret1"));
        // addDevice returns the new binding's id in data. Setting it on vo ties the device opened
        // below to this server record, which the findByAccount check later reads.
        JSONObject added = post("userDevice/addDevice", new JSONObject().put("sn", ErpConstants.WELTEREN_APPKEY)
                .put("account", account).put("did", did).put("username", "admin").put("pwd", "").put("alias", vo.getName()));
        vo.setId(added.getInt("data"));
        // Written before the settings screen opens, so the page sees this account and a non-local
        // login when it saves the password.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account", account).putBoolean("isLocal", false).commit();

        // The old-password field is left as it opens, which this test expects to match the empty
        // password given to onlineDevice.
        SecuritySetFragment page = openPage(openSetScreen(vo), R.id.ll_set_security);
        ((EditText) view(page, R.id.et_new_pwd)).setText("Abc123");
        ((EditText) view(page, R.id.et_enter_new_pwd)).setText("Abc123");
        click(view(page, R.id.btn_security_submit));
        awaitToast(s(R.string.modify_device_pwd_success));
        // The new password is expected both on vo itself and in the first device of the account as
        // the server returns it.
        assertEquals("Abc123", vo.getPassword());
        JSONArray devices = new JSONObject(get("userDevice/findByAccount?sn=" + ErpConstants.WELTEREN_APPKEY
                + "&account=" + account)).getJSONArray("data");
        assertEquals("Abc123", devices.getJSONObject(0).getString("pwd"));

        // the camera now takes the new password only
        final List<String> auth = new ArrayList<String>();
        // Collects the result extra of each RET_AUTH broadcast in arrival order.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                auth.add(intent.getStringExtra("result"));
            }
        };
        RuntimeEnvironment.getApplication().registerReceiver(receiver, new IntentFilter("com.welteren.gcd10000.RET_AUTH"));
        // The empty old password must now be refused and Abc123 accepted. Waiting for each
        // broadcast before the next call keeps the two results in that order.
        DevicesManage.getInstance().verification(did, "admin", "");
        TestSupport.waitFor(() -> auth.size() == 1);
        DevicesManage.getInstance().verification(did, "admin", "Abc123");
        TestSupport.waitFor(() -> auth.size() == 2);
        // Unregistered before the assertions, so the receiver is removed even when one of them
        // fails.
        RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
        assertEquals("auth_failure", auth.get(0));
        assertEquals("ok", auth.get(1));
    }

    @Test
    public void devicePasswordPageRefusesAMismatchAndTheCameraAWrongOldPassword() throws Exception {
        SecuritySetFragment page = openPage(openSetScreen(onlineDevice("EZWYZP-000109-SECUR", "")), R.id.ll_set_security);
        ((EditText) view(page, R.id.et_new_pwd)).setText("Abc123");
        ((EditText) view(page, R.id.et_enter_new_pwd)).setText("Abc124");
        click(view(page, R.id.btn_security_submit));
        // A confirmation that differs from the new password is refused by the page itself.
        awaitToast(s(R.string.pwd_inconsistence));

        ((EditText) view(page, R.id.et_old_pwd)).setText("guess1");
        ((EditText) view(page, R.id.et_enter_new_pwd)).setText("Abc123");
        // With matching new passwords but the wrong old one, the refusal is shown as
        // old_pwd_error.
        click(view(page, R.id.btn_security_submit));
        awaitToast(s(R.string.old_pwd_error));
    }

    /**
     * The DST button starts DSTSetActivity by intent. Robolectric records the intent instead of
     * launching it, so this helper checks its target class and builds the activity from that same
     * intent.
     */
    private DSTSetActivity openDst(TimeSetFragment time) throws Exception {
        click(view(time, R.id.btn_dst_submit));
        // getNextStartedActivity removes the intent it returns, so a second call sees only the
        // intent from the second click.
        Intent next = shadowOf(time.getActivity()).getNextStartedActivity();
        assertEquals(DSTSetActivity.class.getName(), next.getComponent().getClassName());
        return track(Robolectric.buildActivity(DSTSetActivity.class, next).setup()).get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(android.support.v4.app.Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    /**
     * Sends the JSON body as UTF-8 in a POST and parses the reply as JSON.
     */
    private static JSONObject post(String call, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(ErpServer.BASE_PROPERTY) + "/p6s/api/mgr/" + call).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        JSONObject reply = new JSONObject(read(c.getInputStream()));
        // Any code other than the string "0" fails the test here, so callers only ever receive
        // successful replies.
        assertEquals("0", reply.getString("code"));
        return reply;
    }

    private static String get(String call) throws Exception {
        // Returns the raw body without checking its code; the caller parses data itself.
        return read(new URL(System.getProperty(ErpServer.BASE_PROPERTY) + "/p6s/api/mgr/" + call).openStream());
    }

    private static String read(InputStream in) {
        try (Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty stream makes next() throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }
}
