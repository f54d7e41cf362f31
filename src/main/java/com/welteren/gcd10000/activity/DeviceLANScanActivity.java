/*
 * Searches the Wi-Fi LAN for devices and lists those not yet stored locally, so one can be picked
 * and passed on to DeviceAddActivity. setUpView works out the subnet broadcast address, takes a
 * multicast lock and posts RADARDING_START to mHandler. mHandler then points the ShakeManager
 * singleton at that address and at itself. Replies come back to mHandler as message 18 carrying
 * JSON with ip and DID, and message 17 stops the radar animation. Found devices go into deviceMap
 * for de-duplication and into list, which backs the adapter. The radar view's onOperate callback
 * starts and stops the search, and onDestroy stops ShakeManager and releases the lock.
 */
package com.welteren.gcd10000.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.LanScanAdapter;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.scan.radar.SearchDevicesView;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 局域网搜索设备
 */
public class DeviceLANScanActivity extends BaseActivity implements AdapterView.OnItemClickListener, SearchDevicesView.ISearchListener{
	private static final String TAG = DeviceLANScanActivity.class.getSimpleName();
	private ListView lv_lan_scan;
	private LanScanAdapter lanScanAdapter;
	private Context context;
	/**
	 * Maps DID to IP for every device shown in this search. It is used only to skip repeat replies
	 * and is cleared together with list.
	 */
	private Map<String,String> deviceMap = new HashMap<String, String>();
	/**
	 * Backs lanScanAdapter; the timeout task reads its size to decide whether to show the dialog.
	 */
	private List<DeviceVO> list = new ArrayList<DeviceVO>();
	private SearchDevicesView sdv_lan_scan;
	AlertDialog dialog;
	Timer mTimer,timeOutTimer;
	private static final int RADARDING_START = 1;
	private static final int TIMEOUT_SHOWDIALOG = 2;
	/**
	 * Set once the first search starts. Replies (message 18) are ignored while it is false, for
	 * example when Wi-Fi was off at setUpView.
	 */
	private boolean isRadaring = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_lan_scan);
		context = this;
		initTitleView();
		tv_page_title.setText(getString(R.string.lan_scan_device));
		initView();
		setUpView();
	}
	
	private void initView(){
		lv_lan_scan = (ListView) findViewById(R.id.lv_lan_scan);
		sdv_lan_scan = (SearchDevicesView) findViewById(R.id.sdv_lan_scan);
		sdv_lan_scan.setWillNotDraw(false);
		sdv_lan_scan.setSearching(true);
		sdv_lan_scan.setSearchListener(this);
		
		lv_lan_scan.setOnItemClickListener(this);
		lanScanAdapter = new LanScanAdapter(this, list);
		lv_lan_scan.setAdapter(lanScanAdapter);
	}
	
	private void setUpView(){
		WifiManager wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off no search starts and the radar stops. host stays null, so a later
		// onOperate(true) runs setUpView again.
		if(!wifi.isWifiEnabled()){
			sdv_lan_scan.setSearching(false);
			Toast.makeShort(this, getString(R.string.wifi_not_connected));
		}else{
			host = allowMulticast();
			mHandler.sendEmptyMessage(RADARDING_START);
			isRadaring = true;
		}
	}
	
	int deviceViewNum = 8;
	private int radarVoiceId,deviceVoiceId;
	protected void initVoice() {
		// The pool allows one stream more than deviceViewNum. The load-complete callback fires for
		// each sample, so RADER_SCAN_VOICE is posted once per loaded sound.
		poolRadar = new SoundPool(deviceViewNum+1, AudioManager.STREAM_MUSIC, 5);
		poolRadar.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool arg0, int arg1, int arg2) {
				soundHandler.sendEmptyMessage(RADER_SCAN_VOICE);
			}
		});
		radarVoiceId = poolRadar.load(this, R.raw.device_search, 1);
		deviceVoiceId = poolRadar.load(this, R.raw.search_result, 3);
	}
	private  SoundPool poolRadar;
	private static final int RADER_SCAN_VOICE = 1;
	private static final int SEARCH_OUT_VOICE = 2;
	
	private Handler soundHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case RADER_SCAN_VOICE:
				// Loop count -1 repeats the scan sound until it is stopped; the search-result
				// sound below plays once.
				poolRadar.play(1, 1, 1, 0, -1, 1);
				break;
			case SEARCH_OUT_VOICE:
				poolRadar.play(2, 1, 1, 0, 0, 1);
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancelling both timers and releasing the sound pool stops periodic restarts and sounds
		// once the screen is hidden. The ShakeManager search itself stops only in onDestroy or
		// onOperate.
		if(mTimer != null)
			mTimer.cancel();
		if(timeOutTimer != null)
			timeOutTimer.cancel();
		stopRadarVideo();
	}
	
	private void stopRadarVideo(){
		if(poolRadar!=null){
			poolRadar.stop(radarVoiceId);
			poolRadar.stop(deviceVoiceId);
			poolRadar.release();
		}
	}
	
	/**
	 * Arms the 60-second timeout, then posts a search start from a new thread. sendEmptyMessage
	 * can be called from any thread, and the message is still handled on the thread that owns
	 * mHandler.
	 */
	public void startTimaOut(){
		excuteTimeOutTimer();
		new Thread(){
			public void run() {
				mHandler.sendEmptyMessage(RADARDING_START);
			};
		}.start();
	}
	public void excuteTimeOutTimer(){
		timeOutTimer=new Timer();
		TimerTask mTask = new TimerTask() {
			@Override
			public void run() {
				// Only an empty list after RADAR_DURATION shows the timeout dialog. The task runs
				// on the timer thread and hands off to mHandler so the dialog is built on the main
				// thread.
				if(list.size() <= 0){
				mHandler.sendEmptyMessage(TIMEOUT_SHOWDIALOG);
				}
			}
		};
		timeOutTimer.schedule(mTask, RADAR_DURATION);
	}
	
	// 周期性重新发起搜索
	public void excuteTimer(){
		mTimer=new Timer();
		TimerTask mTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(RADARDING_START);
			}
		};
		// First restart after 4 seconds, then every 5 seconds until mTimer is cancelled in onStop.
		mTimer.schedule(mTask, 4000L, 5000L);
	}
	
	
	private void viewDialog(){
		dialog = Utils.dialog(this, getString(R.string.alert_info), getString(R.string.scan_time_out), true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private static final long RADAR_DURATION = 60000;
	/**
	 * 无线局域网内开启多播
	 */
	WifiManager.MulticastLock multicastLock;
	//获取本地ip,广播用
	InetAddress host;
	private InetAddress allowMulticast() {
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if(multicastLock == null)
			multicastLock = wifiManager.createMulticastLock("multicast.test");
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;

		byte[] quads = new byte[4];
		// DhcpInfo packs the first octet in the lowest byte, so reading bytes from low to high
		// gives the address in normal dotted order.
		for (int k = 0; k < 4; k ++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

		// The lock is created once and acquired only if not already held, so repeated setUpView
		// calls do not stack acquisitions; onDestroy releases it.
		if(!multicastLock.isHeld())
			multicastLock.acquire();
		InetAddress myAddress = null;
		// getByAddress fails only for an illegal array length, which the fixed four bytes rule
		// out.
		try {
			myAddress = InetAddress.getByAddress(quads);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return myAddress;
	}

	private Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case RADARDING_START:
				// The handler is set again on every start so replies reach this screen. Each
				// search runs for 10 seconds against the broadcast address.
				ShakeManager.getInstance().setHandler(mHandler);
				ShakeManager.getInstance().setSearchTime(10000L);
				ShakeManager.getInstance().setAddress(host.getHostAddress());
				ShakeManager.getInstance().shaking();
				break;
			case TIMEOUT_SHOWDIALOG:
				viewDialog();
				break;
			// Message 17 only stops the radar animation; the found list is kept.
			case 17:
				if(sdv_lan_scan!=null){
					sdv_lan_scan.setSearching(false);					
				}
				Log.e(TAG,"测试是否显示");
				break;
			case 18:
				if(isRadaring){
					String devString = msg.obj.toString();
					if(!Tools.isEmpty(devString)){
						try {
							JSONObject obj = new JSONObject(devString);
							String ipString = obj.getString("ip");
							String did = obj.getString("DID");
							// Accepts only IDs with one of the two four-letter codes at characters
							// 1 to 4 and a length of 17 or 19, the same rules as manual entry. A
							// DID under five characters makes substring throw, and the catch drops
							// that reply.
							if (!Tools.isEmpty(did) && ("ZWYZ".equalsIgnoreCase(did.substring(1, 5)) || "GLSP".equalsIgnoreCase(did.substring(1, 5))) && (did.length()==19 || did.length()==17)) {
								// Devices already stored locally or already listed are skipped, so
								// each DID appears at most once.
								if(FList.getInstance().isLocalDevice(did)){//判断返回的did是否在本地
									break;
								}else if(deviceMap.containsKey(did)){
									break;
								}else{
									deviceMap.put(did, ipString);							
									list.add(new DeviceVO(NpcCommon.getUserID(context),did,ipString,null));
									Log.i(TAG, "search-result:ip="+ipString+",DID="+did);
									lanScanAdapter.update(list);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			return false;
		}
	});

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(Utils.isFastDoubleClick())
			return;
		
		DeviceVO deviceVO = list.get(position);
		// The DID, name and lan value 1 go to DeviceAddActivity; request code 1 is checked in
		// onActivityResult.
		Intent it = new Intent(this,DeviceAddActivity.class);
		it.putExtra("DID", deviceVO.getDid());
		it.putExtra("name", deviceVO.getName());
		it.putExtra("lan", 1);
		startActivityForResult(it,1);
		Log.i(TAG, "itemClick");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every return from the add screen, whatever the result code. With one listed
		// device the screen closes. Otherwise the list and map are emptied and a fresh search
		// starts, in which a device FList now reports as local is filtered out.
		if(requestCode == 1 || resultCode == 1){
			if(list.size()==1){
				finish();
				return;
			}
			list.clear();
			deviceMap.clear();
			lanScanAdapter.update(list);
			setUpView();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShakeManager.getInstance().stopShaking();
		if(multicastLock != null && multicastLock.isHeld())
			multicastLock.release();
	}
	
	@Override
	public void onOperate(boolean isSearch) {
		// false stops the search. true restarts it, going through setUpView first if no broadcast
		// address was found yet.
		sdv_lan_scan.setSearching(isSearch);
		if(!isSearch){
			ShakeManager.getInstance().stopShaking();
		}else if(host == null){
			setUpView();
		}else{
			mHandler.sendEmptyMessage(RADARDING_START);
		}
	}
}
