/*
 * Runs a background reader thread that polls the DPS library for push messages and turns each one
 * into a stored record, a badge count and a system notification. onCreate loads the saved token,
 * takes a partial wake lock and starts the reader. onStartCommand starts another reader only when
 * RUN_THREAD is false. The reader reinitializes the library, obtains a token, waits for an
 * alarm-enabled session, and arms Alarm_Receiver's timer around each blocking receive. onDestroy
 * stops the loop and requests that this service and WatcherService be started again.
 */
package com.torbemex.ppcs_api;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.PushMessageActivity;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.deamon.WatcherService;
import com.welteren.gcd10000.entity.PageVO;
import com.welteren.gcd10000.entity.PushVO;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.gcd10000.utils.DateConvertUtils;
import com.lingdian.common.tools.util.Tools;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class DPS_Service extends Service
{
	private static final String TAG = DPS_Service.class.getSimpleName();
	Thread readthread;
	Intent gIntent;
	private Context mcontext;
	/**
	 * This flag is shared between the main thread and the reader. It is true while a reader loop
	 * should run, and the reader clears it on exit so that a later onStartCommand can start a new
	 * reader.
	 */
	Boolean RUN_THREAD = false;
	/**
	 * An empty string means there is no token. length() is called on this value, so it must be set
	 * (onCreate does this) before the reader runs.
	 */
	String DPS_token;
    private PowerManager.WakeLock wakeLock = null;
    public static volatile Boolean reInitFlag = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	boolean WRITE_LOG_TO_FILE = false;

	/**
	 * Server, port and key are copied from manifest meta-data into the ConstantsDPS statics on
	 * every call, so each reinitialization rereads them.
	 */
	public int DPS_Init()
	{
		ConstantsDPS.DPS_SERVER = DPSTools.getStringMetaData(mcontext, "DPS_SERVER");
		ConstantsDPS.DPS_PORT = DPSTools.getIntMetaData(mcontext, "DPS_PORT");
		ConstantsDPS.DPS_KEY = DPSTools.getStringMetaData(mcontext, "DPS_KEY");
		return DPS_API.DPS_Initialize(ConstantsDPS.DPS_SERVER, ConstantsDPS.DPS_PORT, ConstantsDPS.DPS_KEY, 0);
	}

	/**
	 * PendingIntent matching ignores extras, so this intent without "msg" and with request code 0
	 * still matches the alarm armed by SetAlarmTimer.
	 */
	private void CancelAlarmTimer()
	{
		Intent intent = new Intent(DPS_Service.this, Alarm_Receiver.class);
		PendingIntent pintent = PendingIntent.getBroadcast(DPS_Service.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		manager.cancel(pintent);
	}

	/**
	 * Cancels any earlier alarm, then arms one that wakes the device after 60000 ms (one minute)
	 * and repeats every 300000 ms (five minutes).
	 */
	public void SetAlarmTimer()
	{
		Intent intent = new Intent(this, Alarm_Receiver.class);
		intent.putExtra("msg", "timer");
		PendingIntent pintent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		manager.cancel(pintent);
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * 60 * 1000, 5 * 60 * 1000, pintent);
	}

	private Runnable DPS_RecvNotify = new Runnable()
	{
		@SuppressLint("NewApi")
		@Override
		public void run()
		{
			try
			{
				// On any exception the loop ends and RUN_THREAD is reset once the library is
				// deinitialized, so onStartCommand can start another reader.
				byte[] Buf = new byte[1408];
				int Size[] = new int[1];
				int ret = 0;

				// The library is deinitialized first so that a state left behind by an earlier
				// reader is reset before the new initialization.
				DPS_API.DPS_DeInitialize();
				DPS_Init();

				getDPS_token();

				long lasttime = System.currentTimeMillis();

				while (RUN_THREAD)
				{
					// The buffer is cleared and Size[0] is reset to the 1408-byte capacity on each
					// pass, because the length later used to copy the message is read back from
					// Size[0].
					Arrays.fill(Buf, (byte) 0);
					Size[0] = 1408;
					// While there is no token, the loop rechecks the saved preferences once per
					// second instead of calling receive.
					if (DPS_token.length() == 0)
					{
						SharedPreferences settings = getSharedPreferences(ConstantsDPS.GAPP_NAME, 0);
						DPS_token = settings.getString("DPS_TOKEN", "");
						Log.i(TAG, "Thread - Token length: " + DPS_token.length());
						if (DPS_token.length() == 0)
						{
							Thread.sleep(1000);
							continue;
						}
					}
					
					SessionVO vo = DBManager.findSession(mcontext, new SessionVO());
					// Receiving is skipped when no session exists, or when the session's alarm
					// flag is present and false; a session with no flag counts as enabled.
					if(Tools.isEmpty(vo) || (!Tools.isEmpty(vo) && !Tools.isEmpty(vo.getIsAlarm()) && !vo.getIsAlarm()))
					{
						Thread.sleep(1);
						continue;
					}

					// The alarm stays armed only while the receive call runs; 10000 is passed as
					// its timeout argument.
					SetAlarmTimer();
					ret = DPS_API.DPS_RecvNotify(DPS_token, Buf, Size, 10000);
					CancelAlarmTimer();

					if (ret < 0)
					{
						// A result of -12 ends the reader. Results of -1, -8 and -7 restart the
						// library and then pause for 20000 ms. Any other negative result simply
						// retries.
						if (ret == -12)
						{
							RUN_THREAD = false;
							break;
						}
						if ((ret == -1) || (ret == -8) || (ret == -7))
						{
							DPS_API.DPS_DeInitialize();
							DPS_Init();
							Thread.sleep(20000);
						}
						continue;
					}

					// Messages that arrive within 5000 ms of the last handled one are received but
					// dropped. Because lasttime starts at loop entry, messages in the first 5
					// seconds are dropped as well.
					if (System.currentTimeMillis() - lasttime > 5000)
					{
						lasttime = System.currentTimeMillis();
						String recvStr = new String(Arrays.copyOf(Buf, Size[0]));
						JSONObject data = new JSONObject(recvStr);
						JSONObject object = data.optJSONObject("custom_content");
						// The payload is Base64-encoded JSON, and backslashes are stripped before
						// it is parsed. If custom_content is missing, the resulting exception ends
						// the reader.
						String payload = new String(Base64.decode(object.optString("payload"), Base64.DEFAULT));
						payload = payload.replace("\\","");
						
						JSONObject jsonObj = new JSONObject(payload);
						String time = jsonObj.optString("time");
						String did = jsonObj.optString("DID");
						String type = jsonObj.optString("alarmType");
						String code = jsonObj.optString("code");
						String channel = jsonObj.optString("channel");
						
						Log.i("DPS_Service", "DPS_Service="+jsonObj.toString());
						
						String title = data.optString("title");
						
						Calendar calendar = Calendar.getInstance();
						// time is read as seconds and multiplied by 1000 to get milliseconds. A
						// missing or non-numeric value throws and ends the reader.
						calendar.setTimeInMillis(Long.parseLong(time) * 1000L);
						String date = DateConvertUtils.convertDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
						// The count continues from the newest stored push: a stored count of "4"
						// gives 5 to both the badge and the new record, and with no records the
						// first count is 1.
						List<PushVO> lists = DBManager.findBatchPush(mcontext, new PushVO(), new PageVO("time", "desc"), 0, 1);
						int id = 0;
						if(!lists.isEmpty())
							id = Integer.parseInt(lists.get(0).getCount());
						
						BadgeCountUtils.setBadgeCount(mcontext, ++id);
						
						DBManager.addPush(mcontext, new PushVO(type, did, channel, title, date, code, String.valueOf(id)));
						 
						String strName = "";
						// An alarmType of "2" selects the infrared title; any other value selects
						// the motion-detection title.
						if("2".equals(type))
							strName = getResources().getString(R.string.motion_infrared);
						else
							strName = getResources().getString(R.string.motion_detection_alarm);
							
						String strCode = "";
						// A code that is neither "1" nor "2" leaves strCode empty, so the content
						// shows only the date.
						if("1".equals(code))
							strCode = getResources().getString(R.string.alarm_enter);
						else if("2".equals(code))
							strCode = getResources().getString(R.string.alarm_leave);
							
						String content = date+" "+strCode;
				         
						Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				         
						Notification notification  = new Notification.Builder(getApplicationContext())
								.setSmallIcon(com.welteren.egl.R.drawable.ic_launcher)  
		                        .setContentTitle(strName)  
		                        .setContentText(content)
		                        .setSound(alarmUri)
		                        .build();  
				         
						// This intent is the one that started the service and is modified in
						// place. A sticky restart can deliver null, and then a new intent is used.
						Intent intent = gIntent != null ? gIntent : new Intent();
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
				        intent.setClass(DPS_Service.this, PushMessageActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						 
						// With flags 0 and request code 0, an existing matching PendingIntent is
						// returned unchanged rather than updated.
						notification.contentIntent = PendingIntent.getActivity(DPS_Service.this, 0, intent, 0);
				         
						// This overrides the sound set on the builder with a URI pointing to a
						// packaged resource.
						notification.sound = Uri.parse("android.resource://com.welteren.gcd10000/2131034120");
				         
						// The notification id is fixed at 1, so each new alarm replaces the
						// previous notification instead of adding another.
						notificationManager.notify(1, notification);
					}
				}
				RUN_THREAD = false;
			} catch (Exception e)
			{
				Log.e(TAG, e.toString(),e);
				e.printStackTrace();
			}
			// This runs after the loop ends or after an Exception is caught, so in both cases the
			// library is deinitialized and RUN_THREAD is cleared.
			DPS_API.DPS_DeInitialize();
			RUN_THREAD = false;
		}
	};

	/**
	 * A token is acquired only when none is present. The first 32 of the 48 buffer bytes become
	 * the token, which is saved under DPS_TOKEN for later starts. On a negative result the token
	 * stays empty and the loop keeps polling preferences.
	 */
	private void getDPS_token()
	{
		if (DPS_token.length() == 0)
		{
			int ret;
			byte[] RecvBuf = new byte[48];
			Arrays.fill(RecvBuf, (byte) 0);
			ret = DPS_API.DPS_TokenAcquire(RecvBuf, 48);
			if (ret < 0)
				Log.e(TAG, "DPS_TokenAcquire fail, ret:" + ret + ", 请查看 DPS 错误码");
			else
			{
				DPS_token = new String(Arrays.copyOf(RecvBuf, 32));
				SharedPreferences settings = getSharedPreferences(ConstantsDPS.GAPP_NAME, 0);
				SharedPreferences.Editor PE = settings.edit();
				PE.putString("DPS_TOKEN", DPS_token);
				PE.commit();
				Log.e(TAG, "Acquired new DPS_Token");
			}
		} else
		{
			Log.e(TAG, "DPS_Token present");
		}
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The latest start intent is kept so it can be reused as the tap intent of the
		// notification.
		gIntent = intent;
		Log.i("DPS_Service", "onStartCommand");
		
		// onCreate already starts a reader and sets the flag, so the first onStartCommand normally
		// starts no second reader.
		if (!RUN_THREAD)
		{
			RUN_THREAD = true;
			readthread = new Thread(DPS_RecvNotify);
			readthread.start();
		}
		return START_STICKY;
	}

	@Override
	public void onCreate()
	{
		mcontext = getApplicationContext();
		acquireWakeLock();
		// The token is loaded before the reader starts, because getDPS_token and the loop call
		// length() on it.
		DPS_token = getSharedPreferences(ConstantsDPS.GAPP_NAME, 0).getString("DPS_TOKEN", "");
		RUN_THREAD = true;
		readthread = new Thread(DPS_RecvNotify);
		readthread.start();
		startService(new Intent(mcontext, WatcherService.class));
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{

		// Clearing the flag ends the loop once the current receive returns, and the interrupt
		// wakes a reader that is blocked in Thread.sleep.
		RUN_THREAD = false;

		readthread.interrupt();
		readthread = null;

		releaseWakeLock();

		// Right after stopping, a restart is requested through the START_SERVICE action scoped to
		// this package.
		Intent mIntent = new Intent();
		mIntent.setAction("com.torbemex.ppcs_api.DPS_Service.START_SERVICE");
		mIntent.setPackage(getPackageName());
		startService(mIntent);
		startService(new Intent(mcontext, WatcherService.class));
		Log.e(TAG, "onDestroy success");
		super.onDestroy();
	}

	/**
	 * Takes at most one partial wake lock per instance, which keeps the CPU running for the reader
	 * while the screen is off. It is released only in onDestroy.
	 */
	private void acquireWakeLock()
	{
		if (wakeLock == null)
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, this.getClass().getCanonicalName());
			if (wakeLock != null)
			{
				Log.i("PM", "call acquireWakeLock");
				wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock()
	{
		// The isHeld check stops release from throwing when the lock is no longer held.
		if (wakeLock != null && wakeLock.isHeld())
		{
			Log.i("PM", "call releaseWakeLock");
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * The data is always logged at verbose level. When WRITE_LOG_TO_FILE is set, it is logged
	 * again at error level with a timestamp prefix in the form [year-month-day
	 * hour:minute:second].
	 */
	public void writeToFile(String data)
	{
		Log.v(TAG, data);
		if (WRITE_LOG_TO_FILE)
		{

			Time now = new Time();
			now.setToNow();
			data = now.format("[%Y-%m-%d %H:%M:%S] ") + data + "\n";
			Log.e(TAG, data);
		}
	}
}
