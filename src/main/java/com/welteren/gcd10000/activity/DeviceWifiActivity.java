/*
 * Reads a device's current Wi-Fi settings, lists the access points the device reports, and sends a
 * chosen network name and password to the device. After that it joins the phone to the same
 * network. On creation it registers a broadcast receiver and asks DevicesManage for the AP list.
 * It also polls once a second until the phone is on Wi-Fi, then requests the device's Wi-Fi info
 * by MAC. Replies arrive as broadcasts and go through searchOutWifiInfo, which stores the device's
 * ssid and random token; a successful set reply triggers addWifiConfig, whose one-second timer
 * either finishes with the DID or opens the status screen.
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
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.DeviceWifiAdapter;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class DeviceWifiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private static final String TAG = DeviceWifiActivity.class.getSimpleName();
	
	/**
	 * Posted by startTimeOut; the handler reacts by calling getWifiInfo on its own thread.
	 */
	private static final int RADARDING_START = 0x1;
	/**
	 * Sent by the 30-second timeout task when no AP has been listed; the handler shows the failure
	 * toast through viewToast.
	 */
	private static final int TIMEOUT_SHOWDIALOG = 0x2;
	/**
	 * Posted by startSearch after the scan results have been copied into list.
	 */
	private static final int WIFI_LIST_INFO = 0x3;
	
	private static final int MSG_SEARCH_LOG = 0x11;
	/** 搜索到设备，消息内容为含ip和DID的JSON */
	private static final int MSG_SEARCH_DEVICE = 0x12;
	/**
	 * Acts as a retry point: while Wi-Fi info is being fetched and no random token has arrived,
	 * the handler asks the device again.
	 */
	private static final int MSG_SEARCH_FINISH = 0xA1;
	/**
	 * Carries a JSON reply string that the handler passes to searchOutWifiInfo.
	 */
	private static final int MSG_SEARCH_OUT_OK = 0xA2;
	
	private ListView lv_wifi_list;
	private ImageView iv_wifi_reflash;
	
	private DeviceWifiAdapter wifiAdapter;
	private com.welteren.gcd10000.core.wifi.WifiManager wifiManager;
	/** 正在获取设备WIFI信息 */
	private boolean isGetWifi = false;
	/**
	 * True from the moment setWifiInfo sends a request until the reply is handled; it makes
	 * searchOutWifiInfo join the new network instead of only reporting success.
	 */
	private boolean isSetWifi = false;
	/** 设备已搜索成功的返回SSID */
	private String SSID ;
	/** 获取WIFI信息的剩余重试次数 */
	private int getWifiTimeOut = 3;
	/**
	 * Blocks a second set request while one is pending; cleared when a set reply arrives or a new
	 * dialog opens.
	 */
	private boolean isOkCount = false;
	/**
	 * The activity itself, kept for dialogs, toasts and results created inside timer tasks and
	 * listeners.
	 */
	private Activity mcontext;
	
	private Timer timer;
	private InputMethodManager inputManager;
	private WifiAdmin wifiAdmin;
	
	/** AP扫描结果集 */
	private List<ScanResult> results = new ArrayList<ScanResult>();
	/** 设备搜索结果，以"_"分隔，第二段为设备MAC */
	private String searchResult;
	
	/**
	 * Rows shown by wifiAdapter; startSearch appends to it, and the AP-list broadcast replaces it
	 * with the list the device returned.
	 */
	private List<APListVO> list = new ArrayList<APListVO>();
	
	/**
	 * Records whether receiver is registered, so onDestroy unregisters it at most once.
	 */
	boolean isRegFilter = false;
	private void initView() {
		this.lv_wifi_list = (ListView) this.findViewById(R.id.lv_wifi_list);
		this.iv_wifi_reflash = (ImageView) this.findViewById(R.id.iv_wifi_reflash);
		
		this.iv_wifi_reflash.setOnClickListener(this);
	}

	/**
	 * Order matters here: the receiver is registered before getAPList is sent, so the reply
	 * broadcast cannot arrive unheard. The loading dialog shown here is dismissed by the first
	 * broadcast received.
	 */
	private void setUpView() {
		regFilter();
		this.inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		wifiAdmin = new WifiAdmin(mcontext);
		
		this.wifiAdapter = new DeviceWifiAdapter(mcontext, list);
		this.lv_wifi_list.setAdapter(wifiAdapter);
		this.lv_wifi_list.setOnItemClickListener(this);
		
		wifiManager = com.welteren.gcd10000.core.wifi.WifiManager.getInstance();
		initWifiInfo();
		host = allowMulticast();
		
		
		// progressShow is paired with pd so that only one path dismisses the loading dialog.
		pd = Utils.loading(mcontext, getString(R.string.loading));
		this.progressShow = true;
		DevicesManage.getInstance().getAPList(DID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_device_wifi);
		this.mcontext = this;
		
		Intent intent = this.getIntent();
		
		this.initTitleView();
		this.tv_page_title.setText(this.getString(R.string.menu_wifi_config));
		this.searchResult = intent.getStringExtra("searchResult");
		this.DID = intent.getStringExtra("DID");
		
		this.initView();
		this.setUpView();
	}
	
	/**
	 * Listens for the three reply actions; from API 33 the receiver is registered as not exported,
	 * so other apps cannot deliver to it.
	 */
	public void regFilter(){
		isRegFilter = true;
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
		myIntentFilter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
		myIntentFilter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(this.receiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(this.receiver, myIntentFilter);  
		}
	}
	
	/**
	 * Checks once a second, starting after one second. When the phone reports a connected Wi-Fi
	 * network it stops polling, starts the timeout and device query, and marks that Wi-Fi info is
	 * being fetched.
	 */
	private void initWifiInfo() {
		timer = new Timer("delay_loading_timer");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isWifiConnected(mcontext)) {
					timer.cancel();
					DeviceWifiActivity.this.startTimeOut();
					isGetWifi = true;
				}
			}
		}, 1 * 1000, 1 * 1000);
	}
	
	/**
	 * Builds the device MAC from the second "_" segment of searchResult by splitting twelve
	 * characters into colon-separated pairs, so "X_A1B2C3D4E5F6" yields "A1:B2:C3:D4:E5:F6". The
	 * segment needs at least twelve characters or substring throws. With a null searchResult or no
	 * "_", nothing is sent.
	 */
	private void getWifiInfo(){
		if(searchResult!=null){
			String[] split = searchResult.split("_");
			if(split.length>1){
				String mssid = split[1];
				StringBuffer sb = new StringBuffer();
				sb.append(mssid.substring(0, 2)).append(":").append(mssid.substring(2, 4)).append(":");
				sb.append(mssid.substring(4, 6)).append(":").append(mssid.substring(6, 8)).append(":");
				sb.append(mssid.substring(8, 10)).append(":").append(mssid.substring(10, 12));
				MAC = sb.toString();
				Log.e(TAG, "mac:"+sb.toString());
				DevicesManage.getInstance().getWifiInfo(DID, MAC);
			}
		}
	}
	
	/**
	 * Triggers a phone-side scan and reads the results, skipping empty SSIDs and any that
	 * Utils.isAPDevice matches. The signal level is stored as its absolute value, so -65 dBm
	 * becomes "65". Each kept ScanResult also goes into results, which addWifiConfig later
	 * searches.
	 */
	@SuppressLint("DefaultLocale") 
	public void startSearch() {
		try {
			this.wifiAdmin.startScan();
			// 得到扫描结果
			List<ScanResult> res = wifiAdmin.getWifiList();
			for (ScanResult scan : res) {
				if (Tools.isEmpty(scan) || Tools.isEmpty(scan.SSID)) {
					continue;
				}
				String sSID = scan.SSID;
				if(Utils.isAPDevice(sSID)){
					continue;
				}
				int level = scan.level;
				list.add(new APListVO(sSID, String.valueOf(Math.abs(level))));
				results.add(scan);
			}
			Message msg = new Message();
			msg.what = WIFI_LIST_INFO;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
		}
	}
	
	/**
	 * True only when the Wi-Fi NetworkInfo reports connected; called from timer threads as well as
	 * the UI thread.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isConnected = wifiNetworkInfo.isConnected();
		return isConnected;
	}

	/**
	 * Refresh repeats the startup requests for the AP list and the device Wi-Fi info. It sets
	 * isGetWifi so that a missing random token triggers retries. Rapid double taps are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_wifi_reflash:
			this.progressShow = true;
			pd = Utils.loading(mcontext, this.getString(R.string.loading));
			DevicesManage.getInstance().getAPList(DID);
			isGetWifi = true;
			getWifiInfo();
			break;
		default:
			break;
		}
	}

	Timer timeOutTimer;

	/**
	 * 
	 * <b>方法名：</b>：excuteTimeOutTimer<br>
	 * <b>功能说明：</b>:30秒内未发现AP，认为超时<br>
	 */
	public void excuteTimeOutTimer() {
		// The check on list.size() happens only when the task fires, so any AP listed before then
		// suppresses the failure toast.
		timeOutTimer = new Timer();
		TimerTask mTask = new TimerTask() {
			@Override
			public void run() {
				if (list.size() <= 0) {
					Message message = new Message();
					message.what = TIMEOUT_SHOWDIALOG;
					mHandler.sendMessage(message);
				}
			}
		};
		timeOutTimer.schedule(mTask, 30 * 1000);
	}
	/**
	 * Only replies whose result is "ok" have any effect: they stop the shaking, cancel the
	 * timeout, and store ssid and random. isGetWifi is checked first, so when both flags are set
	 * the reply counts as a get reply and no network join happens. A missing key throws
	 * JSONException, which is logged and leaves state unchanged.
	 */
	private void searchOutWifiInfo(String obj){
		JSONObject json;
		try {
			json = new JSONObject(obj);
			String result = json.getString("result");
			if (result.equals("ok")) {
				wifiManager.stopShaking();
				stopSearch();
				SSID = json.getString("ssid");
				random = json.getString("random");
				if(isGetWifi){
					isGetWifi = false;
					Toast.makeShort(mcontext, getString(R.string.wifi_get_info_success));
				}else if(isSetWifi){
					isSetWifi = false;
					addWifiConfig(SSID,password);
					Toast.makeShort(mcontext, getString(R.string.wifi_set_info_success));
				}
				Log.i(TAG, "search-result:" + result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	WifiManager.MulticastLock multicastLock;
	InetAddress host;
	private InetAddress allowMulticast() {
		InetAddress broadcastAddress = null;
		
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if(multicastLock == null) {
        	multicastLock = wifiMgr.createMulticastLock("multicast.test");
        }
        DhcpInfo dhcp = wifiMgr.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte [] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
        	quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        multicastLock.acquire();
        try {
			broadcastAddress = InetAddress.getByAddress(quads);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        return broadcastAddress;
    }
	private long timeout = 60;
	/**
	 * Starts the 30-second no-AP timeout, then asks the handler to query the device; called from
	 * the initWifiInfo timer thread.
	 */
	public void startTimeOut() {
		excuteTimeOutTimer();
		new Thread() {
			public void run() {
				// The handler runs getWifiInfo on the thread that created mHandler.
				mHandler.sendEmptyMessage(RADARDING_START);
			}
		}.start();
	}
	
	/**
	 * Only the no-AP timeout is cancelled here; the polling timer, receiver and multicast lock are
	 * handled in onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopSearch();
	}

	private void stopSearch() {
		if (timeOutTimer != null) {
			timeOutTimer.cancel();
		}
	}
	
	private void viewToast() {
		Toast.makeShort(mcontext, getString(R.string.wifi_get_info_failed));
		stopSearch();
	}

	private boolean mIsShow = false;
	private AlertDialog dialog;
	private void viewDialog(final String ssid) {
		isOkCount = false;
		dialog = new AlertDialog.Builder(mcontext).create();
		// The placeholder EditText set before show() is replaced by setContentView below. It lets
		// the dialog window accept text input, so the soft keyboard can appear for the password
		// field.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		dialog.setView(new EditText(mcontext));
		dialog.show();

		View view = View.inflate(mcontext, R.layout.dialog_set_wifi_layout,
				null);
		TextView tv_wifi_name = (TextView) view.findViewById(R.id.tv_wifi_name);
		tv_wifi_name.setText(ssid);
		final EditText et_wifi_pwd = (EditText) view.findViewById(R.id.et_wifi_pwd);
		et_wifi_pwd.setTypeface(Typeface.DEFAULT);
		
		final ImageView iv_pwd_show_hide = (ImageView) view.findViewById(R.id.iv_pwd_show_hide);
		iv_pwd_show_hide.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if(Utils.isFastDoubleClick()){
					return;
				}
				// mIsShow is a field, so the shown or hidden state carries over to dialogs opened
				// later.
				if (!mIsShow) {
					// 显示密码
					iv_pwd_show_hide.setSelected(true);
					et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					iv_pwd_show_hide.setSelected(false);
					et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// Changing the input type moves the cursor; this puts it back at the end of the
				// text.
				Editable etable = et_wifi_pwd.getText();
				Selection.setSelection(etable, etable.length());
				mIsShow = !mIsShow;
			}
		});
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
					return;
				}
				// Checks run in order: the password must be non-empty, at least 8 characters long,
				// and contain no apostrophe; only then is setWifiInfo called, so "abc" fails the
				// length check.
				password = et_wifi_pwd.getText().toString();
				if(Tools.isEmpty(password)){
					Toast.makeShort(mcontext, getString(R.string.device_pwd_valid));
				}else if (!Tools.isEmpty(password)&&password.length()<8) {
					Toast.makeShort(mcontext, getString(R.string.wifi_pwd_length));
				}else if(password.contains("'")){
					Toast.makeShort(mcontext, getString(R.string.wifi_format_error));
				}else{ 
					setWifiInfo(ssid,password);
				}
			}
		});
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		
		// Shows the keyboard 200 ms later, after the content view is set, from a Timer thread.
		Timer timer = new Timer("dialog_delay_load_wifi");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				inputManager.showSoftInput(et_wifi_pwd, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
	}
	
	/**
	 * Requires the device's random token, a non-empty password and no pending request. The payload
	 * "random:pass" is Base64-encoded with DEFAULT flags, which appends a newline; random "abc"
	 * with pass "12345678" gives "YWJjOjEyMzQ1Njc4" plus newline.
	 */
	private void setWifiInfo(String ssid,String pass){
		if(Tools.isEmpty(random)){
			Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
		}else if(Tools.isEmpty(pass)){
			Toast.makeShort(mcontext, getString(R.string.pwd_null));
		}else if(isOkCount){
			Toast.makeShort(mcontext, getString(R.string.loading_wait));
		}else{
			isOkCount = true;
			this.progressShow = true;
			pd = Utils.loading(mcontext, this.getString(R.string.loading));
			isSetWifi = true;
			String password = new StringBuilder(random).append(":").append(pass).toString();
			String encode = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
			
			DevicesManage.getInstance().setWifiInfo(DID, MAC, ssid, random, encode);
		}
		
	}
	
	private String DID;
	private String MAC;
	/**
	 * Last password accepted by the dialog, reused when the set reply arrives to join the phone to
	 * the same network.
	 */
	private String password;
	/**
	 * Token from the device's Wi-Fi info reply; it stays empty until a successful get, and it
	 * gates both the item tap and setWifiInfo.
	 */
	private String random;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		
		if(Tools.isEmpty(random)){
			Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
		}else{
			TextView tv_ssid = (TextView) view.findViewById(R.id.tv_ssid);
			viewDialog(tv_ssid.getText().toString());
		}
	}

	private Timer timeOutNetwork;
	/**
	 * Connected ticks to wait in addWifiConfig; the post-decrement check passes on the fourth
	 * matching tick (values 3, 2, 1, 0).
	 */
	private int waitfor = 3;
	/**
	 * Created without a Looper argument, so it handles messages on the thread that constructs the
	 * activity.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@SuppressLint("DefaultLocale") 
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case RADARDING_START:
				getWifiInfo();
				break;
			case TIMEOUT_SHOWDIALOG:
				viewToast();
				break;
			case MSG_SEARCH_LOG:
				Log.e(TAG, "\u6d4b\u8bd5\u662f\u5426\u663e\u793a");
				break;
			case MSG_SEARCH_DEVICE: {
				String object = msg.obj.toString();
				if(!Tools.isEmpty(object)){
					try {
						Thread.sleep(100);
						JSONObject json = new JSONObject(object);
						String ip = json.getString("ip");
						// substring(1, 5) compares characters two to five; a DID shorter than five
						// characters throws there and is only logged, leaving DID unchanged. A
						// match replaces the DID read from the intent.
						String did = json.getString("DID");
						// 只接受指定前缀且长度为17或19位的设备ID
						if (!Tools.isEmpty(did)
								&& ("ZWYZ".equalsIgnoreCase(did.substring(1, 5)) || "GLSP".equalsIgnoreCase(did.substring(1, 5)))
								&& (did.length() == 19 || did.length() == 17)) {
							DID = did;
							Log.i(TAG, "search-result:ip=" + ip + ",DID=" + DID);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case MSG_SEARCH_FINISH:
				// getWifiTimeOut is shared with the receiver's retry path; starting from 3, the
				// post-decrement allows three more requests before this branch stops.
				if(isGetWifi && Tools.isEmpty(random)){
					if(getWifiTimeOut-- == 0){
						break;
					}
					getWifiInfo();
				}
				Log.e(TAG, "\u6d4b\u8bd5\u662f\u5426\u663e\u793a");
				break;
			case MSG_SEARCH_OUT_OK:
				String searchResult = msg.obj.toString();
				if(!Tools.isEmpty(searchResult)){
					searchOutWifiInfo(searchResult);
				}
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Joins the phone to the network just configured on the device. A saved configuration is
	 * enabled directly. Otherwise, the last scan entry whose SSID contains the name supplies the
	 * type from getEncryptionMethod, defaulting to 3.
	 */
	private void addWifiConfig(String wifi_name, String pwd){
		
		this.progressShow = true;
		pd = Utils.loading(mcontext, this.getString(R.string.wifi_connection));
		WifiConfiguration config = wifiAdmin.isExsits(wifi_name);
		if (config == null) {
			ScanResult scanResult = null ;
			for (ScanResult scan : results) {
				if(scan.SSID.contains(wifi_name)){
					scanResult = scan;
				}
			}
			int type = 3;
			if(scanResult!=null){
				type = wifiAdmin.getEncryptionMethod(scanResult);
			}
			WifiConfiguration wifiInfo = wifiAdmin.createWifiInfo(wifi_name, pwd, type);
			wifiAdmin.addNetwork(wifiInfo);
		} else {
			wifiAdmin.getWifiManager().enableNetwork(config.networkId, true);
		}
		
		timeOutNetwork = new Timer("check_network_load_timer");
		// Ticks start at once. When timeout reaches zero after about 60 ticks, the screen finishes
		// with result 1 and the DID. While the phone is off Wi-Fi it finishes the same way from
		// the tenth tick on, once timeout is down to 50. When connected to a matching SSID, it
		// counts down waitfor and then opens the status screen.
		timeOutNetwork.schedule(new TimerTask() {
			@Override
			public void run() {
				if(timeout-- == 0){
					timeOutNetwork.cancel();
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
					Intent intent = new Intent();
					intent.putExtra("DID", DID);
					mcontext.setResult(1, intent);
					mcontext.finish();
				} else if (!isWifiConnected(mcontext)) {
					if (timeout <= 50) {
						timeOutNetwork.cancel();
						if(progressShow){
							progressShow = false;
							pd.dismiss();
						}
						Intent intent = new Intent();
						intent.putExtra("DID", DID);
						mcontext.setResult(1, intent);
						mcontext.finish();
					}
				} else {
					// wifi连接上了，判断是否是自己选定的网络。
					WifiInfo info = wifiAdmin.getWifiManager().getConnectionInfo();
					// getSSID usually returns the name wrapped in double quotes, hence contains
					// rather than equality.
					if (info == null || info.getSSID().contains(wifi_name)) {
						if (waitfor-- <= 0) {
							timeOutNetwork.cancel();
							if(progressShow){
								progressShow = false;
								pd.dismiss();
							}
							Intent intent = new Intent(mcontext,DeviceWifiStatusActivity.class);
							intent.putExtra("DID", DID);
							DeviceWifiActivity.this.startActivityForResult(intent, 1);
						}
					}
				}
			}
		}, 0, 1 * 1000);
	}

	/**
	 * Unregisters the receiver once, stops shaking, cancels the connect-polling timer and releases
	 * the multicast lock if held.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(isRegFilter){
			isRegFilter = false;
			this.unregisterReceiver(this.receiver);
		}
		
		wifiManager.stopShaking();
		if (timer != null) {
			timer.cancel();
		}
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
	}
	
	private boolean progressShow = false;
	private ProgressDialog pd;

	@SuppressLint("ResourceAsColor")
	BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(progressShow){
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if("com.welteren.gcd10000.RET_GET_AP_LIST".equals(action)){
				String result = intent.getStringExtra("result");
				if(!"ok".equals(result)){
					Utils.errorMessage(mcontext, result);
				}else{
					// Replaces the list reference with the device's list and hands it to the
					// adapter through update.
					list = (ArrayList<APListVO>) intent.getSerializableExtra("apList");
					wifiAdapter.update(list);
				}
			}
			else if("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)){
				// Repacks the reply as JSON with the cached MAC so that get and set replies share
				// searchOutWifiInfo.
				JSONObject obj = new JSONObject();
				try {
					obj.accumulate("result", intent.getStringExtra("result"));
					obj.accumulate("mac", MAC);
					obj.accumulate("ssid", intent.getStringExtra("ssid"));
					obj.accumulate("random", intent.getStringExtra("random"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				searchOutWifiInfo(obj.toString());
				// Asks again if no token came back, drawing on the same getWifiTimeOut budget as
				// MSG_SEARCH_FINISH.
				if(isGetWifi && Tools.isEmpty(random)){
					if(getWifiTimeOut-- > 0){
						getWifiInfo();
					}
				}
			}
			else if("com.welteren.gcd10000.RET_SET_WIFI_INFO".equals(action)){
				// Re-enables the dialog's submit button before the reply is processed.
				isOkCount = false;
				JSONObject obj = new JSONObject();
				try {
					obj.accumulate("result", intent.getStringExtra("result"));
					obj.accumulate("mac", MAC);
					obj.accumulate("ssid", intent.getStringExtra("ssid"));
					obj.accumulate("random", intent.getStringExtra("random"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				searchOutWifiInfo(obj.toString());
			}
			
		}
		
	};

	/**
	 * Data returned by the status screen is passed upward with result 1 and this screen closes;
	 * without data, default handling applies.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null){
			this.setResult(1, data);
			this.finish();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	
}
