/*
 * Talks to the camera through requests and broadcast replies. onCreate sets today's date and sends
 * a day query. The day reply fills records and the time line, then starts playing from the first
 * record's start. Each later cursor position either seeks inside the record that plays or starts
 * over. Every request is the shared entity sent by playback(code), so a subclass changes only how
 * the monitor is built and addressed. closePlayback runs before each new query or start and sends
 * a close only while a start is pending or a record plays.
 */
package com.welteren.gcd10000.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welteren.core.ui.widget.calendar.WelteRenCalendar;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.device.custom.ECEntity;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.TimeIntervalVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.SelectCalendarDialog;
import com.welteren.gcd10000.widget.SelectChannelPopupWindow;
import com.welteren.gcd10000.widget.TimeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Plays back the camera's SD-card recordings: the day's records on a TimeView, a day picked in
 * SelectCalendarDialog (days with records marked), a channel picked in SelectChannelPopupWindow,
 * and the record under the time line's cursor played on the monitor (a time inside the record that
 * plays is a seek); pause and speed (x1, x2, x4, x8) act on the record that plays. Times sent to the
 * camera are "yyyy-MM-dd HH:mm:ss".
 */
public class PlaybackActivity extends BaseActivity implements View.OnClickListener, TimeView.ITimeViewInterface,
		WelteRenCalendar.IWelteRenCalendarEvent {
	/**
	 * Record type sent with every day, month and start request.
	 */
	private static final String RECORD_TYPE = "all";
	/**
	 * Multipliers the speed button steps through; the field speed indexes this array.
	 */
	private static final String[] SPEEDS = { "1", "2", "4", "8" };
	protected String DID, name, username, password;
	protected int channel = 0;
	/**
	 * One request object, reused: each request method fills it just before playback(code) sends
	 * it.
	 */
	protected final ECEntity.Playback entity = new ECEntity.Playback();
	private Monitor m_monitor;
	private TimeView timeLineView;
	private TextView tv_date_time, tv_current_channel, tv_playback_time, tv_play_info;
	private View pb_loading;
	private SelectCalendarDialog calendarDialog;
	/**
	 * year, month and day are the chosen day, with month counted 1–12. queryYear and queryMonth
	 * keep the month last asked for, so the month reply maps its day string onto that month.
	 */
	private int year, month, day, queryYear, queryMonth;
	/**
	 * Channel count from the device-info reply. It stays 1 until that reply, and with 1 the
	 * channel button does nothing.
	 */
	private int channelTotal = 1;
	private boolean isPlaying = false, isPause = false, isFromTime;
	/** A start awaits its reply. */
	private boolean isStarting;
	/**
	 * Records of the chosen day, as intervals in seconds from midnight, the same unit
	 * startPlayback and onPositionTimeView use.
	 */
	private final List<TimeIntervalVO> records = new ArrayList<TimeIntervalVO>();
	/** The record that plays (null when the start fell outside every record), and the speed's index. */
	private TimeIntervalVO playing;
	private int speed;

	protected int getLayoutId() {
		return R.layout.activity_device_playback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initTitleView();
		Intent intent = getIntent();
		DID = intent.getStringExtra("DID");
		name = intent.getStringExtra("name");
		username = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		isFromTime = intent.getBooleanExtra("isFromTime", false);
		// The extra is read through getExtras().get, so it may arrive as a number or as text; its
		// toString is parsed, and text that is not a number gives channel 0.
		Object ch = intent.getExtras() == null ? null : intent.getExtras().get("channel");
		if (ch != null) {
			try {
				channel = Integer.parseInt(ch.toString());
			} catch (NumberFormatException e) {
				channel = 0;
			}
		}
		tv_page_title.setText(name != null ? name : getString(R.string.remote_playback));
		timeLineView = (TimeView) findViewById(R.id.timeLineView);
		tv_date_time = (TextView) findViewById(R.id.tv_date_time);
		tv_current_channel = (TextView) findViewById(R.id.tv_current_channel);
		tv_playback_time = (TextView) findViewById(R.id.tv_playback_time);
		tv_play_info = (TextView) findViewById(R.id.tv_play_info);
		pb_loading = findViewById(R.id.pb_loading);
		timeLineView.setTimeViewInterface(this);
		tv_date_time.setOnClickListener(this);
		tv_current_channel.setOnClickListener(this);
		findViewById(R.id.iv_ing_play).setOnClickListener(this);
		findViewById(R.id.iv_right_play).setOnClickListener(this);
		// Must come before queryDay, whose playback call sends through the monitor.
		setUpMonitor();
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so March (2) becomes 3.
		setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		// Only N and D channel types ask for device info; other devices keep channelTotal at 1.
		if (Utils.isChannelType(DID, "N") || Utils.isChannelType(DID, "D")) {
			DevicesManage.getInstance().getDeviceInfo(DID);
		}
		queryDay();
	}

	/** Attaches the monitor to the channel and the reply broadcasts. */
	protected void setUpMonitor() {
		m_monitor = (Monitor) findViewById(R.id.monitor_view);
		m_monitor.setDID(DID);
		m_monitor.setMchannel(channel);
		m_monitor.setPlayback(true);
		m_monitor.setReceiver(receiver);
		DevicesManage.getInstance().regAVListener(DID, channel, m_monitor);
	}

	/** Moves the monitor's frames to another channel. */
	protected void changeChannel(int ch) {
		DevicesManage.getInstance().unregAVListener(DID, channel, m_monitor);
		channel = ch;
		m_monitor.setMchannel(ch);
		DevicesManage.getInstance().regAVListener(DID, ch, m_monitor);
	}

	protected void playback(int code) {
		m_monitor.playback(code, entity);
	}

	protected void releaseMonitor() {
		DevicesManage.getInstance().unregAVListener(DID, channel, m_monitor);
		m_monitor.unregister();
	}

	private void setDate(int y, int m, int d) {
		year = y;
		month = m;
		day = d;
		tv_date_time.setText(String.format("%04d-%02d-%02d", y, m, d));
		tv_current_channel.setText(getString(R.string.channel) + " " + (channel + 1));
	}

	private void queryDay() {
		// A playing or starting record is closed first, because the new day's records replace the
		// list.
		closePlayback();
		pb_loading.setVisibility(View.VISIBLE);
		entity.setDay(String.valueOf(channel), RECORD_TYPE, String.valueOf(year), String.valueOf(month), String.valueOf(day));
		// Code 401 sends the day query; the records come back in the receiver's
		// RET_GET_RECORDINFO_BY_DAY branch.
		playback(401);
	}

	private void queryMonth(int y, int m) {
		// Stored before the request so the reply is read against the month that was asked for.
		queryYear = y;
		queryMonth = m;
		entity.setMonth(String.valueOf(channel), RECORD_TYPE, String.valueOf(y), String.valueOf(m));
		playback(400);
	}

	/** Plays from the given second of the chosen day to the day's end. */
	private void startPlayback(long second) {
		closePlayback();
		playing = null;
		// Finds the record holding the second; the end is exclusive and the last match wins. With
		// records 3600–7200 and 7200–9000, second 7200 picks the second one; a second in a gap
		// leaves playing null.
		for (TimeIntervalVO r : records) {
			if (r.getStartTime() <= second && second < r.getEndTime()) {
				playing = r;
			}
		}
		// Each start goes back to x1.
		speed = 0;
		// The end is always 86399, so dateTime gives "...23:59:59": play runs to the day's end,
		// not to the record's end.
		entity.start(String.valueOf(channel), channel, RECORD_TYPE, dateTime(second), dateTime(24 * 3600 - 1));
		playback(402);
		// Marking the start as pending makes a later closePlayback send a close even before the
		// start reply arrives.
		isStarting = true;
		pb_loading.setVisibility(View.VISIBLE);
	}

	private String dateTime(long second) {
		// Hours, minutes and seconds come from the second of the day, e.g. 3725 gives 01:02:05.
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, second / 3600, second % 3600 / 60, second % 60);
	}

	private void closePlayback() {
		// When idle, nothing is sent, so the several callers can call this without sending a
		// second close.
		if (isPlaying || isStarting) {
			isStarting = false;
			isPlaying = false;
			isPause = false;
			findViewById(R.id.iv_ing_play).setSelected(false);
			entity.close(channel);
			playback(406);
		}
	}

	protected final BroadcastReceiver receiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			String did = intent.getStringExtra("DID");
			// Replies for another device are dropped; a reply that carries no DID is still
			// handled.
			if (did != null && !did.equalsIgnoreCase(DID)) {
				return;
			}
			String action = intent.getAction();
			// A missing result counts as a failure.
			boolean ok = "ok".equals(intent.getStringExtra("result"));
			if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY".equals(action)) {
				pb_loading.setVisibility(View.GONE);
				// The day reply is used whatever its result; a missing list becomes empty, which
				// shows the no-record hint and starts nothing.
				ArrayList<RecordListVO> list = (ArrayList<RecordListVO>) intent.getSerializableExtra("recordList");
				if (list == null) {
					list = new ArrayList<RecordListVO>();
				}
				timeLineView.updateTimeLineData(list);
				records.clear();
				for (RecordListVO r : list) {
					records.add(new TimeIntervalVO(r));
				}
				tv_play_info.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
				if (!list.isEmpty()) {
					// Playing starts by itself at the first record's start, and that time is also
					// passed to the time line.
					long start = new TimeIntervalVO(list.get(0)).getStartTime();
					timeLineView.setStartTime(0, (int) start);
					startPlayback(start);
				}
			} else if ("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH".equals(action)) {
				String days = intent.getStringExtra("queryResult");
				// The month reply is used only while the calendar dialog is open.
				if (ok && days != null && calendarDialog != null && calendarDialog.isShowing()) {
					ArrayList<String> dates = new ArrayList<String>();
					// Character i stands for day i + 1, and '1' marks a day with records; a '1' in
					// third place gives day 03 of queryYear-queryMonth.
					for (int i = 0; i < days.length(); i++) {
						if (days.charAt(i) == '1') {
							dates.add(String.format("%04d-%02d-%02d", queryYear, queryMonth, i + 1));
						}
					}
					calendarDialog.updateCalendarData(dates);
				}
			} else if ("com.welteren.gcd10000.RET_PLAYBACK_START".equals(action)) {
				pb_loading.setVisibility(View.GONE);
				// The start reply ends the wait; on failure isPlaying stays false, so the pause
				// and speed buttons do nothing.
				isStarting = false;
				isPlaying = ok;
				if (!ok) {
					Toast.makeShort(PlaybackActivity.this, R.string.no_playback_data);
				}
			} else if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
				try {
					// Integer.parseInt throws NumberFormatException on a missing value as well, so
					// both missing and bad counts give 1.
					channelTotal = Integer.parseInt(intent.getStringExtra("channel"));
				} catch (NumberFormatException e) {
					channelTotal = 1;
				}
			} else if ("com.welteren.gcd10000.RET_AUTH".equals(action)) {
				if (!ok) {
					Toast.makeShort(PlaybackActivity.this, R.string.user_pwd_error);
				}
			} else if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
				// A missing status reads as 0 and counts as offline.
				if (intent.getIntExtra("status", 0) != 1) {
					Toast.makeShort(PlaybackActivity.this, R.string.device_offline);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_date_time) {
			// A new dialog on each tap; the month query follows, so its marks arrive while the
			// dialog shows.
			calendarDialog = new SelectCalendarDialog(this);
			calendarDialog.setData(year, month, day);
			calendarDialog.setSoftCalendarEvent(this);
			calendarDialog.showDialog();
			queryMonth(year, month);
		} else if (id == R.id.tv_current_channel && channelTotal > 1) {
			List<String> items = new ArrayList<String>();
			for (int i = 1; i <= channelTotal; i++) {
				items.add(getString(R.string.channel) + " " + i);
			}
			// The one-element array lets the listener dismiss the popup it belongs to, since the
			// popup is built after the listener and the variable must be final.
			final SelectChannelPopupWindow[] popup = new SelectChannelPopupWindow[1];
			popup[0] = new SelectChannelPopupWindow(this, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
					popup[0].dismiss();
					closePlayback();
					// The row position, from 0, is used as the channel; setDate then redraws the
					// label as channel + 1.
					changeChannel(position);
					setDate(year, month, day);
					queryDay();
				}
			}, items);
			popup[0].showAtLocation(v, Gravity.CENTER, 0, 0);
		} else if (id == R.id.iv_ing_play && isPlaying) {
			// Each tap flips pause, and the button's selected state follows isPause.
			isPause = !isPause;
			v.setSelected(isPause);
			entity.pause(isPause);
			playback(407);
		} else if (id == R.id.iv_right_play && isPlaying) {
			// The index wraps from 3 to 0, so x8 is followed by x1.
			speed = (speed + 1) % SPEEDS.length;
			entity.speed(SPEEDS[speed]);
			playback(403);
			Toast.makeShort(this, "x" + SPEEDS[speed]);
		}
	}

	@Override
	public void onScrollTimeView(int hour, int min, int second) {
		tv_playback_time.setText(String.format("%02d:%02d:%02d", hour, min, second));
	}

	@Override
	public void onPositionTimeView(int hour, int min, int second) {
		onScrollTimeView(hour, min, second);
		// hour is widened to long before the sum; 1:02:05 gives 3725.
		long s = hour * 3600L + min * 60 + second;
		// A seek is sent only while playing and inside the record that plays. Otherwise the
		// request starts over, which also covers a gap between records, where playing is null.
		if (isPlaying && playing != null && playing.getStartTime() <= s && s < playing.getEndTime()) {
			entity.seek(dateTime(s));
			playback(405);
		} else {
			startPlayback(s);
		}
	}

	@Override
	public void onChangeCurrentMonth(int y, int m) {
		queryMonth(y, m);
	}

	@Override
	public void onSelectDay(int y, int m, int d) {
		// calendarDialog is set in onClick before the dialog can send this event.
		calendarDialog.dismiss();
		setDate(y, m, d);
		queryDay();
	}

	/** Back from a playback started in the recorder's live view returns to that view. */
	@Override
	public void finish() {
		if (isFromTime) {
			Intent intent = new Intent(this, DeviceMoreActivity.class);
			intent.putExtra("DID", DID);
			intent.putExtra("name", name);
			intent.putExtra("username", username);
			intent.putExtra("password", password);
			startActivity(intent);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Close first, while the monitor is still attached, then release it.
		closePlayback();
		releaseMonitor();
		super.onDestroy();
	}
}
