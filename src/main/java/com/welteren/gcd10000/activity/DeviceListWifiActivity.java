/*
 * Lists nearby device hotspots found by a Wi-Fi scan, joins the one the user taps, and then starts
 * a device search whose result opens the Wi-Fi setup screen. A background thread scans and splits
 * the results into device hotspots (deviceList, shown in the list) and ordinary networks
 * (wifiList, passed on later), then swaps both lists in through mHandler on the main thread.
 * Tapping a device runs cutWifi, which switches networks and polls with a Timer until the phone is
 * on the chosen SSID, then posts RADARDING_START. mHandler handles search results, timeouts and
 * list redraws, and progressShow guards the shared loading dialog so each dismiss path acts only
 * while it is still showing.
 */
package com.welteren.gcd10000.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.ApWifiAdapter;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.WiFiVO;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * AP配网 列表界面
 */
public class DeviceListWifiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private static final String TAG = DeviceListWifiActivity.class.getSimpleName();
	/**
	 * Message codes for mHandler; the handler also switches on the literal codes 17, 18, 1000 and
	 * 1001.
	 */
	private static final int RADARDING_START = 1;
	private static final int TIMEOUT_SHOWDIALOG = 2;
	private static final int REFLASH_START = 3;
	
	private Context mcontext;
	/**
	 * Last DID that opened the setup screen; a repeated search result with the same DID is
	 * ignored.
	 */
	private String DID;
	/**
	 * SSID the phone was on at scan time, with quotes stripped; it is forwarded to the setup
	 * screen.
	 */
	private String lanSSID;
	/**
	 * SSID of the tapped device hotspot, used by cutWifi's matching and forwarded to the setup
	 * screen.
	 */
	private String selectedSSID;
	private SharedPreferences session;


	private ListView lv_device_list;
	private ApWifiAdapter apWifiAdapter;
	private List<WiFiVO> deviceList = new ArrayList<WiFiVO>();
	/**
	 * Non-device networks from the last scan, passed to the setup screen as the apList extra.
	 */
	private ArrayList<APListVO> wifiList = new ArrayList<APListVO>();
	
	private ProgressDialog pd;
	/**
	 * True while pd is showing; every dismiss path checks and clears it first, so a second path
	 * does nothing.
	 */
	private boolean progressShow = false;
	
	/**
	 * Read from preferences at start; when true the device is built with user id -1 instead of the
	 * logged-in user's id.
	 */
	private boolean isLocal = false;
	
	private WifiAdmin wifiAdmin;
	private WifiManager wifiManager;
	private List<ScanResult> results;


	private ImageView iv_refresh;
	private Timer wifiTimer;

	
	/**
	 * Timer ticks left before cutWifi gives up; reset to 30 each time cutWifi runs.
	 */
	private int wifiTimeout = 30;
	/**
	 * Ticks the phone must be seen on the selected SSID before the search starts; reset to 3 only
	 * after it succeeds.
	 */
	private int waitTime = 3;
	private AlertDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list_wifi);
		
		mcontext = this;
		session = PreferenceManager.getDefaultSharedPreferences(this);
		isLocal = session.getBoolean("isLocal", false);
		
		initTitleView();
		
		initView();
		setUpView();
	}

	private void initView() {
		tv_page_title.setText(getString(R.string.discover_nearby_device));
		lv_device_list = (ListView) findViewById(R.id.lv_device_list);
		lv_device_list.setOnItemClickListener(this);
		iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
		iv_refresh.setOnClickListener(this);
	}

	private void setUpView() {
		wifiAdmin = new WifiAdmin(mcontext);
		apWifiAdapter = new ApWifiAdapter(mcontext, deviceList);
		lv_device_list.setAdapter(apWifiAdapter);
		
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off no scan starts, and the list stays empty until the user refreshes.
		if (!wifiManager.isWifiEnabled()) {
			Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
		} else {
			
			pd = Utils.loading(mcontext, getString(R.string.loading));
			progressShow = true;
			
			initWifiInfo();
		}
	}
	private void initWifiInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loading dialog is dismissed right after the scan is requested, before any
				// results are read.
				wifiAdmin.startScan();
				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				// The lists are filled here and swapped in on the main thread, so a refresh never
				// duplicates entries and the adapter's list changes only where it is drawn.
				final List<WiFiVO> devices = new ArrayList<WiFiVO>();
				final List<APListVO> networks = new ArrayList<APListVO>();
				results = wifiAdmin.getWifiList();
				if (wifiAdmin.checkState() == WifiManager.WIFI_STATE_ENABLED) {
					WifiInfo info = wifiAdmin.getWifiInfo();
					// 获取当前连接的wifi名字
					lanSSID = info.getSSID().replaceAll("\"", "");
					for (ScanResult scan : results) {
						String ssid = scan.SSID;
						int level = scan.level;
						if (!Tools.isEmpty(ssid)) {
							// Names accepted by Utils.isAPDevice become list rows; every other
							// named network becomes a candidate for the setup screen.
							if (Utils.isAPDevice(ssid)) {
								devices.add(new WiFiVO(ssid));
							} else {
								// Example: a level of -65 is stored as "35".
								APListVO vo = new APListVO(ssid, String.valueOf(level + 100)); // level加上100为实际的信号强度值
								// Any network whose name contains the current SSID is marked as
								// preselected.
								if (ssid.contains(lanSSID)) {
									vo.setSelected(true);
								}
								networks.add(vo);
							}
						}
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							deviceList.clear();
							deviceList.addAll(devices);
							wifiList.clear();
							wifiList.addAll(networks);
							// Message 1000 makes the adapter redraw from deviceList.
							mHandler.sendEmptyMessage(1000);
						}
					});
				} else {
					Toast.makeShort(mcontext,getString(R.string.wifi_not_connect));
				}
			}
		}).start();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row positions map directly onto deviceList, the list the adapter was given.
		WiFiVO wifiVo = deviceList.get(position);
		if (wifiVo != null) {
			
			// This dialog is closed by a search result (18), by message 17, or by the cutWifi
			// timeout.
			pd = Utils.loading(mcontext, getString(R.string.loading));
			progressShow = true;
			
			selectedSSID = wifiVo.getSsid();
			cutWifi();
		}
	}
	
	
	  
	/**
	 * 切换需要连接的wifi
	 */
	protected void cutWifi() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Restarts the 30-tick timeout for this attempt.
				wifiTimeout = 30;
				WifiInfo info = wifiManager.getConnectionInfo();
				List<WifiConfiguration> configs = wifiAdmin.getConfiguration();
				// Switching is skipped when the phone is already on the selected SSID; the polling
				// timer still runs, so the search starts after the wait.
				if (info == null || !info.getSSID().contains(selectedSSID)) {
					boolean flag = false;
					if (info != null) {
						// Leaves the current network before joining the device hotspot.
						wifiAdmin.disconnectWifi(info.getNetworkId());
					}
					int index = 0;
					for (WifiConfiguration config : configs) {
						// Saved configurations usually keep SSIDs in quotes, so both plain and
						// quoted forms match; index is the position in configs handed to
						// connectConfiguration.
						if (config.SSID != null && (config.SSID.equals(selectedSSID) || config.SSID.equals("\"" + selectedSSID + "\""))) {
							flag = true;
							wifiAdmin.connectConfiguration(index);
						}
						index++;
					}
					if (!flag) {
						// With no saved match, a new configuration for selectedSSID is built and
						// added.
						WifiConfiguration wcg = wifiAdmin.createWifi(selectedSSID, "", 1);
						wifiAdmin.addNetwork(wcg);
					}
				}
				// Cancels a timer left from an earlier tap so only one poller runs.
				if (wifiTimer != null) {
					wifiTimer.cancel();
					wifiTimer = null;
				}
				wifiTimer = new Timer("opreate_wifiTimer_cutwifi");
				// Polls every second after a 5-second delay. Example: wifiTimeout counts 30 down
				// to 0, so the timeout branch fires on the 31st tick, about 35 seconds after
				// scheduling.
				wifiTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						wifiAdmin.startScan();
						WifiInfo info = wifiManager.getConnectionInfo();
						if(info != null){
							// Post-decrement, so the check sees the value before it drops; on
							// timeout the loading dialog closes and message 1001 shows the
							// cannot-connect alert.
							if (wifiTimeout-- <= 0) {
								if (progressShow) {
									progressShow = false;
									pd.dismiss();
								}
								if (wifiTimer != null) {
									wifiTimer.cancel();
									wifiTimer = null;
									Log.e(TAG, "close operate wifiTimer");
								}
								Log.e(TAG, "close operate dialog ");
								mHandler.sendEmptyMessage(1001);
							}
							String curSsid = info.getSSID();
							if(curSsid.contains(selectedSSID)){
								// The selected SSID must be seen on four ticks (waitTime 3, 2, 1,
								// 0) before the timer stops and RADARDING_START begins the device
								// search.
								if (waitTime-- <= 0) {
									waitTime = 3;
									if (wifiTimer != null) {
										wifiTimer.cancel();
										wifiTimer = null;
									}
									mHandler.sendEmptyMessage(RADARDING_START);
								}
							}
						}
					}
				}, 5 * 1000, 1 * 1000);
			}
		}).start();
	}
	
	/**
	 * Built during construction on the main thread, so its callbacks run there; RADARDING_START
	 * also hands it to ShakeManager.
	 */
	private  Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.what) {
				case 18: // 设备搜索结果
					// msg.obj is read as JSON with ip and DID fields; any parse or substring error
					// is caught and printed.
					String data = msg.obj.toString();
					if(!Tools.isEmpty(data)){
						try {
							if(progressShow){
								progressShow = false;
								pd.dismiss();
							}
							JSONObject json = new JSONObject(data);
							String ip = json.getString("ip");
							String did = json.getString("DID");
							if(!Tools.isEmpty(did)){
								// A DID is accepted only when the characters at indexes 1 to 4
								// equal ZWYZ or GLSP, ignoring case, and its length is 17 or 19.
								boolean isDIDLogo =("ZWYZ".equalsIgnoreCase(did.substring(1, 5))||"GLSP".equalsIgnoreCase(did.substring(1, 5)));
								boolean isDIDLength = (did.length() == 19 || did.length() == 17);
								if(isDIDLogo && isDIDLength){
									// Only a DID different from the last one opens the setup
									// screen, and the search is stopped first.
									if(did == null || !did.equalsIgnoreCase(DID)){ // 判断是否重复did
										ShakeManager.getInstance().stopShaking();
										DID = did;
										String name = "";
										// The name is six characters long: indexes 7 to 12 when
										// the DID contains a dash, otherwise indexes 6 to 11.
										if(did.contains("-")){
											name = did.substring(7, 13);
										}else{
											name = did.substring(6, 12);
										}
										String userId = "-1";
										if(!isLocal){
											userId = NpcCommon.getUserID(mcontext);
										}
										DeviceVO vo = new DeviceVO(userId, did, name, "admin", "", ip);
										Intent intent = new Intent(mcontext, DeviceAddWiFiActivity.class);
										intent.putExtra("DID", DID);
										intent.putExtra("lanSSID", lanSSID);
										intent.putExtra("SSID", selectedSSID);
										intent.putExtra("deviceVO", vo);
										intent.putExtra("apList", wifiList);
										// Request code 1; onActivityResult forwards a result of 1
										// back to this screen's caller.
										startActivityForResult(intent, 1);
										Log.i(TAG, "search-result:" + "ip=" + ip + ",DID=" + did);
										
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 1001:
					// Shown after the cutWifi timer gives up, naming the SSID that could not be
					// joined.
					dialog = Utils.dialog(mcontext, getString(R.string.alert_info), getString(R.string.device_no_connect_set, selectedSSID), true, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					break;
				case RADARDING_START:
					ShakeManager.getInstance().setHandler(mHandler);
					// The search runs for 8 seconds and reports to this handler.
					ShakeManager.getInstance().setSearchTime(8 * 1000);
					ShakeManager.getInstance().shaking();
					break;
				case 1000:
					if(apWifiAdapter != null){
						// Redraws the list from deviceList after a scan has swapped it in.
						apWifiAdapter.update(deviceList);
					}
					break;
				case 17:
					Log.e(TAG, "测试是否显示");
					// Message 17 only closes the loading dialog.
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
					break;
			}
			return false;
		}
	});
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling timer and the search, so neither keeps running after the screen
		// closes.
		if (wifiTimer != null) {
			wifiTimer.cancel();
			wifiTimer = null;
		}
		//停止震动搜索
		ShakeManager.getInstance().stopShaking();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 1 with data from the setup screen is passed to this screen's caller and the
		// screen closes; any other result leaves the list open.
		if(requestCode == 1 && resultCode == 1){ //结束
			if(data != null){
				setResult(1, data);
				finish();
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored.
		if(Utils.isFastDoubleClick()){
			return;
		}
		switch (v.getId()) {
			case R.id.iv_refresh:
				// A refresh rescans, and the lists are replaced rather than appended to.
				pd = Utils.loading(mcontext, getString(R.string.loading));
				progressShow = true;
				initWifiInfo();
				break;
	
			default:
				break;
		}
	}

}
