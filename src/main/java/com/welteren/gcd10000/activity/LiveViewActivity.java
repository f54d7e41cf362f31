package com.welteren.gcd10000.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.ECEntity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Live view of one camera channel, shared by DeviceInfoActivity (Monitor) and DeviceInfo3DActivity
 * (Monitor3D). It owns the stream, talk, snapshot and recording state that the hosted fragments read
 * and write; the subclass holds the typed m_monitor and hands on the calls to it.
 */
public abstract class LiveViewActivity extends BaseActivity implements View.OnClickListener {
	public String DID, name, username, password;
	public String channel = "0";
	public ECEntity.Player entity = new ECEntity.Player();
	/** true once the camera confirmed the open stream */
	public boolean bOpenStream = false;
	/** true while recording */
	public boolean isOpenVideo = false;
	public boolean isTalk = false;
	public boolean isAudioAuth = true;
	public boolean isAudioOperate = false;
	/** 1 SD, 5 LD, 6 HD as the fragments send them */
	public int quality = 1;
	public ImageView iv_full_talk;
	protected ImageView iv_full_screen, iv_full_cut_img, iv_full_video;
	protected TextView btn_monitor_quality;
	protected View pb_loading, ll_full_screen_operate;
	protected View[] normalViews;
	private GLSurfaceView monitorView;
	private boolean isFullScreen = false;
	private int monitorHeight;
	private String recordPath;
	private final Object recordLock = new Object();

	/** Opens the stream with the current quality, closing it first when it is already open. */
	public Runnable startVideo = new Runnable() {
		@Override
		public void run() {
			if (bOpenStream) {
				entity.setChannel(channel);
				player(101, entity);
			}
			entity.setData(channel, String.valueOf(quality));
			player(100, entity);
		}
	};

	protected abstract int getLayoutId();

	/** Looks up R.id.monitor_view into the subclass's m_monitor and returns it. */
	protected abstract GLSurfaceView findMonitor();

	/** Points the monitor at DID, channel and password and registers the reply receiver on it. */
	protected abstract void setUpMonitor();

	protected abstract int monitorChannel();

	protected abstract void player(int code, ECEntity.Player player);

	protected abstract void setTalkMode(boolean talk);

	protected abstract void recordFrame(ECEntity.Record record);

	/** Audio goes into the recording where the monitor records it. */
	protected void recordSound(ECEntity.Record record) {
	}

	protected abstract void recordStop();

	protected abstract boolean saveCutPicture(String fileName);

	protected abstract void saveLastPicture(String userId);

	protected abstract void unregisterMonitor();

	protected abstract void addFragments();

	/** After the camera confirmed the open stream. */
	protected void onStreamOpened() {
	}

	/** Other replies of this camera. */
	protected void onOtherReply(String action, Intent intent) {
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
		Object ch = intent.getExtras() == null ? null : intent.getExtras().get("channel");
		if (ch != null && !"".equals(ch.toString())) {
			channel = ch.toString();
		}
		if (name != null) {
			tv_page_title.setText(name);
		}
		monitorView = findMonitor();
		iv_full_talk = (ImageView) findViewById(R.id.iv_full_talk);
		iv_full_screen = (ImageView) findViewById(R.id.iv_full_screen);
		iv_full_cut_img = (ImageView) findViewById(R.id.iv_full_cut_img);
		iv_full_video = (ImageView) findViewById(R.id.iv_full_video);
		btn_monitor_quality = (TextView) findViewById(R.id.btn_monitor_quality);
		pb_loading = findViewById(R.id.pb_loading);
		ll_full_screen_operate = findViewById(R.id.ll_full_screen_operate);
		// the fisheye layout has no ll_monitor_footer: null views are skipped
		normalViews = new View[] { findViewById(R.id.in_title), findViewById(R.id.rl_frag_container),
				findViewById(R.id.ll_monitor_footer) };
		monitorHeight = monitorView.getLayoutParams().height;
		iv_full_screen.setOnClickListener(this);
		iv_full_cut_img.setOnClickListener(this);
		iv_full_video.setOnClickListener(this);
		iv_full_talk.setOnTouchListener(talkTouch);

		setUpMonitor();
		DevicesManage.getInstance().regAVListener(DID, monitorChannel(), (IAVListener) monitorView);
		DevicesManage.getInstance().regAVListener(DID, IAVListener.DEFAULT_CHANNEL_ONE, recordListener);
		updateVideoModeText();
		Utils.removeFragments(getSupportFragmentManager(), R.id.rl_frag_container);
		addFragments();
		new Thread(startVideo).start();
	}

	protected Bundle fragmentArgs() {
		Bundle args = new Bundle();
		args.putString("DID", DID);
		args.putString("channel", channel);
		return args;
	}

