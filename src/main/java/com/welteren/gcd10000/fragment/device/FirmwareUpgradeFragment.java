/*
 * Shows a device's current and latest firmware versions, starts an upgrade on request and follows
 * its progress until the device reports status 1 or the wait times out. setUpView registers a
 * broadcast receiver and asks DevicesManage for device info. The info reply triggers a version
 * query, and that reply stores whether an upgrade is needed and the server random. Confirming the
 * upgrade sends setDeviceUpdate with that random. A successful reply enables a once-a-second timer
 * that polls download progress, then, once progress reaches 100, polls connection state. The timer
 * thread passes its UI changes to mhandler as message codes; onDestroy unregisters the receiver
 * and stops both.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 升级固件
 */
public class FirmwareUpgradeFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * 日志标签
	 */
	private static final String TAG = FirmwareUpgradeFragment.class.getSimpleName();
	/**
	 * 设备DID文本
	 */
	private TextView tv_device_did;
	/**
	 * 当前版本View
	 */
	private LinearLayout ll_current_version;
	/**
	 * 最新版本View
	 */
	private LinearLayout ll_latest_version;
	/**
	 * 升级View
	 */
	private LinearLayout ll_upgrade;
	/**
	 * 升级进度View
	 */
	private LinearLayout ll_progress_upgrade;
	/**
	 * 当前版本文本
	 */
	private TextView tv_current_version;
	/**
	 * 最新版本文本
	 */
	private TextView tv_latest_version;
	/**
	 * 升级进度条
	 */
	private ProgressBar pb_upgrade;
	/**
	 * 升级进度文本
	 */
	private TextView tv_progress_upgrade;
	/**
	 * 升级进度百分比文本
	 */
	private TextView tv_upgrade_rate;
	/**
	 * 升级成功文本
	 */
	private TextView tv_upgrade_success;
	/**
	 * 上下文
	 */
	private Context mcontext;
	/**
	 * 升级按钮
	 */
	private Button btn_upgrade;
	/**
	 * 弹出框
	 */
	private AlertDialog dialog;
	/**
	 * 设备是否需要升级
	 */
	private String isUpdate;
	/**
	 * 设备DID
	 */
	private String DID;
	/**
	 * 服务器随机数
	 */
	private String m_random;
    /**
     * 读环
     */
    private Timer mTimer;
    /**
     * 是否显示加载框
     */
    private boolean progressShow = false;
    /**
     * 广播是否已经注册标志
     */
	private boolean isRegFilter = false;
	/**
	 * Loading dialog, created both in setUpView and on upgrade confirmation; progressShow records
	 * whether it is up, so only the first matching reply dismisses it.
	 */
	private ProgressDialog pd;
	private String name;
	/**
	 * 升级进度值
	 */
	private int progressValue = 0;
	/**
	 * Gate for the polling timer: set once the upgrade request succeeds. A tick clears it before
	 * sending getDeviceUpdateStatus, and the status reply sets it again, so at most one progress
	 * query is outstanding.
	 */
	private boolean isProgressCall = false;
	/**
	 * Ticks skipped after polling is enabled, before the first progress query; it is never reset,
	 * so the delay happens once.
	 */
	private int progressLoad = 2;
	/**
	 * Countdown before the first checkStatus after progress reaches 100: with 20 it fires on the
	 * 21st such tick, then every 4th tick because it is reset to 3.
	 */
	private int statusTimer = 20;
	/**
	 * Remaining ticks allowed after progress reaches 100 before message 102 ends the page.
	 */
	private int timerout = 120;
	/**
	 * Set by the receiver when GET_DEVICES_STATE reports status 1 for this DID; it stops the timer
	 * and enables the back row.
	 */
	private boolean isSuccess = false;
	/**
	 * Messages are handled on the thread whose Looper was current when the fragment was
	 * constructed, which lets the timer thread change views through message codes.
	 */
	@SuppressLint("HandlerLeak")
	Handler mhandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Progress reached 100: swap the progress row for the completion text.
			case 100:
				ll_progress_upgrade.setVisibility(View.GONE);
				tv_progress_upgrade.setVisibility(View.GONE);
				tv_upgrade_success.setVisibility(View.VISIBLE);
				tv_upgrade_success.setText(getString(R.string.device_upgrade_complete));
				break;
			case 101:
				// Device reported status 1; replaces the completion text set by code 100.
				tv_upgrade_success.setText(getString(R.string.upgrade_successful));
				break;
			case 102:
				// Timeout after progress reached 100: closes the whole activity.
				Toast.makeShort(mcontext, getString(R.string.device_timeout));
				getActivity().finish();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 获取layout
		View view = inflater.inflate(R.layout.fragment_firmware_upgrade, container, false);
		return view;
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		tv_page_title.setText(getString(R.string.check_device_update));
		tv_device_did = (TextView) getView().findViewById(R.id.tv_device_did);
		ll_current_version = (LinearLayout) getView().findViewById(
				R.id.ll_current_version);
		ll_latest_version = (LinearLayout) getView().findViewById(
				R.id.ll_latest_version);
		ll_upgrade = (LinearLayout) getView().findViewById(
				R.id.ll_upgrade);
		ll_progress_upgrade = (LinearLayout) getView().findViewById(
				R.id.ll_progress_upgrade);


		ll_current_version.setVisibility(View.VISIBLE);
		ll_latest_version.setVisibility(View.VISIBLE);
		
		tv_current_version = (TextView) getView().findViewById(
				R.id.tv_current_version);
		tv_latest_version = (TextView) getView().findViewById(
				R.id.tv_latest_version);
		pb_upgrade = (ProgressBar) getView().findViewById(R.id.pb_upgrade);
		tv_progress_upgrade = (TextView) getView().findViewById(R.id.tv_progress_upgrade);
		tv_upgrade_success = (TextView) getView().findViewById(R.id.tv_upgrade_success);
		tv_upgrade_rate = (TextView) getView().findViewById(R.id.tv_upgrade_rate);
		
		btn_upgrade = (Button) getView().findViewById(R.id.btn_upgrade);
		// 设置监听
		btn_upgrade.setOnClickListener(this);
		ll_upgrade.setOnClickListener(this);
		
		
		
	}

	@Override
	protected void setUpView() {
		// 注册广播
		regFilter();
		// 获取参数
		Bundle bundle = getArguments();
		// The arguments must carry DID; the receiver later calls DID.equalsIgnoreCase, so a null
		// DID fails there.
		DID = bundle.getString("DID");
		name = bundle.getString("name");
		
		// String.valueOf turns a null name into "null"; name "Pump" with DID "X1" shows
		// "Pump(X1)".
		tv_device_did.setText(new StringBuilder(String.valueOf(name)).append("(").append(DID).append(")").toString());
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		// 获取设备信息
		DevicesManage.getInstance().getDeviceInfo(DID);
		mTimer = new Timer("device_upgrade_progress_timer");
		// The first run is 5 seconds after setup, then one run every second; a tick does nothing
		// until m_random is set and isProgressCall is true.
		mTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                // 连续发送getDeviceUpdateStatus命令，查询设备升级进度,指令间隔为1秒
                if (!Tools.isEmpty(m_random) && isProgressCall) {

                    if (progressLoad > 0) {
                        progressLoad -= 1;
                    } else {
                        if (progressValue >= 100) {

                            // Counts ticks after the progress reaches 100. The timeout fires once
                            // on the 121st tick (about two minutes) and polling stops.
                            if (timerout-- <= 0) {
                                mhandler.sendEmptyMessage(102);
                                // cancel() here stops only this TimerTask; the Timer object stays
                                // in mTimer until onDestroy.
                                cancel();
                                return;
                            }
                            int stateView = ll_progress_upgrade.getVisibility();
                            if (stateView == View.VISIBLE) {
                                // Can be sent on more than one tick, because the handler hides the
                                // row only when it runs.
                                mhandler.sendEmptyMessage(100);
                            }

                            if (isSuccess) {
                                mhandler.sendEmptyMessage(101);
                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }

                            } else {
                                // 发送设备升级检查版本
                            	Log.i(TAG, "upgrade checkStatus call statusTimer=" + statusTimer);
                            	// Post-decrement: checkStatus runs when the value before decrement
                            	// is 0 or less, then the countdown restarts at 3.
                            	if (statusTimer-- <= 0) {
                                	Log.i(TAG, "upgrade checkStatus call");
                                	DevicesManage.getInstance().checkStatus(DID);
                                	statusTimer = 3;
                                }
                            }
                            
                            
                        } else {
                        	Log.i(TAG, "upgrade getDeviceUpdateStatus call");
                            // Cleared before the query so the next tick waits for
                            // RET_GET_DEVICE_UPDATE_STATUS.
                            isProgressCall = false;
                        	DevicesManage.getInstance().getDeviceUpdateStatus(DID);
                        }
                    }

                }
            }
        }, 5000, 1000);
	}

	/**
	 * 注册广播
	 *
	 */
	public void regFilter() {
		// 初始化标志设为已注册
		isRegFilter = true;
		// 初始化IntentFilter对象
		IntentFilter filter = new IntentFilter();
		// 获取设备UUID状态
		filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
		// 调用 getinfo发送设备后的返回结果
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		// 获取设备版本信息
		filter.addAction("com.welteren.gcd10000.GET_DEVICE_VERSION");
		// 返回升级请求结果
		filter.addAction("com.welteren.gcd10000.SET_DEVICE_UPDATE");
		// 返回升级状态信息
		filter.addAction("com.welteren.gcd10000.RET_GET_DEVICE_UPDATE_STATUS");
		
		// 注册广播
		if (Build.VERSION.SDK_INT >= 33) {
			// From API 33 the receiver must state whether it is exported; not exported means only
			// broadcasts from this app are delivered.
			mcontext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mcontext.registerReceiver(receiver, filter);
		}
	}

	/**
	 * 广播接收器
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 获取接收到的意图
			String action = intent.getAction();
			// 判断意图的类型
			if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {// 获取设备UUID链接状态
				// 获取返回的链接DID
				String did = intent.getStringExtra("DID");
				// Replies for other devices are ignored; only status 1 counts as success, and
				// other values leave isSuccess unchanged.
				if (DID.equalsIgnoreCase(did)) {
					// 获取链接状态
					int status = intent.getIntExtra("status", 0);
					
					Log.i(TAG, "upgrade checkStatus result=" + status);
					if (status == 1) {
						isSuccess = true;
					}
				}
			} else if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
				String version = intent.getStringExtra("version");
				// Newlines are removed before display; a null version is passed to setText
				// unchanged.
				if (!Tools.isEmpty(version) && version.contains("\n")) {
					version = version.replaceAll("\n", "");
				}

				tv_current_version.setText(version);
				
				// Only the version reply supplies isUpdate and the random that the upgrade button
				// needs.
				DevicesManage.getInstance().getDeviceVersion(DID);
				
			
			} else if ("com.welteren.gcd10000.GET_DEVICE_VERSION".equals(action)) {// 获取即将升级的设备的版本信息
				// Shared with the SET_DEVICE_UPDATE branch: whichever reply arrives first while
				// the dialog is up dismisses it.
				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				// 获取设备是否在局域网内
				String isSTAmode = intent.getStringExtra("isSTAmode");
				// 获取设备是否需要升级
				isUpdate = intent.getStringExtra("isUpdate");
				// 获取服务器随机数
				m_random  = intent.getStringExtra("random");
				// 设备局域网内
				if (!Tools.isEmpty(isSTAmode)
						&& (Tools.isEmpty(isSTAmode) || Boolean.parseBoolean(isSTAmode))) {
					// 获取板子有本地的固件版本信息
					String boardVersion = intent.getStringExtra("boardVersion");
					// 获取服务器的固件版本信息
					String serverVersion = intent.getStringExtra("serverVersion");
					// The version from RET_DEVICEINFO stays shown when the board version is empty.
					if (!Tools.isEmpty(boardVersion)) {
						// 显示当前版本信息
						tv_current_version.setText(boardVersion);
					}
					// With no server version, the latest version shows the board version, so both
					// fields match.
					if (Tools.isEmpty(serverVersion)) {
						serverVersion = boardVersion;
					}
					// 显示最新版本信息
					tv_latest_version.setText(serverVersion);
					
					
				} else {
					// 设备局域网外
					Toast.makeShort(mcontext, getString(R.string.current_device_no_lan));
				}
			} else if ("com.welteren.gcd10000.SET_DEVICE_UPDATE".equals(action)) {

				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				// 获取返回结果
				String result = intent.getStringExtra("result");
				// 通知设备失败可获升级失败
				if("failed".equals(result)){
					// 获取设备是否在局域网内
					String isSTAmode = intent.getStringExtra("isSTAmode");
					// Local variable: the field isUpdate keeps the value from the version reply.
					String isUpdate = intent.getStringExtra("isUpdate");
					// Reduces to: isSTAmode is empty or does not parse as true; both toasts can
					// show for one reply.
					if (Tools.isEmpty(isSTAmode)
							|| (!Tools.isEmpty(isSTAmode) && !Boolean.parseBoolean(isSTAmode))) {
						// 设备外网内
						Toast.makeShort(mcontext, getString(R.string.current_device_no_lan));
					}
					if (Tools.isEmpty(isUpdate)
							|| (!Tools.isEmpty(isUpdate) && !Boolean.parseBoolean(isUpdate))) {
						// 不需要升级
						Toast.makeShort(mcontext, getString(R.string.current_latest_version));
					}
				}else{
					// 修改界面显示结果
					ll_upgrade.setVisibility(View.VISIBLE);
					// The button is hidden, so the upgrade cannot be requested twice from this
					// screen.
					btn_upgrade.setVisibility(View.GONE);
					// 显示读取进度值
					if (!isProgressCall) {
						isProgressCall = true;
						tv_progress_upgrade.setText(getString(R.string.upgrading));
					}
				}
			} else if ("com.welteren.gcd10000.RET_GET_DEVICE_UPDATE_STATUS".equals(action)) {
				// Set again for any result, so polling continues even after a failed or
				// unparseable reply.
				isProgressCall = true;

                /**
                 * 返回字段	说明
                 * result	ok：无错误	failed:发生错误
                 * TotalSize	下载固件的总大小
                 * CurrentSize	当前已下载的固件大小
                 */
                String result = intent.getStringExtra("result");

                if ("ok".equals(result)) {
                    String totalSize = intent.getStringExtra("TotalSize");
                    String curSize = intent.getStringExtra("CurrentSize");
                    if (!Tools.isEmpty(totalSize) && !Tools.isEmpty(curSize)) {

                        try {
                            int total = Integer.parseInt(totalSize.trim());
                            if (total != 0) {
                                int cur = Integer.parseInt(curSize.trim());
                                // The multiplication is done in long so large sizes do not
                                // overflow int, e.g. cur 512 and total 2048 give 51200/2048 = 25.
                                progressValue = (int) (((long) cur * 100) / total);
                                Log.i(TAG, "upgrade progress=" + progressValue);
                                pb_upgrade.setProgress(progressValue);
                                tv_upgrade_rate.setText(new StringBuilder().append(progressValue).append("%").toString());
                            }
                        } catch (NumberFormatException e) {
                            // Bad numbers leave progressValue and the views unchanged; the next
                            // tick queries again.
                            Log.w(TAG, "upgrade status size invalid", e);
                        }
                    }
                }
            }
		}
	};

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.btn_upgrade) {// 升级
			// An upgrade is offered only when isUpdate parses as true; null or empty counts as up
			// to date.
			if (Tools.isEmpty(isUpdate)
					|| (!Tools.isEmpty(isUpdate) && !Boolean.parseBoolean(isUpdate))) {
				// 提示弹出框，显示版本已最新
				Toast.makeShort(mcontext, getString(R.string.current_latest_version));
			}else{
				// 需要升级 判断服务器随机数
				if (Tools.isEmpty(m_random)) {
					// Without a server random the same up-to-date toast is shown.
					Toast.makeShort(mcontext, getString(R.string.current_latest_version));
				}else{
					// 进行升级
					dialog = Utils.dialogUpgrade(mcontext,  getString(R.string.ready_start_upgrade), getString(R.string.device_upgrade_explain),
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									int vId = view.getId();
									// 确定
									if (vId == R.id.btn_ok) {
										// 通知设备开始升级
										progressShow = true;
										pd = Utils.loading(mcontext, getString(R.string.loading));
										// The random from the version reply goes with the request;
										// the reply arrives as SET_DEVICE_UPDATE.
										DevicesManage.getInstance().setDeviceUpdate(DID, m_random);
									}
									// Any button in the dialog closes it; only btn_ok sends the
									// request.
									dialog.dismiss();
								}
							}, getString(R.string.upgrade));
				}
			}
		}else if (vId == R.id.ll_upgrade) {// 返回

            // The back row does nothing until the device has reported status 1.
            if(isSuccess) {
                // 返回DID
                Intent intent = new Intent();
                intent.putExtra("DID", DID);
                // Result code 1 with the DID tells the calling activity which device finished
                // upgrading.
                getActivity().setResult(1, intent);
                getActivity().finish();
            }
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 判断广播是否已经注册
		if (isRegFilter) {
			// 初始化标志设为未注册
			isRegFilter = false;
			// The flag ensures unregisterReceiver runs at most once per registration.
			mcontext.unregisterReceiver(receiver);
		}
		if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
		// Drops pending messages such as 102, which would otherwise call finish after the fragment
		// is gone.
		mhandler.removeCallbacksAndMessages(null);
		// Dismisses a loading dialog still up when the fragment is destroyed, so it is not left
		// attached to a closed window.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

}
