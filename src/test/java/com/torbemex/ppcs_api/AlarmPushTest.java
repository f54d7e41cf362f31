/*
 * Runs the app's push path under Robolectric. startApp starts the TestSupport helpers and stores a
 * session with the alarm switch. It then runs MainService and DPS_Service from the intents the app
 * started, and subscribes the camera once wiPNquery(did) returns true. Each test raises a motion
 * alarm through CameraStandIn and waits for notification id 1 or the stored push count.
 * waitOutStart must come before any alarm that should be delivered, and tearDown unsubscribes and
 * destroys the services in reverse order.
 */
package com.torbemex.ppcs_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.activity.PushMessageActivity;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.deamon.jni.MainService;
import com.welteren.gcd10000.entity.PushVO;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.shortcutbadger.ShortcutBadger;
import com.welteren.standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A motion alarm raised on the camera reaches the logged-in user as a stored message, a badge and a notification. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service of the given type that the app starts next (by class or by action). */
    private ServiceController<?> runStartedService(Class<? extends android.app.Service> type) throws Exception {
        // A one-element array lets the lambda record the intent, because a lambda can only capture
        // effectively final locals.
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> {
            // Each call takes an intent off the started-services queue, so intents for other
            // services seen while waiting are discarded.
            Intent next = shadowOf(app).getNextStartedService();
            // Resolving through the package manager maps an intent sent by action to its service
            // class.
            if (next != null && type.getName().equals(app.getPackageManager().resolveService(next, 0).serviceInfo.name)) {
                started[0] = next;
            }
            return started[0] != null;
        });
        // Builds the service with the app's own intent, then runs create and a first start command
        // with start id 1.
        return Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
    }

    private final String did = CameraStandIn.DEFAULT_DID;
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private PushWiPNOperate operate;
    private ServiceController<?> main;
    private ServiceController<?> dps;
    private long started;

    /** A user logged in with the given alarm switch has the camera subscribed; the app's start runs. */
    private void startApp(boolean alarmOn) throws Exception {
        TestSupport.startStandIns();
        DBManager.addSession(app, new SessionVO(ErpConstants.WELTEREN_APPKEY, "alarm@example.com", "secret1", "", "7", alarmOn));
        // MyApplication started MainService, whose timer starts DPS_Service.
        main = runStartedService(MainService.class);
        dps = runStartedService(DPS_Service.class);
        // The start time of DPS_Service, read by waitOutStart.
        started = System.currentTimeMillis();
        operate = PushWiPNOperate.getInstance(app);
        TestSupport.waitFor(() -> operate.wiPNquery(did));
        operate.subscribe(did, true);
    }

    @After
    public void tearDown() {
        if (operate != null) operate.subscribe(did, false);
        if (dps != null) dps.destroy();
        if (main != null) main.destroy();
        TestSupport.closeWindows();
    }

    /** DPS_Service drops what arrives in the first 5 s of its reader. */
    private void waitOutStart() throws Exception {
        // Five seconds plus a 500 ms margin.
        long ready = started + 5500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > ready);
    }

    @Test
    public void cameraAlarmEndsAsMessageInPushMessageActivity() throws Exception {
        startApp(true);
        waitOutStart();

        CameraStandIn.raiseMotionAlarm(did);
        // Waiting on notification id 1 shows the alarm has gone all the way through.
        TestSupport.waitFor(() -> shadowOf(notifications).getNotification(1) != null);
        assertEquals(1, DBManager.getCountPush(app, new PushVO()));

        Intent badge = null;
        // The last badge broadcast overwrites earlier ones, so the latest count is checked.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (ShortcutBadger.ACTION_BADGE_COUNT_UPDATE.equals(i.getAction())) badge = i;
        }
        assertEquals(1, badge.getIntExtra("badge_count", -1));
        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.motion_detection_alarm), shadowOf(n).getContentTitle());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushMessageActivity.class.getName(), open.getComponent().getClassName());

        PushMessageActivity messages = Robolectric.buildActivity(PushMessageActivity.class, open).setup().get();
        // Runs pending main-looper work so the list has its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) messages.findViewById(R.id.lv_push_message);
        boolean shown = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_did);
            // The check passes when any row's tv_did shows the camera id.
            shown |= tv != null && did.equals(tv.getText().toString());
        }
        assertTrue("message not listed", shown);
    }

    @Test
    public void alarmAfterAStickyRestartStillNotifies() throws Exception {
        startApp(true);
        // The system restarts a sticky service with no intent.
        ((DPS_Service) dps.get()).onStartCommand(null, android.app.Service.START_FLAG_RETRY, 2);
        waitOutStart();

        CameraStandIn.raiseMotionAlarm(did);
        TestSupport.waitFor(() -> shadowOf(notifications).getNotification(1) != null);
    }

    @Test
    public void alarmWaitsWhileAlarmsAreOffAndArrivesOnceTurnedOn() throws Exception {
        startApp(false);
        // The alarm is raised before the start window ends and while the switch is off; the push
        // must still appear once the switch is on.
        CameraStandIn.raiseMotionAlarm(did);
        waitOutStart();
        assertEquals(0, DBManager.getCountPush(app, new PushVO()));

        // Uses the same "7" as the session added in startApp, now with the switch on.
        DBManager.updateSession(app, new SessionVO("7", true));
        TestSupport.waitFor(() -> DBManager.getCountPush(app, new PushVO()) == 1);
    }
}
