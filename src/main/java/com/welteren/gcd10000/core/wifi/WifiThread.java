/*
 * Broadcasts the bytes of wifiData on the LAN and waits for one answer: a sender thread sends them
 * to DEFAULT_PORT once a second for SEND_TIMES rounds while run listens on port 7778. The first
 * reply clears isRun, which ends both loops, and its text is posted to the handler as message 162.
 * Message 161 follows on every exit of run.
 */
package com.welteren.gcd10000.core.wifi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lingdian.common.tools.util.Tools;
import com.welteren.gcd10000.core.global.ConstantsCore;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * WiFi 配置广播线程
 */
public class WifiThread extends Thread {

	public static final int CLOSE_SERVER = 999; // 关闭线程服务端
	public static final int DEFAULT_PORT = 7777;
	public static final int RECEIVE_IPC_INFO = 0;

	private Handler handler;
	private DatagramSocket server;
	private int port = DEFAULT_PORT;
	public int SEND_TIMES = 10; // 发送广播的次数
	private DatagramSocket broadcast;
	private volatile boolean isRun;
	private WifiData wifiData;

	public WifiThread(Handler handler, WifiData wifiData) {
		this.handler = handler;
		this.wifiData = wifiData;
	}

	public void setSearchTime(long time) {
		SEND_TIMES = (int) (time / 1000);
	}

	@Override
	public void run() {
		isRun = true;
		try {
			server = new DatagramSocket(7778,
					InetAddress.getByName(ConstantsCore.lanBroadcastAddress()));
			// The 5-second timeout lets the loop recheck isRun at least that often when no reply
			// comes.
			server.setSoTimeout(5000);
			byte[] bytes = new byte[1024];

			DatagramPacket receivePacket = new DatagramPacket(bytes,
					bytes.length);
			new Thread() {
				public void run() {

					try {
						broadcast = new DatagramSocket();
						broadcast.setSoTimeout(5000);
						broadcast.setBroadcast(true);
						for (int i = 0; i < SEND_TIMES; i++) {
							if (!isRun) {
								return;
							}
							Log.e("my", "wifi thread send broadcast.");
							// With no wifiData the rounds pass without sending or sleeping, so the
							// sender ends at once.
							if (wifiData != null) {
								byte[] data = wifiData.getByte();
								DatagramPacket packet = new DatagramPacket(data,
										data.length,
										InetAddress.getByName(ConstantsCore.lanBroadcastAddress()),
										port);
								broadcast.send(packet);
								Thread.sleep(1000);
							}
						}
						Log.e("my", "wifi thread broadcast end.");
						return;
					} catch (Exception e) {
						e.printStackTrace();
						return;
					} finally {
						try {
							broadcast.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The manager is called only when nothing has cleared isRun, such as when
						// the rounds run out or sending fails before any reply.
						if (isRun) WifiManager.getInstance().stopShaking();
					}

				};
			}.start();

			while (true) {
				if (!isRun) {
					Log.e("my", "wifi thread end.");
					break;
				}
				try {
					sleep(1);
					if (server != null) {
						server.receive(receivePacket);
						if (receivePacket != null) {
							try {
								// isRun is cleared first, so this loop ends after this packet, the
								// sender stops at its next round, and finally skips stopShaking.
								isRun = false;

								byte[] data = receivePacket.getData();
								String val = new String(data);
								if (!Tools.isEmpty(val)) {
									// Skips the first 16 chars; trim then removes the NUL padding
									// left in the 1024-byte buffer.
									val = val.substring(16, val.length()).trim();
								}
								Message message = new Message();
								message.what = 162;
								message.obj = val;
								handler.sendMessage(message);

								Log.e("WifiThread", "result:" + val);

							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
					Log.e("WifiThread", e.toString(), e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (isRun) WifiManager.getInstance().stopShaking();

			// Message 161 is posted on every exit, after message 162 when a reply came.
			if (handler != null) {
				Message message = new Message();
				message.what = 161;
				handler.sendMessage(message);
			}

			try {
				server.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 杀掉线程
	 */
	public void killThread() {
		if (isRun) {
			isRun = false;
		}
		// Closing the socket ends a blocked receive instead of waiting out the 5-second timeout.
		DatagramSocket s = server;
		if (s != null) {
			s.close();
		}
	}
}
