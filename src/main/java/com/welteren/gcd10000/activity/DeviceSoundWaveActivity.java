/*
 * Sends the chosen Wi-Fi name and password to a nearby device as sound through SoundWaveManage,
 * then searches for the device through ShakeManager and passes its ID to DeviceAddActivity. Button
 * state, the countdown and the device's reply all arrive as messages on the one mHandler, so the
 * views are only changed where that handler runs. The flags isSoundWave and isOpenSearch keep
 * playback and the search from being started twice. The search starts either 30 s after sending
 * begins or as soon as the user pauses sending. Each password sent is stored against its SSID in
 * DBManager and filled in again when that network is picked.
 */
package com.welteren.gcd10000.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.SoundWaveAdapter;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.WiFiVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.soundwave.SoundWaveManage;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceSoundWaveActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static String TAG = DeviceSoundWaveActivity.class.getSimpleName();

	private String DID, SSID, password;
	/**
	 * Message codes for mHandler. The SEARCH_* codes are offset from 10000, so they never clash
	 * with the small codes 1–4 or with the 17 and 18 handled below.
	 */
	private final static int TIMEOUT_SHOWDIALOG = 0x02;
	private final static int RADARDING_START = 0x01;
	private final static int SOUND_WAVE_ENBLE = 0x03;
	private final static int SOUND_WAVE_DISBLE = 0x04;
	private final static int SEARCH_TIME_LONG = 10000;
	private final static int SEARCH_GONE = SEARCH_TIME_LONG + 1;
	private final static int SEARCH_VISIBLE = SEARCH_TIME_LONG + 2;
	private final static int SEARCH_TIMEOUT_ALERT = SEARCH_TIME_LONG + 3;
	/**
	 * Random four-digit session number that setUpView sets. It is played with the credentials, and
	 * a device reply is only accepted when its "sid" equals it.
	 */
	private int soundWaveId = 1234;

	private EditText et_pwd;
	private ImageView iv_ssid_select;
	private ImageView iv_pwd_show_hide;
	private TextView tv_ssid;
	private Timer timer;
	private Button btn_submit;

	private Activity mcontext;
	private ProgressDialog pd;
	private WifiAdmin wifiAdmin;
	private boolean progressShow = false;
	private boolean mIsShow = false;

	private AnimationDrawable animation;

	private ImageView iv_result;
	private TextView tv_result;
	private LinearLayout ll_result;
	private LinearLayout ll_search_result;
	private TextView tv_time;

	private static final int SEARCH_TIMEOUT_TIME = 120;// 超时时间s

	private AlertDialog dialog;

	private ImageView iv_wifi_reflash, iv_wifi_close;

	private List<APListVO> wifiList = new ArrayList<APListVO>();

	private SoundWaveAdapter soundWaveAdapter;

	ToneGenerator toneGenerator;

	private AlertDialog dialogTimeout;

	boolean isSoundWave = false, isOpenSearch = false;

	/**
	 * Seconds left in the search countdown. It is shared between the timer thread and the handler.
	 * It is only reset when the countdown runs out, so a search that is closed and reopened goes
	 * on from the remaining count.
	 */
	int sendTime = SEARCH_TIMEOUT_TIME, sendCount = 10;

	Timer timerMonitor;

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case RADARDING_START:
				// Gives ShakeManager this handler, so its replies (codes 17 and 18) come back
				// through this switch. The search length comes from the current countdown: 120 s
				// on a fresh start.
				ShakeManager.getInstance().setHandler(mHandler);
				ShakeManager.getInstance().setSearchTime(sendTime * 1000);
				ShakeManager.getInstance().shaking();
				break;

			case SEARCH_GONE:
				ll_search_result.setVisibility(View.GONE);
				break;
			case SEARCH_VISIBLE:
				ll_search_result.setVisibility(View.VISIBLE);
				break;
			case SEARCH_TIMEOUT_ALERT:
				dialogTimeout = Utils.dialog(mcontext, getString(R.string.alert_info),
						getString(R.string.sound_search_timeout), true, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogTimeout.dismiss();
							}
						});
				break;
			case SEARCH_TIME_LONG:
				tv_time.setText(sendTime + " " + "s");
				break;
			case SOUND_WAVE_ENBLE:
				animation = (AnimationDrawable) iv_result.getDrawable();
				animation.start();
				ll_result.setVisibility(View.VISIBLE);
				btn_submit.setSelected(true);
				tv_result.setText(getString(R.string.sound_sending));
				btn_submit.setText(getString(R.string.sound_pause));
				break;
			case SOUND_WAVE_DISBLE:
				animation.stop();
				btn_submit.setSelected(false);
				tv_result.setText(getString(R.string.sound_paused));
				btn_submit.setText(getString(R.string.sound_send));
				break;
			case 17:
				Log.e(TAG, "测试是否显示");
				break;
			case 18:
				// The reply is a JSON string holding ip, DID, sid and mac. A missing key or an ID
				// shorter than five characters throws, and the catch below drops that reply.
				String json = msg.obj.toString();

				if (!Tools.isEmpty(json)) {
					try {
						JSONObject jo = new JSONObject(json);
						String ip = jo.getString("ip");
						String did = jo.getString("DID");
						String sid = jo.getString("sid");
						String mac = jo.getString("mac");

						// Accepts an ID only if characters 1 to 4 are ZWYZ or GLSP, in any case,
						// and its length is 17 or 19.
						if (!Tools.isEmpty(did) && ("ZWYZ".equalsIgnoreCase(did.substring(1, 5)) || ("GLSP")
								.equalsIgnoreCase(did.substring(1, 5)))
								&& (did.length() == 19 || did.length() == 17)) {
							// Only the first accepted reply counts. Once DID is set, later replies
							// are ignored, so searchComplate runs at most once.
							if (Tools.isEmpty(DID)) {
								Log.i(TAG, "SoundWave did=" + did + ",ip=" + ip + ",mac=" + mac + ",sid=" + sid);
								if (sid != null && sid.equals(String.valueOf(soundWaveId))) {
									// A device that is already in the local list ends the screen
									// instead of being added twice.
									if (FList.getInstance().isLocalDevice(did)) {
										Toast.makeShort(mcontext, getString(R.string.device_exists, did));
										finish();
									} else {
										DID = did;
										searchComplate(did);
									}
								}

							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}

			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_sound_wave);
		Log.e(TAG, "onCreate");
		mcontext = this;
		initTitleView();
		initView();
		setUpView();

	}

	private void initView() {
		tv_page_title.setText(getString(R.string.menu_sound_wave));
		tv_ssid = (TextView) findViewById(R.id.tv_ssid);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		iv_ssid_select = (ImageView) findViewById(R.id.iv_ssid_select);
		iv_pwd_show_hide = (ImageView) findViewById(R.id.iv_pwd_show_hide);
		iv_result = (ImageView) findViewById(R.id.iv_result);
		tv_result = (TextView) findViewById(R.id.tv_result);
		ll_result = (LinearLayout) findViewById(R.id.ll_result);
		ll_search_result = (LinearLayout) findViewById(R.id.ll_search_result);
		tv_time = (TextView) findViewById(R.id.tv_time);
		btn_submit.setOnClickListener(this);
		iv_ssid_select.setOnClickListener(this);
		iv_pwd_show_hide.setOnClickListener(this);
	}

	private void setUpView() {
		// Math.random() * 9000 is in [0, 9000), so the ID is in 1000..9999.
		soundWaveId = (int) (Math.random() * 9000) + 1000;
		toneGenerator = new ToneGenerator(android.media.AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

		SoundWaveManage.getInstance().initPlayer();
		initWifiInfo();
	}

	private void searchComplate(String did) {
		if (isSoundWave) {
			closeSound();
		}
		closeSearch();
		Intent intent = new Intent(mcontext, DeviceAddActivity.class);
		intent.putExtra("DID", did);
		startActivityForResult(intent, RADARDING_START);
		Toast.makeShort(mcontext, getString(R.string.add_device));
	}

	List<ScanResult> results;

	/**
	 * Scans once and builds wifiList from the scan results. Devices' own access points and unnamed
	 * networks are left out. The connected network is set as the current SSID first, so the
	 * matching entry can be marked selected.
	 */
	private void initWifiInfo() {
		wifiAdmin = new WifiAdmin(mcontext);
		wifiAdmin.startScan();
		results = wifiAdmin.getWifiList();

		if (wifiAdmin.checkState() != WifiManager.WIFI_STATE_ENABLED) {
			Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
		} else {
			WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
			String connectSsid = wifiInfo.getSSID();
			selectedWifi(connectSsid);

			for (ScanResult result : results) {
				String ssid = result.SSID;
				int level = result.level;
				if (!Tools.isEmpty(ssid) && !Utils.isAPDevice(ssid)) {
					// The level is shifted by 100 here. For example, −60 dBm becomes "40".
					APListVO vo = new APListVO(ssid, String.valueOf(level + 100));
					if (ssid.contains(this.SSID)) {
						vo.setSelected(true);
					}
					wifiList.add(vo);
				}
			}
		}
	}

	/**
	 * Rescans on a worker thread. The new list is built in a local copy and only swapped into the
	 * adapter's list on the main thread.
	 */
	private void operateWifiInfo() {
		// refresh wifi

		new Thread(new Runnable() {
			@Override
			public void run() {
				wifiAdmin.startScan();
				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				results = wifiAdmin.getWifiList();
				if (results == null) {
					Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
				} else {
					final List<APListVO> scanned = new ArrayList<APListVO>();
					for (ScanResult result : results) {
						String ssid = result.SSID;
						int level = result.level;
						if (!Tools.isEmpty(ssid) && !Utils.isAPDevice(ssid)) {
							APListVO vo = new APListVO(ssid, String.valueOf(level));
							if (ssid.contains(SSID)) {
								vo.setSelected(true);
							}
							scanned.add(vo);
						}
					}
					// The adapter's list changes on the main thread, where it is drawn.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							wifiList.clear();
							wifiList.addAll(scanned);
							if (soundWaveAdapter != null) {
								soundWaveAdapter.update(wifiList);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Sets the music stream to 60% of its maximum, rounded down. For example, a maximum of 15
	 * gives 9.
	 */
	public void autoSetAudioVolumn() {
		AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * 0.6), 0);
	}

	@Override
	public void onClick(View view) {
		// A click that comes too soon after the last one is ignored, so one tap can't start and
		// stop sending together.
		if (!Utils.isFastDoubleClick()) {
			switch (view.getId()) {
			case R.id.iv_wifi_reflash:
				progressShow = true;
				pd = Utils.loading(mcontext, getString(R.string.loading));
				operateWifiInfo();
				break;
			case R.id.iv_ssid_select:
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				// Opens the system Wi-Fi settings. Request code 2 makes onActivityResult read the
				// connected network again when the user comes back.
				startActivityForResult(intent, 2);
				break;
			case R.id.iv_pwd_show_hide:

				if (!mIsShow) {
					iv_pwd_show_hide.setSelected(true);
					et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					iv_pwd_show_hide.setSelected(false);
					et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				Editable etable = et_pwd.getText();
				// Changing the input type moves the cursor, so it is put back at the end of the
				// text.
				Selection.setSelection(etable, etable.length());
				mIsShow = mIsShow ? false : true;
				break;

			case R.id.btn_submit:
				// The button's selected state is set by the SOUND_WAVE_ENBLE and SOUND_WAVE_DISBLE
				// messages. Selected means sound is playing, so a tap pauses it. Otherwise a tap
				// starts sending.
				boolean isSelected = view.isSelected();
				if (!isSelected) {
					submit();
				} else {
					cancel();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Pausing stops the sound and starts the device search right away, without waiting for the 30
	 * s delay from submit.
	 */
	private void cancel() {
		closeSound();
		if (!isOpenSearch) {
			isOpenSearch = true;
			openSearch();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// All entries are marked unselected except those whose name equals the tapped one.
		// Duplicate names are marked together.
		APListVO vo = wifiList.get(position);
		if (vo != null) {
			String ssid = vo.getSsid();
			if (soundWaveAdapter != null) {
				for (APListVO ap : wifiList) {
					ap.setSelected(false);
					if (ap.getSsid().equals(ssid)) {
						ap.setSelected(true);
					}
				}
				soundWaveAdapter.update(wifiList);
			}
			selectedCommonWifi(ssid);
		}
	}

	private void selectedCommonWifi(String ssid) {
		// A scan result's SSID has no quotes, so it is sent and stored as it stands, like the name
		// that selectedWifi unwraps.
		SSID = ssid;
		tv_ssid.setText(ssid);
	}

	/**
	 * Takes the name from WifiInfo.getSSID, which Android wraps in double quotes, and drops the
	 * first and last character. For example, "\"Home\"" becomes Home. It then fills in any
	 * password stored for that name.
	 */
	private void selectedWifi(String ssid) {
		SSID = ssid;
		if (!Tools.isEmpty(ssid)) {
			SSID = ssid.substring(1, ssid.length() - 1);
		}
		tv_ssid.setText(this.SSID);
		WiFiVO vo = DBManager.findWifi(mcontext, new WiFiVO(this.SSID));
		if (vo != null) {
			String pwd = vo.getPwd();
			et_pwd.setText(pwd);
		}
	}

	private void submit() {
		// Checks run in this order: a network must be chosen, the password must not be empty, it
		// must be at least 8 characters, and it must not contain a single quote. Only the first
		// failing check shows its message.
		password = et_pwd.getText().toString();
		if (Tools.isEmpty(SSID)) {
			Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
		} else if (Tools.isEmpty(password)) {
			Toast.makeShort(mcontext, getString(R.string.device_pwd_valid));
		} else if (password.length() < 8) {
			Toast.makeShort(mcontext, getString(R.string.wifi_pwd_length));
		} else if (password.contains("'")) {
			Toast.makeShort(mcontext, getString(R.string.wifi_format_error));
		} else if (!isSoundWave) {
			isSoundWave = true;
			mHandler.sendEmptyMessage(SOUND_WAVE_ENBLE);
			// The handler message updates the button, and the sound starts at once. The entered
			// password is then saved: it replaces a stored one that differs, or it is added when
			// none exists.
			SoundWaveManage.getInstance().player(soundWaveId, SSID, password, 20, 3000);
			WiFiVO vo = DBManager.findWifi(mcontext, new WiFiVO(SSID));
			if (vo != null) {
				String oldpwd = vo.getPwd();
				if (Tools.isEmpty(oldpwd) || !oldpwd.equals(password)) {
					DBManager.updateWifi(mcontext, new WiFiVO(SSID, password));
				}
			} else {
				DBManager.addWifi(mcontext, new WiFiVO(SSID, password));
			}

			// 监控声波30秒开启搜索功能
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isOpenSearch) {
						isOpenSearch = true;
						openSearch();
					}
				}
			}, 1000 * 30);
		}
	}

	/**
	 * Clears the flag before stopping, so the checks in searchComplate, the timer and onDestroy
	 * don't stop the sound twice.
	 */
	private void closeSound() {
		isSoundWave = false;
		SoundWaveManage.getInstance().stop();
		mHandler.sendEmptyMessage(SOUND_WAVE_DISBLE);
	}

	/**
	 * Runs on the first open only: the timer is created only while timer is null, so calling it
	 * again leaves the running countdown alone. The timer ticks every second after a 1 s delay.
	 */
	private void openSearch() {
		mHandler.sendEmptyMessage(RADARDING_START);
		mHandler.sendEmptyMessage(SEARCH_VISIBLE);
		if (timer == null) {
			timer = new Timer("player_device_searching");
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Post-decrement: the timeout fires on the tick when sendTime was 0. Starting
					// from 120, the label shows 119 down to 0 on the next 120 ticks. The tick
					// after that closes everything, resets the count to 120 and raises the alert.
					if (sendTime-- <= 0) {
						if (isSoundWave) {
							closeSound();
						}
						closeSearch();
						// 超时采用弹窗
						sendTime = SEARCH_TIMEOUT_TIME;
						mHandler.sendEmptyMessage(SEARCH_TIMEOUT_ALERT);
					}
					mHandler.sendEmptyMessage(SEARCH_TIME_LONG);
				}
			}, 1000, 1000);
		}
	}

	/**
	 * Clearing isOpenSearch lets the delayed task or a later pause start a new search. Nulling
	 * timer lets openSearch make a fresh one.
	 */
	private void closeSearch() {
		isOpenSearch = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		mHandler.sendEmptyMessage(SEARCH_GONE);
		ShakeManager.getInstance().stopShaking();
	}

	/**
	 * Builds the network picker dialog over the same wifiList object. Later refreshes and taps
	 * therefore show up through soundWaveAdapter.update.
	 */
	protected void wifiDialog() {
		dialog = new AlertDialog.Builder(mcontext).create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		View view = View.inflate(mcontext, R.layout.layout_wifi_sound_wave, null);
		iv_wifi_reflash = (ImageView) view.findViewById(R.id.iv_wifi_reflash);
		iv_wifi_reflash.setOnClickListener(this);
		iv_wifi_close = (ImageView) view.findViewById(R.id.iv_wifi_close);
		iv_wifi_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		ListView lv_wifi_list = (ListView) view.findViewById(R.id.lv_wifi_list);
		soundWaveAdapter = new SoundWaveAdapter(mcontext, wifiList);
		lv_wifi_list.setAdapter(soundWaveAdapter);
		lv_wifi_list.setOnItemClickListener(this);
		// The content view is set after show(), so it replaces the layout the dialog puts in when
		// first shown.
		dialog.setContentView(view);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops playback and the search, so neither the sound, the timer nor ShakeManager keeps
		// running once the screen is gone.
		super.onDestroy();
		if (isSoundWave) {
			closeSound();
		}
		closeSearch();
		// The search that submit delays by 30 s must not start after the screen is gone.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 is the DeviceAddActivity started by searchComplate. Whatever its result, this
		// screen closes when it returns.
		if (requestCode == RADARDING_START) {
			finish();
		} else if (requestCode == 2) {
			// If Wi-Fi is off, an empty name is passed on. selectedWifi then skips the quote
			// stripping and shows no network.
			String ssID = "";
			if (wifiAdmin.checkState() != WifiManager.WIFI_STATE_ENABLED) {
				Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
			} else {
				wifiAdmin.startScan();
				WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
				ssID = wifiInfo.getSSID();
			}
			selectedWifi(ssID);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
