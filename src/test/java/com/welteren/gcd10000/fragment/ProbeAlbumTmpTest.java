package com.welteren.gcd10000.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.activity.PlaybackActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.standin.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProbeAlbumTmpTest {
    @Test
    public void probe() throws Exception {
        String did = PlaybackJobsTest.newCamera('P');
        TestSupport.startStandIns();
        DevicesManage.getInstance().checkStatus(did);
        TestSupport.waitFor(() -> DevicesManage.getInstance().verification(did, "admin", ""));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class);
        intent.putExtra("DID", did);
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        long t0 = System.currentTimeMillis();
        TestSupport.waitFor(() -> CameraStandIn.playback(did) != null);
        System.out.println("PRB started " + (System.currentTimeMillis() - t0) + " " + CameraStandIn.playback(did));
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        System.out.println("PRB 2s " + (System.currentTimeMillis() - t0) + " " + CameraStandIn.playback(did));
        activity.findViewById(R.id.tv_date_time).performClick();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
        int p = 0;
        while (!"16".equals(grid.getAdapter().getItem(p))) p++;
        t0 = System.currentTimeMillis();
        grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, p);
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            if (i % 5 == 0) System.out.println("PRB " + (System.currentTimeMillis() - t0) + " " + CameraStandIn.playback(did) + " loading=" + activity.findViewById(R.id.pb_loading).getVisibility());
        }
    }
}
