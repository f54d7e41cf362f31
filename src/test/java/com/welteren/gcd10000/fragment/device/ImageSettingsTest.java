/*
 * Robolectric tests open a fresh settings screen for one P-type camera before each test and
 * exercise its mirror, motion, night-vision, OSD and encoding pages. Most tests read the value the
 * camera reports, change it, close the page and reopen it, so the second read must come back from
 * the camera. Values and toasts that follow camera replies are awaited, not asserted at once. The
 * OSD test also covers the page's own refusal of an empty field and the camera's refusal of an
 * out-of-range position.
 */
package com.welteren.gcd10000.fragment.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.activity.DeviceSetActivity;
import com.welteren.gcd10000.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Picture pages of a camera's settings: mirror, motion detection, night vision, OSD, encoding. */
@RunWith(RobolectricTestRunner.class)
public class ImageSettingsTest extends SettingsTestBase {
    /**
     * Every test in this class uses this one DID; the P letter selects the camera type that shows
     * the mirror, motion and night-vision rows.
     */
    private static final String DID = "EZWYZP-000201-IMAGE";
    private DeviceSetActivity set;

    /**
     * Runs before each test, so every test starts from its own settings screen.
     */
    @Before
    public void openSettings() throws Exception {
        set = openSetScreen(onlineDevice(DID, ""));
    }

    @Test
    public void mirrorModeIsReadChangedAndReadBack() throws Exception {
        MirrorSetFragment page = openPage(set, R.id.ll_set_mirror);
        // On opening, the page reports the camera's current mode in a toast, here mirroring
        // disabled.
        awaitToast(s(R.string.mirror_current_mode, s(R.string.mirror_disable)));
        click(view(page, R.id.iv_left_right));
        // The left-right label is two strings joined, and the same joined label appears in the set
        // toast and in the next current-mode toast.
        String leftRight = s(R.string.mirror_left_right) + s(R.string.mirror_mode_name);
        awaitToast(s(R.string.mirror_mode_info, s(R.string.mirror_set) + leftRight));
        closePage(page);

        page = openPage(set, R.id.ll_set_mirror);
        awaitToast(s(R.string.mirror_current_mode, leftRight));
        // After the reopen, the left-right button is selected and the up-down one is not.
        assertTrue(view(page, R.id.iv_left_right).isSelected());
        assertFalse(view(page, R.id.iv_up_down).isSelected());
        // tapping the selected mode turns mirroring off
        click(view(page, R.id.iv_left_right));
        awaitToast(s(R.string.mirror_mode_info, s(R.string.mirror_disable)));
        assertFalse(view(page, R.id.iv_left_right).isSelected());
    }

    @Test
    public void motionSensitivityIsReadChangedAndReadBack() throws Exception {
        MotionSetFragment page = openPage(set, R.id.ll_set_motion);
        // Low is the sensitivity the camera starts with, and the low button is selected to match.
        awaitToast(s(R.string.motion_current_strength, s(R.string.motion_low)));
        assertTrue(view(page, R.id.iv_low).isSelected());
        click(view(page, R.id.iv_high));
        awaitToast(s(R.string.motion_strength_info, s(R.string.motion_high)));
        closePage(page);

        page = openPage(set, R.id.ll_set_motion);
        awaitToast(s(R.string.motion_current_strength, s(R.string.motion_high)));
        assertTrue(view(page, R.id.iv_high).isSelected());
        assertFalse(view(page, R.id.iv_low).isSelected());
        // the alarm push switch subscribes this phone to the camera's alarms
        assertFalse(view(page, R.id.iv_push_msg).isSelected());
        click(view(page, R.id.iv_push_msg));
        // The switch turns on as soon as it is clicked, with no wait; the reopen below shows the
        // setting was kept.
        assertTrue(view(page, R.id.iv_push_msg).isSelected());
        closePage(page);
        page = openPage(set, R.id.ll_set_motion);
        assertTrue(view(page, R.id.iv_push_msg).isSelected());
        // Switches push off again; nothing is asserted after this click.
        click(view(page, R.id.iv_push_msg));
    }

