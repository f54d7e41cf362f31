/*
 * Shows the settings overview page for one device: its ID, name and camera thumbnails, plus one
 * row per setting, each with a current value read back from the device. onCreate reads the device
 * from the launching intent. initView wires the rows and picks which rows to show for the device
 * type. setUpView registers the broadcast receiver, then asks DevicesManage for device info. Each
 * reply arrives as a broadcast, and the device-info reply triggers the further queries whose
 * replies fill in the rows and detailVO. Tapping a row opens DeviceSetFragActivity; the receiver
 * is dropped meanwhile and registered again in onResume, which also restarts the query chain.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceDetailVO;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.utils.DateConvertUtils;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.image.CircleImageView;
import com.welteren.gcd10000.widget.image.RoundImageView;
import com.lingdian.common.tools.util.Tools;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DeviceSetActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Log tag; it is used when the SD card free-space extra cannot be parsed and when the
	 * capability reply is logged.
	 */
	private static final String TAG = DeviceSetActivity.class.getSimpleName();
	private Context mcontext;
	/**
	 * Device ID from the launching intent. It selects the row layout, is passed to every
	 * DevicesManage query, and filters which broadcasts this page accepts.
	 */
	private String DID;
	private String name;
	/**
	 * True while the receiver is registered. regFilter, onClick, onResume and onDestroy keep it in
	 * step, so registration and unregistration alternate.
	 */
	private boolean isRegFilter = false;
	private DeviceVO deviceVO;
	/**
	 * Collects the values the broadcast replies report (version, type, time, network, switches, SD
	 * card, IR-cut), keyed to DID and name at creation.
	 */
	private DeviceDetailVO detailVO;
	private TextView tv_device_id, tv_device_name;
	private TextView tv_set_time_line, tv_set_security_line, tv_set_network_line, tv_set_mirror_line, tv_set_video_line, tv_set_email_line, tv_set_reboot_reset_line, tv_device_upgrade_line, tv_set_ircut_line, tv_set_sdcard_line;
	private LinearLayout ll_set_time, ll_set_security, ll_set_network, ll_set_mirror, ll_set_video, ll_set_email, ll_set_reboot_reset, ll_device_upgrade, ll_set_ircut, ll_set_sdcard;
	
	private LinearLayout ll_set_motion, ll_set_osd;
	private TextView tv_set_motion_line, tv_set_osd_line;
	private LinearLayout ll_set_codec_cfg;
	private TextView tv_set_codec_cfg_line;
	
	private TextView tv_set_time, tv_set_network, tv_set_video, tv_set_motion, tv_set_sdcard, tv_set_reboot_reset, tv_device_upgrade, tv_set_mirror, tv_set_ircut;
	private LinearLayout ll_more_camera;
	private RoundImageView iv_device_image, iv_device_img0, iv_device_img1, iv_device_img2, iv_device_img3;
	private CircleImageView iv_device_img_3d;
	/**
	 * Default shared preferences; only the "isLocal" flag is read, and it hides the motion row.
	 */
	private SharedPreferences session;
	/**
	 * Loading dialog shown while the first replies arrive; it is dismissed through the
	 * progressShow guard.
	 */
	private ProgressDialog pd;
	/**
	 * True while pd is on screen. Each path that dismisses pd checks it and clears it first, so
	 * the dialog is dismissed once whichever path runs first: the 3-second timer, a failed network
	 * reply or onDestroy.
	 */
	private boolean progressShow = false;
	/**
	 * Values expected in the "mode" extra of the IR-cut reply; each maps to its own label string.
	 */
	private static final String IRCUT_MODE_AUTO 		= "auto";			// 自动模式
	private static final String IRCUT_MODE_DAY 			= "day";			// 白天模式
	private static final String IRCUT_MODE_NIGHT 		= "night";			// 夜间模式
	private static final String IRCUT_MODE_TIME 		= "time";			// 定时模式
	private static final String IRCUT_MODE_UNSUPPORT 	= "unsupport";		// 不支持切换模式
	
	/**
	 * Values expected in the "switch" extra of the record-schedule and prompt replies.
	 */
	private static final String SWITCH_ON  	= "on";
	private static final String SWITCH_OFF 	= "off";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_set);
		
		mcontext = this;
		session = PreferenceManager.getDefaultSharedPreferences(mcontext);
		initTitleView();
		tv_page_title.setText(getString(R.string.device_set));
		
		// DID, name and the serialized DeviceVO must all come from the caller. deviceVO supplies
		// the displayed name and the devType used for layout and queries.
		Intent intent = this.getIntent();
		DID = intent.getStringExtra("DID");
		name = intent.getStringExtra("name");
		deviceVO = (DeviceVO)intent.getSerializableExtra("deviceVO");
		detailVO = new DeviceDetailVO(DID, name);
		
		initView();
		
		setUpView();
	}
	private void setUpView()
	{
		// The receiver is registered before initData sends the first query, so the reply to that
		// query can be delivered to it. This also sets isRegFilter, which makes the first onResume
		// skip a second registration.
		regFilter();
		
		String deviceID = getString(R.string.device_id_info, DID);
		tv_device_id.setText(deviceID);
		String deviceName = getString(R.string.device_name_info, deviceVO.getName());
		tv_device_name.setText(deviceName);
		
		// Setting the flag before creating the dialog lets any later dismiss path see that the
		// dialog is up.
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		initData();
	}
	/**
	 * Picks the thumbnail layout from the DID channel type, starts the query chain by requesting
	 * device info, and schedules the loading dialog to close after 3000 ms whether or not replies
	 * have come.
	 */
	private void initData()
	{
		iv_device_image.setVisibility(View.GONE);
		iv_device_img_3d.setVisibility(View.GONE);
		ll_more_camera.setVisibility(View.GONE);
		
		// All three image areas were hidden just above, so exactly one of them becomes visible:
		// the circular image for type Q, four thumbnails for channels "0" to "3" for types N and
		// D, or the single round image for every other type.
		if(Utils.isChannelType(DID, "Q")) 
		{
			iv_device_img_3d.setVisibility(View.VISIBLE);
			iv_device_img_3d.updateImage(DID, "0");
		}
		else if(Utils.isChannelType(DID, "N") || Utils.isChannelType(DID, "D"))
		{
			iv_device_img0.updateImage(DID, "0");
			iv_device_img1.updateImage(DID, "1");
			iv_device_img2.updateImage(DID, "2");
			iv_device_img3.updateImage(DID, "3");
			ll_more_camera.setVisibility(View.VISIBLE);
		}
		else 
		{
			iv_device_image.setVisibility(View.VISIBLE);
			iv_device_image.updateImage(DID, "0");
		}
		// 通过handler进行控制 
		DevicesManage.getInstance().getDeviceInfo(DID);
		// The Runnable runs on the main thread 3 seconds later. onDestroy removes it, so it cannot
		// dismiss pd after the page is gone.
		mhandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(progressShow)
				{
					progressShow = false;
					pd.dismiss();
				}
			}
		}, 3000);
	}
	/**
	 * Looks up every view and attaches this class as click listener to the 13 setting rows. It
	 * then makes visible the rows that fit the device type. Types not matched here keep the
	 * visibility the layout gives them.
	 */
	@SuppressLint("NewApi")
	private void initView()
	{
		tv_device_id = (TextView)findViewById(R.id.tv_device_id);
		tv_device_name = (TextView)findViewById(R.id.tv_device_name);
		
		iv_device_image = (RoundImageView)findViewById(R.id.iv_device_image);
		iv_device_img_3d = (CircleImageView)findViewById(R.id.iv_device_img_3d);
		
		ll_more_camera = (LinearLayout)findViewById(R.id.ll_more_camera);
		iv_device_img0 = (RoundImageView)findViewById(R.id.iv_device_img0);
		iv_device_img1 = (RoundImageView)findViewById(R.id.iv_device_img1);
		iv_device_img2 = (RoundImageView)findViewById(R.id.iv_device_img2);
		iv_device_img3 = (RoundImageView)findViewById(R.id.iv_device_img3);
		
		ll_set_time = (LinearLayout)findViewById(R.id.ll_set_time);
		ll_set_security = (LinearLayout)findViewById(R.id.ll_set_security);
		ll_set_network = (LinearLayout)findViewById(R.id.ll_set_network);
		ll_set_mirror = (LinearLayout)findViewById(R.id.ll_set_mirror);
		ll_set_video = (LinearLayout)findViewById(R.id.ll_set_video);
		ll_set_email = (LinearLayout)findViewById(R.id.ll_set_email);
		ll_set_reboot_reset = (LinearLayout)findViewById(R.id.ll_set_reboot_reset);
		ll_device_upgrade = (LinearLayout)findViewById(R.id.ll_device_upgrade);
		ll_set_ircut = (LinearLayout)findViewById(R.id.ll_set_ircut);
		ll_set_sdcard = (LinearLayout)findViewById(R.id.ll_set_sdcard);
		
		tv_set_time_line = (TextView)findViewById(R.id.tv_set_time_line);
		tv_set_security_line = (TextView)findViewById(R.id.tv_set_security_line);
		tv_set_network_line = (TextView)findViewById(R.id.tv_set_network_line);
		tv_set_mirror_line = (TextView)findViewById(R.id.tv_set_mirror_line);
		tv_set_video_line = (TextView)findViewById(R.id.tv_set_video_line);
		tv_set_email_line = (TextView)findViewById(R.id.tv_set_email_line);
		tv_set_reboot_reset_line = (TextView)findViewById(R.id.tv_set_reboot_reset_line);
		tv_device_upgrade_line = (TextView)findViewById(R.id.tv_device_upgrade_line);
		tv_set_ircut_line = (TextView)findViewById(R.id.tv_set_ircut_line);
		tv_set_sdcard_line = (TextView)findViewById(R.id.tv_set_sdcard_line);
		
		ll_set_motion = (LinearLayout)findViewById(R.id.ll_set_motion);
		tv_set_motion_line = (TextView)findViewById(R.id.tv_set_motion_line);
		
		ll_set_osd = (LinearLayout)findViewById(R.id.ll_set_osd);
		tv_set_osd_line = (TextView)findViewById(R.id.tv_set_osd_line);
		
		ll_set_codec_cfg = (LinearLayout)findViewById(R.id.ll_set_codec_cfg);
		tv_set_codec_cfg_line = (TextView)findViewById(R.id.tv_set_codec_cfg_line);
		
		tv_set_time = (TextView)findViewById(R.id.tv_set_time);
		tv_set_network = (TextView)findViewById(R.id.tv_set_network);
		tv_set_video = (TextView)findViewById(R.id.tv_set_video);
		tv_set_motion = (TextView)findViewById(R.id.tv_set_motion);
		tv_set_sdcard = (TextView)findViewById(R.id.tv_set_sdcard);
		tv_set_reboot_reset = (TextView)findViewById(R.id.tv_set_reboot_reset);
		tv_device_upgrade = (TextView)findViewById(R.id.tv_device_upgrade);
		tv_set_mirror = (TextView)findViewById(R.id.tv_set_mirror);
		tv_set_ircut = (TextView)findViewById(R.id.tv_set_ircut);
		
		// Every row sends its click to onClick, which forwards the row's view ID as the page type
		// to open.
		initClickOperate(ll_set_time, ll_set_security, ll_set_network, ll_set_mirror, ll_set_video
						, ll_set_email, ll_set_reboot_reset, ll_device_upgrade,ll_set_ircut
						, ll_set_sdcard, ll_set_motion, ll_set_osd, ll_set_codec_cfg);
		
		// 根据设备类型显示对应的设置项
		if (Utils.isChannelType(DID,"Q") 
				|| (!Tools.isEmpty(deviceVO.getDevType())&&"K100".equals(deviceVO.getDevType())))
		{
			// Type Q, or a DeviceVO devType of exactly "K100", takes the single-3D row set; this
			// check comes before the P and N/D checks.
			showSingle3D();
		} 
		else if (Utils.isChannelType(DID,"P"))
		{
			showIPC();
		}
		else if (Utils.isChannelType(DID, "N") || Utils.isChannelType(DID, "D"))
		{
			showNVRorDVR();
		}
		// This runs after the type-specific methods, so in local mode the motion row stays hidden
		// even though showIPC and showSingle3D make it visible.
		boolean isLocal = session.getBoolean("isLocal", false);
		if(isLocal)
		{
			ll_set_motion.setVisibility(View.GONE);
			tv_set_motion_line.setVisibility(View.GONE);
		}
	}
	/**
	 * Row set for type P devices: network, mirror, recording, IR-cut, reboot/reset, SD card and
	 * motion, each with its divider line.
	 */
	private void showIPC()
	{
		// 网络 
		ll_set_network.setVisibility(View.VISIBLE);
		tv_set_network_line.setVisibility(View.VISIBLE);
		// 图像设定
		ll_set_mirror.setVisibility(View.VISIBLE);
		tv_set_mirror_line.setVisibility(View.VISIBLE);
		// 录像设定
		ll_set_video.setVisibility(View.VISIBLE);
		tv_set_video_line.setVisibility(View.VISIBLE);
		// 夜视设定
		ll_set_ircut.setVisibility(View.VISIBLE);
		tv_set_ircut_line.setVisibility(View.VISIBLE);
		// 重置或重启
		ll_set_reboot_reset.setVisibility(View.VISIBLE);
		tv_set_reboot_reset_line.setVisibility(View.VISIBLE);
		// sd卡信息
		ll_set_sdcard.setVisibility(View.VISIBLE);
		tv_set_sdcard_line.setVisibility(View.VISIBLE);
		// 移动侦测设定
		ll_set_motion.setVisibility(View.VISIBLE);
		tv_set_motion_line.setVisibility(View.VISIBLE);
	}
	/**
	 * Row set for type Q and K100 devices: network, recording, reboot/reset, SD card, motion and
	 * firmware upgrade. It has no mirror or IR-cut row, matching the queries the device-info reply
	 * sends for these types.
	 */
	private void showSingle3D()
	{
		ll_set_network.setVisibility(View.VISIBLE);		// 网络
		tv_set_network_line.setVisibility(View.VISIBLE);
		
		ll_set_video.setVisibility(View.VISIBLE);		// 录像设定
		tv_set_video_line.setVisibility(View.VISIBLE);
		
		// 重置或重启
		ll_set_reboot_reset.setVisibility(View.VISIBLE);
		tv_set_reboot_reset_line.setVisibility(View.VISIBLE);
		
		// sd卡信息
		ll_set_sdcard.setVisibility(View.VISIBLE);
		tv_set_sdcard_line.setVisibility(View.VISIBLE);
		
		// 移动侦测设定
		ll_set_motion.setVisibility(View.VISIBLE);
		tv_set_motion_line.setVisibility(View.VISIBLE);
		
		// 重置或重启
		ll_set_reboot_reset.setVisibility(View.VISIBLE);
		tv_set_reboot_reset_line.setVisibility(View.VISIBLE);
		// 固件升级
		ll_device_upgrade.setVisibility(View.VISIBLE);
		tv_device_upgrade_line.setVisibility(View.VISIBLE);
	}
	/**
	 * NVR and DVR types get only the reboot/reset row, and the device-info reply sends these types
	 * no per-row queries beyond capability and time.
	 */
	private void showNVRorDVR()
	{
		// 重置或重启
		ll_set_reboot_reset.setVisibility(View.VISIBLE);
		tv_set_reboot_reset_line.setVisibility(View.VISIBLE);
	}
	/**
	 * Hides all 13 setting rows together with their divider lines.
	 */
	private void hideOperate()
	{
		ll_set_time.setVisibility(View.GONE);		// 时间
		tv_set_time_line.setVisibility(View.GONE);
		
		ll_set_security.setVisibility(View.GONE);		// 用户密码
		tv_set_security_line.setVisibility(View.GONE);
		
		ll_set_network.setVisibility(View.GONE);		// 网络
		tv_set_network_line.setVisibility(View.GONE);
		
		ll_set_mirror.setVisibility(View.GONE);			// 镜像设定
		tv_set_mirror_line.setVisibility(View.GONE);
		
		ll_set_video.setVisibility(View.GONE);			// 录像设定
		tv_set_video_line.setVisibility(View.GONE);

		ll_set_email.setVisibility(View.GONE);			// 邮件设定
		tv_set_email_line.setVisibility(View.GONE);

		ll_device_upgrade.setVisibility(View.GONE);		// 固件升级
		tv_device_upgrade_line.setVisibility(View.GONE);
		
		ll_set_ircut.setVisibility(View.GONE);			// IR设定
		tv_set_ircut_line.setVisibility(View.GONE);
		
		ll_set_sdcard.setVisibility(View.GONE);			// sd卡信息
		tv_set_sdcard_line.setVisibility(View.GONE);
		
		ll_set_reboot_reset.setVisibility(View.GONE);	// 重置或重启
		tv_set_reboot_reset_line.setVisibility(View.GONE);
		
		ll_set_motion.setVisibility(View.GONE);			// 移动侦测设定
		tv_set_motion_line.setVisibility(View.GONE);
		
		ll_set_osd.setVisibility(View.GONE);				// OSD设定
		tv_set_osd_line.setVisibility(View.GONE);
		
		ll_set_codec_cfg.setVisibility(View.GONE);		// 编码参数设定
		tv_set_codec_cfg_line.setVisibility(View.GONE);
	}
	/**
	 * The varargs let initView pass every row in a single call; each passed view must be non-null
	 * or setOnClickListener throws.
	 */
	private void initClickOperate(View... views)
	{
		for(View v : views)
		{
			v.setOnClickListener(this);
		}
	}
	/**
	 * Clicks that Utils.isFastDoubleClick reports as too quick are ignored, so a double tap opens
	 * one sub-page, not two.
	 */
	@Override
	public void onClick(View v)
	{
		if(!Utils.isFastDoubleClick()) 
		{
			int id = v.getId();
			// The receiver is dropped before the sub-page opens, and onResume registers it again
			// when this page returns. The
			// flag prevents a second unregisterReceiver, which Android rejects for a receiver that
			// is not registered.
			if(isRegFilter)
			{
				isRegFilter = false;
				unregisterReceiver(receiver);
			}
			Intent intent = new Intent(DeviceSetActivity.this, DeviceSetFragActivity.class);
			// The clicked row's view ID is the "type" extra, so the sub-page decides what to edit
			// from the layout ID of the row.
			intent.putExtra("type", id);
			intent.putExtra("DID", DID);
			intent.putExtra("name", name);
			intent.putExtra("devType", deviceVO.getDevType());
			// Request code 1; onActivityResult acts on the result code alone and does not check
			// this value.
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Handles every reply action listed in regFilter. A broadcast is processed when its "DID"
	 * extra equals this page's DID, or when DID is empty, in which case every device's replies are
	 * accepted.
	 */
	@SuppressLint("SimpleDateFormat") 
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String did = intent.getStringExtra("DID");
			if(Tools.isEmpty(DID) || DID.equals(did))
			{
				// For a factory-reset reply, "ok" shows the success toast; any other result,
				// including a missing one, goes to Utils.errorMessage.
				if ("com.welteren.gcd10000.RET_RESUME_FACTORY".equals(action))
				{
					String result = intent.getStringExtra("result");
					if (!"ok".equals(result))
					{
						Utils.errorMessage(mcontext, result);
					} 
					else
					{
						Toast.makeShort(mcontext, getString(R.string.resume_factory_success));
					}
				}
				// 设备信息
				else if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action))
				{
					String version_info = intent.getStringExtra("version");
					// The version text has its newline characters removed, so it fits on one line
					// in the row label.
					if(!Tools.isEmpty(version_info) && version_info.contains("\n"))
					{
						version_info = version_info.replaceAll("\n", "");
					}
					String dev_type = intent.getStringExtra("dev_type");
					detailVO.setVersion(version_info);
					detailVO.setDevType(dev_type);
					// 获取设备能力 
					DevicesManage.getInstance().getDeviceCap(DID);
					// 下载设备时间
					DevicesManage.getInstance().getDeviceSysTime(DID);
					// Capability and time are requested for every type. The network, SD card and
					// motion queries go only to non-N/D devices, matching the rows showNVRorDVR
					// leaves out.
					if(!Utils.isChannelType(DID, "N") && !Utils.isChannelType(DID, "D"))
					{
						// 下载设备网络状态
						DevicesManage.getInstance().getNetcardInfo(DID);
						// 下载SDCARD信息
						DevicesManage.getInstance().getSDcardInfo(DID);
						// 下载设备移动侦测
						DevicesManage.getInstance().getMotion(DID, "0");
						if( Utils.isChannelType(DID, "Q") || (!Tools.isEmpty(deviceVO.getDevType()) && "K100".equals(deviceVO.getDevType())))
						{
							// 下载录像计划
							DevicesManage.getInstance().getRecordSchedule(DID, "0");
							// 报警音
							DevicesManage.getInstance().getVencPrompt(DID);
							// For Q and K100 devices the version goes into the upgrade row. The
							// reboot/reset row text is later set by the prompt reply instead.
							tv_device_upgrade.setText(getString(R.string.version_info)+": "+version_info);
						}
						else
						{
							// Other devices show the version in the reboot/reset row and are asked
							// for mirror and IR-cut settings on channel "0".
							tv_set_reboot_reset.setText(getString(R.string.version_info)+": "+version_info);
							DevicesManage.getInstance().getMirrorMode(DID, "0");	// 获取镜像设置
							DevicesManage.getInstance().getIRcutSetting(DID, "0");	// 获取IRCUT设置
						}
					}
				}
				// 设备时间
				else if ("com.welteren.gcd10000.RET_GET_DEVICETIME".equals(action))
				{
					// Replies without a Calendar extra are ignored, so the time row keeps its
					// previous text.
					Object timeExtra = intent.getSerializableExtra("time");
					if(timeExtra instanceof Calendar)
					{
						Calendar calendar = (Calendar) timeExtra;
						String date = DateConvertUtils.convertDate(
								calendar.getTime(), "yyyy-MM-dd HH:mm");
						// The "zzz" pattern gives the zone name in the device Calendar's own zone.
						// The row then reads as the 24-hour date and time followed by that zone in
						// parentheses.
						SimpleDateFormat sdf = new SimpleDateFormat("zzz");
						sdf.setTimeZone(calendar.getTimeZone());
						String timeZone = sdf.format(calendar.getTime());
						date = date + " (" + timeZone + ")";
						detailVO.setDevTime(date);
						tv_set_time.setText(date);
					}
				}
				// 获取网络状态
				else if ("com.welteren.gcd10000.RET_GET_NETWORK_INFO".equals(action))
				{
					// A failed network-info reply closes the loading dialog early, if it is still
					// up, before reporting the error.
					String result = intent.getStringExtra("result");
					if (!"ok".equals(result))
					{
						if(progressShow)
						{
							progressShow = false;
							pd.dismiss();
						}
						Utils.errorMessage(mcontext, result);
					}
					else
					{
						String netcardType = intent.getStringExtra("netcardType");
						// The raw value is stored before it is turned into a label: "wired1" or
						// "wired2" show the wired label, "wifi" the wireless label, and anything
						// else an empty row.
						detailVO.setNetwork(netcardType);
						if ("wired1".equals(netcardType)
								|| "wired2".equals(netcardType))
						{
							netcardType = getString(R.string.network_type_wire);
						}
						else if ("wifi"
								.equals(netcardType))
						{
							netcardType = getString(R.string.network_type_wireless);
						}
						else
						{
							netcardType = "";
						}
						tv_set_network.setText(netcardType);
					}
				}
				// 设备的网络类型
				else if("com.welteren.gcd10000.RET_GET_NETCFG".equals(action))
				{
					// A missing or non-list extra becomes an empty list, which leaves net_status
					// empty and clears the network row text.
					Object networkExtra = intent.getSerializableExtra("network");
					ArrayList<?> networks = networkExtra instanceof ArrayList ? (ArrayList<?>) networkExtra : new ArrayList<NetworkVO>();
					int i = 0;
					String net_status = "";
					// Only the first NetworkVO decides the label and the stored type. Items that
					// are not NetworkVO are skipped without advancing i, so a list of [other,
					// wire-VO, wireless-VO] is labelled wired.
					for(Object item : networks)
					{
						if(!(item instanceof NetworkVO))
						{
							continue;
						}
						NetworkVO vo = (NetworkVO) item;
						String type = vo.getType();
						if(i == 0)
						{
							if("wireless".equals(type))	// 无线网络
							{
								net_status = getString(R.string.wifi_network_type)+": "+getString(R.string.network_type_wireless);
							}
							else if("wire".equals(type)) // 有线网络
							{
								net_status = getString(R.string.wifi_network_type)+": "+getString(R.string.network_type_wire);
							}
							// The type is stored even when it is neither "wireless" nor "wire", in
							// which case the row text stays empty.
							detailVO.setNetwork(type);
						}
						i++;
					}
					tv_set_network.setText(net_status);
				}
				// 获取镜像模式
				else if("com.welteren.gcd10000.RET_GET_MIRROR_MODE".equals(action))
				{
					// Four mirror modes map to labels; an unknown or missing mode shows the mirror
					// label followed by ": " and nothing after it.
					String mode = intent.getStringExtra("mode");
					String mode_str = "";
					if("disable".equals(mode))
					{
						mode_str = getString(R.string.mirror_disable);
					}
					else if("left-right".equals(mode))
					{
						mode_str = getString(R.string.mirror_left_right);
					}
					else if("up-down".equals(mode))
					{
						mode_str = getString(R.string.mirror_up_down);
					}
					else if("center".equals(mode))
					{
						mode_str = getString(R.string.mirror_center);
					}
					tv_set_mirror.setText(getString(R.string.mirror_mode)+": "+mode_str);
				}
				// 获取录像计划
				else if("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE".equals(action))
				{
					// Only "on" or "off" update the recording row and detailVO; any other value
					// leaves both unchanged.
					String status = intent.getStringExtra("switch");
					String textStr = getString(R.string.record_on_off);
					if(SWITCH_ON.equals(status))
					{
						textStr+=": "+getString(R.string.on);
						tv_set_video.setText(textStr);
						detailVO.setRecordSwitch(status);
					}
					else if(SWITCH_OFF.equals(status))
					{
						textStr+=": "+getString(R.string.off);
						tv_set_video.setText(textStr);
						detailVO.setRecordSwitch(status);
					}
				}
				// 获取移动侦测设置
				else if("com.welteren.gcd10000.RET_GET_MOTION".equals(action))
				{
					// "disable" uses the receive-message label, while low, middle and high use the
					// sensitivity label. Any other value gives an empty string.
					String sensitivity = intent.getStringExtra("sensitivity");
					String alarm_switch = "";
					if("disable".equals(sensitivity))
					{
						alarm_switch = getString(R.string.motion_receive_msg)+": "+getString(R.string.motion_disable);
					}
					else if("low".equals(sensitivity))
					{
						alarm_switch = getString(R.string.motion_sensitivity)+": "+getString(R.string.motion_low);
					}
					else if("middle".equals(sensitivity))
					{
						alarm_switch = getString(R.string.motion_sensitivity)+": "+getString(R.string.motion_middle);
					}
					else if("high".equals(sensitivity))
					{
						alarm_switch = getString(R.string.motion_sensitivity)+": "+getString(R.string.motion_high);
					}
					tv_set_motion.setText(alarm_switch);
					// Unlike the IR-cut and prompt replies, this stores the displayed label, not
					// the raw sensitivity value.
					detailVO.setAlarmSwitch(alarm_switch);
				}
				// 获取sdcard状态
				else if("com.welteren.gcd10000.RET_GET_SDCARD_INFO".equals(action))
				{
					String result = intent.getStringExtra("result");
					String available = intent.getStringExtra("available");
					String sdcard_available = getString(R.string.sdcard_exists);
					
					// Stays -1 when the result is not "ok", the value is empty or it does not
					// parse. The row then shows only the card-exists text.
					int availableKb = -1;
					if("ok".equals(result) && !Tools.isEmpty(available))
					{
						try
						{
							availableKb = Integer.parseInt(available);
						}
						catch (NumberFormatException e)
						{
							Log.w(TAG, "invalid sdcard available value: " + available);
						}
					}
					if(availableKb >= 0)
					{
						// availableKb/1024 is integer division, so the KB count drops its
						// remainder before becoming MB. For example, 51200 becomes 50 and shows
						// "50 MB", while 2097152 becomes 2048 and, being at least 102.4, is
						// divided by 1024 to show "2.00 GB".
						float s = availableKb/1024;
						DecimalFormat    df=new DecimalFormat("0");//格式化为整数
						String capacity=df.format(s)+" MB";
						if(s>=102.4)
						{
						    s/=1024.0F;
						    df=new DecimalFormat("0.00");//格式化小数
						    capacity=df.format(s)+" GB";
						}
						sdcard_available = getString(R.string.sdcard_available)+": "+capacity;
					}
					tv_set_sdcard.setText(sdcard_available);									// sd卡是否存在
					// The raw "available" extra is stored even when it failed to parse or the
					// result was not "ok".
					detailVO.setSdCard(available);
				}
				// 获取IRCUT设置
				else if("com.welteren.gcd10000.RET_GET_IRCUT_SETTING".equals(action))
				{
					String mode = intent.getStringExtra("mode");
					String mode_str = "";
					if(IRCUT_MODE_AUTO.equals(mode))
					{
						mode_str = getString(R.string.ircut_auto);
					}
					else if(IRCUT_MODE_DAY.equals(mode))
					{
						mode_str = getString(R.string.ircut_day);
					}
					else if(IRCUT_MODE_NIGHT.equals(mode))
					{
						mode_str = getString(R.string.ircut_night);
					}
					else if(IRCUT_MODE_TIME.equals(mode))
					{
						mode_str = getString(R.string.ircut_time);
					}
					else if(IRCUT_MODE_UNSUPPORT.equals(mode))
					{
						mode_str = getString(R.string.ircut_unsupport);
					}
					
					tv_set_ircut.setText(getString(R.string.ircut_mode)+": "+mode_str);
					// The raw mode string is stored, while an unknown mode shows an empty label.
					detailVO.setIrcut(mode);	// IRCUT记录值
				}
				// 获取视频提示音
				else if("com.welteren.gcd10000.RET_GET_VENC_PROMPT".equals(action))
				{
					String type = intent.getStringExtra("switch");
					String text = "";
					// Anything other than "on", including a missing extra, is shown as off; the
					// raw value is still stored.
					if(SWITCH_ON.equals(type))	// 开启
					{
						text = getString(R.string.on);
					}
					else 
					{
						text = getString(R.string.off);
					}
					// This writes into the reboot/reset row; it is requested only for Q and K100
					// devices, so it replaces the text that row would otherwise hold.
					tv_set_reboot_reset.setText(getString(R.string.device_alert_audio)+": "+text);
					detailVO.setPromptSwitch(type);
				}
				// 设备能力
				else if("com.welteren.gcd10000.RET_DEVICECAP".equals(action))
				{
					// Of the capability flags, only "sd" equal to "no" changes the view: it hides
					// the SD card row and its divider. Any other sd value leaves the row as it is.
					String sd = intent.getStringExtra("sd");
					String hdd = intent.getStringExtra("hdd");
					String audio = intent.getStringExtra("audio");
					String two_way_audio = intent.getStringExtra("two_way_audio");
					String alarmin = intent.getStringExtra("alarmin");
					String alarmout = intent.getStringExtra("alarmout");
					String push = intent.getStringExtra("push");
					String other = intent.getStringExtra("other");
					Log.i(TAG, "push="+push);
					if("no".equals(sd))					// sd卡不存在
					{
						ll_set_sdcard.setVisibility(View.GONE);
						tv_set_sdcard_line.setVisibility(View.GONE);
					}
					if("yes".equals(hdd))				// 硬盘
					{
						
					}
					if("yes".equals(audio))				// 支持音频
					{
						
					}
					if("yes".equals(two_way_audio))		// 双向语音
					{
						
					}
					if("yes".equals(alarmin))			// 报警输入
					{
						
					}
					if("yes".equals(alarmout))			// 报警输出
					{
						
					}
					if("yes".equals(other))				// 其它功能
					{
						
					}
				}
			}
		}
	};
	/**
	 * Bound to the main thread. It is the queue for the dismiss Runnable posted in initData, and
	 * any Message sent to it shows the device-timeout toast.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Toast.makeShort(mcontext, getString(R.string.device_timeout));
		}
	};
	/**
	 * On first start setUpView has already registered the receiver, so nothing is done here. After
	 * returning from a sub-page, where onClick unregistered it, the receiver is registered again
	 * and device info is re-requested. That reply restarts the query chain, so every row is
	 * refreshed.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if(!isRegFilter)
		{
			regFilter();
			DevicesManage.getInstance().getDeviceInfo(DID);
		}
	}
	/**
	 * Sets the flag before registering, and lists every action the receiver handles; an action not
	 * added here never reaches onReceive.
	 */
	public void regFilter()
	{
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		filter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
		filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
		filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
		filter.addAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
		filter.addAction("com.welteren.gcd10000.RET_GET_MOTION");
		filter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
		filter.addAction("com.welteren.gcd10000.RET_GET_VENC_PROMPT");
		filter.addAction("com.welteren.gcd10000.RET_GET_MIRROR_MODE");
		filter.addAction("com.welteren.gcd10000.RET_GET_IRCUT_SETTING");
		
		filter.addAction("com.welteren.gcd10000.RET_RESUME_FACTORY");
		this.mcontext.registerReceiver(receiver, filter);
	}
	@Override
	public void onDestroy()
	{
		// Passing null removes all pending callbacks and messages, including the 3-second dismiss
		// Runnable.
		mhandler.removeCallbacksAndMessages(null);
		if(progressShow)
		{
			progressShow = false;
			pd.dismiss();
		}
		super.onDestroy();
		// Unregisters only when registered. Otherwise a page left while a sub-page was open would
		// unregister twice.
		if(isRegFilter)
		{
			isRegFilter = false;
			unregisterReceiver(receiver);
		}
	}
	/**
	 * 回传值
	 */
	@Override
	protected void onActivityResult(int requestCode , int resultCode , Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A sub-page result code of 1 closes this page too. Its data, when present, is passed on
		// as this page's result to whatever opened it.
		if(resultCode==1)
		{
			if(data!=null)
				this.setResult(resultCode, data);
			finish();
		}
	}
	
}
