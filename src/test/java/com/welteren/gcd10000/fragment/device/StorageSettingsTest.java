/*
 * Each test adds its own online camera, opens the settings screen the way the device list does,
 * and changes one page. It saves the change, closes the page, then opens it again so the values on
 * screen are read back from the camera. The tests rely on SettingsTestBase to wait out the reads,
 * which arrive after the page opens, and to space the taps at least 500 ms apart. Each DID is
 * different, so what one test saves can't be read by another.
 */
package com.welteren.gcd10000.fragment.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.entity.LocationVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recording and storage pages of a camera's settings: record schedule (plain and panoramic), SD card, e-mail alerts. */
@RunWith(RobolectricTestRunner.class)
public class StorageSettingsTest extends SettingsTestBase {
    /** Grid cell of a day (1 Sunday .. 7 Saturday) at an hour. */
    private static int cellType(Fragment page, int day, int hour) {
        // Each hour is a run of eight items in the adapter, and days 1 to 7 sit at offsets 1 to 7,
        // so offset 0 is never a day; Sunday at 12 is item 12 * 8 + 1 = 97.
        GridView grid = (GridView) view(page, R.id.gv_record_list);
        return ((LocationVO) grid.getAdapter().getItem(hour * 8 + day)).getType();
    }

    @Test
    public void recordScheduleIsReadChangedAndReadBack() throws Exception {
        // An empty password is used both when logging in and in the listed row, so the row counts
        // as logged in.
        DeviceSetActivity set = openSetScreen(onlineDevice("EZWYZP-000301-STORE", ""));
        final RecordSetFragment page = openPage(set, R.id.ll_set_video);
        // the camera records on timer all week
        TestSupport.waitFor(() -> cellType(page, 1, 12) == 1);
        // Choosing motion first makes the next tap on a day header mark that day's cells as type
        // 3.
        click(view(page, R.id.rl_record_motion));
        click(view(page, R.id.tv_week_sun));
        // This is checked before saving, so it proves the page changed the grid itself rather than
        // reading it back.
        assertEquals(3, cellType(page, 1, 12));
        click(view(page, R.id.right_operate));
        awaitToast(s(R.string.record_set_success));
        closePage(page);

        final RecordSetFragment again = openPage(set, R.id.ll_set_video);
        // The day header changes the whole column, so both ends of Sunday are checked after the
        // read-back, while Monday at noon must keep the timer type 1.
        TestSupport.waitFor(() -> cellType(again, 1, 0) == 3 && cellType(again, 1, 23) == 3);
        assertEquals(1, cellType(again, 2, 12));
    }

    @Test
    public void panoramicRecordSwitchAndFormatAreReadChangedAndReadBack() throws Exception {
        // A "Q" DID makes openSetScreen wait on the alarm sound text, and the same video row opens
        // the panoramic page for it.
        DeviceSetActivity set = openSetScreen(onlineDevice("EZWYZQ-000302-STORE", ""));
        final Record3DSetFragment page = openPage(set, R.id.ll_set_video);
        TestSupport.waitFor(() -> view(page, R.id.iv_enable).isSelected() && view(page, R.id.iv_record_main).isSelected());
        // Recording is switched off and motion mode is picked in one save; the read-back then
        // expects both, and all-day off.
        click(view(page, R.id.iv_enable));
        click(view(page, R.id.iv_motion));
        click(view(page, R.id.right_operate));
        awaitToast(s(R.string.record_set_success));
        closePage(page);

        final Record3DSetFragment again = openPage(set, R.id.ll_set_video);
        TestSupport.waitFor(() -> view(again, R.id.iv_motion).isSelected());
        assertFalse(view(again, R.id.iv_enable).isSelected());
        assertFalse(view(again, R.id.iv_all_day).isSelected());
    }

