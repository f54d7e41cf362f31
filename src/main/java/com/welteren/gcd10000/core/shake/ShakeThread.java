/*
 * Searches the LAN for devices: a sender thread broadcasts a short probe to DEFAULT_PORT once a
 * second for SEND_TIMES rounds. Meanwhile, a receiver thread reads replies on RECEIVE_PORT, and
 * run's own loop reads replies that come back to the sender's socket. Each reply is cut at fixed
 * byte offsets into ip, DID, mac and sid, then posted to the handler as a JSON string in message
 * 18. Clearing the shared volatile isRun ends all three loops; run then posts message 17, asks
 * ShakeManager to stop this search and closes both sockets.
 */
package com.welteren.gcd10000.core.shake;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.lingdian.common.tools.util.Tools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;

/**
 * 摇一摇的线程
 */
public class ShakeThread extends Thread {

	public static final int CLOSE_SERVER = 999; // 关闭线程服务端
	public static final int DEFAULT_PORT = 5555;
	public static final int RECEIVE_PORT = 5556;

	public static final int RECEIVE_IPC_INFO = 0;

	private Handler handler;
	private DatagramSocket server;
	private String address;
	private int port = DEFAULT_PORT;
	/**
	 * Used both as the count of one-second broadcast rounds and, in run, as the receive timeout in
	 * milliseconds.
	 */
	public int SEND_TIMES = 10; // 发送广播的次数
	private DatagramSocket broadcast;
	private volatile boolean isRun;

	public ShakeThread(Handler handler) {
		this.handler = handler;
	}
	
	public void setSearchTime(long time){
		// Converts milliseconds to rounds, e.g. 15000 gives 15; anything under 1000 gives 0, so
		// the sender sends nothing and its finally stops the search at once.
		SEND_TIMES = (int)(time/1000);
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public void run() {

		isRun = true;

		try {
			// A search stopped just before holds RECEIVE_PORT until its blocked receive returns, so the
			// port is bound with address reuse.
			server = new DatagramSocket(null);
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName(ConstantsCore.lanBroadcastAddress()),
					RECEIVE_PORT));
			// Receives time out after SEND_TIMES milliseconds, 10 by default, so the receiver
			// thread wakes often to recheck isRun.
			server.setSoTimeout(SEND_TIMES);
			byte[] bytes = new byte[2048];

			DatagramPacket receivePacket = new DatagramPacket(bytes,
					bytes.length);
			// The sender broadcasts once per round. Its finally stops this search when the rounds
			// finish or sending fails; a newer search of the manager keeps running.
			new Thread() {
				public void run() {

					try {
						broadcast = new DatagramSocket();
						broadcast.setBroadcast(true);
						for (int i = 0; i < SEND_TIMES; i++) {
							if (!isRun) {
								return;
							}
							Log.e("my", "shake thread send broadcast.");
							address = ConstantsCore.lanBroadcastAddress();
							ShakeData data = new ShakeData();
							// Only the first 8 bytes of the encoded probe are sent.
							DatagramPacket packet = new DatagramPacket(ShakeData.getBytes(data), 8,
									InetAddress.getByName(address),
									port);
							broadcast.send(packet);
							Thread.sleep(1000);
						}
						Log.e("my", "shake thread broadcast end.");
					} catch (Exception e) {
					} finally {
						ShakeManager.getInstance().stopShaking(ShakeThread.this);
						 try {
							 broadcast.close();
						 } catch (Exception e) {
						 }
					}

				};
			}.start();

			new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] bytes = new byte[2048];
					DatagramPacket receives = new DatagramPacket(bytes,
							bytes.length);
					while (isRun) {
						try {
							sleep(1);
							if (server != null)
								{	
									server.receive(receives);
									receiveData(receives);
								}
						} catch (Exception e) {

						}
					}
				}
			}).start();

			while (true) {
				if (!isRun) {
					if (handler != null) {
						// Message 17 is posted only when the loop ends through isRun, not when
						// binding throws.
						handler.sendEmptyMessage(17);
					}
					Log.e("my", "shake thread end.");
					break;
				}
				try {
					sleep(1);
					// broadcast stays null until the sender thread creates it. With no timeout
					// set, this receive blocks until a direct reply arrives or the socket is
					// closed; the exception is swallowed and isRun is checked again.
					if (broadcast != null) {
						broadcast.receive(receivePacket);
						receiveData(receivePacket);
					}
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
		} finally {
			ShakeManager.getInstance().stopShaking(ShakeThread.this);
			try {
			if (broadcast != null) {
				broadcast.close();
			}
			if (server != null) {
				server.close();
			}
			} catch (Exception e) {
			};
		}
	}

	/**
	 * 接收数据
	 * 
	 * @throws Exception
	 */
	private void receiveData(DatagramPacket receivePacket) throws Exception {
		byte[] receive = receivePacket.getData();
		// Fixed layout: mac is 6 bytes at offset 17, ip 16 bytes at 24, sd card 4 bytes at 99 and
		// DID 32 bytes at 136. They are read from the whole 2048-byte buffer, not just the
		// received length.
		byte[] mac = PublicFunction.subByte(receive, 17, 6);
		byte[] ip = PublicFunction.subByte(receive, 24, 16);
		byte[] did = PublicFunction.subByte(receive, 136, 32);
		byte[] sd_card = PublicFunction.subByte(receive, 99, 4);

		

		String ip_new = new String(ip);
		String did_new = new String(did);
		String mac_new = getMacAddress(mac);
		
		int sdcard = PublicFunction.byteToInt(sd_card);
		if(!Tools.isEmpty(ip_new)){
			// trim also strips trailing NUL padding, since it removes every char up to U+0020.
			ip_new = ip_new.trim();
		}
		
		if(!Tools.isEmpty(did_new)){
			// Keeps only the text before the first comma, e.g. "ABC,XYZ" gives "ABC".
			did_new = did_new.trim().split(",")[0];
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.accumulate("ip", ip_new);
		jsonObject.accumulate("DID", did_new);
		jsonObject.accumulate("mac", mac_new);
		jsonObject.accumulate("sid", String.valueOf(sdcard));
		if (handler != null) {
			Message message = new Message();
			message.what = 18;
			message.obj = jsonObject.toString();
			handler.sendMessage(message);
		}
		
		Log.e("ShakeThread", "result:" + ip_new + "," + did_new + "," + mac_new);
	}

	@SuppressLint("DefaultLocale")
	private String getMacAddress(byte[] mac) {
		String address = "";
		int i = 0;
		for (byte b : mac) {
			// toHexString sign-extends negative bytes, e.g. (byte)0xAB gives "FFFFFFAB", which is
			// cut to "AB". A byte of 5 gives "5", padded to "05". The parts are joined with
			// colons.
			String s = Integer.toHexString(b).toUpperCase();
			if (s.length() == 8) {
				s = s.substring(6);
			}
			if (s.length() <= 1) {
				s = "0" + s;
			}
			if (i++ == 0) {
				address = s;
			} else {
				address += ":" + s;
			}
		}

		return address;
	}

	/**
	 * 杀掉线程
	 */
	public void killThread() {
		if (isRun) {
			isRun = false;
		}
		// Ends a blocked receive, so RECEIVE_PORT is freed for the next search.
		DatagramSocket s = server;
		if (s != null) {
			s.close();
		}
	}
}
