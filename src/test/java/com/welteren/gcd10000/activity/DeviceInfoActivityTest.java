package com.welteren.gcd10000.activity;

import static com.welteren.gcd10000.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Watching a camera live: the screen opens the stream, shows its frames and saves snapshots. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {
    private static final String DID = CameraStandIn.DEFAULT_DID;

    @Before
    public void setUp() throws Exception {
        CameraStandIn.start();
        TestSupport.connect(DID);
    }

    @After
    public void tearDown() {
        DevicesManage.getInstance().disconnectDevice(DID);
        TestSupport.closeWindows();
    }

    /**
     * Only the password extra differs between the tests.
     */
    private static ActivityController<DeviceInfoActivity> open(String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceInfoActivity.class);
        intent.putExtra("DID", DID);
        intent.putExtra("name", "Door");
        intent.putExtra("username", "admin");
        intent.putExtra("password", password);
        return Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup();
    }

    @Test
    public void streamOpensFramesReachTheMonitorAndSnapshotAndRecordingAreListedInTheAlbum() throws Exception {
        ActivityController<DeviceInfoActivity> controller = open("");
        final DeviceInfoActivity activity = controller.get();
        // Waits for the stream flag and then for a decoded frame, so cutPhoto has a frame to save.
        waitFor(() -> activity.bOpenStream);
        waitFor(() -> activity.m_monitor.getLastYuv() != null);
        activity.cutPhoto();
        // FileVO(DID, 0) selects this camera's pictures and FileVO(DID, 1) below its videos; the 0
        // to Integer.MAX_VALUE range fetches every row.
        List<FileVO> pictures = DBManager.findBatchFileInfo(activity, new FileVO(DID, 0), 0, Integer.MAX_VALUE);
        assertEquals(1, pictures.size());
        assertTrue(new File(pictures.get(0).getPath()).isFile());

        activity.startVideoImage();
        final String videoDir = Utils.getImageOrVideoPath(activity, "Video", DID);
        // Waits until exactly one .mp4 exists in the camera's video folder and holds bytes, so
        // stopVideoImage ends a recording that has data.
        waitFor(() -> Utils.getImageOrVideoPath(videoDir, 1, ".mp4").size() == 1
                && new File(Utils.getImageOrVideoPath(videoDir, 1, ".mp4").get(0)).length() > 0);
        activity.stopVideoImage();
        List<FileVO> videos = DBManager.findBatchFileInfo(activity, new FileVO(DID, 1), 0, Integer.MAX_VALUE);
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).getPath().endsWith(".mp4"));
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedPasswordShowsTheCodesMessage() throws Exception {
        ActivityController<DeviceInfoActivity> controller = open("wrong");
        final DeviceInfoActivity activity = controller.get();
        // Runs a verification with the same wrong password directly; the screen must then show
        // user_pwd_error.
        DevicesManage.getInstance().verification(DID, "admin", "wrong");
        waitFor(() -> activity.getString(R.string.user_pwd_error)
                .equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().stop().destroy();
    }
}
