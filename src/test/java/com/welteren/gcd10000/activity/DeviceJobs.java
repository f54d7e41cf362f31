package com.welteren.gcd10000.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.standin.CameraStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** For the device tests: cameras of their own, the account's devices on the server and what the screens show. */
final class DeviceJobs {
    private static final AtomicInteger serial = new AtomicInteger((int) (System.nanoTime() % 90000));

    private DeviceJobs() {
    }

    /** A new camera on the stand-in (answers P2P and LAN search), with a DID no other test uses. */
    static String newCamera() {
        return newCamera('P');
    }

    /** As newCamera(), of a type ('Q' a fisheye camera). */
    static String newCamera(char type) {
        String did = String.format("EZWYZ%c-%06d-DEVLS", type, 100000 + serial.incrementAndGet());
        CameraStandIn.addCamera(did);
        return did;
    }

    /** Adds a device to the account on the server, as another phone of the same account would. */
    static int addOnServer(String account, String did, String pwd, String alias) throws Exception {
        return TestSupport.post("userDevice/addDevice", new JSONObject().put("sn", ErpConstants.WELTEREN_APPKEY)
                .put("account", account).put("did", did).put("username", "admin").put("pwd", pwd)
                .put("alias", alias)).getInt("data");
    }

    /** The account's devices on the server. */
    static JSONArray onServer(String account) throws Exception {
        return new JSONObject(HttpOperate.requestGet(TestSupport.API + "userDevice/findByAccount?sn="
                + ErpConstants.WELTEREN_APPKEY + "&account=" + account, null)).getJSONArray("data");
    }

    /** Waits for the app to start the screen (passing over other screens it starts meanwhile) and returns its intent. */
    static Intent started(Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A view of the latest shown dialog that holds it (the app's own dialogs: add menu, confirm). */
    static View inDialog(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).findViewById(id);
            if (v != null && shown.get(i).isShowing()) {
                return v;
            }
        }
        throw new AssertionError("no dialog shows view " + id);
    }

    /** The status text of the list row that shows the given name, or null when no row shows it. */
    static String status(ListView list, String name) {
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_device_name)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.tv_offline_text)).getText().toString();
            }
        }
        return null;
    }
}
