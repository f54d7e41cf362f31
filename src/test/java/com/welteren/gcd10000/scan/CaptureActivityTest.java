/*
 * Builds a PNG holding a QR code, or a blank one, and hands it to the scanner as if picked from
 * the gallery. The scanner either finishes with the decoded text or stays open. Native graphics
 * mode is needed so the pixels drawn here are really stored and encoded into the file.
 */
package com.welteren.gcd10000.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Adding a camera by QR code: the scanner reads the DID from a picture and hands it back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    private static Uri picture(String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // The matrix has the bitmap's own size, so each module maps one to one onto pixels,
            // with no scaling.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    if (m.get(x, y)) {
                        bitmap.setPixel(x, y, Color.BLACK);
                    }
                }
            }
        }
        // The file is left in the temp folder; only its URI goes to the scanner.
        File file = File.createTempFile("qrcode", ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** Picks the picture in the gallery the scanner opens and returns what the scanner did. */
    private static ShadowActivity pick(Activity activity, Uri uri) {
        activity.findViewById(R.id.right_operate).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The gallery request is taken from the shadow rather than shown, and its result is fed
        // straight back as the user's pick.
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        return shadow;
    }

    @After
    public void closeWindows() {
        TestSupport.closeWindows();
    }

    @Test
    public void qrCodeInPictureReturnsTheDidToTheCaller() throws Exception {
        Activity activity = Robolectric.setupActivity(CaptureActivity.class);
        ShadowActivity shadow = pick(activity, picture("EZWYZP-123456-ABCDE"));
        assertTrue(activity.isFinishing());
        // The scanner ends with code 200, not Activity.RESULT_OK, so callers must test for 200.
        assertEquals(200, shadow.getResultCode());
        assertEquals("EZWYZP-123456-ABCDE", shadow.getResultIntent().getStringExtra("content"));
    }

    @Test
    public void pictureWithoutCodeKeepsScanning() throws Exception {
        Activity activity = Robolectric.setupActivity(CaptureActivity.class);
        pick(activity, picture(null));
        // Not finishing is the only sign that it keeps scanning after a picture with no code.
        assertFalse(activity.isFinishing());
    }
}
