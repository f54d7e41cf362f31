package com.torbemex.ppcs_api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.TestSupport;
import com.welteren.gcd10000.activity.DeviceSetFragActivity;
import com.welteren.standin.PushServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alarm-push switch of MotionSetFragment: subscribe a camera, see it subscribed, unsubscribe it. */
@RunWith(RobolectricTestRunner.class)
public class PushSubscribeTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Activity> opened = new ArrayList<Activity>();

	/** Opens the motion settings of the camera and returns its push switch. */
	private ImageView openPushSwitch(String did) {
		Intent intent = new Intent(context, DeviceSetFragActivity.class).putExtra("type", R.id.ll_set_motion)
				.putExtra("DID", did);
		DeviceSetFragActivity activity = Robolectric.buildActivity(DeviceSetFragActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		opened.add(activity);
		return (ImageView) activity.findViewById(R.id.iv_push_msg);
	}

	@After
	public void closeWindows() {
		TestSupport.closeWindows();
	}

	@Test
	public void motionSwitchSubscribesAndUnsubscribesTheCamera() throws Exception {
		PushServer.start();
		String did = "AZWYZ-" + (System.nanoTime() % 100000 + 100000) + "-PUSHA";
		// The push libraries are initialised on PushWiPNOperate's own thread.
		PushWiPNOperate operate = PushWiPNOperate.getInstance(context);
		TestSupport.waitFor(() -> operate.wiPNquery(did));

		ImageView push = openPushSwitch(did);
		assertFalse(push.isSelected());
		push.performClick();
		assertTrue(push.isSelected());

		// Opened again, the switch shows what the push server holds.
		push = openPushSwitch(did);
		assertTrue(push.isSelected());
		Thread.sleep(600);
		push.performClick();
		assertFalse(push.isSelected());
		assertFalse(openPushSwitch(did).isSelected());
		// The screens close by themselves when the camera (there is none) does not answer.
		TestSupport.waitFor(() -> opened.stream().allMatch(Activity::isFinishing));
	}

	@Test
	public void queryAndSubscriptionCheckFailWhenNoPushServerTakesThem() throws Exception {
		PushServer.start();
		String did = "AZWYZ-" + (System.nanoTime() % 100000 + 100000) + "-PUSHB";
		PushWiPNOperate operate = PushWiPNOperate.getInstance(context);
		TestSupport.waitFor(() -> operate.wiPNquery(did));
		operate.subscribe(did, true);
		assertTrue(operate.wiPNchkSubscribe(did));

		// With no push server configured every send is refused.
		String port = System.getProperty("welteren.push.port");
		System.setProperty("welteren.push.port", "0");
		try {
			ExecutorService worker = Executors.newSingleThreadExecutor();
			assertFalse(worker.submit(() -> operate.wiPNquery(did)).get(20, TimeUnit.SECONDS));
			assertFalse(operate.wiPNchkSubscribe(did));
			worker.shutdown();
		} finally {
			System.setProperty("welteren.push.port", port);
		}
		operate.subscribe(did, false);
	}
}
