/*
 * Runs DevicesManage and ShakeManager against CameraStandIn. setUp adds one camera and registers a
 * receiver for four broadcast actions, and each test calls the manager and then waits in await for
 * the broadcast that answers it. The tests cover connection state, login, setting and reading
 * motion, decoded live frames and LAN search. They also cover two timing cases of the search: a
 * port still held by an earlier socket, and a search that ends just as a newer one starts. Intents
 * collect in the shared list until await removes them, and tearDown stops any search, disconnects
 * the camera and unregisters the receiver.
 */
package com.welteren.gcd10000.core.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.core.shake.ShakeThread;
import com.welteren.standin.CameraStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Device jobs through DevicesManage as the screens call them, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevicesManageTest {
    /**
     * The one camera that setUp adds before every test; tearDown disconnects it after each test.
     */
    private static final String DID = "EZWYZP-000077-MANAG";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and drained by await. Receivers run only inside the idle() call in
     * await, on the test thread, so no other thread touches this list.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * DevicesManage is a singleton here, so every test works on the same instance and its
     * connections.
     */
    private final DevicesManage manage = DevicesManage.getInstance();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        CameraStandIn.start();
        CameraStandIn.addCamera(DID);
        IntentFilter filter = new IntentFilter();
        // Each action is the package prefix plus a suffix, and await builds the same full name
        // from the suffix. A new reply must be added to this filter before a test can wait for it.
        for (String a : new String[]{"GET_DEVICES_STATE", "RET_AUTH", "RET_SET_MOTION", "RET_GET_MOTION"}) {
            filter.addAction("com.welteren.gcd10000." + a);
        }
        context.registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that started no search.
        ShakeManager.getInstance().stopShaking();
        manage.disconnectDevice(DID);
        context.unregisterReceiver(receiver);
    }

    /** Waits for the next broadcast of the action (the main looper runs the receivers). */
    private Intent await(String action) {
        // Polls for up to 10 s. Each round idles the main looper so queued broadcasts reach the
        // receiver, then takes the first intent of the wanted action. Intents of other actions
        // stay in the list for later awaits.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : received) {
                if (("com.welteren.gcd10000." + action).equals(i.getAction())) {
                    // Removing the match stops a second await for the same action from returning
                    // it again. Because the method returns straight away, the loop never continues
                    // over the changed list.
                    received.remove(i);
                    return i;
                }
            }
            // Gives the manager's background threads a turn between rounds.
            Thread.yield();
        }
        throw new AssertionError("no broadcast " + action);
    }

    private void connectAndLogin() {
        // checkStatus answers with GET_DEVICES_STATE, and the tests treat a status of 1 as
        // connected. verification only reports whether the request went out; the login outcome
        // arrives later as RET_AUTH.
        manage.checkStatus(DID);
        Intent state = await("GET_DEVICES_STATE");
        assertEquals(DID, state.getStringExtra("DID"));
        assertEquals(1, state.getIntExtra("status", 0));
        // The empty password for admin is the one the camera accepts, while "wrong" gets
        // auth_failure.
        assertTrue(manage.verification(DID, "admin", ""));
        assertEquals("ok", await("RET_AUTH").getStringExtra("result"));
    }

    @Test
    public void connectThenWrongPasswordIsRefusedAndRightOneAccepted() {
        manage.checkStatus(DID);
        assertEquals(1, await("GET_DEVICES_STATE").getIntExtra("status", 0));
        assertTrue(manage.verification(DID, "admin", "wrong"));
        assertEquals("auth_failure", await("RET_AUTH").getStringExtra("result"));
        assertTrue(manage.verification(DID, "admin", ""));
        assertEquals("ok", await("RET_AUTH").getStringExtra("result"));
    }

    @Test
    public void unknownDeviceIsOfflineAndCannotVerify() {
        manage.checkStatus("EZWYZP-999999-ZZZZZ");
        Intent state = await("GET_DEVICES_STATE");
        // The default here is 1, so a missing extra would also fail this check. The broadcast must
        // carry an explicit status other than 1.
        assertFalse(1 == state.getIntExtra("status", 1));
        // verification returns false for a device that never connected, so no RET_AUTH is
        // expected.
        assertFalse(manage.verification("EZWYZP-999999-ZZZZZ", "admin", ""));
    }

    @Test
    public void setMotionChangesWhatTheNextGetBroadcasts() {
        connectAndLogin();
        // The get that follows reads back "high", which shows the setting reached the camera and
        // was not only acknowledged.
        manage.setMotion(DID, "0", "high");
        assertEquals("ok", await("RET_SET_MOTION").getStringExtra("result"));
        manage.getMotion(DID, "0");
        Intent got = await("RET_GET_MOTION");
        assertEquals("ok", got.getStringExtra("result"));
        assertEquals("high", got.getStringExtra("sensitivity"));
    }

    @Test
    public void openedLiveStreamDeliversDecodedFrames() throws Exception {
        connectAndLogin();
        final CountDownLatch frames = new CountDownLatch(3);
        // Holds width, height and byte count of the latest frame. These are written on the
        // decoder's thread and read only after the latch opens, and CountDownLatch.await makes
        // those writes visible.
        final int[] size = new int[3];
        IAVListener listener = new IAVListener() {
            public void updateAVInfo(String d, int code, int ch, int value, String info) {
            }

            public void updateMoreAudio(String d, int ch, byte[] data, int length) {
            }

            public void updateMoreDataAVInfo(String d, int ch, byte[] data, int length, int w, int h, int type, int ts) {
            }

            public void updateMoreDataAVInfoDate(String d, int ch, int time, byte flag, int value) {
            }

            public void updateMoreVFrame(String d, int ch, Bitmap bitmap) {
            }

            public void updateMoreYUVFrame(String d, int ch, byte[] data, int w, int h) {
                size[0] = w;
                size[1] = h;
                size[2] = data.length;
                frames.countDown();
            }
        };
        // The listener is registered for channel 0 before the stream opens, so the first frames
        // already find it.
        manage.regAVListener(DID, 0, listener);
        manage.openVideoStream(DID, "0", "1");
        assertTrue("no decoded frames", frames.await(20, TimeUnit.SECONDS));
        assertTrue(size[0] > 0 && size[1] > 0);
        // YUV 4:2:0 frames take w*h*3/2 bytes; for example, 640x480 would give 460800 bytes.
        assertEquals(size[0] * size[1] * 3 / 2, size[2]);
        manage.closeVideoStream(DID, "0");
        manage.unregAVListener(DID, 0, listener);
    }

    @Test
    public void lanSearchFindsTheCamera() throws Exception {
        final List<String> found = new ArrayList<String>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages with what 18 carry one search reply as JSON text in obj, with the
                // device's DID and ip.
                if (msg.what == 18) {
                    found.add(msg.obj.toString());
                }
            }
        };
        ShakeManager.getInstance().setHandler(handler);
        // The search runs for 3000 ms, while the loop below waits for up to 10 s for the camera's
        // reply.
        ShakeManager.getInstance().setSearchTime(3000L);
        ShakeManager.getInstance().shaking();
        JSONObject device = null;
        long end = System.currentTimeMillis() + 10000;
        // Each round idles the looper so the handler adds new replies, then parses every collected
        // reply again until one names this camera.
        while (device == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
            for (String reply : found) {
                if (DID.equals(new JSONObject(reply).getString("DID"))) {
                    device = new JSONObject(reply);
                }
            }
        }
        assertNotNull(device);
        // The camera's reply reports the loopback address.
        assertEquals("127.0.0.1", device.getString("ip"));
    }

    @Test
    public void searchStartedWhileAStoppedOneStillHoldsThePortFindsTheCamera() throws Exception {
        // the stopped search's socket, bound as ShakeThread binds it, whose blocked receive has not returned yet
        DatagramSocket old = new DatagramSocket(null);
        // SO_REUSEADDR only takes effect if it is set before bind, which is why the socket is
        // created unbound.
        old.setReuseAddress(true);
        // The socket holds the same address and port that the search receives on. The search
        // started next can only bind if address reuse is allowed on both sockets; otherwise its
        // bind throws.
        old.bind(new InetSocketAddress(InetAddress.getByName(ConstantsCore.lanBroadcastAddress()), ShakeThread.RECEIVE_PORT));
        try {
            // Runs the whole search test while the old socket is still bound, and closes that
            // socket afterwards whatever the outcome.
            lanSearchFindsTheCamera();
        } finally {
            old.close();
        }
    }

    /** Handler that notes when the search it was given ends (message 17). */
    private static Handler endNoted(final long[] ended, final int i) {
        // Each handler writes only its own slot, so the end times of the two searches stay apart.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 17) {
                    ended[i] = System.currentTimeMillis();
                }
            }
        };
    }

    @Test
    public void searchEndingAsANewerOneStartsLeavesTheNewerOneRunning() throws Exception {
        final long[] ended = new long[2];
        ShakeManager manager = ShakeManager.getInstance();
        long started;
        // Holding the manager's monitor keeps the first search blocked in stopShaking until the
        // newer search has been started. Its stop therefore runs only after the newer start.
        synchronized (manager) {
            manager.setHandler(endNoted(ended, 0));
            manager.setSearchTime(1000L);
            manager.shaking();
            // the old search's sender has sent its one round and now waits here to stop the search
            boolean blocked = false;
            long end = System.currentTimeMillis() + 10000;
            // Every 10 ms, for up to 10 s, scans all thread stacks for a BLOCKED thread that has
            // stopShaking in its stack.
            while (!blocked && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    for (StackTraceElement frame : t.getValue()) {
                        blocked |= t.getKey().getState() == Thread.State.BLOCKED && frame.getMethodName().equals("stopShaking");
                    }
                }
            }
            assertTrue(blocked);
            manager.setHandler(endNoted(ended, 1));
            manager.setSearchTime(3000L);
            started = System.currentTimeMillis();
            // Starts the newer search, with a 3000 ms search time, while the old stop is still
            // waiting. Leaving the synchronized block releases that stop.
            manager.shaking();
        }
        long end = System.currentTimeMillis() + 10000;
        while (ended[1] == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The newer search is set to 3000 ms, so it ending under 2000 ms after its start means the
        // old stop ended it. For example, an end 300 ms after the start fails with "ran 300 ms".
        // ended[0] is recorded but not checked.
        assertTrue("the newer search ran " + (ended[1] - started) + " ms", ended[1] - started >= 2000);
    }
}
