/*
 * Stand-in for the WiPN/DPS push servers (query servers, subscribe servers and the DPS notification
 * server in one). UDP on 127.0.0.1, everything in memory. The NDT_API and DPS_API stand-ins talk to
 * it; an alarm raised on the camera stand-in (CameraStandIn.onAlarm, set by start) or by
 * alarm(did, ...) is queued for every token subscribed to that DID and read by
 * DPS_API.DPS_RecvNotify. WiPN messages stay encoded with the app's WiPN_StringEncDec and its key
 * ConstantsDPS.GENCDEC_KEY.
 */
package com.welteren.standin;

import com.torbemex.ppcs_api.ConstantsDPS;
import com.torbemex.ppcs_api.wipn.WiPN_StringEncDec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class PushServer {
	/** System property read by the NDT/DPS stand-ins; start() sets it. */
	public static final String PORT_PROPERTY = "welteren.push.port";
	/** DIDs of the subscribe servers that a query answers with. */
	private static final String[] SUB_DID = { "WIPN-000001-SUBSC", "WIPN-000002-SUBSC" };
	private static DatagramSocket socket;
	/** Subscriptions as {did, ch, app, token}. */
	private static final List<String[]> subscriptions = new ArrayList<String[]>();
	private static final Map<String, LinkedList<String>> queues = new HashMap<String, LinkedList<String>>();
	/** client -> token */
	private static final Map<String, String> tokens = new HashMap<String, String>();
	private static final WiPN_StringEncDec encDec = new WiPN_StringEncDec();

	private PushServer() {
	}

	/** Starts the server once (later calls return the same port) and sets welteren.push.port. */
	public static synchronized int start() {
		if (socket == null) {
			try {
				socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(),
						Integer.getInteger(PORT_PROPERTY, 0)));
			} catch (java.net.BindException e) { // held by this class loaded in another Robolectric sandbox
				try {
					socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				} catch (Exception again) {
					throw new IllegalStateException(again);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			final DatagramSocket mine = socket;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] buf = new byte[4096];
					while (!mine.isClosed()) {
						try {
							DatagramPacket packet = new DatagramPacket(buf, buf.length);
							mine.receive(packet);
							byte[] reply = answer(new String(buf, 0, packet.getLength(), "UTF-8"),
									packet.getAddress().getHostAddress() + ":" + packet.getPort()).getBytes("UTF-8");
							mine.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
						} catch (Exception e) {
							if (!mine.isClosed()) {
								System.err.println("PushServer: " + e);
							}
						}
					}
				}
			}, "PushServer");
			thread.setDaemon(true);
			thread.start();
			// The camera stand-in's alarms come here as motion alarms (type 1; the app reads 2 as
			// infrared), code 1 (enter), channel 0.
			CameraStandIn.onAlarm = (did, kind) -> alarm(did, 1, 1, 0);
		}
		System.setProperty(PORT_PROPERTY, String.valueOf(socket.getLocalPort()));
		return socket.getLocalPort();
	}

	public static synchronized void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
			System.clearProperty(PORT_PROPERTY);
			CameraStandIn.onAlarm = null;
		}
	}

	/**
	 * Raises an alarm of the camera did (alarmType 1 motion, 2 infrared; code 1 enter, 2 leave, 0
	 * none) and queues one notification for each token subscribed to it.
	 * @return the number of subscribers notified
	 */
	public static synchronized int alarm(String did, int alarmType, int code, int channel) {
		String payload;
		String message;
		try {
			payload = new JSONObject().put("DID", did).put("alarmType", String.valueOf(alarmType))
					.put("code", String.valueOf(code)).put("channel", String.valueOf(channel))
					.put("time", String.valueOf(System.currentTimeMillis() / 1000)).toString();
			message = new JSONObject().put("title", did).put("custom_content", new JSONObject().put("payload",
					java.util.Base64.getEncoder().encodeToString(payload.getBytes("UTF-8")))).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		int count = 0;
		for (String[] s : subscriptions) {
			if (s[0].equals(did) && queues.containsKey(s[3])) {
				queues.get(s[3]).add(message);
				count++;
			}
		}
		return count;
	}

	private static synchronized String answer(String request, String from) throws Exception {
		if (request.startsWith("DPS TOKEN ")) {
			// One token per client, whatever key it asks with, as a phone keeps its token.
			String client = request.substring(request.lastIndexOf(' ') + 1).trim();
			if (!tokens.containsKey(client)) {
				tokens.put(client, UUID.randomUUID().toString().replace("-", ""));
				queues.put(tokens.get(client), new LinkedList<String>());
			}
			return "OK " + tokens.get(client);
		} else if (request.startsWith("DPS RECV ")) {
			LinkedList<String> queue = queues.get(request.substring(9).trim());
			return queue == null || queue.isEmpty() ? "NONE" : "OK " + queue.removeFirst();
		} else if (request.startsWith("NDT ") && request.indexOf('\n') > 0) {
			String did = request.substring(4, request.indexOf('\n'));
			String body = request.substring(request.indexOf('\n') + 1);
			if (did.length() == 0 && "HELLO".equals(body)) {
				return "OK " + from;
			}
			boolean query = Arrays.asList(ConstantsDPS.QUERY_DID).contains(did);
			if (!query && !Arrays.asList(SUB_DID).contains(did)) {
				return "ERR -19";
			}
			byte[] text = new byte[body.length()];
			if (encDec.iPN_StringDnc(ConstantsDPS.GENCDEC_KEY.getBytes(), body.getBytes("UTF-8"), text,
					text.length) < 0) {
				return "ERR -5";
			}
			Map<String, String> f = new HashMap<String, String>();
			for (String pair : new String(text, "UTF-8").trim().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					f.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
			String utct = "UTCT=0x" + Long.toHexString(System.currentTimeMillis() / 1000) + "&";
			return "OK " + encode(query ? wipnQuery(f) + utct : wipnSubscribe(f) + utct);
		}
		return "ERR -5";
	}

	private static String wipnQuery(Map<String, String> f) {
		StringBuilder subs = new StringBuilder();
		for (String did : SUB_DID) {
			subs.append(did).append(',');
		}
		return "DID=" + f.get("DID") + "&Subs=" + SUB_DID.length + "," + subs;
	}

	private static String wipnSubscribe(Map<String, String> f) {
		String did = f.get("DID"), ch = f.get("CH"), token = f.get("INFO"), act = f.get("ACT");
		if (did == null || ch == null || token == null || token.length() == 0) {
			return "RET=Fail&";
		}
		if ("ChkSubscribe".equals(act)) {
			StringBuilder list = new StringBuilder();
			for (String[] s : subscriptions) {
				if (s[3].equals(token)) {
					list.append(list.length() > 0 ? "," : "").append(s[0]).append(':').append(s[1]);
				}
			}
			return "List=" + list + "&";
		}
		for (int i = subscriptions.size() - 1; i >= 0; i--) {
			String[] s = subscriptions.get(i);
			if (s[0].equals(did) && s[1].equals(ch) && s[3].equals(token)) {
				subscriptions.remove(i);
			}
		}
		if ("Subscribe".equals(act)) {
			subscriptions.add(new String[] { did, ch, f.get("APP"), token });
			if (!queues.containsKey(token)) {
				queues.put(token, new LinkedList<String>());
			}
		} else if (!"UnSubscribe".equals(act)) {
			return "RET=Fail&";
		}
		return "RET=OK&";
	}

	private static String encode(String text) throws Exception {
		byte[] src = text.getBytes("UTF-8");
		byte[] dest = new byte[src.length * 2 + 3];
		encDec.iPN_StringEnc(ConstantsDPS.GENCDEC_KEY.getBytes(), src, dest, dest.length);
		return new String(dest, 0, src.length * 2 + 2, "UTF-8");
	}
}
