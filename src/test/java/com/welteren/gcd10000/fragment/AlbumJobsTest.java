/*
 * Drives the album screens the way a user does. openMain starts MainActivity and waits until the
 * camera from the server's device list is online; albumTab then switches to the snapshot or
 * recording list, where a test taps the camera's row and checks the screen it starts. Files come
 * either from the live view's cutPhoto or from saveFile, which writes a PNG into the app's folder
 * and adds its database row. Other tests cover deleting selected snapshots, the fisheye camera's
 * viewer, and dropping rows whose file is missing. PlaybackJobsTest supplies newCamera and signIn
 * and reuses openMain and row.
 */
package com.welteren.gcd10000.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.activity.AlbumActivity;
import com.welteren.gcd10000.activity.DeviceBmp3DActivity;
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.activity.MainActivity;
import com.welteren.gcd10000.activity.VideoActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyImageViewDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Album tab: the devices with snapshots or recordings, a device's snapshots, its recordings. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
    /**
     * Set by each test. Tests whose camera never connects reset it to null so that tearDown skips
     * the disconnect.
     */
    private String did;

    @After
    public void tearDown() {
        if (did != null) {
            DevicesManage.getInstance().disconnectDevice(did);
        }
        TestSupport.closeWindows();
    }

    /** Opens the main screen and waits until the device list has come from the server and the camera is online. */
    static MainActivity openMain(String did) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls until the device list marks the camera with state 1, the online state as these
        // tests treat it.
        TestSupport.waitFor(() -> FList.getInstance().getState(did) == 1);
        return main;
    }

    /** A file saved as the live view saves its snapshots (type 0) and recordings (type 1), with its album row. */
    static String saveFile(String did, int type, String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Type 0 goes under the "Image" folder and any other type under "Video".
        File dir = new File(Utils.getImageOrVideoPath(app, type == 0 ? "Image" : "Video", did));
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // The file holds a 64x36 PNG whatever its type or name.
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // This row links did, path and type. The album lists from these rows, and rows whose file
        // has been deleted are dropped, as the last test shows.
        DBManager.addFileInfo(app, new FileVO(did, file.getPath(), type));
        return file.getPath();
    }

    private static ListView albumTab(MainActivity main, int kind) throws Exception {
        // The album tab is tapped first, then the snapshot or recording button given as kind, with
        // the looper idled after each tap so the tab's views update.
        main.findViewById(R.id.ll_tab_album).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.nextTap();
        main.findViewById(kind).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.nextTap();
        return (ListView) main.findViewById(R.id.lv_album_device);
    }

    /** The position of the camera's row in the album's or the playback tab's device list (-1 when absent). */
    static int row(ListView devices, String did) {
        // Linear scan of the adapter by DID; returns -1 when the camera has no row.
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            if (did.equals(((DevListVO) devices.getAdapter().getItem(i)).getDid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens AlbumActivity directly for a DID, with no main screen or sign-in, for tests that need
     * no server.
     */
    private static AlbumActivity album(String did) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class);
        intent.putExtra("DID", did);
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
    }

    @Test
    public void snapshotFromTheLiveViewIsListedUnderItsCameraAndOpensInTheViewer() throws Exception {
        did = PlaybackJobsTest.newCamera('P');
        PlaybackJobsTest.signIn(did);
        MainActivity main = openMain(did);
        TestSupport.nextTap();
        main.findViewById(R.id.lv_device_info).findViewById(R.id.iv_device_img).performClick();
        // Robolectric only records started activities, so the live view is built from the recorded
        // intent.
        ActivityController<DeviceInfoActivity> live = Robolectric.buildActivity(DeviceInfoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Waits for a decoded frame so that cutPhoto has a picture to save.
        TestSupport.waitFor(() -> live.get().m_monitor.getLastYuv() != null);
        live.get().cutPhoto();
        TestSupport.close(live);

        ListView devices = albumTab(main, R.id.ll_image);
        shadowOf(devices).performItemClick(row(devices, did));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), next.getComponent().getClassName());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, next).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.gv_list_grid);
        // Exactly one entry, the snapshot cutPhoto saved.
        assertEquals(1, grid.getAdapter().getCount());
        TestSupport.nextTap();
        shadowOf(grid).performItemClick(0);
        Dialog viewer = ShadowDialog.getLatestDialog();
        // A tapped snapshot opens in a MyImageViewDialog instead of starting an activity.
        assertTrue(viewer instanceof MyImageViewDialog && viewer.isShowing());
    }

    @Test
    public void recordingIsListedUnderItsCameraAndOpensInAPlayer() throws Exception {
        did = PlaybackJobsTest.newCamera('P');
        PlaybackJobsTest.signIn(did);
        String path = saveFile(did, 1, "rec_1.mp4");
        MainActivity main = openMain(did);
        ListView devices = albumTab(main, R.id.ll_video);
        shadowOf(devices).performItemClick(row(devices, did));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        VideoActivity videos = Robolectric.buildActivity(VideoActivity.class, next).setup().get();
        GridView grid = (GridView) videos.findViewById(R.id.gv_list_grid);
        assertEquals(1, grid.getAdapter().getCount());
        TestSupport.nextTap();
        shadowOf(grid).performItemClick(0);
        Intent player = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("file://" + path, player.getDataString());
        assertEquals("video/*", player.getType());
    }

    @Test
    public void selectedSnapshotsAreDeletedWithTheirFilesAndNoneSelectedIsRefused() throws Exception {
        did = PlaybackJobsTest.newCamera('P');
        String kept = saveFile(did, 0, "img_1.png");
        String gone = saveFile(did, 0, "img_2.png");
        AlbumActivity album = album(did);
        GridView grid = (GridView) album.findViewById(R.id.gv_list_grid);
        TestSupport.nextTap();
        // right_operate switches the album to delete mode, which shows the delete bar.
        album.findViewById(R.id.right_operate).performClick();
        assertEquals(View.VISIBLE, album.findViewById(R.id.rl_screen_alldelete).getVisibility());
        TestSupport.nextTap();
        album.findViewById(R.id.iv_delete_one).performClick();
        // Deleting with nothing selected only shows the un_selected_img toast; both files stay.
        assertEquals(album.getString(R.string.un_selected_img), ShadowToast.getTextOfLatestToast());

        // The test does not fix the grid's order, so it finds the position that holds the file to
        // delete: 0 if item 0 is that file, otherwise 1.
        int index = ((com.welteren.gcd10000.entity.FileInfoVO) grid.getAdapter().getItem(0)).getPath().equals(gone) ? 0 : 1;
        TestSupport.nextTap();
        shadowOf(grid).performItemClick(index);
        TestSupport.nextTap();
        album.findViewById(R.id.iv_delete_one).performClick();
        TestSupport.nextTap();
        // The OK button of the confirmation dialog carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertFalse(new File(gone).exists());
        assertTrue(new File(kept).exists());
        assertEquals(1, grid.getAdapter().getCount());
        // The database also keeps one row: the remaining snapshot.
        assertEquals(1, DBManager.findBatchFileInfo(album, new FileVO(did, 0), 0, Integer.MAX_VALUE).size());
        // The camera never connected, so tearDown skips the disconnect.
        did = null;
    }

    @Test
    public void fisheyeSnapshotOpensOnTheFisheyeViewer() throws Exception {
        did = PlaybackJobsTest.newCamera('Q');
        // A 'Q' camera: its snapshot opens DeviceBmp3DActivity, which receives the file path,
        // instead of the dialog.
        String path = saveFile(did, 0, "img_1.png");
        AlbumActivity album = album(did);
        TestSupport.nextTap();
        shadowOf((GridView) album.findViewById(R.id.gv_list_grid)).performItemClick(0);
        Intent next = shadowOf(album).getNextStartedActivity();
        assertEquals(DeviceBmp3DActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringExtra("path"));
        // The started activity is built from its intent and taken through to destroy inside the
        // test.
        Robolectric.buildActivity(DeviceBmp3DActivity.class, next).setup().pause().stop().destroy();
        did = null;
    }

    @Test
    public void rowsWhoseFileIsGoneAreDroppedFromTheAlbum() throws Exception {
        did = PlaybackJobsTest.newCamera('P');
        PlaybackJobsTest.signIn(did);
        // The file is deleted right after its row was written, so the row points to nothing.
        assertTrue(new File(saveFile(did, 0, "img_1.png")).delete());
        MainActivity main = openMain(did);
        ListView devices = albumTab(main, R.id.ll_image);
        assertEquals(-1, row(devices, did));
        // Listing the album removed the orphaned row from the database as well as hiding the
        // camera.
        assertEquals(0, DBManager.findBatchFileInfo(main, new FileVO(did, 0), 0, Integer.MAX_VALUE).size());
    }
}
