/*
 * Walks a device through Wi-Fi setup. It first asks the device, through DevicesManage, for its
 * Wi-Fi info, which includes a random token. It then sends the user's SSID and a token-prefixed,
 * Base64-encoded password back to the device. Device replies arrive as broadcasts: the receiver
 * packs their extras into JSON and passes them to the search* parsers, while mHandler runs retries
 * and list refreshes on the main thread. After a successful set, addWifiConfig moves the phone
 * onto the chosen network, and a one-second timer waits for a non-device connection before it
 * registers the device and opens DeviceWifiStatusActivity. The flags isGetWifi, isSetWifi and
 * progressShow, plus wifiRandom and MAC, carry state between these steps.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Base64;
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
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.SoundWaveAdapter;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.wifi.WifiManager;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.WiFiVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAddWiFiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = DeviceAddWiFiActivity.class.getSimpleName();
	/**
	 * Message code that makes mHandler start a get-Wi-Fi-info request.
	 */
	private static final int RADARDING_START = 1;
	private static final int TIMEOUT_SHOWDIALOG = 2;


	private Activity mcontext;
	private AlertDialog dialog=null;
	/**
	 * progressShow is true while pd is on screen. The receiver, addHandler, worker threads and the
	 * timer each check it and clear it before dismissing, so each dialog is dismissed once.
	 */
	private ProgressDialog pd;
	private SharedPreferences session;
	private WifiAdmin wifiAdmin=null;
	private SoundWaveAdapter soundWaveAdapter=null;
	private DeviceVO deviceVO=null;
	private WifiManager wifiManager=null;
	private Timer timeOutNetwork;
	private Handler addHandler;

	private boolean isLocal = false;
	private boolean progressShow=false;
	/**
	 * Access points listed in the picker dialog. They start from the "apList" intent extra, and
	 * operateWifiInfo replaces them after a rescan.
	 */
	private ArrayList<APListVO> apList = new ArrayList<APListVO>();
	private Button btn_next;
	private TextView tv_id_line;
	/**
	 * True while the receiver is registered. It guards unregisterReceiver against a second call,
	 * and onActivityResult re-registers when it is false.
	 */
	private boolean isRegFilter=true;
	private LinearLayout ll_device_id;
	private EditText et_device_id;
	private EditText et_device_name;
	private EditText et_wifi_ssid;
	private EditText et_wifi_pwd;
	private ImageView iv_pwd_show;
	private boolean mIsShow = false;
	private ImageView iv_wifi_list;
	private ImageView iv_wifi_reflash;
	private ImageView iv_wifi_close;
	private String name;
	private String DID;
	private String lanSSID;
	private String lanPwd;
	/**
	 * The device access point name. getWifiInfo builds MAC from its second underscore-separated
	 * part.
	 */
	private String selectSSID;
	/**
	 * Token from the device's get-info reply. setWifiInfo refuses to send without it and prefixes
	 * it to the password.
	 */
	private String wifiRandom;
	private String MAC;
	/**
	 * How many extra status checks a state broadcast may trigger when its status is not 1.
	 * Starting at 3, it allows at most three re-checks.
	 */
	private int statusCount=3;
	
	@SuppressLint("ResourceAsColor")
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The reply extras are turned into JSON so that one parser handles them the same way
			// as a string reply.
			if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)) {
				if(progressShow){
					progressShow = false;
					pd.dismiss();
				}
				JSONObject obj = new JSONObject();
				try {
					obj.accumulate("result", intent.getStringExtra("result"));
					obj.accumulate("mac", intent.getStringExtra("mac"));
					obj.accumulate("ssid", intent.getStringExtra("ssid"));
					obj.accumulate("random", intent.getStringExtra("random"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				searchGetWifiInfo(obj.toString());
				// While the get phase is active and no token has arrived, the request is retried.
				// With getWifiTimeOut at 3, the post-decrement passes for 3, 2 and 1, which gives
				// three retries. Case 161 in mHandler draws on the same budget.
				if(isGetWifi&&Tools.isEmpty(wifiRandom)){
					if(getWifiTimeOut-- > 0)
						mHandler.sendEmptyMessage(RADARDING_START);
				}
			} else if ("com.welteren.gcd10000.RET_SET_WIFI_INFO".equals(action)) {
				if(progressShow){
					progressShow = false;
					pd.dismiss();
				}
				JSONObject obj = new JSONObject();
				try {
					obj.accumulate("result", intent.getStringExtra("result"));
					obj.accumulate("mac", intent.getStringExtra("mac"));
					obj.accumulate("ssid", intent.getStringExtra("ssid"));
					obj.accumulate("random", intent.getStringExtra("random"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				searchSetWifiInfo(obj.toString());
			} else if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
				String did = intent.getStringExtra("DID");
				// Accepted when the broadcast names this device, or when no DID was passed in.
				if (Tools.isEmpty(DID) || DID.equals(did)) {
					int status = intent.getIntExtra("status", 0);
					// Because of short-circuiting, statusCount only drops when status is not 1.
					// Once the status is 1 or the re-checks run out, the get phase starts, unless
					// a set is already under way.
					if(status != 1&&statusCount-->0){
						DevicesManage.getInstance().checkStatus(did);	
						return;
					}
					if(!isSetWifi){
						mHandler.sendEmptyMessage(RADARDING_START);
					}
				}
			} 
		}
	};
	/**
	 * Field initialisation runs on the thread that builds the activity, so this handler uses the
	 * main looper. Runnables posted from worker threads therefore run on the UI thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@SuppressLint("DefaultLocale")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 17:
					Log.e(TAG,"测试是否显示");
					break;
				case RADARDING_START:
					// Marks the get phase so that later replies count as get-info and retries
					// apply.
					isGetWifi = true;
					getWifiInfo();
					break;
				case 101:
					// Refreshes the picker. Until wifiDialog creates the adapter, this does
					// nothing.
					if (soundWaveAdapter != null) {
						soundWaveAdapter.update(apList);
					}
					break;
				case 161:
					// Another retry path for the get request. It stops once the shared
					// getWifiTimeOut budget reaches zero.
					if(isGetWifi&&Tools.isEmpty(wifiRandom)){
						if(getWifiTimeOut-- <= 0){
							return false;
						}
						getWifiInfo();
					}
					Log.e(TAG,"测试是否显示");
					break;
				case 162:
					// msg.obj carries a JSON reply string, which searchOutWifiInfo parses.
					String data  = msg.obj.toString();
					if(!Tools.isEmpty(data)){
						searchOutWifiInfo(data.toString());
					}
					break;
				default:
					break;
			}	
			return false;
		}
	});
	
	/**
	 * isGetWifi is true while the app is waiting for the device's token. isSetWifi becomes true
	 * once credentials have been sent.
	 */
	private boolean isGetWifi=false;
	private boolean isSetWifi=false;
	private int getWifiTimeOut=3;
	/**
	 * timeout is the tick budget of the reconnect timer, roughly seconds at one tick per second.
	 * waitfor is how many ticks the phone must spend on a non-device network before moving on.
	 */
	private long timeout = 90;
	private int waitfor = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_add_wifi);
		session = PreferenceManager.getDefaultSharedPreferences(this);
		isLocal=session.getBoolean("isLocal", false);
		Intent intent = getIntent();
		mcontext = this;
		DID = intent.getStringExtra("DID");
		lanSSID = intent.getStringExtra("lanSSID");
		selectSSID = intent.getStringExtra("SSID");
		
		// A display name is taken from six characters of the ID, offset by one when a dash is
		// present. For example, "ABCDEF-123456-XYZ" gives substring(7,13) = "123456", and
		// "ABCDEF123456XYZ" gives substring(6,12) = "123456". At least 13 characters are required.
		if(!Tools.isEmpty(DID)&&DID.length()>=13){
			if(DID.contains("-")){
				name = DID.substring(7,13);
			}else{
				name = DID.substring(6,12);
			}
		}

		deviceVO = (DeviceVO) intent.getSerializableExtra("deviceVO");
		apList=(ArrayList<APListVO>) intent.getSerializableExtra("apList");
		// initView must run before setUpView, which writes into the views it finds.
		initTitleView();
		tv_page_title.setText(getString(R.string.device_config_wifi));
		hideRightOperate();
		initView();
		initHandler();
		setUpView();
	}

	private void initView(){
		ll_device_id=(LinearLayout) findViewById(R.id.ll_device_id);
		ll_device_id.setVisibility(View.VISIBLE);
		et_device_id=(EditText) findViewById(R.id.et_device_id);
		et_device_name=(EditText) findViewById(R.id.et_device_name);
		et_wifi_ssid=(EditText) findViewById(R.id.et_wifi_ssid);
		et_wifi_pwd=(EditText) findViewById(R.id.et_wifi_pwd);
		iv_pwd_show=(ImageView) findViewById(R.id.iv_pwd_show);
		iv_pwd_show.setOnClickListener(this);
		iv_wifi_list=(ImageView) findViewById(R.id.iv_wifi_list);
		iv_wifi_list.setOnClickListener(this);
		tv_id_line=(TextView) findViewById(R.id.tv_id_line);
		tv_id_line.setVisibility(View.VISIBLE);
		btn_next=(Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(this);
		et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
	
	@SuppressLint("DefaultLocale")
	private void setUpView() {
		// The receiver is registered before checkStatus at the end, so the state broadcast that
		// starts the get phase is not missed.
		regFilter();
		if(!Tools.isEmpty(lanSSID)){
			// A password saved for this SSID is pre-filled, and the stored SSID replaces the one
			// passed in.
			WiFiVO wifiVO = DBManager.findWifi(mcontext, new WiFiVO(lanSSID));
			if(wifiVO!=null){
				lanSSID=wifiVO.getSsid();
				lanPwd=wifiVO.getPwd();
			}
			et_wifi_ssid.setText(lanSSID);
			et_wifi_pwd.setText(lanPwd);
		}
		if(!Tools.isEmpty(name)){
			et_device_name.setHint(name);
		}
		if(!Tools.isEmpty(DID)){
			et_device_id.setText(DID);
			// The name field gets focus unless deviceVO carries a valid-password flag of 1.
			if(deviceVO==null||deviceVO.getValidPwd()==null||
					deviceVO.getValidPwd().intValue()!=1){
				et_device_name.requestFocus();
			}
		}
		wifiAdmin = new WifiAdmin(mcontext);
		wifiManager = WifiManager.getInstance();
		// Starts the chain: state broadcast, then RADARDING_START, then getWifiInfo.
		DevicesManage.getInstance().checkStatus(DID);
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Receives the HttpOperate reply for addOperate. A what of -1 marks a failed request.
		addHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				if (msg.what == -1) {
					Toast.makeShort(mcontext, R.string.server_data_exception);
				} else {
					String result = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(result);
						String code = json.getString("code");
						String data = json.getString("data");
						// The code/data pairs decide the outcome. "1"/"2" means the device already
						// exists and "1"/"3" means a bad ID format. "0" with data other than "0"
						// carries the new record id, which is stored on deviceVO and inserted into
						// FList. Non-numeric data throws and is only logged.
						if ("1".equals(code) && "2".equals(data)) {
							Toast.makeShort(mcontext,
									getString(R.string.device_exists, ""));
						} else if ("1".equals(code) && "3".equals(data)) {
							Toast.makeShort(mcontext,
									getString(R.string.device_id_format, ""));
						} else if ("0".equals(code) && !"0".equals(data)) {
							deviceVO.setId(Integer.parseInt(data));
							FList.getInstance().insert(deviceVO);
						}
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
					}
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		// Ignores taps that come too quickly after the previous one.
		if (Utils.isFastDoubleClick()) {
			return;
		}
		int id = v.getId();
		if (id == R.id.btn_next) {
			// configWifi sets isSetWifi only when it actually sends credentials. Local mode then
			// saves the device at once, while cloud registration waits for the reconnect timer in
			// addWifiConfig.
			configWifi();
			if(isSetWifi && !isExistDevice(DID)){
				if (isLocal) {
					addLocalDevice();
				}
			}
		} else if (id == R.id.iv_wifi_list) {
			wifiDialog();
		} else if (id == R.id.iv_wifi_reflash) {
			// Refresh shows a loading dialog, asks the device for its info again, and rescans
			// access points.
			progressShow=true;
			pd = Utils.loading(mcontext, getString(R.string.loading));
			mHandler.sendEmptyMessage(RADARDING_START);
			operateWifiInfo();
		} else if (id == R.id.iv_pwd_show) {
			pwdShow();
		}
	}

	private void configWifi(){
		lanSSID=et_wifi_ssid.getText().toString();
		lanPwd=et_wifi_pwd.getText().toString();
		setWifiInfo(lanSSID, lanPwd);
	}
	private void pwdShow() {
		if (!mIsShow) {
			iv_pwd_show.setSelected(true);
			et_wifi_pwd
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			iv_pwd_show.setSelected(false);
			et_wifi_pwd
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// Puts the cursor back at the end of the text after the input type changes.
		Editable etable = et_wifi_pwd.getText();
		Selection.setSelection(etable, etable.length());
		mIsShow = !mIsShow;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		APListVO vo = apList.get(position);
		if(vo!=null){
			lanSSID=vo.getSsid();
			if(Tools.isEmpty(lanSSID)){
				return;
			}
			WiFiVO wifiVO = DBManager.findWifi(mcontext, new WiFiVO(lanSSID));
			// Cleared first so a password from an earlier pick does not remain when none is saved
			// for this SSID.
			lanPwd="";
			if(wifiVO!=null){
				lanSSID=wifiVO.getSsid();
				lanPwd=wifiVO.getPwd();	
			}
			et_wifi_ssid.setText(lanSSID);
			et_wifi_pwd.setText(lanPwd);
			// Keeps exactly one entry marked as selected before the adapter refreshes.
			for (APListVO vo2 : apList) {
				vo2.setSelected(false);
			}
			vo.setSelected(true);
			apList.set(position, vo);
			mHandler.sendEmptyMessage(101);
			if(dialog!=null){
				dialog.dismiss();
			}
		}
	}

	protected void wifiDialog() {
		dialog = new AlertDialog.Builder(mcontext).create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();

		View view = View.inflate(mcontext,
				R.layout.layout_wifi_sound_wave, null);

		iv_wifi_reflash = (ImageView) view.findViewById(R.id.iv_wifi_reflash);
		iv_wifi_reflash.setOnClickListener(this);

		iv_wifi_close=(ImageView) view.findViewById(R.id.iv_wifi_close);
		iv_wifi_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ListView lv_wifi_list=(ListView) view.findViewById(R.id.lv_wifi_list);
		// The adapter shares apList, so later message-101 updates reach it without being rebuilt.
		soundWaveAdapter = new SoundWaveAdapter(mcontext, apList);
		lv_wifi_list.setAdapter(soundWaveAdapter);
		lv_wifi_list.setOnItemClickListener(this);
		dialog.setContentView(view);
	}
	private void operateWifiInfo() {
		// Runs the scan off the main thread. apList itself is only replaced inside the posted
		// runnable.
		new Thread(new Runnable() {
			@Override
			public void run() {
				wifiAdmin.startScan();
				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				final ArrayList<APListVO> scanned = new ArrayList<APListVO>();
				List<ScanResult> results = wifiAdmin.getWifiList();
				if (results == null) {
					Toast.makeShort(mcontext,getString(R.string.wifi_not_connect));
				} else {
					for (ScanResult scan : results) {
						String ssid = scan.SSID;
						int level = scan.level;
						// Entries with no SSID and device access points are left out of the list.
						if (Tools.isEmpty(ssid)
								|| Utils.isAPDevice(ssid)) {
							continue;
						}
						APListVO vo = new APListVO(ssid, String.valueOf(level));
						// Marks the current network, whether its SSID is plain or wrapped in
						// quotes.
						if (ssid.equals(lanSSID)|| ssid.equals("\""+lanSSID+"\"")) {
							vo.setSelected(true);
						}
						scanned.add(vo);
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						apList.clear();
						apList.addAll(scanned);
						mHandler.sendEmptyMessage(101);
					}
				});
			}
		}).start();
	}
	
	public void regFilter() {
		isRegFilter=true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
		filter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
		filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
		filter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
		// From this API level, registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED keeps
		// other apps from delivering these actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void getWifiInfo() {
		if(selectSSID != null) {
			// For example, "AP_A1B2C3D4E5F6" gives "A1:B2:C3:D4:E5:F6". The part after the first
			// underscore needs at least 12 characters. No request is made without an underscore.
			String[] split = selectSSID.split("_");
			if(split.length > 1) {
				String mssid = split[1];
				StringBuffer sb = new StringBuffer();
				sb.append(mssid.substring(0,2)).append(":")
				.append(mssid.substring(2,4)).append(":")
				.append(mssid.substring(4,6)).append(":")
				.append(mssid.substring(6,8)).append(":")
				.append(mssid.substring(8,10)).append(":")
				.append(mssid.substring(10,12));
				MAC = sb.toString();
				Log.e(TAG, "mac:" + sb.toString());
				DevicesManage.getInstance().getWifiInfo(DID,MAC);
			}
		}
	}
	private void setWifiInfo(String ssid,String pwd) {
		// The checks run in order and only the first failing one shows a message. Credentials go
		// out only when the SSID, token and password are all non-empty.
		if(Tools.isEmpty(ssid)){
			Toast.makeShort(mcontext,getString(R.string.wifi_not_connect));
		}else if(Tools.isEmpty(wifiRandom)){
			Toast.makeShort(mcontext,getString(R.string.wifi_no_get_device));
		}else if(Tools.isEmpty(pwd)){
			Toast.makeShort(mcontext,getString(R.string.pwd_null));
		}else{
			progressShow=true;
			pd = Utils.loading(mcontext,getString(R.string.loading));
			// Set before sending, so a later state broadcast will not restart the get phase.
			isSetWifi=true;
			// Saves the password, or updates it when it differs from the stored one, so later
			// screens can pre-fill it.
			WiFiVO wifiVO = DBManager.findWifi(mcontext, new WiFiVO(ssid));
			if(wifiVO!=null){
				String oldpwd = wifiVO.getPwd();
				if(Tools.isEmpty(oldpwd)||!oldpwd.equals(pwd))
					DBManager.updateWifi(mcontext, new WiFiVO(ssid, pwd));
			}else{
				DBManager.addWifi(mcontext, new WiFiVO(ssid, pwd));
			}
			// The payload is token + ":" + password. For example, "r1" and "p" give "r1:p", which
			// encodes to "cjE6cA==" followed by the newline that Base64.DEFAULT appends.
			String password = new StringBuilder(wifiRandom).append(":").append(pwd).toString();
			String encode = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
			
			DevicesManage.getInstance().setWifiInfo(DID,MAC,ssid,wifiRandom,encode);
		}
	}
	
	private void searchGetWifiInfo(String obj) {
		try {
			JSONObject json = new JSONObject(obj);
			String result = json.getString("result");
			// Only an "ok" result changes state. It ends the get phase, which stops retries, and
			// stores the SSID and token. A missing key throws and is only logged.
			if (result.equals("ok")) {
				isGetWifi=false;
				lanSSID = json.getString("ssid");
				wifiRandom = json.getString("random");
				Toast.makeShort(mcontext, getString(R.string.wifi_get_info_success));
				Log.i(TAG, "search-result:" + result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void searchSetWifiInfo(String obj) {
		try {
			JSONObject json = new JSONObject(obj);
			String result = json.getString("result");
			if (result.equals("ok")) {
				Toast.makeShort(mcontext, getString(R.string.wifi_set_info_success));
				// Reconnects the phone using the SSID and password that configWifi read from the
				// fields.
				addWifiConfig(lanSSID,lanPwd);
				Log.i(TAG, "search-result:" + result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handles a reply for either phase. It also takes MAC from the reply, and stops the shaking
	 * through wifiManager.
	 */
	private void searchOutWifiInfo(String obj) {
		try {
			JSONObject json = new JSONObject(obj);
			String result = json.getString("result");
			if (result.equals("ok")) {
				wifiManager.stopShaking();
				MAC = json.getString("mac");
				lanSSID = json.getString("ssid");
				wifiRandom = json.getString("random");
				if(isGetWifi){
					isGetWifi=false;
					Toast.makeShort(mcontext, getString(R.string.wifi_get_info_success));
				}else if(isSetWifi){
					isSetWifi=false;
					addWifiConfig(lanSSID,lanPwd);
					Toast.makeShort(mcontext, getString(R.string.wifi_set_info_success));
				}else{
					Log.i(TAG, "search-result:" + result);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void addWifiConfig(String ssid ,String pwd) {
		// The loading dialog is created on the calling thread before the worker starts.
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.wifi_connection));
		new Thread(new Runnable() {
			@Override
			public void run() {
				wifiAdmin.startScan();
				List<WifiConfiguration> configuration = wifiAdmin.getConfiguration();
				boolean flag = false;
				int index = 0;
				WifiInfo info = wifiAdmin.getWifiManager().getConnectionInfo();
				// Drops the current connection first, then connects to the target.
				wifiAdmin.disconnectWifi(info.getNetworkId());
				// index tracks each entry's position in the configured list, and that position is
				// passed to connectConfiguration. Every matching entry triggers a connect.
				for (WifiConfiguration mconfig : configuration) {
					if (!Tools.isEmpty(mconfig.SSID) 
							&& (mconfig.SSID.equals(ssid) || mconfig.SSID.equals("\"" + ssid + "\""))) {
						flag = true;
						wifiAdmin.connectConfiguration(index);
					}
					index++;
				}
				if(!flag){
					// With no saved configuration for the SSID, a new one is created from the SSID
					// and password and then added.
					WifiConfiguration winfo = wifiAdmin.createWifi(ssid, pwd, 3);
					wifiAdmin.addNetwork(winfo);
				}
				// polls once per second until the phone is back on a non-device network or the timeout ends
				timeOutNetwork = new Timer("check_network_load_timer");
				timeOutNetwork.schedule(new TimerTask() {
					@Override
					public void run() {
						// The post-decrement reaches 0 on the 91st tick when timeout starts at 90.
						// The activity then finishes with result 1, carrying DID and SSID.
						if(timeout-- == 0) {
							cancel();
							if (progressShow) {
								progressShow = false;
								pd.dismiss();
							}
							Intent intent = new Intent();
							intent.putExtra("DID", DID);
							intent.putExtra("SSID", selectSSID);
							mcontext.setResult(1, intent);
							mcontext.finish();
						}else if(!isWifiConnected(mcontext)){
							// While the phone is off Wi-Fi, the configuration message repeats on
							// each tick once 60 or fewer ticks remain.
							if(timeout<=60){
								Toast.makeShort(mcontext, getString(R.string.device_wifi_config));
							}
						}else{
							WifiInfo info = wifiAdmin.getWifiManager().getConnectionInfo();
							if(info !=null && (info == null || !Utils.isAPDevice(info.getSSID()))) {
								// With waitfor at 3, the values 3, 2 and 1 fail the test and 0
								// passes, so the fourth tick on a non-device network moves on. The
								// timer is stopped, the cloud registration runs if needed, and the
								// receiver is released before the status screen opens.
								if(waitfor-- <= 0){
									if (progressShow) {
										progressShow = false;
										pd.dismiss();
									}
									if(timeOutNetwork!=null){
										timeOutNetwork.cancel();
										timeOutNetwork = null;
									}
									if(!isExistDevice(DID)){
										if(!isLocal){
											addDevice();
										}
									}
									if(isRegFilter){
										isRegFilter=false;
										unregisterReceiver(receiver);	
									}
									Intent intent = new Intent(mcontext, DeviceWifiStatusActivity.class);
									intent.putExtra("DID", DID);
									startActivityForResult(intent, 1);
								}
							}
						}
					}
				}, 0, 1000);
			}
		}).start();
	}

	/**
	 * Reads the legacy per-type NetworkInfo for TYPE_WIFI.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isConnected();
	}
	
	private void addOperate(DeviceVO vo) {
		String addDevice = "http://api.example:8080/p6s/api/mgr/userDevice/addDevice";
		// The endpoint switches when the session's object_logo value equals a specific string.
		String value = SessionManager.getInstance().getStringValue(mcontext, "object_logo");
		if ("ifabooa".equals(value)) {
			addDevice="http://api.example:8080/p6s/api/mgr/userDevice/addNewDevice";
		}
		StringBuffer url = new StringBuffer();
		url.append(addDevice);
		url.append("?");
		// The body carries the app key, the stored account, and the device ID, credentials and
		// alias. HttpOperate sends it with mode 2, and the reply goes to addHandler.
		JSONObject json = new JSONObject();
		try {
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			json.accumulate("account",
					session.getString("account", ""));
			json.accumulate("did", vo.getDid());
			json.accumulate("username", vo.getUsername());
			json.accumulate("pwd", vo.getPassword());
			json.accumulate("alias", vo.getName());
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		HttpOperate.request(addHandler, url.toString(), 2, json.toString());
	}
	private void addLocalDevice() {
		Log.i(TAG, "add local device info");
		// Saved to the database first, then added to the in-memory list.
		DBManager.addDevice(mcontext, deviceVO);
		FList.getInstance().insert(deviceVO);
	}

	private void addDevice() {
		Log.i(TAG, "add cloud device info");
		addOperate(deviceVO);
	}

	private boolean isExistDevice(String did) {
		String value="";
		// Checks both the dashed and undashed forms of the ID. For example, "ABCDEF-123456-XYZ" is
		// also tried as "ABCDEF123456XYZ", and the reverse. An undashed ID needs at least 12
		// characters.
		if (did.contains("-")) {
			String[] split = did.split("-");
			for (String val : split) {
				value += val;
			}
		} else {
			value=did.substring(0, 6) + "-" + did.substring(6, 12) + "-"
					+ did.substring(12);
		}
		boolean one=FList.getInstance().isLocalDevice(did);
		boolean two=FList.getInstance().isLocalDevice(value);
		if(one||two){
			return true;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the status screen returns 1, that result is passed up with the SSID and this screen
		// finishes. Otherwise the receiver is registered again so device replies are heard.
		if(requestCode == 1&&resultCode==1){
			if(data==null){
				data=new Intent();
			}
			data.putExtra("SSID", selectSSID);
			setResult(1, data);
			mcontext.finish();
		} else if (!isRegFilter) {
			regFilter();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so its ticks no longer act on a destroyed activity. The receiver is
		// unregistered at most once.
		if(timeOutNetwork!=null){
			timeOutNetwork.cancel();
			timeOutNetwork = null;
		}
		if(isRegFilter){
			isRegFilter=false;
			unregisterReceiver(receiver);	
		}
	}

}
