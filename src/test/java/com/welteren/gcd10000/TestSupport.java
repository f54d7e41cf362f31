package com.welteren.gcd10000;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welteren.standin.CameraStandIn;
import com.welteren.standin.ErpServer;
import com.welteren.standin.PushServer;

import java.util.concurrent.Callable;

/** Shared by the tests: starts the stand-ins and waits on the app's background threads. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Camera, vendor server and push server on 127.0.0.1; each start is idempotent. */
    public static void startStandIns() {
        CameraStandIn.start();
        ErpServer.start();
        PushServer.start();
    }

    /** Runs the main looper until done holds, failing after 20 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
