/*
 * Stand-in for the vendor's account/device HTTP server (the "p6s" API that
 * com.welteren.erp.operate.HttpOperate calls). Plain HTTP on 127.0.0.1, everything in memory, for the
 * one enterprise whose app key it is started with. Codes that would go out by SMS or e-mail are
 * logged and kept in the outbox (outbox(), lastCode()).
 */
package com.welteren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ErpServer {
	/** System property read by HttpOperate.route; start() sets it. */
	public static final String BASE_PROPERTY = "welteren.erp.base";
	/** App key used when none is given; the manifest meta-data WELTEREN_APPKEY carries the same. */
	public static final String DEFAULT_APPKEY = "YOUR_APPKEY";
	private static final String PREFIX = "/p6s/api/mgr/";
	private static final long CODE_LIFE = 180 * 1000L, CODE_GAP = 60 * 1000L, DAY = 24 * 3600 * 1000L;
	private static final long AUTH_LIFE = 10 * 60 * 1000L;

	private static HttpServer server;
	private static String appKey;
	private static final Random random = new Random();
	private static int nextUserId = 1, nextDeviceId = 1, nextGroupId = 1;
	/** account -> {userId, password, phone, email} */
	private static final Map<String, String[]> accounts = new HashMap<String, String[]>();
	/** id -> {account, did, username, pwd, alias} */
	private static final Map<Integer, String[]> devices = new LinkedHashMap<Integer, String[]>();
	/** id -> group {name, account, devices: [{did, channel, alias}]} */
	private static final Map<Integer, JSONObject> groups = new LinkedHashMap<Integer, JSONObject>();
	/** "purpose:phone" -> {code, sentAt} */
	private static final Map<String, long[]> codes = new HashMap<String, long[]>();
	private static final Map<String, List<Long>> sendTimes = new HashMap<String, List<Long>>();
	/** reset auth -> {phone, expiresAt} */
	private static final Map<String, Object[]> auths = new HashMap<String, Object[]>();
	private static final List<String[]> outbox = new ArrayList<String[]>();
	/** did -> {username, pwd, alias, callCount}: the enterprise's demo cameras (demo/findDemo) */
	private static final Map<String, String[]> demos = new LinkedHashMap<String, String[]>();

	private ErpServer() {
	}

	public static synchronized int start() {
		return start(DEFAULT_APPKEY);
	}

	/**
	 * Starts the server once (later calls return the same port) and points the app's requests at
	 * it through the system property welteren.erp.base.
	 */
	public static synchronized int start(String key) {
		if (server == null) {
			try {
				appKey = key;
				server = HttpServer.create(new InetSocketAddress("127.0.0.1",
						Integer.getInteger("welteren.erp.port", 0)), 0);
				server.createContext("/", new HttpHandler() {
					@Override
					public void handle(HttpExchange exchange) {
						serve(exchange);
					}
				});
				server.start();
			} catch (Exception e) {
				server = null;
				throw new IllegalStateException(e);
			}
		}
		int port = server.getAddress().getPort();
		System.setProperty(BASE_PROPERTY, "http://127.0.0.1:" + port);
		return port;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			System.clearProperty(BASE_PROPERTY);
		}
	}

	/** Lists a camera in the enterprise's demo centre (or updates it). */
	public static synchronized void addDemo(String did, String username, String pwd, String alias, int callCount) {
		demos.put(did, new String[] { username, pwd, alias, String.valueOf(callCount) });
	}

	public static synchronized void removeDemo(String did) {
		demos.remove(did);
	}

	/** Every message sent so far, as {to, kind, text}. */
	public static synchronized List<String[]> outbox() {
		return new ArrayList<String[]>(outbox);
	}

	/** The text of the last message sent to a phone or e-mail address, or null. */
	public static synchronized String lastCode(String to) {
		for (int i = outbox.size() - 1; i >= 0; i--) {
			if (outbox.get(i)[0].equals(to)) {
				return outbox.get(i)[2];
			}
		}
		return null;
	}

	private static void serve(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getRawPath();
			int status = 404;
			byte[] body = new byte[0];
			if (path.startsWith(PREFIX)) {
				Map<String, String> in = new HashMap<String, String>();
				JSONObject json = new JSONObject();
				if ("POST".equals(exchange.getRequestMethod())) {
					String text = read(exchange.getRequestBody());
					json = text.trim().length() == 0 ? json : new JSONObject(text);
					for (Iterator<String> it = json.keys(); it.hasNext();) {
						String name = it.next();
						in.put(name, json.optString(name));
					}
				} else if (exchange.getRequestURI().getRawQuery() != null) {
					for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
						int eq = pair.indexOf('=');
						if (eq > 0) {
							in.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
									URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
						}
					}
				}
				String[] parts = path.substring(PREFIX.length()).split("/");
				String arg = parts.length > 2 ? URLDecoder.decode(parts[2], "UTF-8") : null;
				Object[] reply;
				synchronized (ErpServer.class) {
					reply = answer(parts[0] + "/" + (parts.length > 1 ? parts[1] : ""), arg, in, json);
				}
				if (reply != null) {
					status = 200;
					body = new JSONObject().put("code", reply[0]).put("data", reply[1]).toString()
							.getBytes("UTF-8");
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			System.err.println("ErpServer: " + e);
			exchange.close();
		}
	}

	private static Object[] ok(Object data) {
		return new Object[] { "0", data };
	}

	private static Object[] no(String reason) {
		return new Object[] { "1", reason };
	}

	/** The reply {code, data} to one API call, or null for a path that is not served. */
	private static Object[] answer(String call, String arg, Map<String, String> in, JSONObject json)
			throws Exception {
		long now = System.currentTimeMillis();
		boolean keyOk = appKey.equals(arg);
		boolean snOk = appKey.equals(in.get("sn"));
		String account = in.get("account");
		if ("terminal/loginVerify".equals(call)) {
			String[] user = accounts.get(account);
			if (!keyOk) {
				return no("0");
			}
			if (user == null || !user[1].equals(in.get("password"))) {
				return no("2");
			}
			return ok(new JSONObject().put("userId", user[0]).put("cid", "c" + user[0]));
		} else if ("terminal/register".equals(call)) {
			String email = in.get("email"), pwd = in.get("pwd");
			if (!keyOk) {
				return no("2");
			}
			if (empty(account) || empty(pwd) || empty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return no("0");
			}
			if (accounts.containsKey(account) || accounts.containsKey(email)) {
				return no("3");
			}
			accounts.put(account, new String[] { String.valueOf(nextUserId++), pwd, null, email });
			return ok("1");
		} else if (!call.startsWith("terminal/")) {
			return answerData(call, arg, in, json, keyOk, snOk);
		}
		if (!keyOk) {
			return new Object[] { "-1", "" };
		}
		String phone = in.get("phone");
		boolean phoneOk = phone != null && phone.matches("\\d{6,15}");
		if ("terminal/code".equals(call)) {
			String purpose = "2".equals(in.get("type")) ? "2" : "1";
			List<Long> times = sendTimes.get(phone);
			if (!phoneOk) {
				return no("2");
			}
			if (accounts.containsKey(phone) == "1".equals(purpose)) {
				return no("3");
			}
			long[] last = codes.get(purpose + ":" + phone);
			if (last != null && now - last[1] < CODE_GAP) {
				return no("4");
			}
			if (times == null) {
				sendTimes.put(phone, times = new ArrayList<Long>());
			}
			for (Iterator<Long> it = times.iterator(); it.hasNext();) {
				if (now - it.next() > DAY) {
					it.remove();
				}
			}
			if (times.size() >= 5) {
				return no("5");
			}
			times.add(now);
			long code = 100000 + random.nextInt(900000);
			codes.put(purpose + ":" + phone, new long[] { code, now });
			send(phone, "sms-code", String.valueOf(code));
			return ok("1");
		} else if ("terminal/vcode".equals(call)) {
			long[] sent = codes.get("1:" + phone);
			if (!phoneOk) {
				return no("2");
			}
			if (accounts.containsKey(phone)) {
				return no("3");
			}
			if (sent == null || now - sent[1] > CODE_LIFE || !String.valueOf(sent[0]).equals(in.get("code"))
					|| empty(in.get("password"))) {
				return no("5");
			}
			codes.remove("1:" + phone);
			accounts.put(phone, new String[] { String.valueOf(nextUserId++), in.get("password"), phone, null });
			return ok("1");
		} else if ("terminal/fcode".equals(call)) {
			long[] sent = codes.get("2:" + phone);
			if (!phoneOk) {
				return no("2");
			}
			if (!accounts.containsKey(phone)) {
				return no("3");
			}
			if (sent == null || !String.valueOf(sent[0]).equals(in.get("code"))) {
				return no("5");
			}
			if (now - sent[1] > CODE_LIFE) {
				return no("4");
			}
			codes.remove("2:" + phone);
			String auth = UUID.randomUUID().toString();
			auths.put(auth, new Object[] { phone, now + AUTH_LIFE });
			return ok(auth);
		} else if ("terminal/rcode".equals(call)) {
			Object[] auth = auths.remove(in.get("auth"));
			if (auth == null || (Long) auth[1] < now || empty(in.get("password"))) {
				return no("5");
			}
			accounts.get(auth[0])[1] = in.get("password");
			return ok("1");
		} else if ("terminal/sendmsg".equals(call)) {
			String email = in.get("email");
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return no("2");
			}
			if (!accounts.containsKey(email)) {
				return no("3");
			}
			String pwd = String.valueOf(100000 + random.nextInt(900000));
			accounts.get(email)[1] = pwd;
			send(email, "email-reset", pwd);
			return ok("1");
		} else if ("terminal/modifyPwd".equals(call)) {
			String[] user = accounts.get(account);
			if (user == null || empty(in.get("npwd"))) {
				return no("1");
			}
			if (!user[1].equals(in.get("pwd"))) {
				return no("2");
			}
			user[1] = in.get("npwd");
			return ok("1");
		}
		return null;
	}

	/** userDevice, group, demo and enterprise calls. */
	private static Object[] answerData(String call, String arg, Map<String, String> in, JSONObject json,
			boolean keyOk, boolean snOk) throws Exception {
		String account = in.get("account");
		boolean owner = snOk && accounts.containsKey(account);
		if ("userDevice/addDevice".equals(call) || "userDevice/addNewDevice".equals(call)) {
			String did = in.get("did");
			if (!owner || empty(did) || in.get("username") == null || in.get("pwd") == null) {
				return no("1");
			}
			String bare = did.replace("-", "");
			if (did.length() < 5 || !did.substring(1, 5).toUpperCase().matches("ZWYZ|GLSP")
					|| (did.length() != 17 && did.length() != 19)) {
				return no("3");
			}
			for (String[] d : devices.values()) {
				if (d[0].equals(account) && d[1].replace("-", "").equalsIgnoreCase(bare)) {
					return no("2");
				}
			}
			int id = nextDeviceId++;
			devices.put(id, new String[] { account, did, in.get("username"), in.get("pwd"), str(in.get("alias")) });
			return ok(String.valueOf(id));
		} else if ("userDevice/modify".equals(call)) {
			String[] d = devices.get(toInt(in.get("id")));
			if (!owner || d == null || !d[0].equals(account)) {
				return no("1");
			}
			String[] names = { null, "did", "username", "pwd", "alias" };
			for (int i = 1; i < names.length; i++) {
				if (in.containsKey(names[i])) {
					d[i] = in.get(names[i]);
				}
			}
			return ok("1");
		} else if ("userDevice/remove".equals(call)) {
			String[] d = devices.remove(toInt(arg));
			if (d == null) {
				return no("1");
			}
			for (JSONObject g : groups.values()) {
				if (g.getString("account").equals(d[0])) {
					JSONArray members = g.getJSONArray("devices");
					for (int i = members.length() - 1; i >= 0; i--) {
						if (members.getJSONObject(i).optString("did").equals(d[1])) {
							members.remove(i);
						}
					}
				}
			}
			return ok("1");
		} else if ("userDevice/findByAccount".equals(call)) {
			JSONArray list = new JSONArray();
			for (Map.Entry<Integer, String[]> e : devices.entrySet()) {
				String[] d = e.getValue();
				if (d[0].equals(account)) {
					list.put(new JSONObject().put("id", e.getKey()).put("did", d[1]).put("username", d[2])
							.put("pwd", d[3]).put("alias", d[4]));
				}
			}
			return snOk ? ok(list) : no("1");
		} else if ("group/findGroup".equals(call)) {
			JSONArray list = new JSONArray();
			for (Map.Entry<Integer, JSONObject> e : groups.entrySet()) {
				JSONObject g = e.getValue();
				if (snOk && g.getString("account").equals(account)) {
					JSONArray members = new JSONArray();
					for (int i = 0; i < g.getJSONArray("devices").length(); i++) {
						JSONObject m = g.getJSONArray("devices").getJSONObject(i);
						String[] d = ownedDevice(account, m.optString("did"));
						if (d == null) {
							continue;
						}
						members.put(new JSONObject().put("gid", e.getKey()).put("did", m.optString("did"))
								.put("channel", m.optString("channel")).put("alias", m.optString("alias"))
								.put("username", d[2]).put("pwd", d[3]));
					}
					list.put(new JSONObject().put("id", e.getKey()).put("name", g.getString("name"))
							.put("sn", appKey).put("account", account).put("devices", members));
				}
			}
			return snOk ? ok(list) : no("1");
		} else if ("group/addGroup".equals(call) || "group/modifyGroup".equals(call)) {
			boolean add = call.endsWith("addGroup");
			Integer id = add ? Integer.valueOf(nextGroupId) : toInt(in.get("id"));
			JSONObject old = groups.get(id);
			JSONArray members = json.optJSONArray("devices");
			if (!owner || empty(in.get("name")) || members == null || members.length() == 0
					|| (!add && (old == null || !old.getString("account").equals(account)))) {
				return no("1");
			}
			for (int i = 0; i < members.length(); i++) {
				if (ownedDevice(account, members.getJSONObject(i).optString("did")) == null) {
					return no("1");
				}
			}
			groups.put(id, new JSONObject().put("name", in.get("name")).put("account", account)
					.put("devices", new JSONArray(members.toString())));
			if (add) {
				nextGroupId++;
			}
			return ok(add ? String.valueOf(id) : "1");
		} else if ("group/removeGroup".equals(call)) {
			Integer id = toInt(in.get("gid"));
			JSONObject g = groups.get(id);
			if (!snOk || g == null || !g.getString("account").equals(account)) {
				return no("1");
			}
			groups.remove(id);
			return ok("1");
		} else if ("demo/findDemo".equals(call)) {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String[]> e : demos.entrySet()) {
				String[] d = e.getValue();
				list.put(new JSONObject().put("sn", appKey).put("did", e.getKey()).put("username", d[0])
						.put("pwd", d[1]).put("alias", d[2]).put("callCount", d[3]));
			}
			return keyOk ? ok(list) : no("1");
		} else if ("enterprise/info".equals(call)) {
			String version = System.getProperty("welteren.erp.appversion", "1.0.0");
			return keyOk ? ok(new JSONObject().put("about", "<p>" + appKey + "</p>")
					.put("aboutEn", "<p>" + appKey + "</p>").put("appversion", version)) : no("2");
		} else if ("enterprise/version".equals(call)) {
			String version = System.getProperty("welteren.erp.appversion", "1.0.0");
			return keyOk ? ok(new JSONObject().put("appversion", version)
					.put("appcontent", "<p>" + version + "</p>").put("appcontentEn", "<p>" + version + "</p>"))
					: no("2");
		}
		return null;
	}

	private static String[] ownedDevice(String account, String did) {
		for (String[] d : devices.values()) {
			if (d[0].equals(account) && d[1].equals(did)) {
				return d;
			}
		}
		return null;
	}

	private static void send(String to, String kind, String text) {
		outbox.add(new String[] { to, kind, text });
		System.out.println("ErpServer " + kind + " to " + to + ": " + text);
	}

	private static Integer toInt(String text) {
		try {
			return Integer.valueOf(text.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static boolean empty(String text) {
		return text == null || text.length() == 0;
	}

	private static String str(String text) {
		return text == null ? "" : text;
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}
}