    @Test
    public void sdCardIsReadFormattedAndReadBack() throws Exception {
        DeviceSetActivity set = openSetScreen(onlineDevice("EZWYZP-000303-STORE", ""));
        final SDCardSetFragment page = openPage(set, R.id.ll_set_sdcard);
        // Available space is awaited first because the card values come in after the page opens;
        // once it shows, total and status are already set.
        TestSupport.waitFor(() -> "7.00 GB".equals(text(page, R.id.tv_sdcard_available)));
        assertEquals("7.42 GB", text(page, R.id.tv_sdcard_total));
        assertEquals(s(R.string.sdcard_status_rw), text(page, R.id.tv_sdcard_status));
        click(view(page, R.id.btn_sdcard_submit));
        // Formatting goes ahead only after the OK button of the confirmation dialog.
        confirm(R.id.btn_ok);
        awaitToast(s(R.string.sdcard_format_success));
        // the camera reports the formatting progress for about 1.5 s, then the card is empty
        Thread.sleep(2000);
        closePage(page);

        final SDCardSetFragment again = openPage(set, R.id.ll_set_sdcard);
        // After formatting, the available space equals the 7.42 GB total.
        TestSupport.waitFor(() -> "7.42 GB".equals(text(again, R.id.tv_sdcard_available)));
        assertEquals(s(R.string.sdcard_status_rw), text(again, R.id.tv_sdcard_status));
    }

    @Test
    public void emailAlertsAreReadChangedAndReadBack() throws Exception {
        DeviceSetActivity set = openSetScreen(onlineDevice("EZWYZP-000304-STORE", ""));
        final EmailSetFragment page = openPage(set, R.id.ll_set_email);
        // Port 25 showing is the sign that the camera's e-mail settings have arrived.
        TestSupport.waitFor(() -> "25".equals(text(page, R.id.et_port)));
        // The fields stay hidden until alerts are enabled, and the camera starts with them off.
        assertEquals(View.GONE, view(page, R.id.ll_content).getVisibility());
        click(view(page, R.id.iv_enable));
        assertEquals(View.VISIBLE, view(page, R.id.ll_content).getVisibility());
        type(page, R.id.et_host, "smtp.example.com");
        type(page, R.id.et_sender_addr, "camera@example.com");
        type(page, R.id.et_sender_psw, "mailpass");
        type(page, R.id.et_receiver1, "me@example.com");
        click(view(page, R.id.btn_email_submit));
        awaitToast(s(R.string.email_modify_success));
        closePage(page);

        final EmailSetFragment again = openPage(set, R.id.ll_set_email);
        TestSupport.waitFor(() -> "smtp.example.com".equals(text(again, R.id.et_host)));
        assertTrue(view(again, R.id.iv_enable).isSelected());
        assertEquals("camera@example.com", text(again, R.id.et_sender_addr));
        assertEquals("me@example.com", text(again, R.id.et_receiver1));
    }

    @Test
    public void emailWithABadSenderAddressIsNotSent() throws Exception {
        DeviceSetActivity set = openSetScreen(onlineDevice("EZWYZP-000305-STORE", ""));
        final EmailSetFragment page = openPage(set, R.id.ll_set_email);
        TestSupport.waitFor(() -> "25".equals(text(page, R.id.et_port)));
        type(page, R.id.et_host, "smtp.example.com");
        // The address has no "@", so the check before sending fails.
        type(page, R.id.et_sender_addr, "camera-at-example");
        type(page, R.id.et_sender_psw, "mailpass");
        type(page, R.id.et_receiver1, "me@example.com");
        click(view(page, R.id.btn_email_submit));
        // The toast names the bad field through the format string's argument.
        awaitToast(s(R.string.email_format_error, s(R.string.email_sender_addr)));
        // The page stays open, while a successful save in the other test is followed by closing
        // the page.
        assertFalse(page.getActivity().isFinishing());
    }

    /**
     * The text is set directly, without key events, which is enough for the page to read it on
     * submit.
     */
    private static void type(Fragment f, int id, String text) {
        ((EditText) view(f, id)).setText(text);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }
}
