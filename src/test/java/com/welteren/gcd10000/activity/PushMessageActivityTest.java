/*
 * Tests the alarm-message path of the account side. With a stored session and two stored pushes,
 * MainActivity shows the unread count on its badge, the My tab row opens PushMessageActivity,
 * opening the list marks the messages read and broadcasts a shortcut badge of 0, and a long press
 * with confirm deletes one message. Without a session, the message screen shows a toast, starts
 * login and finishes.
 */
package com.welteren.gcd10000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.PageVO;
import com.welteren.gcd10000.entity.PushVO;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.shortcutbadger.ShortcutBadger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Alarm messages: the unread count on the main tabs, the list from the My tab, delete; no session goes to login. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageActivityTest {
    /**
     * The test application, shared by both tests for database access and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeWindows() {
        TestSupport.closeWindows();
    }

    @Test
    public void unreadCountShowsOnTabsAndMyRowListsAndDeletesMessages() throws Exception {
        TestSupport.startStandIns();
        // A stored session lets both MainActivity and the message screen proceed; the second test
        // stores none.
        DBManager.addSession(app, new SessionVO(ErpConstants.WELTEREN_APPKEY, "msg@example.com", "secret1", "", "7", true));
        // Stored as DPS_Service stores alarms: the newest row carries the unread count.
        DBManager.addPush(app, new PushVO("1", "EZWYZP-000001-ABCDE", "0", "", "2026-12-17 10:00:00", "1", "1"));
        // The newer row carries count "2", and the badge is expected to show that value.
        DBManager.addPush(app, new PushVO("2", "EZWYZP-000002-ABCDE", "0", "", "2026-12-17 11:00:00", "2", "2"));

        // Built directly, without going through the login screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView badge = (TextView) main.get().findViewById(R.id.tv_push_msg);
        TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

        main.get().onTabClick(main.get().findViewById(R.id.ll_tab_my));
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(R.id.ll_push_message).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PushMessageActivity.class.getName(), next.getComponent().getClassName());

        PushMessageActivity messages = Robolectric.buildActivity(PushMessageActivity.class, next).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.lv_push_message);
        // Header and footer views are subtracted so that only message rows are counted.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Opening the list reads the messages: the badges go.
        assertEquals("0", DBManager.findBatchPush(app, new PushVO(), new PageVO("time", "desc"), 0, 1).get(0).getCount());
        Intent last = null;
        // Keeps the last badge broadcast, which is the current count; if none was sent, last stays
        // null and the test fails on the next line.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (ShortcutBadger.ACTION_BADGE_COUNT_UPDATE.equals(i.getAction())) last = i;
        }
        assertEquals(0, last.getIntExtra("badge_count", -1));
        TestSupport.waitFor(() -> badge.getVisibility() == View.GONE);

        // Long-press the newest row (below the list's header) and confirm.
        Thread.sleep(600);
        // The first data row sits just after the headers and, in newest-first order, is the newest
        // message.
        int row = list.getHeaderViewsCount();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        // The long press opens a confirm dialog; OK deletes the message.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(1, DBManager.getCountPush(app, new PushVO()));
        // One message is left, and its type shows it is the older one.
        assertEquals("1", DBManager.findBatchPush(app, new PushVO(), new PageVO("time", "desc"), 0, 1).get(0).getType());
        // MainActivity is taken through pause, stop and destroy before the test ends.
        main.pause().stop().destroy();
    }

    @Test
    public void withoutSessionGoesToLogin() {
        // No session is stored here, so the screen refuses at setup.
        PushMessageActivity messages = Robolectric.buildActivity(PushMessageActivity.class).setup().get();
        assertEquals(app.getString(R.string.login_lookup_alarm), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
        assertTrue(messages.isFinishing());
    }
}