	/** Reply broadcasts of this camera, registered through the monitor. */
	protected BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String did = intent.getStringExtra("DID");
			if (did != null && !did.equalsIgnoreCase(DID)) {
				return;
			}
			String action = intent.getAction();
			String result = intent.getStringExtra("result");
			if ("com.welteren.gcd10000.RET_OPENSTREAM".equals(action)) {
				bOpenStream = "ok".equals(result);
				pb_loading.setVisibility(View.GONE);
				if (bOpenStream) {
					entity.setChannel(channel);
					player(204, entity);
					onStreamOpened();
				} else {
					Toast.makeShort(LiveViewActivity.this, R.string.video_notopened);
				}
			} else if ("com.welteren.gcd10000.RET_CLOSESTREAM".equals(action)) {
				bOpenStream = false;
			} else if ("com.welteren.gcd10000.RET_AUTH".equals(action)) {
				if (!"ok".equals(result)) {
					showError(R.string.user_pwd_error);
				}
			} else if ("com.welteren.gcd10000.TOO_MANY_CLIENT".equals(action)) {
				showError(R.string.too_many_client);
			} else if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
				if (intent.getIntExtra("status", 0) != 1) {
					showError(R.string.device_offline);
				}
			} else {
				onOtherReply(action, intent);
			}
		}
	};

	private void showError(int resId) {
		bOpenStream = false;
		pb_loading.setVisibility(View.GONE);
		Toast.makeShort(this, resId);
	}

	/** Raw frames of this camera go into the recording while one runs. */
	private final IAVListener recordListener = new IAVListener() {
		public void updateAVInfo(String deviceId, int ch, int code, int value, String info) {
		}

		public void updateMoreAudio(String deviceId, int ch, byte[] data, int length) {
			synchronized (recordLock) {
				if (isOpenVideo && ch == monitorChannel()) {
					recordSound(new ECEntity.Record(data, length));
				}
			}
		}

		public void updateMoreDataAVInfo(String deviceId, int ch, byte[] data, int length, int frameType,
				int width, int height, int fps) {
			synchronized (recordLock) {
				if (isOpenVideo && ch == monitorChannel()) {
					ECEntity.Record record = new ECEntity.Record(frameType, width, height, data, length);
					recordFrame(record);
					if (record.getPath() != null) {
						recordPath = record.getPath();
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
	};

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
		updateVideoModeText();
	}

	public void updateVideoModeText() {
		int text = quality == 6 ? R.string.quality_hd : quality == 5 ? R.string.quality_ld : R.string.quality_sd;
		btn_monitor_quality.setText(text);
	}

	/** Saves the current frame in the album and lists it there. */
	public void cutPhoto() {
		if (!bOpenStream) {
			Toast.makeShort(this, R.string.no_video);
			return;
		}
		String fileName = newSnapshotName();
		listSnapshot(this, DID, fileName, saveCutPicture(fileName));
	}

	/** The file name of a snapshot taken now; shared with the multi-channel viewers. */
	static String newSnapshotName() {
		return "img_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US).format(new Date()) + ".png";
	}

	/** Lists a saved snapshot in the album of did and tells the user whether it was saved. */
	static void listSnapshot(Context context, String did, String fileName, boolean ok) {
		if (ok) {
			DBManager.addFileInfo(context, new FileVO(did, Utils.getImageOrVideoPath(context, "Image", did) + fileName, 0));
		}
		Toast.makeShort(context, ok ? R.string.capture_success : R.string.capture_failed);
	}

	public void startVideoImage() {
		isOpenVideo = true;
		iv_full_video.setSelected(true);
		Toast.makeShort(this, R.string.recording);
	}

	public void stopVideoImage() {
		isOpenVideo = false;
		iv_full_video.setSelected(false);
		synchronized (recordLock) {
			recordStop();
			addRecordFile(DID, recordPath);
			recordPath = null;
		}
	}

	/** Lists a finished recording (the file ECPlayer wrote) in the album. */
	protected void addRecordFile(String did, String path) {
		if (path != null) {
			DBManager.addFileInfo(this, new FileVO(did, path, 1));
		}
	}

	/** The microphone is asked for on first talk; the speaker is muted while talking. */
	@SuppressLint("NewApi")
	public void startVoice() {
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
		}
		((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_MUTE, 0);
	}

	public void stopVoice() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_UNMUTE, 0);
	}

	/** Talk button of the full screen: talks while pressed. */
	private final View.OnTouchListener talkTouch = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && bOpenStream) {
				isTalk = true;
				setTalkMode(true);
				startVoice();
				iv_full_talk.setSelected(true);
			} else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isTalk) {
				isTalk = false;
				setTalkMode(false);
				stopVoice();
				iv_full_talk.setSelected(false);
			}
			return true;
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_full_screen) {
			setFullScreen(!isFullScreen);
		} else if (id == R.id.iv_full_cut_img) {
			cutPhoto();
		} else if (id == R.id.iv_full_video) {
			if (!bOpenStream) {
				Toast.makeShort(this, R.string.no_video);
			} else if (isOpenVideo) {
				stopVideoImage();
			} else {
				startVideoImage();
			}
		}
	}

	/** Full screen: the monitor fills the window, the other views hide and its buttons show. */
	protected void setFullScreen(boolean full) {
		isFullScreen = full;
		for (View v : normalViews) {
			if (v != null) {
				v.setVisibility(full ? View.GONE : View.VISIBLE);
			}
		}
		ll_full_screen_operate.setVisibility(full ? View.VISIBLE : View.GONE);
		ViewGroup.LayoutParams lp = monitorView.getLayoutParams();
		lp.height = full ? ViewGroup.LayoutParams.MATCH_PARENT : monitorHeight;
		monitorView.setLayoutParams(lp);
	}

	@Override
	public void onBackPressed() {
		if (isFullScreen) {
			setFullScreen(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		setResult(RESULT_OK, new Intent().putExtra("DID", DID));
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		monitorView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		monitorView.onResume();
	}

	@Override
	protected void onDestroy() {
		if (isOpenVideo) {
			stopVideoImage();
		}
		if (isTalk) {
			isTalk = false;
			setTalkMode(false);
			stopVoice();
		}
		saveLastPicture(NpcCommon.getUserID(this));
		entity.setChannel(channel);
		player(101, entity);
		DevicesManage.getInstance().unregAVListener(DID, monitorChannel(), (IAVListener) monitorView);
		DevicesManage.getInstance().unregAVListener(DID, IAVListener.DEFAULT_CHANNEL_ONE, recordListener);
		unregisterMonitor();
		super.onDestroy();
	}
}
