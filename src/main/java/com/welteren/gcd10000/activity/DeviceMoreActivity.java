/*
 * Builds a 2x2 grid and fills it with the Monitors of one page of channels. Each shown channel's
 * stream is opened at its quality and closed when the page changes. Device broadcasts are filtered
 * by DID. The device-info reply resizes the channel list and reloads page 0, stream replies keep
 * openStreamMap current, and a quality reply reopens that channel's stream. Recording runs through
 * recordListener, which passes on raw frames only for channels flagged in isOpenVideo. onDestroy
 * closes the streams, saves the last pictures and removes every listener.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.ECEntity;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.fragment.device.more.DeviceOperateMoreFragment;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-window live view of a recorder (DID type N or D): four channels a page, one Monitor per
 * channel. The hosted DeviceOperateMoreFragment acts on the selected channel through the public
 * state here.
 */
public class DeviceMoreActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The monitors list and the per-channel arrays hold at most 16 channels; setChannelTotal
	 * clamps the device's count to this.
	 */
	private static final int MAX_CHANNEL = 16;
	private static final int PAGE_SIZE = 4;
	public String DID, name, username, password;
	/**
	 * Holds one page's worth of channels until RET_DEVICEINFO reports the real count.
	 */
	public int channelTotal = PAGE_SIZE;
	public int channelCurSelected = 0;
	public List<Monitor> monitors = new ArrayList<Monitor>();
	/** channel -> stream confirmed open; holds every channel once the screen starts */
	public Map<Integer, Boolean> openStreamMap = new HashMap<Integer, Boolean>();
	/**
	 * Quality of each channel. 6 shows the HD label, 5 shows LD, and any other value shows SD.
	 */
	public int[] quality = new int[MAX_CHANNEL];
	/**
	 * True while a channel records; recordListener passes on only the frames of such channels.
	 */
	public boolean[] isOpenVideo = new boolean[MAX_CHANNEL];
	public boolean isRegFilter = false;
	/**
	 * File path of each channel's running recording. It also serves as the lock shared by
	 * recordListener.
	 */
	private final String[] recordPaths = new String[MAX_CHANNEL];
	/**
	 * The page shown. showPage with this same value keeps the streams and only re-adds the views.
	 */
	private int page = 0;
	private FrameLayout[] cells;
	private TextView tv_current_channel, btn_monitor_quality;
	private DeviceOperateMoreFragment operateFragment;
	private ProgressDialog progress;

	protected int getLayoutId() {
		return R.layout.activity_device_more;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initTitleView();
		DID = getIntent().getStringExtra("DID");
		name = getIntent().getStringExtra("name");
		username = getIntent().getStringExtra("username");
		password = getIntent().getStringExtra("password");
		if (name != null) {
			tv_page_title.setText(name);
		}
		tv_current_channel = (TextView) findViewById(R.id.tv_current_channel);
		btn_monitor_quality = (TextView) findViewById(R.id.btn_monitor_quality);
		findViewById(R.id.iv_left_play).setOnClickListener(this);
		findViewById(R.id.iv_right_play).setOnClickListener(this);
		LinearLayout content = (LinearLayout) findViewById(R.id.ll_monitor_content);
		cells = new FrameLayout[PAGE_SIZE];
		for (int row = 0; row < 2; row++) {
			LinearLayout line = new LinearLayout(this);
			content.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			for (int col = 0; col < 2; col++) {
				FrameLayout cell = new FrameLayout(this);
				cell.setPadding(2, 2, 2, 2);
				line.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
				// Cell index row*2+col shows channel page*4+index, so page 1, cell 3 shows channel
				// 7.
				cells[row * 2 + col] = cell;
			}
		}
		for (int i = 0; i < MAX_CHANNEL; i++) {
			quality[i] = 1;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
		filter.addAction("com.welteren.gcd10000.RET_CLOSESTREAM");
		filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
		filter.addAction("com.welteren.gcd10000.RET_AUTH");
		filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
		filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
		registerReceiver(receiver, filter);
		isRegFilter = true;
		// recordListener is registered once on the default channel. It reads the real channel from
		// each callback.
		DevicesManage.getInstance().regAVListener(DID, IAVListener.DEFAULT_CHANNEL_ONE, recordListener);
		// Monitors for the first four channels exist before showPage(0) puts them in the grid.
		setChannelTotal(channelTotal);
		Bundle args = new Bundle();
		args.putString("DID", DID);
		args.putString("name", name);
		args.putString("username", username);
		args.putString("password", password);
		operateFragment = new DeviceOperateMoreFragment();
		operateFragment.setArguments(args);
		// Any fragment already in the container is removed, so only this operate fragment remains.
		Utils.removeFragments(getSupportFragmentManager(), R.id.rl_frag_container);
		getSupportFragmentManager().beginTransaction().add(R.id.rl_frag_container, operateFragment).commit();
		// selectChannel calls into operateFragment, so the fragment has to exist first. Its
		// quality refresh runs only once popupMenuOperate is set.
		showPage(0);
		DevicesManage.getInstance().getDeviceInfo(DID);
	}

	/** Makes a monitor for every channel the recorder has. */
	private void setChannelTotal(int total) {
		// The total is clamped to 1..16: a reported 32 gives 16, and 0 gives 1. Monitors are only
		// ever added, so a smaller count keeps the extra ones.
		channelTotal = Math.max(1, Math.min(MAX_CHANNEL, total));
		for (int ch = monitors.size(); ch < channelTotal; ch++) {
			// Each monitor's touch selects its own channel, captured fresh in each loop round.
			final int channel = ch;
			monitors.add(newMonitor(this, DID, ch, password, new Runnable() {
				public void run() {
					selectChannel(channel);
				}
			}));
		}
		for (int ch = 0; ch < channelTotal; ch++) {
			// Channels already listed keep their state; new ones start as not open.
			if (!openStreamMap.containsKey(ch)) {
				openStreamMap.put(ch, false);
			}
		}
	}

	/** Closes the streams of the shown page and opens those of page p. */
	/** A window of did's channel ch that runs select when touched; shared with GroupMoreActivity. */
	static Monitor newMonitor(Context context, String did, int ch, String password, final Runnable select) {
		Monitor monitor = new Monitor(context);
		monitor.setDID(did);
		monitor.setMchannel(ch);
		monitor.setPassword(password);
		monitor.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the press selects a channel. Returning false leaves the touch to the
				// monitor.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					select.run();
				}
				return false;
			}
		});
		return monitor;
	}

	private void showPage(int p) {
		for (int i = 0; i < PAGE_SIZE; i++) {
			cells[i].removeAllViews();
			int ch = page * PAGE_SIZE + i;
			// Old streams close only when p differs from page. The negative-channel guard skips
			// page -1, which covers channels -4..-1, when the device-info branch has already
			// closed them.
			if (ch >= 0 && ch < channelTotal && p != page) {
				closeStream(ch);
			}
		}
		page = p;
		for (int i = 0; i < PAGE_SIZE; i++) {
			int ch = page * PAGE_SIZE + i;
			if (ch < channelTotal) {
				Monitor monitor = monitors.get(ch);
				cells[i].addView(monitor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				// The monitor is registered for its channel's frames before the stream is
				// requested.
				DevicesManage.getInstance().regAVListener(DID, ch, monitor);
				openStream(ch);
			}
		}
		// The first channel of the page becomes selected, so page 1 selects channel 4.
		selectChannel(page * PAGE_SIZE);
	}

	private void openStream(int ch) {
		DevicesManage.getInstance().openVideoStream(DID, String.valueOf(ch), String.valueOf(quality[ch]));
	}

	private void closeStream(int ch) {
		DevicesManage.getInstance().closeVideoStream(DID, String.valueOf(ch));
		DevicesManage.getInstance().unregAVListener(DID, ch, monitors.get(ch));
	}

	private void selectChannel(int ch) {
		channelCurSelected = ch;
		for (int i = 0; i < PAGE_SIZE; i++) {
			// The selected cell gets its own background colour; the other cells are black.
			cells[i].setBackgroundColor(page * PAGE_SIZE + i == ch ? 0xFF1E88E5 : 0xFF000000);
		}
		// The channel is shown one-based: ch 4 of 8 reads "5/8".
		tv_current_channel.setText(getString(R.string.channel) + " " + (ch + 1) + "/" + channelTotal);
		updateVideoModeText();
		if (operateFragment.popupMenuOperate != null) {
			operateFragment.updateQuality();
			operateFragment.getQualityInfo();
		}
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String did = intent.getStringExtra("DID");
			// Broadcasts for another DID are ignored (compared case-insensitively); a broadcast
			// without a DID is handled.
			if (did != null && !did.equalsIgnoreCase(DID)) {
				return;
			}
			String action = intent.getAction();
			String result = intent.getStringExtra("result");
			// The channel is -1 when the extra is missing or not a number. Each branch that
			// indexes by it checks it first.
			int ch = parseChannel(intent.getStringExtra("channel"));
			if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
				// Here channel carries the channel count. A new positive count closes the shown
				// page's streams and resizes the list. Page -1 then makes showPage(0) reload
				// without closing those streams a second time.
				if (ch > 0 && ch != channelTotal) {
					for (int i = page * PAGE_SIZE; i < Math.min(channelTotal, (page + 1) * PAGE_SIZE); i++) {
						closeStream(i);
					}
					setChannelTotal(ch);
					page = -1;
					showPage(0);
				}
			} else if ("com.welteren.gcd10000.RET_OPENSTREAM".equals(action)) {
				if (ch >= 0) {
					// Any result other than "ok" marks the channel closed and shows a toast.
					openStreamMap.put(ch, "ok".equals(result));
				}
				if (!"ok".equals(result)) {
					Toast.makeShort(DeviceMoreActivity.this, R.string.video_notopened);
				}
			} else if ("com.welteren.gcd10000.RET_CLOSESTREAM".equals(action)) {
				if (ch >= 0) {
					openStreamMap.put(ch, false);
				}
			} else if ("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {
				if (progress != null) {
					progress.dismiss();
				}
				// Only a channel on the shown page is reopened, and its stream is closed first so
				// the new quality applies. On page 0, channel 2 is reopened but channel 5 is not.
				if ("ok".equals(result) && ch >= 0 && ch < channelTotal && ch / PAGE_SIZE == page) {
					DevicesManage.getInstance().closeVideoStream(DID, String.valueOf(ch));
					openStream(ch);
				}
			} else if ("com.welteren.gcd10000.RET_AUTH".equals(action)) {
				if (!"ok".equals(result)) {
					Toast.makeShort(DeviceMoreActivity.this, R.string.user_pwd_error);
				}
			} else if ("com.welteren.gcd10000.TOO_MANY_CLIENT".equals(action)) {
				Toast.makeShort(DeviceMoreActivity.this, R.string.too_many_client);
			} else if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
				// A missing status, or any value other than 1, shows the offline toast.
				if (intent.getIntExtra("status", 0) != 1) {
					Toast.makeShort(DeviceMoreActivity.this, R.string.device_offline);
				}
			}
		}
	};

	private static int parseChannel(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return -1;
		}
	}

	/** Raw frames go into the recording of their channel while one runs. */
	private final RecordListener recordListener = new RecordListener(monitors, recordPaths) {
		int slot(String did, int ch) {
			// slot maps a channel to its own monitor index, but only while that channel records.
			return ch >= 0 && ch < channelTotal && isOpenVideo[ch] ? ch : -1;
		}
	};

	/**
	 * Feeds raw frames into the recording of the monitor slot(did, ch) names (-1: none) and keeps the
	 * recorded file's path in paths, also the lock. Shared with GroupMoreActivity.
	 */
	abstract static class RecordListener implements IAVListener {
		private final List<Monitor> monitors;
		private final String[] paths;

		RecordListener(List<Monitor> monitors, String[] paths) {
			this.monitors = monitors;
			this.paths = paths;
		}

		abstract int slot(String did, int ch);

		/** Ends the recording of slot l and lists its file in the album of did. */
		void stop(Context context, int l, String did) {
			// The paths lock keeps frames from reaching the monitor while it stops. Clearing the
			// path lists the file only once.
			synchronized (paths) {
				monitors.get(l).recordStop();
				if (paths[l] != null) {
					DBManager.addFileInfo(context, new FileVO(did, paths[l], 1));
					paths[l] = null;
				}
			}
		}

		public void updateAVInfo(String deviceId, int ch, int code, int value, String info) {
		}

		public void updateMoreAudio(String deviceId, int ch, byte[] data, int length) {
			synchronized (paths) {
				int l = slot(deviceId, ch);
				if (l >= 0) {
					monitors.get(l).recordAudio(new ECEntity.Record(data, length));
				}
			}
		}

		public void updateMoreDataAVInfo(String deviceId, int ch, byte[] data, int length, int frameType,
				int width, int height, int fps) {
			synchronized (paths) {
				int l = slot(deviceId, ch);
				if (l >= 0) {
					ECEntity.Record record = new ECEntity.Record(frameType, width, height, data, length);
					monitors.get(l).recordStart(record);
					// A non-null path from the Record replaces the stored one; a null path keeps
					// the last one known.
					if (record.getPath() != null) {
						paths[l] = record.getPath();
					}
				}
			}
		}

		public void updateMoreDataAVInfoDate(String deviceId, int ch, int time, byte flag, int value) {
		}

		public void updateMoreVFrame(String deviceId, int ch, Bitmap bitmap) {
		}

		public void updateMoreYUVFrame(String deviceId, int ch, byte[] data, int width, int height) {
		}
	}

	/** Asks every open channel to close; RET_CLOSESTREAM marks them closed in openStreamMap. */
	public void closeAllStream() {
		for (int ch = 0; ch < channelTotal; ch++) {
			if (isOpenVideo[ch]) {
				// stopVideoImage acts on channelCurSelected, so the selection is moved to each
				// recording channel. It stays on the last one stopped.
				channelCurSelected = ch;
				stopVideoImage();
			}
			// Only streams confirmed open get a close request.
			if (Boolean.TRUE.equals(openStreamMap.get(ch))) {
				DevicesManage.getInstance().closeVideoStream(DID, String.valueOf(ch));
			}
		}
	}

	public void currentProgressShow() {
		progress = Utils.loading(this, getString(R.string.loading_wait));
	}

	public void updateVideoModeText() {
		int q = quality[channelCurSelected];
		btn_monitor_quality.setText(q == 6 ? R.string.quality_hd : q == 5 ? R.string.quality_ld : R.string.quality_sd);
	}

	public void cutPhoto() {
		String fileName = LiveViewActivity.newSnapshotName();
		// The third argument tells listSnapshot whether the selected monitor saved the picture.
		LiveViewActivity.listSnapshot(this, DID, fileName, monitors.get(channelCurSelected).saveCutPicture(this, fileName));
	}

	public void startVideoImage() {
		isOpenVideo[channelCurSelected] = true;
		Toast.makeShort(this, R.string.recording);
	}

	public void stopVideoImage() {
		isOpenVideo[channelCurSelected] = false;
		recordListener.stop(this, channelCurSelected, DID);
	}

	@Override
	public void onClick(View v) {
		// The page count rounds up, so 9 channels give 3 pages.
		int pages = (channelTotal + PAGE_SIZE - 1) / PAGE_SIZE;
		if (v.getId() == R.id.iv_left_play && page > 0) {
			showPage(page - 1);
		} else if (v.getId() == R.id.iv_right_play && page < pages - 1) {
			showPage(page + 1);
		}
	}

	@Override
	public void finish() {
		setResult(RESULT_OK, new Intent().putExtra("DID", DID));
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Streams are closed first. Each monitor then saves its last picture under its channel and
		// is unregistered. The receiver is unregistered only once, guarded by isRegFilter.
		closeAllStream();
		String userId = NpcCommon.getUserID(this);
		for (int ch = 0; ch < monitors.size(); ch++) {
			Monitor monitor = monitors.get(ch);
			monitor.saveLastPicture(this, userId, DID, String.valueOf(ch));
			DevicesManage.getInstance().unregAVListener(DID, ch, monitor);
		}
		DevicesManage.getInstance().unregAVListener(DID, IAVListener.DEFAULT_CHANNEL_ONE, recordListener);
		if (isRegFilter) {
			isRegFilter = false;
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
