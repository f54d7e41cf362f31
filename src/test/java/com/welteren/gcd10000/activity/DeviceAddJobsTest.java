package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbemex.ppcs_api.PushWiPNOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.scan.CaptureActivity;
import com.welteren.standin.PushServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Adding a camera by its DID (typed or scanned), editing and deleting it from the Home tab. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddJobsTest {
    /**
     * Home controller set by openHome; it stays null in tests that never open Home, and tearDown
     * passes it to TestSupport.closeMain as it stands.
     */
    private ActivityController<MainActivity> main;

    /**
     * Runs after every test, failing ones included, so screens and windows left by one test do not
     * carry into the next.
     */
    @After
    public void tearDown() {
        TestSupport.closeMain(main);
        TestSupport.closeWindows();
    }

    /**
     * Builds Home through its whole lifecycle and returns the device list; rows may not be there
     * yet, so callers wait on DeviceJobs.status.
     */
    private ListView openHome() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return (ListView) main.get().findViewById(R.id.lv_device_info);
    }

    /**
     * The intent decides the mode: a plain intent opens an empty screen, while one started from a
     * row's edit icon carries isModify and a prefilled DID.
     */
    private static DeviceAddActivity open(Intent intent) {
        return Robolectric.buildActivity(DeviceAddActivity.class, intent).setup().get();
    }

    /**
     * All three fields are always set, so a blank value clears what the previous case left when
     * the refused-ID loop reuses one screen.
     */
    private static void fill(Activity add, String did, String name, String user) {
        ((EditText) add.findViewById(R.id.et_device_id)).setText(did);
        ((EditText) add.findViewById(R.id.et_device_name)).setText(name);
        ((EditText) add.findViewById(R.id.et_device_username)).setText(user);
    }

    /**
     * Every simulated click in these tests is preceded by TestSupport.nextTap, both here and in
     * tapRow.
     */
    private static void submit(Activity add) throws Exception {
        TestSupport.nextTap();
        add.findViewById(R.id.btn_submit).performClick();
    }

    /** Clicks a view of the list row that shows name, as a user taps it. */
    private static void tapRow(ListView list, String name, int id) throws Exception {
        // Starts after the header views because adapter positions count them, and builds each row
        // with getView(i, null, list), so the search does not depend on which children the
        // ListView has laid out.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_device_name)).getText().toString())) {
                TestSupport.nextTap();
                row.findViewById(id).performClick();
                return;
            }
        }
        // Fails at once when no row shows the name, instead of silently clicking nothing.
        throw new AssertionError("no row " + name);
    }

    /**
     * Returns the alias of the server entry whose did matches, or null once the server no longer
     * holds it; the delete test relies on that null.
     */
    private static String alias(String account, String did) throws Exception {
        JSONArray devices = DeviceJobs.onServer(account);
        for (int i = 0; i < devices.length(); i++) {
            if (did.equals(devices.getJSONObject(i).getString("did"))) {
                return devices.getJSONObject(i).getString("alias");
            }
        }
        return null;
    }

    @Test
    public void cameraTypedOnTheAddScreenIsAddedOnTheServerAndListed() throws Exception {
        String account = TestSupport.logIn();
        String did = DeviceJobs.newCamera();
        ListView list = openHome();
        TestSupport.nextTap();
        main.get().findViewById(R.id.right_operate).performClick();
        TestSupport.nextTap();
        DeviceJobs.inDialog(R.id.ll_add_device).performClick();
        // Robolectric only records the started intent, so the test builds the select screen from
        // it itself.
        Intent select = shadowOf(main.get()).getNextStartedActivity();
        Activity selectAdd = Robolectric.buildActivity(DeviceSelectAddActivity.class, select).setup().get();
        TestSupport.nextTap();
        selectAdd.findViewById(R.id.ll_manually_add).performClick();
        Intent addIntent = shadowOf(selectAdd).getNextStartedActivity();
        DeviceAddActivity add = open(addIntent);

        fill(add, did, "Porch", "admin");
        submit(add);
        // The screen finishes only after a successful submit, so isFinishing marks completion
        // before the toast and alias are checked.
        TestSupport.waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.add_device_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Porch", alias(account, did));

        // Hands the add screen's result to the select screen by hand, since the two were built
        // separately; with RESULT_OK the select screen must finish.
        shadowOf(selectAdd).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertTrue(selectAdd.isFinishing());
        // Cycles Home through pause and resume, as returning from the add flow would, then waits
        // until the Porch row shows the online string.
        main.pause().resume();
        TestSupport.waitFor(() -> add.getString(R.string.device_online).equals(DeviceJobs.status(list, "Porch")));
    }

    @Test
    public void emptyMalformedOrListedIdsAreRefusedBeforeAnythingIsSent() throws Exception {
        String account = TestSupport.logIn();
        String did = DeviceJobs.newCamera();
        // The seeded Door camera makes the last case, its DID with the dashes removed, a duplicate
        // of a listed device.
        DeviceJobs.addOnServer(account, did, "", "Door");
        ListView list = openHome();
        TestSupport.waitFor(() -> DeviceJobs.status(list, "Door") != null);
        DeviceAddActivity add = open(new Intent(main.get(), DeviceAddActivity.class));
        // Each row is {device id, user name, expected toast}, with the device name left blank: an
        // empty id, a refused format, a refused length, a missing user name, and an already listed
        // camera.
        String[][] cases = {
                {"", "admin", add.getString(R.string.device_id_valid)},
                {"EABCDP-000001-ABCDE", "admin", add.getString(R.string.device_id_format)},
                {"EZWYZP-00001-ABCDE", "admin", add.getString(R.string.device_id_length)},
                {"EZWYZP-000002-ABCDE", "", add.getString(R.string.device_username_valid)},
                {did.replace("-", ""), "admin", add.getString(R.string.device_exists, "")},
        };
        for (String[] c : cases) {
            fill(add, c[0], "", c[1]);
            submit(add);
            // The id doubles as the assertion message, so a failure names its case; the screen
            // must stay open after every refusal.
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
            assertFalse(add.isFinishing());
        }
        // Only the seeded entry is on the server, so no refused case was sent.
        assertEquals(1, DeviceJobs.onServer(account).length());
    }

    @Test
    public void cameraTheServerAlreadyHoldsIsRefused() throws Exception {
        String account = TestSupport.logIn();
        String did = DeviceJobs.newCamera();
        DeviceJobs.addOnServer(account, did, "", "Door");
        DeviceAddActivity add = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                DeviceAddActivity.class));
        fill(add, did, "Again", "admin");
        submit(add);
        // The camera exists only on the server here and Home is never opened, so the toast is
        // waited for after the submit; the stored alias must still be Door.
        TestSupport.waitFor(() -> add.getString(R.string.device_exists, "").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals("Door", alias(account, did));
    }

    @Test
    public void editFromTheRowSavesTheNewNameOnTheServer() throws Exception {
        String account = TestSupport.logIn();
        String did = DeviceJobs.newCamera();
        DeviceJobs.addOnServer(account, did, "", "Door");
        ListView list = openHome();
        TestSupport.waitFor(() -> DeviceJobs.status(list, "Door") != null);
        tapRow(list, "Door", R.id.iv_device_modify);
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        // The row's edit icon starts the add screen in modify mode with the DID already filled in.
        assertTrue(edit.getBooleanExtra("isModify", false));
        DeviceAddActivity add = open(edit);
        assertEquals(did, ((EditText) add.findViewById(R.id.et_device_id)).getText().toString());
        ((EditText) add.findViewById(R.id.et_device_name)).setText("Front");
        submit(add);
        TestSupport.waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.modify_device_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Front", alias(account, did));
        // Checks the in-memory FList entry as well, so both the server copy and the local copy
        // carry the new name.
        assertEquals("Front", FList.getInstance().getDeviceVOById(did).getName());
    }

    @Test
    public void deleteFromTheRowRemovesItOnTheServerDisconnectsAndUnsubscribes() throws Exception {
        String account = TestSupport.logIn();
        String did = DeviceJobs.newCamera();
        DeviceJobs.addOnServer(account, did, "", "Door");
        ListView list = openHome();
        // Waits until the row shows online, so a connection exists for the later verification
        // check to find gone.
        TestSupport.waitFor(() -> main.get().getString(R.string.device_online).equals(DeviceJobs.status(list, "Door")));
        PushWiPNOperate push = PushWiPNOperate.getInstance(main.get());
        // Calls subscribe again on each poll until PushServer.alarm returns a positive value, so
        // the final 0 can only come from the delete.
        TestSupport.waitFor(() -> {
            push.subscribe(did, true, false);
            return PushServer.alarm(did, 1, 1, 0) > 0;
        });

        tapRow(list, "Door", R.id.iv_device_delete);
        TestSupport.nextTap();
        // The delete icon opens a confirm dialog; its btn_ok confirms.
        DeviceJobs.inDialog(R.id.btn_ok).performClick();
        TestSupport.waitFor(() -> DeviceJobs.status(list, "Door") == null);
        assertNull(alias(account, did));
        assertFalse(DevicesManage.getInstance().verification(did, "admin", ""));
        assertEquals(0, PushServer.alarm(did, 1, 1, 0));
    }

    @Test
    public void scannedCodeFillsTheAddScreen() throws Exception {
        TestSupport.logIn();
        Activity selectAdd = Robolectric.buildActivity(DeviceSelectAddActivity.class).setup().get();
        TestSupport.nextTap();
        selectAdd.findViewById(R.id.ll_qrcode_scan).performClick();
        Intent scan = shadowOf(selectAdd).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's reply uses result code 200 with the code in the "content" extra, and the
        // select screen then starts the add screen with it.
        shadowOf(selectAdd).receiveResult(scan, 200, new Intent().putExtra("content", "EZWYZP-123456-ABCDE"));
        DeviceAddActivity add = open(shadowOf(selectAdd).getNextStartedActivity());
        assertEquals("EZWYZP-123456-ABCDE", ((EditText) add.findViewById(R.id.et_device_id)).getText().toString());

        TestSupport.nextTap();
        add.findViewById(R.id.iv_qr_code).performClick();
        Intent again = shadowOf(add).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), again.getComponent().getClassName());
        // Scanning again from the add screen's own icon replaces the DID in place.
        shadowOf(add).receiveResult(again, 200, new Intent().putExtra("content", "EZWYZP-654321-EDCBA"));
        assertEquals("EZWYZP-654321-EDCBA", ((EditText) add.findViewById(R.id.et_device_id)).getText().toString());
        // Worked example: after scanning "EZWYZP-654321-EDCBA", the name hint reads "654321".
        assertEquals("654321", ((EditText) add.findViewById(R.id.et_device_name)).getHint().toString());

        // Backing out of the scanner leaves the add screen open.
        TestSupport.nextTap();
        add.findViewById(R.id.iv_qr_code).performClick();
        // A cancelled scan returns no data intent at all.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(add.isFinishing());
    }
}