    @Test
    public void nightVisionModeIsReadChangedAndReadBack() throws Exception {
        final IRCutSetFragment page = openPage(set, R.id.ll_set_ircut);
        // the camera's switch times (18:00 on, 6:00 off) move the wheels
        TestSupport.waitFor(() -> ((WheelView) view(page, R.id.start_hour)).getCurrentItem() == 18
                && ((WheelView) view(page, R.id.end_hour)).getCurrentItem() == 6);
        ((Spinner) view(page, R.id.sn_ircut_mode)).setSelection(3);
        // Selecting mode position 3 must show the switch-time block at once, without a camera
        // round trip.
        assertEquals(View.VISIBLE, view(page, R.id.ll_ircut_time).getVisibility());
        click(view(page, R.id.btn_ircutset_submit));
        awaitToast(s(R.string.ircut_set_success));
        closePage(page);

        final IRCutSetFragment again = openPage(set, R.id.ll_set_ircut);
        // The time block shows on the reopened page only after the saved mode 3 is read back, so
        // this wait also covers the next two checks.
        TestSupport.waitFor(() -> view(again, R.id.ll_ircut_time).getVisibility() == View.VISIBLE);
        assertEquals(3, ((Spinner) view(again, R.id.sn_ircut_mode)).getSelectedItemPosition());
        assertEquals(18, ((WheelView) view(again, R.id.start_hour)).getCurrentItem());
    }

    @Test
    public void osdTextAndPositionAreReadChangedAndReadBack() throws Exception {
        final OSDSetFragment page = openPage(set, R.id.ll_set_osd);
        // IPC is the OSD name the camera reports at first, with the time overlay on.
        TestSupport.waitFor(() -> "IPC".equals(text(page, R.id.et_device_name)));
        assertTrue(view(page, R.id.iv_view_time).isSelected());
        ((EditText) view(page, R.id.et_device_name)).setText("Gate");
        ((EditText) view(page, R.id.et_name_x)).setText("20");
        // Clicking turns the time overlay off. The reopened page must show time unselected and the
        // name overlay selected.
        click(view(page, R.id.iv_view_time));
        click(view(page, R.id.btn_ods_apply));
        awaitToast(s(R.string.osd_set_success));
        closePage(page);

        final OSDSetFragment again = openPage(set, R.id.ll_set_osd);
        TestSupport.waitFor(() -> "Gate".equals(text(again, R.id.et_device_name)));
        assertEquals("20", text(again, R.id.et_name_x));
        assertFalse(view(again, R.id.iv_view_time).isSelected());
        assertTrue(view(again, R.id.iv_view_name).isSelected());
    }

    @Test
    public void osdEmptyFieldIsRefusedByThePageAndOutOfRangePositionByTheCamera() throws Exception {
        final OSDSetFragment page = openPage(set, R.id.ll_set_osd);
        // Waits until the camera's Y value has arrived, so the field cleared next is not filled in
        // again by a late reply.
        TestSupport.waitFor(() -> text(page, R.id.et_name_y).length() > 0);
        ((EditText) view(page, R.id.et_name_y)).setText("");
        click(view(page, R.id.btn_ods_apply));
        awaitToast(s(R.string.osd_is_null));

        ((EditText) view(page, R.id.et_name_y)).setText("500");
        click(view(page, R.id.btn_ods_apply));
        // A value of 500 passes the page's empty check and is sent; the camera refuses it, and the
        // page stays open.
        awaitToast(s(R.string.invalid_parameters));
        assertFalse(page.getActivity().isFinishing());
    }

    @Test
    public void encodingIsReadChangedAndReadBack() throws Exception {
        final CodecCfgSetFragment page = openPage(set, R.id.ll_set_codec_cfg);
        // 15 fps, VBR at middle quality
        TestSupport.waitFor(() -> ((Spinner) view(page, R.id.sp_frame_rate)).getSelectedItemPosition() == 14);
        // Frame-rate positions are one below the frame rate, so 14 is 15 fps and the 19 chosen
        // next is 20 fps.
        assertEquals(3, ((Spinner) view(page, R.id.sp_picture_level)).getSelectedItemPosition());
        ((Spinner) view(page, R.id.sp_frame_rate)).setSelection(19);
        ((Spinner) view(page, R.id.sp_rate_type)).setSelection(1);
        // Rate type 1 must show the code-rate row at once. Position 5 is picked there, and the row
        // must still show after the reopen.
        assertEquals(View.VISIBLE, view(page, R.id.ll_code_rate).getVisibility());
        ((Spinner) view(page, R.id.sp_code_rate)).setSelection(5);
        click(view(page, R.id.btn_codec_cfg_apply));
        awaitToast(s(R.string.codec_cfg_set_success));
        closePage(page);

        final CodecCfgSetFragment again = openPage(set, R.id.ll_set_codec_cfg);
        TestSupport.waitFor(() -> ((Spinner) view(again, R.id.sp_frame_rate)).getSelectedItemPosition() == 19);
        assertEquals(1, ((Spinner) view(again, R.id.sp_rate_type)).getSelectedItemPosition());
        assertEquals(5, ((Spinner) view(again, R.id.sp_code_rate)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, view(again, R.id.ll_code_rate).getVisibility());
    }

    private static String text(android.support.v4.app.Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }
}
