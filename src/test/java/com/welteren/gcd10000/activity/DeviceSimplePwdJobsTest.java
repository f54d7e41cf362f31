/*
 * Covers the forced password change for a camera whose stored password is empty. tapWeakCamera
 * registers such a camera, opens Home, taps its picture and checks for the device_pwd_simple toast
 * and a started DeviceSimplePwdActivity. submit fills the old, new and repeated fields and presses
 * the submit button. Each result is checked three ways: the toast and next started screen, the pwd
 * the server holds (from DeviceJobs.onServer), and the camera's own answer to a log-in through
 * auth. One test changes the password; the other tries a weak, an unconfirmed and a wrongly
 * authorised change and expects nothing to change anywhere.
 */
package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** A camera with a weak password: the user must replace it, on the camera and on the server, before watching. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSimplePwdJobsTest {
    /**
     * Set in tapWeakCamera and closed in tearDown.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        TestSupport.closeMain(main);
        TestSupport.closeWindows();
    }

    /** Opens Home with a fisheye camera (empty password) and taps its picture; returns the screen that opens. */
    private Activity tapWeakCamera(String account, String did) throws Exception {
        // Registered with an empty password.
        DeviceJobs.addOnServer(account, did, "", "Fisheye");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = (ListView) main.get().findViewById(R.id.lv_device_info);
        // The row must show online before its picture is tapped.
        TestSupport.waitFor(() -> main.get().getString(R.string.device_online).equals(DeviceJobs.status(list, "Fisheye")));
        // Clicks every row named Fisheye; only one such device is registered here.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("Fisheye".equals(((TextView) row.findViewById(R.id.tv_device_name)).getText().toString())) {
                TestSupport.nextTap();
                // The picture, not the row's ll_all_operate area, is what this flow taps.
                row.findViewById(R.id.iv_device_img_3d).performClick();
            }
        }
        assertEquals(main.get().getString(R.string.device_pwd_simple), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DeviceSimplePwdActivity.class.getName(), next.getComponent().getClassName());
        // The started screen is built from its intent so its fields can be filled.
        return Robolectric.buildActivity(DeviceSimplePwdActivity.class, next).setup().get();
    }

    private static void submit(Activity screen, String old, String pwd, String again) throws Exception {
        ((EditText) screen.findViewById(R.id.et_old_pwd)).setText(old);
        ((EditText) screen.findViewById(R.id.et_new_pwd)).setText(pwd);
        ((EditText) screen.findViewById(R.id.et_enter_new_pwd)).setText(again);
        // Keeps this click clear of the screens' 500 ms tap guard.
        TestSupport.nextTap();
        screen.findViewById(R.id.btn_security_submit).performClick();
    }

    /** The camera's answer to a log-in with this password. */
    private static String auth(Context context, String did, String pwd) throws Exception {
        // Filled on the receiver's delivery and read by the waitFor condition.
        final AtomicReference<String> result = new AtomicReference<String>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result.set(intent.getStringExtra("result"));
            }
        };
        // Registered before the request, so a quick answer is not lost.
        context.registerReceiver(r, new IntentFilter("com.welteren.gcd10000.RET_AUTH"));
        // Logs in as admin with the given password; the answer comes back only through the
        // broadcast.
        DevicesManage.getInstance().verification(did, "admin", pwd);
        TestSupport.waitFor(() -> result.get() != null);
        context.unregisterReceiver(r);
        return result.get();
    }

    private static String serverPwd(String account) throws Exception {
        JSONArray devices = DeviceJobs.onServer(account);
        // Each test registers one device, so entry 0 is that camera.
        return devices.getJSONObject(0).getString("pwd");
    }

    @Test
    public void weakPasswordIsReplacedOnCameraAndServerThenTheViewerOpens() throws Exception {
        String account = TestSupport.logIn();
        // 'Q' as for the fisheye cameras.
        String did = DeviceJobs.newCamera('Q');
        Activity screen = tapWeakCamera(account, did);
        // The old password is empty, matching what the camera holds.
        submit(screen, "", "Abc12345", "Abc12345");
        TestSupport.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.modify_device_pwd_success), ShadowToast.getTextOfLatestToast());
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceInfo3DActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(did, viewer.getStringExtra("DID"));
        // Success must show up in all three places: the server's stored pwd, the camera's log-in
        // answer below, and the opened viewer.
        assertEquals("Abc12345", serverPwd(account));
        assertEquals("ok", auth(screen, did, "Abc12345"));
    }

    @Test
    public void weakUnconfirmedOrWronglyAuthorisedChangesAreRefused() throws Exception {
        String account = TestSupport.logIn();
        String did = DeviceJobs.newCamera('Q');
        Activity screen = tapWeakCamera(account, did);
        // Digits only is refused with pwd_format; the toast is read right after the click without
        // waiting, so this check does not wait on the camera.
        submit(screen, "", "12345678", "12345678");
        assertEquals(screen.getString(R.string.pwd_format), ShadowToast.getTextOfLatestToast());
        // The confirmation differs from the new password only in its last character.
        submit(screen, "", "Abc12345", "Abc12346");
        assertEquals(screen.getString(R.string.pwd_inconsistence), ShadowToast.getTextOfLatestToast());
        // A wrong old password is refused by the camera, so the toast arrives later and is polled
        // for.
        submit(screen, "guess", "Abc12345", "Abc12345");
        TestSupport.waitFor(() -> screen.getString(R.string.old_pwd_error).equals(ShadowToast.getTextOfLatestToast()));
        // After all three refusals the screen stays open, starts nothing, and both the server and
        // the camera still hold the empty password.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", serverPwd(account));
        assertEquals("ok", auth(screen, did, ""));
    }
}
