/*
 * Stand-in for the DPS push SDK binding (native library that can't be had). Talks in UDP datagrams
 * to the push stand-in (com.welteren.standin.PushServer) on 127.0.0.1: the port is the system
 * property "welteren.push.port" when set, else the one passed to DPS_Initialize (manifest meta-data
 * DPS_PORT). Requests: "DPS TOKEN <key> <client>" -> "OK <token>" (one token per client, as a
 * phone keeps its token); "DPS RECV <token>" -> "OK <message>" or "NONE".
 */
package com.torbemex.ppcs_api;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class DPS_API {
	public static final int ERROR_NOT_INITIALIZED = -1;
	public static final int ERROR_ALREADY_INITIALIZED = -2;
	public static final int ERROR_TIME_OUT = -3;
	public static final int ERROR_INVALID_PARAMETER = -5;
	private static final int POLL_MS = 300;
	private static volatile InetSocketAddress server;
	private static volatile String key;
	private static volatile long lastAlive;
	/** This installation, as the server tells its clients apart. */
	private static final String CLIENT = java.util.UUID.randomUUID().toString();

	/** 0 on success, -2 when already initialised, -5 when no server is given. */
	public static synchronized int DPS_Initialize(String dpsServer, int dpsPort, String dpsKey, int reserved) {
		if (server != null) {
			return ERROR_ALREADY_INITIALIZED;
		}
		Integer port = Integer.getInteger("welteren.push.port");
		if (port == null && (dpsServer == null || dpsPort <= 0)) {
			return ERROR_INVALID_PARAMETER;
		}
		server = port != null ? new InetSocketAddress(InetAddress.getLoopbackAddress(), port)
				: new InetSocketAddress(dpsServer, dpsPort);
		key = dpsKey;
		lastAlive = 0;
		return 0;
	}

	public static synchronized int DPS_DeInitialize() {
		if (server == null) {
			return ERROR_NOT_INITIALIZED;
		}
		server = null;
		return 0;
	}

	/** Asks the server for this client's token: 32 characters into buf (NUL-padded); returns 0 or < 0. */
	public static int DPS_TokenAcquire(byte[] buf, int length) {
		String token = request("TOKEN " + key + " " + CLIENT, 3000);
		if (token == null) {
			return server == null ? ERROR_NOT_INITIALIZED : ERROR_TIME_OUT;
		}
		byte[] bytes = token.getBytes();
		java.util.Arrays.fill(buf, 0, Math.min(length, buf.length), (byte) 0);
		System.arraycopy(bytes, 0, buf, 0, Math.min(bytes.length, Math.min(length, buf.length) - 1));
		return 0;
	}

	/**
	 * Waits up to timeoutMs for one message for the token: 0 with the message in buf and its length
	 * in size[0]; -3 when none came; -1 when not initialised or the server never answered.
	 */
	public static int DPS_RecvNotify(String token, byte[] buf, int[] size, int timeoutMs) {
		long start = System.currentTimeMillis(), end = start + timeoutMs;
		while (server != null) {
			String reply = request("RECV " + token, 1000);
			if (reply != null) {
				byte[] bytes = reply.getBytes();
				int n = Math.min(bytes.length, Math.min(size[0], buf.length));
				System.arraycopy(bytes, 0, buf, 0, n);
				size[0] = n;
				return 0;
			}
			if (System.currentTimeMillis() >= end) {
				return lastAlive >= start ? ERROR_TIME_OUT : ERROR_NOT_INITIALIZED;
			}
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				return ERROR_TIME_OUT;
			}
		}
		return ERROR_NOT_INITIALIZED;
	}

	/** Seconds since the server last answered; -1 when it never did. */
	public static int DPS_GetLastAliveTime(int[] sec) {
		if (lastAlive == 0) {
			return ERROR_NOT_INITIALIZED;
		}
		sec[0] = (int) ((System.currentTimeMillis() - lastAlive) / 1000);
		return 0;
	}

	/** One request; the text after "OK " of the answer, or null for "NONE", no answer or no server. */
	private static String request(String text, int timeoutMs) {
		InetSocketAddress to = server;
		if (to == null) {
			return null;
		}
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			byte[] out = ("DPS " + text).getBytes("UTF-8");
			socket.send(new DatagramPacket(out, out.length, to));
			byte[] in = new byte[2048];
			DatagramPacket packet = new DatagramPacket(in, in.length);
			socket.setSoTimeout(timeoutMs);
			socket.receive(packet);
			lastAlive = System.currentTimeMillis();
			String reply = new String(in, 0, packet.getLength(), "UTF-8");
			return reply.startsWith("OK ") ? reply.substring(3) : null;
		} catch (SocketTimeoutException e) {
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
