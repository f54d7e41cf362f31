/*
 * Stand-in for the NDT SDK binding (native library that can't be had). A message sent to a DID goes
 * as one UDP datagram to the push stand-in (com.welteren.standin.PushServer) on 127.0.0.1, at the
 * port in the system property "welteren.push.port"; its answer is read back from the same handle.
 * Datagram: "NDT <did>\n" + the message up to its first NUL; answer: "OK " + message, or "ERR <n>".
 */
package com.ndt.ppcs_api;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class NDT_API {
	public static final int ERROR_NOT_INITIALIZED = -1;
	public static final int ERROR_INVALID_PARAMETER = -2;
	public static final int ERROR_TIME_OUT = -3;
	public static final int ERROR_INVALID_HANDLE = -11;
	private static boolean initialized;
	private static int nextHandle;
	private static final Map<Integer, DatagramSocket> handles = new HashMap<Integer, DatagramSocket>();

	private static InetSocketAddress server() {
		int port = Integer.getInteger("welteren.push.port", 0);
		return port <= 0 ? null : new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
	}

	public static String NDT_PPCS_GetAPIVersion(int[] version) {
		version[0] = 0x01000000;
		return "NDT stand-in 1.0.0";
	}

	/** 0 on success, -1 when already initialised, -2 when no push server is configured. */
	public static synchronized int NDT_PPCS_Initialize(String initString, int port, Object reserved,
			String aes128key) {
		if (initialized) {
			return ERROR_NOT_INITIALIZED;
		}
		if (server() == null || initString == null) {
			return ERROR_INVALID_PARAMETER;
		}
		initialized = true;
		return 0;
	}

	public static void NDT_PPCS_NetworkDetect(st_NDT_NetInfo netInfo, int timeoutMs) {
		int handle = NDT_PPCS_SendTo("", "HELLO".getBytes(), 5, 0);
		if (handle < 0) {
			return;
		}
		byte[] buf = new byte[64];
		int[] size = { buf.length };
		DatagramSocket socket = handles.get(handle);
		netInfo.lanIP = socket.getLocalAddress().getHostAddress();
		netInfo.lanPort = socket.getLocalPort();
		if (NDT_PPCS_RecvFrom(handle, buf, size, timeoutMs) == 0) {
			String[] seen = new String(buf, 0, size[0]).split(":");
			netInfo.wanIP = seen[0];
			netInfo.wanPort = Integer.parseInt(seen[1].trim());
			netInfo.bServerHelloAck = 1;
		}
		NDT_PPCS_CloseHandle(handle);
	}

	/** Sends the message to the DID; returns a handle (>= 0) to read its answer from, or < 0. */
	public static synchronized int NDT_PPCS_SendTo(String did, byte[] data, int length, int mode) {
		InetSocketAddress server = server();
		if (!initialized || server == null) {
			return ERROR_NOT_INITIALIZED;
		}
		int n = 0;
		while (n < length && n < data.length && data[n] != 0) {
			n++;
		}
		try {
			byte[] head = ("NDT " + did + "\n").getBytes("UTF-8");
			byte[] out = new byte[head.length + n];
			System.arraycopy(head, 0, out, 0, head.length);
			System.arraycopy(data, 0, out, head.length, n);
			DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			socket.send(new DatagramPacket(out, out.length, server));
			handles.put(nextHandle, socket);
			return nextHandle++;
		} catch (Exception e) {
			return ERROR_INVALID_PARAMETER;
		}
	}

	/** Reads the answer (NUL-ended) into buf; 0 on success, -3 on time-out. */
	public static int NDT_PPCS_RecvFrom(int handle, byte[] buf, int[] size, int timeoutMs) {
		DatagramSocket socket;
		synchronized (NDT_API.class) {
			socket = handles.get(handle);
		}
		if (socket == null) {
			return ERROR_INVALID_HANDLE;
		}
		try {
			byte[] in = new byte[2048];
			DatagramPacket packet = new DatagramPacket(in, in.length);
			socket.setSoTimeout(Math.max(1, timeoutMs));
			socket.receive(packet);
			String text = new String(in, 0, packet.getLength(), "UTF-8");
			if (text.startsWith("ERR ")) {
				return Integer.parseInt(text.substring(4).trim());
			}
			int n = Math.min(packet.getLength() - 3, Math.min(size[0], buf.length) - 1);
			System.arraycopy(in, 3, buf, 0, n);
			buf[n] = 0;
			size[0] = n;
			return 0;
		} catch (SocketTimeoutException e) {
			return ERROR_TIME_OUT;
		} catch (Exception e) {
			return ERROR_INVALID_HANDLE;
		}
	}

	public static synchronized int NDT_PPCS_CloseHandle(int handle) {
		DatagramSocket socket = handles.remove(handle);
		if (socket == null) {
			return ERROR_INVALID_HANDLE;
		}
		socket.close();
		return 0;
	}
}
