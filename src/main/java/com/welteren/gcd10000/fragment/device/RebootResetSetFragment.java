/*
 * A settings screen for one device, picked by the "DID" argument, that shows its model, firmware
 * version, IP and MAC, and offers remote reboot, factory reset, alert-prompt and LED switches and
 * an upgrade check. Each request goes out through DevicesManage, and each reply comes back as a
 * broadcast to the single receiver, which updates views and chains follow-up requests: device info
 * leads to netcard info, which leads to network config. A loading dialog, tracked by progressShow,
 * is opened before a request and closed by the next broadcast or by one of three one-second
 * Timers. Those Timers also finish the activity when their countdown runs out.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class RebootResetSetFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "RebootResetSetFragment";
	private Context mcontext;
	private Button btn_resume_factory, btn_remote_reboot;
	
	private LinearLayout  ll_device_ip,ll_device_mac;
	private LinearLayout ll_resume_factory, ll_remote_reboot,ll_alert_audio,ll_led;
	private ImageView iv_device_upgrade,iv_led;
	private Button btn_device_upgrade;
	private RelativeLayout rl_device_upgrade;
	private TextView tv_device_model, tv_device_version, tv_device_ip, tv_device_mac;
	private TextView tv_device_ip_line, tv_device_mac_line;
	private SharedPreferences session;
	/**
	 * Device id taken from the fragment arguments in setUpView; every DevicesManage call uses it,
	 * and RET_DEVICEINFO replies for any other id are ignored.
	 */
	private String DID;
	AlertDialog adialog;
	/**
	 * Set once regFilter has registered the receiver.
	 */
	boolean isRegFilter = false;
	private ProgressDialog pd;
	/**
	 * True while pd is showing; each dismiss site checks and clears it first, so an open dialog is
	 * dismissed once.
	 */
	private boolean progressShow = false;
	private Timer timeoutOperate,resetOperate,upgradeOperate;
	private AlertDialog dialogUpgrade;
	/**
	 * Set for "Q" channel devices or the K100 device type; it shows the alert and LED rows and
	 * makes the device-info reply also query their states.
	 */
	private boolean is3Ddevice= false;// 全景摄像头
	/**
	 * True for netcard types wired1 or wired2, false for wifi, left unchanged for anything else;
	 * it decides which NetworkVO entry fills the IP and MAC.
	 */
	private boolean isDeviceType = false;//是否是有线
	/**
	 * Value received with the version reply and sent back unchanged with setDeviceUpdate.
	 */
	private String m_random;
	private ImageView iv_alert_enable;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_reboot_reset, container,
				false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		// Holds the "isLocal" and "account" values that pwdEmpty reads.
		session = PreferenceManager.getDefaultSharedPreferences(mcontext);
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_reboot_and_reset));
		btn_resume_factory = (Button) getView().findViewById(
				R.id.btn_resume_factory);
		btn_remote_reboot = (Button) getView().findViewById(
				R.id.btn_remote_reboot);
		ll_device_ip = (LinearLayout) getView().findViewById(
				R.id.ll_device_ip);
		ll_device_mac = (LinearLayout) getView().findViewById(
				R.id.ll_device_mac);
		btn_resume_factory.setOnClickListener(this);
		btn_remote_reboot.setOnClickListener(this);
		
		ll_resume_factory = (LinearLayout) getView().findViewById(
				R.id.ll_resume_factory);
		ll_remote_reboot = (LinearLayout) getView().findViewById(
				R.id.ll_remote_reboot);
		ll_alert_audio = (LinearLayout) getView().findViewById(
				R.id.ll_alert_audio);
		ll_led = (LinearLayout) getView().findViewById(
				R.id.ll_led);
		iv_led = (ImageView) getView().findViewById(
				R.id.iv_led);
		iv_led.setOnClickListener(this);
		
		tv_device_model = (TextView) getView().findViewById(R.id.tv_device_model);
		rl_device_upgrade = (RelativeLayout) getView().findViewById(R.id.rl_device_upgrade);
		// The upgrade row and its icon start hidden.
		rl_device_upgrade.setVisibility(View.GONE);
		iv_device_upgrade = (ImageView) getView().findViewById(R.id.iv_device_upgrade);
		iv_device_upgrade.setVisibility(View.GONE);
		btn_device_upgrade = (Button) getView().findViewById(R.id.btn_device_upgrade);
		btn_device_upgrade.setOnClickListener(this);
		tv_device_version  = (TextView) getView().findViewById(R.id.tv_device_version);
		tv_device_ip = (TextView) getView().findViewById(R.id.tv_device_ip);
		tv_device_mac = (TextView) getView().findViewById(R.id.tv_device_mac);
		tv_device_ip_line = (TextView) getView().findViewById(R.id.tv_device_ip_line);
		tv_device_mac_line = (TextView) getView().findViewById(R.id.tv_device_mac_line);
		iv_alert_enable = (ImageView) getView().findViewById(R.id.iv_alert_enable);
		iv_alert_enable.setOnClickListener(this);
		
	}

	@Override
	protected void setUpView() {

		
		// The receiver is registered before loadingOperate sends getDeviceInfo, so the reply
		// cannot arrive unheard.
		regFilter();
		// The arguments must carry "DID"; the DeviceVO looked up here supplies the device type for
		// the K100 check.
		DID = getArguments().getString("DID");
		DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);

		// N、D 类通道设备隐藏恢复出厂设置、远程重启及IP/MAC项
		if (Utils.isChannelType(DID, "N") || Utils.isChannelType(DID, "D")) {
			ll_resume_factory.setVisibility(View.GONE);
			ll_remote_reboot.setVisibility(View.GONE);
			ll_device_ip.setVisibility(View.GONE);
			ll_device_mac.setVisibility(View.GONE);
		
			tv_device_ip_line.setVisibility(View.GONE);
			tv_device_mac_line.setVisibility(View.GONE);
		}
		if(Utils.isChannelType(DID,"Q") || ( !Tools.isEmpty(deviceVO.getDevType()) && "K100".equals(deviceVO.getDevType()))){
			is3Ddevice = true;
			ll_alert_audio.setVisibility(View.VISIBLE);
			ll_led.setVisibility(View.VISIBLE);
		}
		// This dialog is closed by the first broadcast received or by loadingOperate's countdown.
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		loadingOperate();
	}

	/**
	 * 恢复出厂设置
	 */
	private void resumeFactory() {
		// Shows a confirmation dialog; only btn_ok sends resumeFactory, and any other button just
		// closes it. The outcome comes back as RET_RESUME_FACTORY.
		adialog = Utils.dialog(mcontext, getString(R.string.set_resume_factory),
				getString(R.string.confirm_resume_factory), false,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When isFastDoubleClick reports a rapid repeat tap, nothing happens and
						// the dialog stays open.
						if(!Utils.isFastDoubleClick()){
							if (v.getId() == R.id.btn_ok) {
								progressShow = true;
								pd = Utils.loading(mcontext,
										getString(R.string.loading));
								DevicesManage.getInstance().resumeFactory(DID);
								
							}
							adialog.dismiss();
						}
						
					}
				});

	}

	@SuppressLint("HandlerLeak")
	private void pwdEmpty(){
		// Runs after a successful factory reset: it blanks the stored password in FList, then
		// saves the record to the local database when "isLocal" is set, or otherwise posts it to
		// the ERP server.
		DeviceVO vo = FList.getInstance().getDeviceVOById(DID);
		vo.setPassword("");
		boolean isLocal = session.getBoolean("isLocal", false);
		FList.getInstance().update(vo);
		if(isLocal){
			DBManager.updateDevice(mcontext, vo);
		}else{
			StringBuffer url = new StringBuffer();
			url.append("http://erp.example:8080/p6s/api/mgr/userDevice/modify");
			JSONObject json = new JSONObject();
			// The password sent here is the empty string set above; if accumulate throws, the
			// error is logged and the request still goes out with the fields added so far.
			try {
				json.accumulate("id", String.valueOf(vo.getId()));
				json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
				json.accumulate("account", session.getString("account", ""));
				json.accumulate("did", vo.getDid());
				json.accumulate("username", vo.getUsername());
				json.accumulate("pwd", vo.getPassword());
				json.accumulate("alias", vo.getName());
			} catch (Exception e) {
				Log.e(TAG,e.toString(),e);
			}
			// The empty Handler discards the server's reply.
			HttpOperate.request(new Handler(){

				@Override
				public void handleMessage(Message msg) {
				}
			}, url.toString(), 2, json.toString());
		}
	}
	/**
	 * 注册广播
	 */
	public void regFilter() {
		// Listens for nine actions; each one is handled in the receiver below.
		isRegFilter = true;
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		iFilter.addAction("com.welteren.gcd10000.RET_REMOTE_REBOOT");
		iFilter.addAction("com.welteren.gcd10000.RET_RESUME_FACTORY");
		iFilter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
		iFilter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
		iFilter.addAction("com.welteren.gcd10000.RET_GET_VENC_PROMPT");
		iFilter.addAction("com.welteren.gcd10000.RET_SET_VENC_PROMPT");
		iFilter.addAction("com.welteren.gcd10000.GET_LIGHT");
		iFilter.addAction("com.welteren.gcd10000.SET_LIGHT");
		mcontext.registerReceiver(receiver, iFilter);
	}

	@Override
	public void onClick(View v) {
		// Taps that isFastDoubleClick reports as repeats are ignored, so a double tap cannot send
		// two commands.
		if(!Utils.isFastDoubleClick()){
			int id = v.getId();
			if (id  == R.id.btn_resume_factory) {
				resumeFactory();
			} else if (id  == R.id.btn_remote_reboot) {
				remoteReboot();
			} else if(id  == R.id.iv_alert_enable){
				// The switch flips at once, before the device answers, and the RET_SET_VENC_PROMPT
				// toast reads this new state. Example: unselected becomes selected, "on" is sent,
				// and an ok reply shows device_alert_open.
				boolean isSelected = iv_alert_enable.isSelected();
				if(isSelected){
					iv_alert_enable.setSelected(!isSelected);
					DevicesManage.getInstance().setVencPrompt(DID, "off");
				}else{
					iv_alert_enable.setSelected(!isSelected);
					DevicesManage.getInstance().setVencPrompt(DID, "on");
				}
			} else if (id  == R.id.iv_led) {
				// Same pattern as the alert switch; the SET_LIGHT reply reads iv_led's new state
				// to choose its toast.
				boolean isSelected = iv_led.isSelected();
				if(isSelected){
					iv_led.setSelected(!isSelected);
					DevicesManage.getInstance().setLight(DID, "off");
				}else{
					iv_led.setSelected(!isSelected);
					DevicesManage.getInstance().setLight(DID, "on");
				}
			}else if(id  == R.id.btn_device_upgrade){
				// Asks for the device version; the reply is handled in the GET_DEVICE_VERSION
				// branch, which may offer the upgrade dialog.
				progressShow = true;
				pd = Utils.loading(mcontext, getString(R.string.loading));
				DevicesManage.getInstance().getDeviceVersion(DID);
			}
		}
	}

	/**
	 * 远程重启
	 */
	private void remoteReboot() {
		// Same confirmation pattern as resumeFactory; the outcome arrives as RET_REMOTE_REBOOT.
		adialog = Utils.dialog(mcontext, getString(R.string.set_remote_reboot),
				getString(R.string.confirm_remote_reboot), false,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!Utils.isFastDoubleClick()){
							if (v.getId() == R.id.btn_ok) {
								progressShow = true;
								pd = Utils.loading(mcontext,
										getString(R.string.loading));
								DevicesManage.getInstance().remoteReboot(DID);
							}
							adialog.dismiss();
						}
					}
				});

	}

	@Override
	public void onDestroy() {
		// The Timers are cancelled here so that their tasks cannot call getActivity().finish after
		// the fragment is destroyed.
		super.onDestroy();
		if (timeoutOperate != null) {
			timeoutOperate.cancel();
		}
		if (resetOperate != null) {
			resetOperate.cancel();
		}
		if (upgradeOperate != null) {
			upgradeOperate.cancel();
		}
		mcontext.unregisterReceiver(receiver);
	}
	

	@SuppressLint("ResourceAsColor")
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every broadcast closes the loading dialog first, whatever its action or device id.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
				String did = intent.getStringExtra("DID");
				if (DID.equals(did)) {
					// The load timeout is stopped only when the info matches this device, which
					// keeps the screen from closing.
					if(timeoutOperate != null ){
						timeoutOperate.cancel();
					}
					String device_model = intent.getStringExtra("model");
					String device_version = intent.getStringExtra("version");
					tv_device_model.setText(device_model);
					// Line breaks are stripped so the version shows on one line, e.g. "V2.1\n" is
					// shown as "V2.1".
					if(!Tools.isEmpty(device_version) && device_version.contains("\n")){
						device_version = device_version.replaceAll("\n", "");
					}
					tv_device_version.setText(device_version);
					//获取ip,mac
					DevicesManage.getInstance().getNetcardInfo(DID);
					// The alert and LED states are fetched only for the devices flagged in
					// setUpView.
					if(is3Ddevice){
						DevicesManage.getInstance().getVencPrompt(DID);
						DevicesManage.getInstance().getLight(DID);
					}
				}

			} else if("com.welteren.gcd10000.GET_DEVICE_VERSION".equals(action)){
				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				// The upgrade dialog needs isSTAmode to parse as true and then isUpdate to parse
				// as true. Example: isSTAmode "true" with isUpdate "false" gives the
				// current_latest_version toast, while a missing isSTAmode gives
				// current_device_no_lan.
				String isSupport = intent.getStringExtra("isSTAmode");
				String isUpdate = intent.getStringExtra("isUpdate");
				m_random = intent.getStringExtra("random");
				if(!Tools.isEmpty(isSupport) && Boolean.parseBoolean(isSupport)){
					if(!Tools.isEmpty(isUpdate) && Boolean.parseBoolean(isUpdate)){
						String m_version = intent.getStringExtra("boardVersion");
						String s_version = intent.getStringExtra("serverVersion");
						dialogUpgrade = Utils.dialogUpgrade(mcontext, m_version, s_version, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (v.getId() == R.id.btn_ok) {
									progressShow = true;
									pd = Utils.loading(mcontext,
											getString(R.string.device_upgrading));
									// Confirming starts upgradeOperate, which sends the update
									// command on its first tick.
									upgradeOperate();
								}
								dialogUpgrade.dismiss();
							}
						});
					}else{
						Toast.makeShort(mcontext, getString(R.string.current_latest_version));
					}
				}else{
					Toast.makeShort(mcontext, getString(R.string.current_device_no_lan));
				}
				
			} else if("com.welteren.gcd10000.SET_DEVICE_UPDATE".equals(action)){
				
				// Only a "failed" result is handled; each missing or false flag adds its own
				// toast, so both toasts can appear.
				String result = intent.getStringExtra("result");
				if("failed".equals(result)){
					String isSupport = intent.getStringExtra("isSTAmode");
					String isUpdate = intent.getStringExtra("isUpdate");
					if(Tools.isEmpty(isSupport) || (!Tools.isEmpty(isSupport) && !Boolean.parseBoolean(isSupport))){
						Toast.makeShort(mcontext, getString(R.string.current_device_no_lan));
					}
					if(Tools.isEmpty(isUpdate) || (!Tools.isEmpty(isUpdate) && !Boolean.parseBoolean(isUpdate))){
						Toast.makeShort(mcontext, getString(R.string.current_latest_version));
					}
				}
			}else if("com.welteren.gcd10000.RET_GET_NETWORK_INFO".equals(action)){
				
				String result = intent.getStringExtra("result");
				if("ok".equals(result)){
					String m_netcardType = intent.getStringExtra("netcardType");
					if("wired1".equals(m_netcardType) || "wired2".equals(m_netcardType)){
						isDeviceType = true;
					}else if("wifi".equals(m_netcardType)){
						isDeviceType = false;
					}
					// A wired or wifi type only sets the flag; the IP and MAC come from the
					// getNetcfg reply.
					DevicesManage.getInstance().getNetcfg(DID);
				}else{
					if (progressShow) {
						progressShow = false;
						pd.dismiss();
					}
					Utils.errorMessage(mcontext, result);
				}
			}else if("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)){
				String result = intent.getStringExtra("result");
				if("ok".equals(result)){
					ArrayList<NetworkVO> list = (ArrayList<NetworkVO>)intent.getSerializableExtra("network");
					// For a wired device, the first "wire" entry fills the fields and ends the
					// loop; otherwise each "wireless" entry overwrites the last one. Example:
					// wired with [wireless, wire] writes the wireless values and then replaces
					// them with the wire values.
					for (NetworkVO networkVO : list) {
						String type = networkVO.getType();
						String ip = networkVO.getIp();
						String mac = networkVO.getMac();
						
						if(isDeviceType && "wire".equals(type)){
							tv_device_ip.setText(ip);
							tv_device_mac.setText(mac);
							break;
						}else{
							if("wireless".equals(type)){
								tv_device_ip.setText(ip);
								tv_device_mac.setText(mac);
							}
						}
					}
				}else{
					Utils.errorMessage(mcontext, result);
				}
				
			}else if("com.welteren.gcd10000.RET_GET_VENC_PROMPT".equals(action)){
				String result = intent.getStringExtra("result");
				if("ok".equals(result)){
					
					String switch_ = intent.getStringExtra("switch");
					// Any value other than "on", ignoring case and including a missing one, clears
					// the switch.
					if("on".equalsIgnoreCase(switch_)){
						iv_alert_enable.setSelected(true);
					}else{
						iv_alert_enable.setSelected(false);
					}
					
				}else{
					Utils.errorMessage(mcontext, result);
				}
			}else if("com.welteren.gcd10000.RET_SET_VENC_PROMPT".equals(action)){
				String result = intent.getStringExtra("result");
				if("ok".equals(result)){
					if(iv_alert_enable.isSelected()){
						Toast.makeShort(mcontext, getString(R.string.device_alert_open));
					}else{
						Toast.makeShort(mcontext, getString(R.string.device_alert_close));
					}
				}else{
					Utils.errorMessage(mcontext, result);
				}
			}else if("com.welteren.gcd10000.GET_LIGHT".equals(action)){
				String result = intent.getStringExtra("result");
				if("ok".equals(result)){
					
					String switch_ = intent.getStringExtra("switch");
					if("on".equalsIgnoreCase(switch_)){
						iv_led.setSelected(true);
					}else{
						iv_led.setSelected(false);
					}
				}else{
					Utils.errorMessage(mcontext, result);
				}
			}else if("com.welteren.gcd10000.SET_LIGHT".equals(action)){
				String result = intent.getStringExtra("result");
				if("ok".equals(result)){
					if(iv_led.isSelected()){
						Toast.makeShort(mcontext, getString(R.string.device_light_open));
					}else{
						Toast.makeShort(mcontext, getString(R.string.device_light_close));
					}
				}else{
					Utils.errorMessage(mcontext, result);
				}
			}else if ("com.welteren.gcd10000.RET_REMOTE_REBOOT".equals(action)) {
				String rebootRet = intent.getStringExtra("result");
				if (!"ok".equals(rebootRet)) {
					Toast.makeShort(mcontext,
							getString(R.string.remote_reboot_failed));
				} else {

					Toast.makeShort(mcontext,
							getString(R.string.remote_reboot_success));
					// After a successful reboot, a fresh loading dialog stays up while
					// resetOperate counts down, then the activity finishes with result 1.
					progressShow = true;
					pd = Utils.loading(mcontext,
							getString(R.string.loading));
					resetOperate();

				}
				 
			} else if ("com.welteren.gcd10000.RET_RESUME_FACTORY".equals(action)) {
				String rebootRet = intent.getStringExtra("result");
				if (!"ok".equals(rebootRet)) {
					Toast.makeShort(mcontext,
							getString(R.string.resume_factory_failed));
				} else {

					Toast.makeShort(mcontext,
							getString(R.string.resume_factory_success));
					// After a successful reset, the saved password is cleared and the activity
					// closes immediately.
					pwdEmpty();
					getActivity().finish();

				}
			}

		}

	};
	
	/**
	 * Countdown start values, one tick per second; each is restored when its Timer finishes the
	 * activity.
	 */
	private int longestLoading  = 10;
	private int longestReset = 5;
	private int longestUpgrade = 8;
	

	private void loadingOperate(){
		// Ticks at once and then every 1000 ms on the Timer's own thread. The first tick takes 10
		// to 9 and sends getDeviceInfo. If RET_DEVICEINFO never cancels the Timer, the tick about
		// 9 s later reaches 0, closes the dialog and finishes the activity.
		timeoutOperate = new Timer("get_device_info_timeout_operate");
		timeoutOperate.schedule(new TimerTask() {
			
			@Override
			public void run() {
				longestLoading --;
				// 首次执行时请求设备信息
				if(longestLoading==9){
					DevicesManage.getInstance().getDeviceInfo(DID);
				}
				if(longestLoading == 0){
					if (progressShow) {
						progressShow = false;
						pd.dismiss();
					}
					longestLoading  = 10;
					timeoutOperate.cancel();
					getActivity().finish();
				}
			}
		}, 0, 1000);
		
	}
	private void resetOperate(){
		// Counts 5 down to -1, so the sixth tick, about 5 s after the start, closes the dialog,
		// sets result 1 and finishes the activity; no broadcast cancels this countdown.
		resetOperate = new Timer("get_device_info_timeout_operate");
		resetOperate.schedule(new TimerTask() {
			
			@Override
			public void run() {
				longestReset --;
				if(longestReset==-1){
					if (progressShow) {
						progressShow = false;
						pd.dismiss();
					}
					resetOperate.cancel();
					longestReset  = 5;
					getActivity().setResult(1);
					getActivity().finish();
				}
			}
		}, 0, 1000);
		
	}
	private void upgradeOperate(){
		// The first tick takes 8 to 7 and sends setDeviceUpdate with m_random; the tick that
		// reaches 0, about 7 s later, closes the dialog and finishes the activity with result 1.
		upgradeOperate = new Timer("device_upgrade_timeout_operate");
		upgradeOperate.schedule(new TimerTask() {
			
			@Override
			public void run() {
				longestUpgrade --;
				// 首次执行时下发升级命令
				if(longestUpgrade==7){
					DevicesManage.getInstance().setDeviceUpdate(DID,m_random);
				}
				
				if(longestUpgrade == 0){
					if (progressShow) {
						progressShow = false;
						pd.dismiss();
					}
					upgradeOperate.cancel();
					longestUpgrade  = 8;
					getActivity().setResult(1);
					getActivity().finish();
				}
			}
		}, 0, 1000);
		
	}
}
