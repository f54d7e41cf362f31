/*
 * Manages push subscriptions for one device ID through the NDT peer-to-peer API and the DPS push
 * library. Construction starts a background thread that loads a saved DPS token, initializes both
 * libraries, acquires and stores a token if none was saved, and starts the push service.
 * isSubscribe and subscribe then query a query server for the device. That query yields the
 * subscribe-server list and the server clock. Check, subscribe or unsubscribe commands are then
 * encrypted and sent to those servers in rotation. Each decoded reply refreshes the server clock
 * that stamps the next command, and log text flows through a Handler to logcat.
 */
package com.torbemex.ppcs_api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torbemex.ppcs_api.wipn.WiPN_StringEncDec;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.data.SessionManager;
import com.lingdian.common.tools.util.Tools;
import com.ndt.ppcs_api.NDT_API;
import com.ndt.ppcs_api.st_NDT_NetInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PushWiPNOperate {
	/**
	 * Public flag that none of the methods here read.
	 */
	static public boolean WRITE_LOG_TO_FILE = true;

	public static String gAPP_Name = ConstantsDPS.GAPP_NAME;
	private static String DPS_token;
	/**
	 * Single shared instance created by getInstance; it keeps the Context passed on that first
	 * call.
	 */
	private static PushWiPNOperate wiPNOperate;
	private boolean dpsInitSuccess;
	private boolean ndtInitSuccess;
	/**
	 * Local wall-clock millis when the last reply arrived. Paired with UTCTServerTime, it lets
	 * later commands estimate the current server time.
	 */
	private long gRecvTime;
	/**
	 * Server time in seconds, parsed from the hex UTCT field of the latest query or
	 * subscribe-server reply.
	 */
	private long UTCTServerTime;

	/**
	 * Passed as the last argument of every NDT_PPCS_SendTo call.
	 */
	private int mode = 1;
	private String aes128key = ConstantsDPS.AES128KEY;

	private String initString = ConstantsDPS.INITSTRING;
	private String dps_server = ConstantsDPS.DPS_SERVER;
	private int dps_port = ConstantsDPS.DPS_PORT;
	private String dps_key = ConstantsDPS.DPS_KEY;
	private final String[] QueryDID = ConstantsDPS.QUERY_DID;

	private String gEncDecKey = ConstantsDPS.GENCDEC_KEY;
	private long gEventCH = 0;
	/**
	 * DID to channel map, as strings, rebuilt from the List field on each successful
	 * WiPN_ChkSubscribe and read by wiPNchkSubscribe.
	 */
	Map<String, String> gSubscribed_DID_CH = new HashMap<String, String>();
	/**
	 * Retry counter shared by every receive loop. It is reset to 0 on success, on a non-retryable
	 * error, and after the third retryable error in a row.
	 */
	int count = 0;

	private WiPN_StringEncDec iPNStringEncDec = new WiPN_StringEncDec();

	private int QueryHandle = -1;
	private int SubHandle = -1;

	private String QSResponse = "";
	private String SubServerResponse = "";
	/**
	 * Subscribe-server DIDs and their count, set by split_String. The check, subscribe and
	 * unsubscribe commands read them, so a successful query must come first.
	 */
	private String[] SubDID = null;
	private int SubNum = 0;

	/**
	 * Once a subscribe call passes two or more flags this becomes false and stays false, hiding
	 * later query-failure toasts from subscribe.
	 */
	private boolean isToast = true;

	static public final String PUSH_CONTROL = "Push_";
	static public final String PUSH_RESULT = "Push_Result_";
	private Context mcontext;

	/**
	 * Lazily creates the shared instance. Later calls return it and ignore their context argument.
	 */
	public static PushWiPNOperate getInstance(Context context) {
		if (wiPNOperate == null) {
			wiPNOperate = new PushWiPNOperate(context);
		}
		return wiPNOperate;
	}


	/**
	 * Each construction starts its own init thread, so the flags and token are unset for a short
	 * time after this returns.
	 */
	public PushWiPNOperate(Context context) {
		this.mcontext = context;
		new Thread(new Runnable() {
			@Override
			public void run() {
				init();
			}
		}).start();
	}

	/**
	 * Initializes each library only while its flag is false, loads or acquires the DPS token, and
	 * starts the push service when DPS is up and a token exists. Returns the last library return
	 * code seen.
	 */
	private int Initialize_All() {
		int ret = 0;

		QSResponse = "";

		if (ndtInitSuccess != true) {
			ret = NDT_API.NDT_PPCS_Initialize(initString, 0, null, aes128key);
			// NDT_PPCS_Initialize counts as success on 0 or -1. Any other code leaves
			// ndtInitSuccess false.
			if (ret != 0 && ret != -1)
			{
				updateLog("NDT_PPCS_Initialize fail, ret:" + ret + ", 请查看 NDT 错误码");
			} else {
				updateLog("NDT_PPCS_Initialize Success");
				ndtInitSuccess = true;
			}
		}

		if (dpsInitSuccess != true) {
			ret = DPS_API.DPS_Initialize(dps_server, dps_port, dps_key, 0);
			// For DPS_Initialize, 0 and -2 both count as success.
			if (ret != 0 && ret != -2) {
				updateLog("DPS_Initialize fail, ret:" + ret + ", 请查看 DPS 错误码");
			} else {
				updateLog("DPS_Initialize Success");
				dpsInitSuccess = true;
			}
		}
		// DPS_token must already be loaded by init. An empty saved value triggers a fresh acquire.
		if (DPS_token.length() == 0) {
			byte[] RecvBuf = new byte[48];
			Arrays.fill(RecvBuf, (byte) 0);
			Log.i("PushWiPNOperate", "DPS Initialize, ret = " + ret);
			Log.i("PushWiPNOperate", "DPS Acquiring New Token!");
			ret = DPS_API.DPS_TokenAcquire(RecvBuf, RecvBuf.length);

			if (ret < 0) {
				updateLog("DPS_TokenAcquire fail, ret:" + ret + ", 请查看 DPS 错误码");
			} else {
				Log.i("PushWiPNOperate", "DPS DPS_TokenAcquire:" + ret);
				// Only the first 32 of the 48 received bytes become the token string.
				DPS_token = new String(Arrays.copyOf(RecvBuf, 32));
				Log.i("PushWiPNOperate", "DPS Acquired Token:" + DPS_token);

				SharedPreferences settings = mcontext.getSharedPreferences(
						gAPP_Name, 0);
				SharedPreferences.Editor PE = settings.edit();
				PE.putString("DPS_TOKEN", DPS_token);
				// commit writes synchronously, so the saved token is available to the next init
				// even if the process ends soon after.
				PE.commit();

				updateLog("Acquired new DPS_Token:" + DPS_token);
			}
		} else {
			updateLog("DPS_Token:" + DPS_token);
			Log.i("PushWiPNOperate", "Got saved Token:" + DPS_token);
		}
		if (dpsInitSuccess && DPS_token.length() > 0) {
			Intent mIntent = new Intent();
			mIntent.setAction("com.torbemex.ppcs_api.DPS_Service.START_SERVICE");
			// Limiting the intent to this app's package makes the action resolve only to a service
			// in this app.
			mIntent.setPackage(mcontext.getPackageName());
			mcontext.startService(mIntent);
		}

		return ret;
	}

	/**
	 * Returns true only when both libraries are initialized, gid is non-empty, a query handle was
	 * obtained, and the decoded reply contains "Subs=". In that case split_String has refreshed
	 * SubNum, SubDID and UTCTServerTime.
	 */
	public boolean wiPNquery(String gid) {
		boolean querySuccess = false;
		if (ndtInitSuccess && dpsInitSuccess && !Tools.isEmpty(gid)) {
			// WiPN_Query returns the closed handle, not the receive code. A non-negative value
			// therefore means a server accepted the send, even if no reply arrived; the "Subs="
			// check catches that case.
			int ret = WiPN_Query(gid, QueryDID);
			if (ret >= 0) {
				if (QSResponse.indexOf("Subs=") > 0) {

					split_String(QSResponse);
					querySuccess = true;
				} else {
					updateLog("WiPN_Query fail, ret:" + ret + ", 请查看错误码");
					updateLog(QSResponse);
				}
			} else {
				updateLog("WiPN_Query fail, ret:" + ret + ", 请查看错误码");
			}
		}
		return querySuccess;
	}

	/**
	 * Asks the subscribe servers for this app's subscription list. It returns true only if the
	 * list pairs this DID with the channel gEventCH, and on a match records that in SessionManager
	 * under PUSH_RESULT + did.
	 */
	public boolean wiPNchkSubscribe(String did) {
		boolean flagSub = false;
		int ret = WiPN_ChkSubscribe(did, DPS_token);
		if (ret >= 0) {
			Set<String> keys = gSubscribed_DID_CH.keySet();
			Iterator<String> t = keys.iterator();
			while (t.hasNext()) {
				String key = t.next();

				String value = gSubscribed_DID_CH.get(key);

				if (key.equals(did)
						&& (Integer.parseInt(value) == gEventCH)) {
					SessionManager.getInstance().putValue(mcontext,
							PUSH_RESULT + did, true);
					updateLog("DID:" + did + ", EventCH:" + gEventCH + " 已訂閱.");
					flagSub = true;
					break;
				}
			}
			if (!flagSub) {
				updateLog("DID:" + did + ", EventCH:" + gEventCH + " 尚未訂閱.");
			}
		} else {
			updateLog("WiPN_ChkSubscribe fail, ret:" + ret + ", 请查看 NDT 错误码");
			return false;
		}
		return flagSub;
	}

	private void log(String msg) {
		Log.e("PushActivity", msg);
	}

	/**
	 * Runs on the constructor's thread. It reloads the token and resets both flags before
	 * Initialize_All, so each call retries initialization of both libraries.
	 */
	public void init() {
		DPS_token = mcontext.getSharedPreferences(gAPP_Name, 0).getString(
				"DPS_TOKEN", "");

		showApi();

		ndtInitSuccess = false;
		dpsInitSuccess = false;
		Initialize_All();
	}

	/**
	 * Query first, then check. A failed query shows the failure toast and returns false without
	 * contacting subscribe servers.
	 */
	public boolean isSubscribe(String did) {

		boolean isSubscribe = false;

		boolean wiPNquery = wiPNquery(did);

		if (!wiPNquery) {
			Toast.makeShort(mcontext, mcontext.getString(R.string.subscribe_failed));
		} else {

			isSubscribe = wiPNchkSubscribe(did);
		}
		return isSubscribe;
	}

	/**
	 * The first flag picks the target state. Not subscribed with flag true subscribes. Flag false,
	 * or no flags at all, always unsubscribes. Already subscribed with flag true does nothing.
	 */
	public void subscribe(String did, boolean... is_subscribe) {

		// Any second flag mutes the toast here permanently; its value is not read.
		if (is_subscribe != null && is_subscribe.length > 1) {
			isToast = false;
		}

		boolean wiPNquery = wiPNquery(did);


		if (!wiPNquery) {
			if (isToast) {
				Toast.makeShort(mcontext, mcontext.getString(R.string.subscribe_failed));
			}
		} else {

			boolean subscribe = false;
			boolean isSub = false;
			if (is_subscribe != null && is_subscribe.length > 0) {
				isSub = is_subscribe[0];
			}
			// The check also refreshes the server clock, so the subscribe or unsubscribe command
			// after it carries a fresh timestamp.
			subscribe = wiPNchkSubscribe(did);

			if (!subscribe && isSub) {
				WiPN_Subscribe(did, DPS_token);
			} else if (!isSub) {
				WiPN_UnSubscribe(did, DPS_token);
			}

		}

	}

	private void showApi() {
		int[] Version = new int[1];
		String verString = NDT_API.NDT_PPCS_GetAPIVersion(Version);
		updateLog(verString);

	}

	public void networkDetect() {
		updateLog("NDT_NetInfo:");
		st_NDT_NetInfo NetInfo = new st_NDT_NetInfo();
		// Blocks for the detection call, then logs the LAN and WAN addresses it filled in.
		NDT_API.NDT_PPCS_NetworkDetect(NetInfo, 3000);

		updateLog("My Lan IP:" + NetInfo.getLanIP() + " Port="
				+ NetInfo.getLanPort());

		updateLog("My Wan IP:" + NetInfo.getWanIP() + " Port="
				+ NetInfo.getWanPort());
		updateLog("Server Hello Ack: "
				+ (1 == NetInfo.bServerHelloAck ? "Yes" : "No"));

		// A bServerHelloAck of 0 adds a warning line after the Yes/No line.
		if (NetInfo.bServerHelloAck == 0)
			updateLog("*** Warning!! CS didn't response!!");

	}

	// Parses the subscribe server count, server DIDs and server UTC time from the query response
	private void split_String(String _QSResponse) {
		Log.v("Main", "Split_String:" + _QSResponse);

		int index = _QSResponse.indexOf("Subs=");
		// All of the following offsets are taken in the text starting at "Subs=". For
		// "Subs=2,A,B,UTCT=0x1F&", the count is "2", the DIDs are "A,B", and the time is "0x1F".
		String SubscribeServerString = _QSResponse.substring(index);
		Log.i("PushWiPNOperate", "SubscribeServerString = "
				+ SubscribeServerString);
		int startNum = SubscribeServerString.indexOf("=");
		int endNum = SubscribeServerString.indexOf(",");
		String strSub_num = SubscribeServerString.substring(startNum + 1,
				endNum);
		SubNum = Integer.valueOf(strSub_num);
		Log.i("PushWiPNOperate", "SubNum = " + SubNum);
		int indexUTCT = _QSResponse.indexOf("UTCT=");
		String subDidString = SubscribeServerString
				.substring(endNum + 1, SubscribeServerString.indexOf("UTCT=") - 1);
		Log.i("PushWiPNOperate", "subDidString = " + subDidString);
		SubDID = subDidString.split(",");

		// The decoded buffer is 1280 bytes, so the string carries trailing zero chars. Cutting at
		// the last '&' leaves them out of the time field.
		int Lastindex = _QSResponse.lastIndexOf("&");
		String UTCT = _QSResponse.substring(indexUTCT + 5, Lastindex);
		Log.i("PushWiPNOperate", "UTCT:" + UTCT);
		// substring(2) strips the "0x" prefix before the hex parse, so "0x1F" gives 31 seconds.
		UTCTServerTime = Long.parseLong(UTCT.substring(2), 16);
	}

	/**
	 * Sends the encrypted "DID=...&" query to one query server and waits for one reply. On success
	 * the decoded text lands in QSResponse. It returns the handle, which is negative when every
	 * server refused the send.
	 */
	private int WiPN_Query(String _Device_DID, String[] _QS_DID) {
		QueryHandle = -1;
		QSResponse = "";
		int ret = 0;
		byte Enc[] = new byte[256];

		Arrays.fill(Enc, (byte) 0);

		String QueryCommand = "DID=" + _Device_DID + ("&");
		iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(),
				QueryCommand.getBytes(), Enc, Enc.length);

		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		// Masking the sign bit keeps the modulo non-negative.
		int index = (random.nextInt() & 0x7FFFFFFF);
		index = index % _QS_DID.length;
		// Try each query server in turn until one accepts the request
		while (true) {
			if (QueryHandle < 0) {
				for (int i = 0; i < _QS_DID.length; i++) {
					// The index advances before each send, so a random start of 1 with three
					// servers tries servers 2, 0, 1 in that order.
					index = (index + 1) % _QS_DID.length;
					QueryHandle = NDT_API.NDT_PPCS_SendTo(_QS_DID[index], Enc,
							Enc.length, mode);
					Log.i("PushWiPNOperate", "QueryHandle:" + QueryHandle);
					if (QueryHandle >= 0)
						break;
				}
				if (QueryHandle < 0)
					return QueryHandle;
			} else {
				break;
			}
		}

		while (true) {
			Log.i("PushWiPNOperate", "查询中...");
			Log.i("PushWiPNOperate", "NDT_PPCS_SendTo() ret = " + QueryHandle);

			byte[] RecvBuf = new byte[1280];
			byte[] dest = new byte[1280];
			int[] Size1 = new int[1];
			Arrays.fill(RecvBuf, (byte) 0);
			Size1[0] = RecvBuf.length;
			// Size1 is set to the full buffer before the receive call.
			ret = NDT_API.NDT_PPCS_RecvFrom(QueryHandle, RecvBuf, Size1, 10000);
			if (ret == 0) {
				gRecvTime = System.currentTimeMillis();
				iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf,
						dest, dest.length);
				QSResponse = new String(dest);
				Log.v("Query", "QSResponse:" + QSResponse);
				count = 0;
				break;
			} else if (ret == -27 || ret == -29 || ret == -3) {
				count++;
				if (count == 3) {
					count = 0;
					Log.i("PushWiPNOperate", "Query Fail! ret = " + ret);
					break;
				}
			} else {
				// Code -36 ends the wait without logging and leaves count unchanged. Every other
				// code resets count and logs the failure.
				if (-36 != ret) {
					count = 0;
					Log.i("PushWiPNOperate", "Query Fail! ret = " + ret);
				}
				break;

			}
		}
		// The handle is closed on every path out of the receive loop, including success.
		NDT_API.NDT_PPCS_CloseHandle(QueryHandle);
		return QueryHandle;

	}



	/**
	 * Tries subscribe servers in rotation from a random start. It returns 0 on the first OK reply.
	 * Otherwise it returns the last send or receive code, or 0 when a server answered but refused.
	 */
	private int WiPN_Subscribe(String did, String token) {
		byte Enc[] = new byte[1280];
		byte[] RecvBuf = new byte[1280];
		byte[] dest = new byte[1280];
		Arrays.fill(Enc, (byte) 0);
		Arrays.fill(RecvBuf, (byte) 0);
		Arrays.fill(dest, (byte) 0);

		int[] size = new int[1];
		int[] size1 = new int[1];

		size[0] = Enc.length;
		size1[0] = RecvBuf.length;
		int ret = 0;

		String Command = "DID=" + did
				+ "&CH="+gEventCH +"&AG=DPS" + "&APP=" + gAPP_Name + "&INFO=" + token
				+ "&ACT=Subscribe" + "&";

		Log.v("Main", Command);
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		int index = (random.nextInt() & 0x7FFFFFFF);
		// SubNum must be positive here; it comes from the preceding successful query.
		index = index % SubNum;
		int i = 0;
		for (i = 0; i < SubNum; i++) {

			long curTime = System.currentTimeMillis();
			Log.i("PushWiPNOperate", UTCTServerTime + "   " + gRecvTime);
			// The estimate adds whole local seconds since the last reply to the server time. For a
			// server time of 256 with a reply 4500 ms ago, it sends "UTCT=0x104&".
			String SubCommand = Command
					+ "UTCT="
					+ "0x"
					+ Long.toHexString(UTCTServerTime
							+ (curTime - gRecvTime)
							/ 1000)
					+ "&";
			Log.i("PushWiPNOperate", SubCommand);
			// Enc is not cleared between attempts, so the command is re-encrypted into the same
			// 1280-byte buffer on each pass.
			iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(),
					SubCommand.getBytes(), Enc, size[0]);
			index = (index + 1) % SubNum;

			SubHandle = NDT_API.NDT_PPCS_SendTo(SubDID[index], Enc, Enc.length,
					mode);

			if (SubHandle < 0) {
				updateLog("Subscribe SendTo Fail,SubHandle = " + SubHandle);
				ret = SubHandle;
				// A refused send moves on to the next server and keeps its code as the result.
				continue;
			}

			while (true) {

				ret = NDT_API.NDT_PPCS_RecvFrom(SubHandle, RecvBuf, size1, 5000);

				if (ret == 0) {
					gRecvTime = System.currentTimeMillis();
					iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(),
							RecvBuf, dest, dest.length);
					SubServerResponse = new String(dest);
					Log.i("PushWiPNOperate", SubServerResponse);
					int indexUTCT = SubServerResponse.indexOf("UTCT=");
					int Lastindex = SubServerResponse.lastIndexOf("&");
					String UTCT = SubServerResponse.substring(indexUTCT + 5,
							Lastindex);

					Log.i("PushWiPNOperate", UTCT);
					// Every reply refreshes the server clock, even a refusal, so the next server
					// gets a current timestamp.
					UTCTServerTime = Long.parseLong(UTCT.substring(2), 16);
					int start = SubServerResponse.indexOf("RET=");
					// The result is read up to the first '&', so RET must be the first field of
					// the reply.
					int end = SubServerResponse.indexOf("&");
					String SubResult = SubServerResponse
							.substring(start + 4, end);
					if (SubResult.equals("OK")) {
						SessionManager.getInstance().putValue(mcontext,
								PUSH_RESULT + did, true);
						updateLog("DID:" + did + ", EventCH:" + gEventCH
								+ " 订阅成功.");
						Toast.makeShort(mcontext, mcontext.getString(R.string.subscribe_success));
						NDT_API.NDT_PPCS_CloseHandle(SubHandle);
						count = 0;
						return 0;
					} else {
						updateLog("DID:" + did + ", EventCH:" + gEventCH
								+ " 订阅失败！请看下面错误原因.");
						updateLog(SubServerResponse);

					}
					count = 0;
					NDT_API.NDT_PPCS_CloseHandle(SubHandle);
					// A non-OK reply closes this handle and moves on to the next subscribe server.
					break;

				} else if (ret == -27 || ret == -29 || ret == -3) {
					count++;
					if (count == 3) {
						count = 0;
						NDT_API.NDT_PPCS_CloseHandle(SubHandle);
						break;
					}
				} else {
					count = 0;
					NDT_API.NDT_PPCS_CloseHandle(SubHandle);
					break;
				}
			}

		}
		// The loop exits only through a return or after every server has been tried, so reaching
		// here means no server replied OK.
		if (i == SubNum) {
			updateLog(did + "订阅失败！");
			Toast.makeShort(mcontext, mcontext.getString(R.string.subscribe_failed));
		}
		return ret;
	}

	/**
	 * Mirrors WiPN_Subscribe with ACT=UnSubscribe placed after the UTCT field. An OK reply stores
	 * false under PUSH_RESULT + did.
	 */
	private int WiPN_UnSubscribe(String did, String token) {
		byte Enc[] = new byte[1280];
		byte[] RecvBuf = new byte[1280];
		byte[] dest = new byte[1280];
		Arrays.fill(Enc, (byte) 0);
		Arrays.fill(RecvBuf, (byte) 0);
		Arrays.fill(dest, (byte) 0);

		int[] size = new int[1];
		int[] size1 = new int[1];
		size[0] = Enc.length;
		size1[0] = RecvBuf.length;
		int ret = 0;
		String Command = "DID=" + did
				+ "&CH=" + gEventCH
				+ "&AG=DPS" + "&APP=" + gAPP_Name + "&INFO=" + token + "&";

		Log.v("DPS", "WiPN_UnSubscribe, Cmd:" + Command);
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		int index = (random.nextInt() & 0x7FFFFFFF);
		index = index % SubNum;
		int i = 0;
		for (i = 0; i < SubNum; i++) {
			long curTime = System.currentTimeMillis();
			String UnSubCommand = Command + "UTCT=" + "0x"
					+ Long.toHexString(UTCTServerTime + (curTime - gRecvTime) / 1000)
					+ "&" + "ACT=UnSubscribe&";
			iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(),
					UnSubCommand.getBytes(), Enc, size[0]);

			// Server rotation and the time stamp follow the same rules as subscribe.
			index = (index + 1) % SubNum;
			SubHandle = NDT_API.NDT_PPCS_SendTo(SubDID[index], Enc, Enc.length,
					mode);


			if (SubHandle < 0) {
				updateLog("UnSubscribe SendTo Fail,UnSubHandle = " + SubHandle);
				ret = SubHandle;
				continue;
			}
			while (true) {
				ret = NDT_API.NDT_PPCS_RecvFrom(SubHandle, RecvBuf, size1, 5000);

				if (ret == 0) {
					gRecvTime = System.currentTimeMillis();
					iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(),
							RecvBuf, dest, dest.length);
					SubServerResponse = new String(dest);
					Log.i("PushWiPNOperate", SubServerResponse);
					int indexUTCT = SubServerResponse.indexOf("UTCT=");
					int Lastindex = SubServerResponse.lastIndexOf("&");
					String UTCT = SubServerResponse.substring(indexUTCT + 5,
							Lastindex);
					UTCTServerTime = Long.parseLong(UTCT.substring(2), 16);

					int start = SubServerResponse.indexOf("RET=");
					int end = SubServerResponse.indexOf("&");

					Log.i("PushWiPNOperate", String.valueOf(start));
					Log.i("PushWiPNOperate", String.valueOf(end));

					String SubResult = SubServerResponse
							.substring(start + 4, end);
					if (SubResult.equals("OK")) {
						SessionManager.getInstance().putValue(mcontext,
								PUSH_RESULT + did, false);
						updateLog("DID:" + did + ", EventCH:" + gEventCH
								+ " 取消订阅成功.");
						Toast.makeShort(mcontext, mcontext.getString(R.string.unsubscribe_success));
						NDT_API.NDT_PPCS_CloseHandle(SubHandle);
						count = 0;
						return 0;
					} else {
						updateLog("DID:" + did + ", EventCH:" + gEventCH
								+ " 取消订阅失败.");
						updateLog(SubServerResponse);

					}
					count = 0;
					NDT_API.NDT_PPCS_CloseHandle(SubHandle);
					break;

				} else if (ret == -27 || ret == -29 || ret == -3) {
					count++;
					if (count == 3) {
						count = 0;
						NDT_API.NDT_PPCS_CloseHandle(SubHandle);
						break;
					}
				} else {
					count = 0;
					NDT_API.NDT_PPCS_CloseHandle(SubHandle);
					break;
				}
			}

		}

		if (i == SubNum) {
			Toast.makeShort(mcontext, mcontext.getString(R.string.unsubscribe_failed));
			updateLog("取消订阅失败！");
		}
		return ret;
	}

	/**
	 * Fetches the subscription list from the first subscribe server that replies. It returns 0
	 * after any reply, whatever the list holds, and otherwise returns the last failing code.
	 */
	private int WiPN_ChkSubscribe(String did, String token) {
		byte Enc[] = new byte[1280];
		byte[] RecvBuf = new byte[1280];
		byte[] dest = new byte[1280];
		Arrays.fill(Enc, (byte) 0);
		Arrays.fill(RecvBuf, (byte) 0);
		Arrays.fill(dest, (byte) 0);

		int[] size = new int[1];
		int[] size1 = new int[1];

		size[0] = Enc.length;
		size1[0] = RecvBuf.length;
		int ret = 0;

		String Command = "DID=" + did
				+ "&CH=" + gEventCH
				+ "&AG=DPS" + "&APP="
				+ gAPP_Name + "&INFO=" + token  + "&ACT=ChkSubscribe&";

		Log.v("Main", Command);
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		int index = (random.nextInt() & 0x7FFFFFFF);

		index = index % SubNum;

		int i = 0;
		for (i = 0; i < SubNum; i++) {
			long curTime = System.currentTimeMillis();

			String SubCommand = Command + "UTCT=" + "0x"
					+ Long.toHexString(UTCTServerTime + (curTime - gRecvTime) / 1000)
					+ "&";
			Log.i("PushWiPNOperate", SubCommand);
			iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(),
					SubCommand.getBytes(), Enc, size[0]);
			index = (index + 1) % SubNum;

			SubHandle = NDT_API.NDT_PPCS_SendTo(SubDID[index], Enc, Enc.length,
					mode);
			if (SubHandle < 0) {
				updateLog("ChkSubscribe SendTo Fail,DID=" + SubDID[index]
						+ "SubHandle = " + SubHandle);
				ret = SubHandle;
				continue;
			}

			while (true) {
				ret = NDT_API.NDT_PPCS_RecvFrom(SubHandle, RecvBuf, size1, 5000);

				if (ret == 0) {
					gRecvTime = System.currentTimeMillis();
					iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(),
							RecvBuf, dest, dest.length);
					SubServerResponse = new String(dest);
					int indexUTCT = SubServerResponse.indexOf("UTCT=");
					int Lastindex = SubServerResponse.lastIndexOf("&");
					String UTCT = SubServerResponse.substring(indexUTCT + 5,
							Lastindex);
					UTCTServerTime = Long.parseLong(UTCT.substring(2), 16);


					// The list is read from "List=" up to the first '&', so List must be the first
					// field, as RET is for subscribe.
					int start = SubServerResponse.indexOf("List=");
					int end = SubServerResponse.indexOf("&");

					String str = SubServerResponse.substring(start + 5, end);

					Log.i("PushWiPNOperate", "str = " + str);
					String[] DID_CHs = str.split(",");

					// The map is cleared only when a reply arrives. A failed check leaves the
					// previous list in place.
					gSubscribed_DID_CH.clear();

					// Entries are "DID:CH" pairs
					for (String did_ch : DID_CHs) {
						String[] v1 = did_ch.split(":");

						// Entries without a ':' are skipped. For "A:0,B:1" the map becomes A->0
						// and B->1.
						if (v1.length > 1) {
							gSubscribed_DID_CH.put(v1[0], v1[1]);

							Log.i("PushWiPNOperate", v1[0] + ":" + v1[1]);
						}
					}
					NDT_API.NDT_PPCS_CloseHandle(SubHandle);
					return 0;
				} else if (ret == -27 || ret == -29 || ret == -3) {
					count++;
					if (count == 3) {
						count = 0;
						NDT_API.NDT_PPCS_CloseHandle(SubHandle);
						break;
					}
				} else {
					count = 0;
					NDT_API.NDT_PPCS_CloseHandle(SubHandle);
					break;
				}
			}

		}
		if (i == SubNum) {
			updateLog("ChkSubscribe 失败！");
		}
		return ret;
	}



	/**
	 * Routes log text through the Handler so it reaches logcat on the Handler's thread. Null or
	 * empty text posts what=0, which logs an empty line.
	 */
	private void updateLog(String str) {
		Message msg = myHandler.obtainMessage();
		if (null == str || str.length() == 0) {
			msg.what = 0;
		} else {
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("data", str);
			msg.setData(bundle);
		}
		myHandler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String str = "";
			if (null != b)
				str = b.getString("data", "");
			// Only "Enable Button" changes handling: it becomes what=2, which logs nothing. "Query
			// Fail", "Query Success" and all other text are logged as usual.
			if (str.equals("Query Fail")) {
			} else if (str.equals("Query Success")) {

			} else if (str.equals("Enable Button")) {
				msg.what = 2;
			}
			switch (msg.what) {
			case 0: {
				log("");
			}
				break;
			case 1: {
				log(str);
			}
				break;

			default:
				break;
			}
		}
	};
}
