package com.welteren.gcd10000.fragment.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.activity.DeviceSetFragActivity;
import com.welteren.gcd10000.adapter.AdapterUtil;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.standin.CameraStandIn;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Opens the settings screens the way the device list's settings icon does, against the camera stand-in. */
abstract class SettingsTestBase {
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private final List<DeviceVO> listed = new ArrayList<DeviceVO>();

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the page itself
            }
        }
        for (DeviceVO vo : listed) {
            FList.getInstance().delete(vo, FList.getInstance().list().indexOf(vo));
            DevicesManage.getInstance().disconnectDevice(vo.getDid());
        }
        TestSupport.closeWindows();
    }

    /** A camera of its own, connected and logged in, as an online row of the device list. */
    protected DeviceVO onlineDevice(String did, String password) throws Exception {
        TestSupport.startStandIns();
        CameraStandIn.addCamera(did);
        connect(did, password);
        DeviceVO vo = new DeviceVO("1", did, "cam " + did, "admin", password, "127.0.0.1");
        vo.setIsOnline(Constants.DeviceState.ONLINE);
        vo.setValidPwd(2);
        FList.getInstance().put(vo);
        listed.add(vo);
        return vo;
    }

    /** Connects (again, e.g. after the camera restarted) and logs in, as the device list does. */
    protected static void connect(String did, String password) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            DevicesManage.getInstance().checkStatus(did);
            Thread.sleep(300);
        } while (!DevicesManage.getInstance().verification(did, "admin", password) && System.currentTimeMillis() < end);
    }

    /** The row's settings icon: AdapterUtil.operateSet from the list, then the settings screen it starts. */
    protected DeviceSetActivity openSetScreen(DeviceVO vo) throws Exception {
        Activity list = track(Robolectric.buildActivity(Activity.class).setup()).get();
        AdapterUtil.operateSet(list, vo);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(DeviceSetActivity.class.getName(), next.getComponent().getClassName());
        final DeviceSetActivity set = track(Robolectric.buildActivity(DeviceSetActivity.class, next).setup()).get();
        // the screen's own reads end with night vision (P), the alarm sound (Q) or the time (others)
        final int last = Utils.isChannelType(vo.getDid(), "P") ? R.id.tv_set_ircut
                : Utils.isChannelType(vo.getDid(), "Q") ? R.id.tv_set_reboot_reset : R.id.tv_set_time;
        final String lastText = Utils.isChannelType(vo.getDid(), "Q") ? s(R.string.device_alert_audio) : "";
        TestSupport.waitFor(() -> {
            String t = ((TextView) set.findViewById(last)).getText().toString();
            return t.length() > 0 && t.startsWith(lastText);
        });
        return set;
    }

    /** Taps a row of the settings screen and opens the page it starts; returns the page's fragment. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T openPage(DeviceSetActivity set, int rowId) throws Exception {
        click(set.findViewById(rowId));
        Intent next = shadowOf(set).getNextStartedActivity();
        assertEquals(DeviceSetFragActivity.class.getName(), next.getComponent().getClassName());
        DeviceSetFragActivity page = track(Robolectric.buildActivity(DeviceSetFragActivity.class, next).setup()).get();
        return (T) page.getSupportFragmentManager().findFragmentById(R.id.rl_frag_container);
    }

    /** Closes the page that holds this fragment, as the back key does. */
    protected void closePage(Fragment page) {
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> c : opened) {
            if (c.get() == page.getActivity()) {
                c.pause().stop().destroy();
                opened.remove(c);
                return;
            }
        }
    }

    protected <A extends Activity> ActivityController<A> track(ActivityController<A> c) {
        opened.add(c);
        return c;
    }

    /** A tap as the user makes it (the pages drop taps closer than 500 ms). */
    protected static void click(View v) throws Exception {
        Thread.sleep(510);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the OK button of the dialog that is showing. */
    protected static void confirm(int okId) throws Exception {
        Dialog d = ShadowAlertDialog.getLatestAlertDialog();
        click(d.findViewById(okId));
    }

    /** Waits for the toast with this text, then forgets the toasts shown so far. */
    protected static void awaitToast(final String text) throws Exception {
        TestSupport.waitFor(() -> ShadowToast.showedToast(text));
        ShadowToast.reset();
    }

    protected static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }
}
