package com.torbemex.ppcs_api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welteren.standin.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alarm-push switch of MotionSetFragment: subscribe a camera, see it subscribed, unsubscribe it. */
@RunWith(RobolectricTestRunner.class)
public class PushSubscribeTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void cameraIsSubscribedUntilUnsubscribed() throws Exception {
		PushServer.start();
		String did = "AZWYZ-" + (System.nanoTime() % 100000 + 100000) + "-PUSHA";
		PushWiPNOperate operate = PushWiPNOperate.getInstance(context);
		long end = System.currentTimeMillis() + 10000;
		// The push libraries are initialised on PushWiPNOperate's own thread.
		while (!operate.wiPNquery(did) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertFalse(operate.isSubscribe(did));

		operate.subscribe(did, true);
		assertTrue(operate.isSubscribe(did));

		operate.subscribe(did, false);
		assertFalse(operate.isSubscribe(did));
	}
}
