package com.welteren.erp.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.standin.ErpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** Account and cloud-device calls as the screens send them, against the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VendorServerCallsTest {
	private static final String API = "http://api.example:8080/p6s/api/mgr/";
	private final Context context = RuntimeEnvironment.getApplication();
	private String account;

	@Before
	public void setUp() throws Exception {
		ErpServer.start();
		// Registered by e-mail as EmailFragment does; the app key comes from the manifest.
		account = "u" + System.nanoTime() + "@mail.example";
		JSONObject json = new JSONObject().put("account", account).put("email", account).put("pwd", "secret")
				.put("source", "1");
		Message msg = new Message();
		// alert reads both what and obj; here what is set to 1 by hand, while request takes what
		// from the message HttpOperate posts.
		msg.what = 1;
		msg.obj = HttpOperate.requestPost(API + "terminal/register/" + ErpConstants.WELTEREN_APPKEY, json.toString());
		// alert reads a successful registration as "1"; below, a refused login reads as "2" and a
		// network failure as "-2".
		assertEquals("1", DataUtils.alert(context, msg));
	}

	@After
	public void tearDown() {
		// Runs after every test, including the one that points ErpServer.BASE_PROPERTY at a closed
		// port.
		ErpServer.start();
	}

	/** HttpOperate.request on a handler of the main looper, as the screens do; the message it posts. */
	private Message request(String url, int method, String json) {
		// One-element array so the anonymous handler can pass the message out of its callback.
		final Message[] got = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied with Message.obtain because the looper can recycle the original once
				// handleMessage returns.
				got[0] = Message.obtain(msg);
			}
		};
		HttpOperate.request(handler, url, method, json);
		// Polls for at most 10 s: each pass runs the paused main looper so a message posted from
		// another thread is delivered, then yields.
		long end = System.currentTimeMillis() + 10000;
		while (got[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		// A missing reply fails here with the URL, rather than later as a null message.
		assertNotNull("no reply from " + url, got[0]);
		return got[0];
	}

	private String login(String password) throws Exception {
		JSONObject json = new JSONObject().put("account", account).put("password", password)
				.put("mid", String.valueOf(ErpConstants.WELTEREN_MID));
		// Method code 1 with a JSON body; for a good password alert returns the reply's data.
		Message msg = request("http://server.example:8080/p6s/api/mgr/terminal/loginVerify/"
				+ ErpConstants.WELTEREN_APPKEY, 1, json.toString());
		return DataUtils.alert(context, msg);
	}

	@Test
	public void loginVerifyAcceptsRegisteredAccountAndRefusesWrongPassword() throws Exception {
		String data = login("secret");
		// A good login answers with a JSON object whose userId is non-empty; the assertion message
		// shows the data otherwise.
		assertTrue(data, new JSONObject(data).optString("userId").length() > 0);
		assertEquals("2", login("wrong"));
	}

	@Test
	public void addedDeviceIsListedForItsAccountUntilRemoved() throws Exception {
		String cloud = "http://erp.device-cloud.example:8080/p6s/api/mgr/userDevice/";
		JSONObject device = new JSONObject().put("sn", ErpConstants.WELTEREN_APPKEY).put("account", account)
				.put("did", "AZWYZ-12345-ABCDE").put("username", "admin").put("pwd", "").put("alias", "Door");
		// addDevice is sent with method code 2; code "0" with an id in data means it was added.
		JSONObject added = new JSONObject(request("http://erp.cloud.example:8080/p6s/api/mgr/userDevice/addDevice?",
				2, device.toString()).obj.toString());
		assertEquals("0", added.getString("code"));
		// The id is kept to match the listed device and to remove it.
		int id = Integer.parseInt(added.getString("data"));

		String find = cloud + "findByAccount?sn=" + ErpConstants.WELTEREN_APPKEY + "&account=" + account;
		JSONArray list = new JSONObject(request(find, 1, null).obj.toString()).getJSONArray("data");
		// The fresh account owns exactly this one device.
		assertEquals(1, list.length());
		assertEquals(id, list.getJSONObject(0).getInt("id"));
		assertEquals("AZWYZ-12345-ABCDE", list.getJSONObject(0).getString("did"));
		assertEquals("Door", list.getJSONObject(0).getString("alias"));

		// Adding the same device again answers data "2" instead of a second id.
		JSONObject again = new JSONObject(request("http://erp.cloud.example:8080/p6s/api/mgr/userDevice/addDevice?",
				2, device.toString()).obj.toString());
		assertEquals("2", again.getString("data"));

		// Removal by id answers data "1" and leaves the account's list empty.
		JSONObject removed = new JSONObject(request(cloud + "remove/" + id, 1, null).obj.toString());
		assertEquals("1", removed.getString("data"));
		assertEquals(0, new JSONObject(request(find, 1, null).obj.toString()).getJSONArray("data").length());
	}

	@Test
	public void unreachableServerTakesTheFailurePath() throws Exception {
		// Binding port 0 lets the OS pick a free loopback port; closing it at once leaves a port
		// with nothing listening, so the connection is refused quickly.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		int port = closed.getLocalPort();
		closed.close();
		System.setProperty(ErpServer.BASE_PROPERTY, "http://127.0.0.1:" + port);
		Message msg = request("http://server.example:8080/p6s/api/mgr/terminal/loginVerify/"
				+ ErpConstants.WELTEREN_APPKEY, 1, new JSONObject().put("account", account).toString());
		// The failure reaches the handler as what = HttpOperate.NETWORK_FAILED, which alert reads
		// as "-2".
		assertEquals(HttpOperate.NETWORK_FAILED, msg.what);
		assertEquals("-2", DataUtils.alert(context, msg));
	}
}
