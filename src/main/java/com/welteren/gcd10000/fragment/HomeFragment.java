/*
 * Shows the signed-in account's device list and looks for unlisted devices on the local network at
 * the same time. refresh() asks the server for the account's devices, and getDeviceInfo rebuilds
 * the shared FList from the reply, sorts it and redraws it through DeviceAdapter. REFLASH_START
 * runs that request, then starts a three-second LAN search through ShakeManager, whose results
 * come back to mHandler as messages 18 (device found) and 17 (search ended); devices not already
 * in FList gather in deviceMap and feed a clickable banner. The broadcast receiver handles
 * per-device status, authentication, info, capability and clock replies, updating FList and
 * sending follow-up queries through DevicesManage. Reloads are started by setUpView, pull-down,
 * the left header button, onResume and onActivityResult, and the two manual paths share a 3000 ms
 * throttle kept in timeLastOperate.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbemex.ppcs_api.PushWiPNOperate;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceLANScanActivity;
import com.welteren.gcd10000.activity.DeviceListDIDActivity;
import com.welteren.gcd10000.activity.DeviceSelectAddActivity;
import com.welteren.gcd10000.activity.DeviceSoundAddActivity;
import com.welteren.gcd10000.activity.GroupAddActivity;
import com.welteren.gcd10000.activity.LoginActivity;
import com.welteren.gcd10000.activity.MainActivity;
import com.welteren.gcd10000.adapter.DeviceAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyListView;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备列表
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Message codes handled by mHandler; codes 17 and 18 are not named here and are posted by the
     * LAN search once ShakeManager is given mHandler.
     */
    private static final int RADARDING_START = 1;
    private static final int TIMEOUT_SHOWDIALOG = 2;
    private static final int REFLASH_START = 3;
    /**
     * The NOTHING_ codes toggle the empty-list placeholder: HIDE and SHOW force it, while CONTROL
     * decides from the current FList size.
     */
    private static final int NOTHING_HIDE = 10100;
    private static final int NOTHING_SHOW = 10101;
    private static final int NOTHING_CONTROL = 10102;
    /**
     * These codes toggle the banner that reports how many devices the LAN search found that are
     * not in the account's list.
     */
    private static final int DISCOVER_DEVICE_SHOW = 10103;
    private static final int DISCOVER_DEVICE_HIDE = 10104;

    private MainActivity mMainActivity;
    private ProgressDialog pd;
    /**
     * True while pd is on screen; each response handler dismisses pd only if this is set and
     * clears it, so a reply that arrives with no dialog shown skips the dismiss.
     */
    private boolean progressShow = false;
    /**
     * Set only in setUpView, and only when the current Wi-Fi connection reports an SSID; otherwise
     * it stays null.
     */
    private String ssid;
    private WifiManager wifiManager;
    /**
     * Wall-clock time of the last manual refresh. Pull-down and the left button act only if at
     * least 3000 ms have passed; it starts at 0, so the first attempt always passes.
     */
    private long timeLastOperate;
    private LinearLayout ll_nothing, ll_discover_device;
    private TextView tv_discover_device;

    private MyListView lv_device_info;

    private DeviceAdapter deviceAdapter;
    private SharedPreferences mSettingsP;
    /**
     * Created only by initTimerStatus and cancelled and nulled in onDestroy, so a later call to
     * initTimerStatus could create a new one.
     */
    private Timer m_timer_now;

    /**
     * Set back to 0 on any successful reply; because getDeviceInfo tests autoCount++ < 1, a failed
     * load is retried once before the error toast is shown.
     */
    private int autoCount = 0;    //刷新设备时失败自动刷新次数

    /**
     * Process-wide device list singleton that the adapter, receiver and handlers all read and
     * write.
     */
    private FList flist;

    /**
     * The message is ignored; this only posts REFLASH_START, so it is safe to call from the
     * pull-down AsyncTask's background thread, and the actual reload then runs on the thread that
     * owns mHandler.
     */
    public void initTask(String message) {
        mHandler.sendEmptyMessage(REFLASH_START);
    }

    /**
     * 实例化当前Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView finds its widgets through getView(), which returns this view only after it has
        // been returned here.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        return view;
    }

    /**
     * 实例化控件
     */
    @Override
    protected void initView() {
        // Empties the shared list so entries from an earlier session are not shown before the
        // server reply arrives.
        flist = FList.getInstance();
        flist.clear();
        // The host activity must be MainActivity; onResume reads its currentIndex and the dialogs
        // use it as their context.
        mMainActivity = (MainActivity) getActivity();
        // The default preferences supply the "account" value that both refresh() and initGroup
        // send to the server.
        mSettingsP = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
        // The header widgets come from the base class; every clickable one is routed to this
        // fragment's onClick.
        modifyLeftImage(R.drawable.tab_refresh_press);    // 设置左边按钮是刷新按钮
        showLeftOperate();            // 显示左边按钮
        left_operate.setOnClickListener(this);

        tv_page_title.setText(getString(R.string.home_title));        // 设置标题
        modifyRightImage(R.drawable.tab_add_press);
        tv_page_title.setVisibility(View.VISIBLE);        // 显示标题
        ll_page_title.setVisibility(View.GONE);        // 隐藏切换界面按钮
        right_cut_operate.setOnClickListener(this);
        tv_page_device.setOnClickListener(this);
        tv_page_group.setOnClickListener(this);
        right_operate.setOnClickListener(this);            // 设置右边按钮事件

        // The list view supports pull-to-refresh through its setonRefreshListener method, used in
        // setUpView.
        lv_device_info = (MyListView) this.getView().findViewById(R.id.lv_device_info);
        ll_discover_device = (LinearLayout) this.getView().findViewById(R.id.ll_discover_device);
        tv_discover_device = (TextView) this.getView().findViewById(R.id.tv_discover_device);
        ll_discover_device.setOnClickListener(this);
        ll_nothing = (LinearLayout) this.getView().findViewById(R.id.ll_nothing_device);
        // Hidden until a server reply or a delete shows that the list is empty.
        ll_nothing.setVisibility(View.GONE);

    }

    /**
     * 注册广播、设置下拉刷新并加载设备列表
     */
    @Override
    @SuppressLint("HandlerLeak")
    protected void setUpView() {
        wifiManager = (WifiManager) this.getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // 得到连接WIFI的SSID
        if (wifiInfo != null && wifiInfo.getSSID() != null) {
            ssid = wifiInfo.getSSID();
        }
        // Registers the receiver and sets isRegFilter, which onHiddenChanged and onDestroy check
        // before unregistering.
        regFilter();
        deviceAdapter = new DeviceAdapter(this.getActivity(), this);
        lv_device_info.setAdapter(deviceAdapter);

        // 下拉刷新功能
        lv_device_info.setonRefreshListener(new MyListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Example: if the last refresh was at t=10000 and the user pulls at
                        // t=12000, the gap is 2000 < 3000, so nothing is posted, but onPostExecute
                        // still closes the spinner.
                        if (System.currentTimeMillis() - timeLastOperate >= 3000) {
                            // The argument is unused by initTask; the reload itself is queued on
                            // mHandler rather than run on this background thread.
                            initTask(getString(R.string.getting_update_later));
                            timeLastOperate = System.currentTimeMillis();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs whether or not a reload was posted, so a throttled pull never
                        // leaves the spinner stuck.
                        lv_device_info.onRefreshComplete();
                    }

                }.execute();
            }

        });
        // Marks the dialog as showing so getDeviceInfo dismisses it when the first list reply
        // arrives.
        progressShow = true;
        pd = Utils.loading(mMainActivity, getString(R.string.data_loading));
        mHandler.sendEmptyMessage(REFLASH_START);
    }

    /**
     * Creates the timer only once because of the null check. After 10 s, and then every 20 s, it
     * walks FList on the timer's own thread and asks DevicesManage for each DID's current status,
     * 10 ms apart. An exception for one device is ignored and the loop continues with the next.
     */
    private void initTimerStatus() {
        if (m_timer_now == null) {
            m_timer_now = new Timer("refresh_device_status_check");
            m_timer_now.schedule(new TimerTask() {
                @Override
                public void run() {
                    List<DeviceVO> deviceVOs = flist.list();
                    if(!deviceVOs.isEmpty()){
                        for(DeviceVO device:deviceVOs){
                            try{
                                Thread.sleep(10);
                                DevicesManage.getInstance().checkNowStatus(device.getDid());
                            }catch(Exception e){}
                        }
                    }
                }
            }, 10000, 20000);
        }
    }
    /**
     * Kept as fields so the click listeners created with them can dismiss the same dialog
     * instance.
     */
    AlertDialog alertDialog;
    AlertDialog dialog;
    AlertDialog dialogAdd;
    /**
     * Stays true until getDeviceInfo handles the first server reply; while it is true, onResume
     * does not start a second load on top of the one from setUpView.
     */
    boolean isFirstRefresh = true;

    /**
     * DIDs whose clock has already been queried while this fragment has existed, so
     * getDeviceSysTime is sent at most once per DID after a successful authentication.
     */
    Set<String> deviceTimeSet = new HashSet<String>();

    /**
     * When true, the right header button opens GroupAddActivity instead of the add-device menu.
     */
    private boolean isDataType = false;

    /**
     * Filled by getGroupInfo; deleteGroup removes entries by the list position it was given.
     */
    List<GroupVO> groups = new ArrayList<GroupVO>();

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            if (isRegFilter) {
                isRegFilter = false;
                getActivity().unregisterReceiver(receiver);
            }
        } else {
            if (!isRegFilter) {
                isRegFilter = true;
                regFilter();
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Stops any running LAN search, then shows the three-way add menu. Only the add-device entry
     * uses request code 200, which onActivityResult turns into a full reload; LAN scan and
     * sound-wave setup start without a result. Any accepted click dismisses the menu.
     */
    private void initOperateMenu() {
        ShakeManager.getInstance().stopShaking();
        dialogAdd = Utils.dialogAdd(mMainActivity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    switch (v.getId()) {
                        case R.id.ll_add_device:
                            startActivityForResult(new Intent(mMainActivity, DeviceSelectAddActivity.class), 200);
                            break;
                        case R.id.ll_lan_scan:
                            startActivity(new Intent(mMainActivity, DeviceLANScanActivity.class));
                            break;
                        case R.id.ll_sound_wave:
                            startActivity(new Intent(mMainActivity, DeviceSoundAddActivity.class));
                            break;
                    }
                    dialogAdd.dismiss();
                }
            }
        });
    }

    private void operateEmptyGroup() {
        if (isDataType) {
            groups.size();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        // Utils.isFastDoubleClick filters a second tap that comes too soon, so one tap cannot open
        // two screens or send two requests.
        if (!Utils.isFastDoubleClick()) {
            switch (v.getId()) {

                // The device and group tabs are registered as click targets, but selecting them
                // does nothing here.
                case R.id.tv_page_device:
                case R.id.tv_page_group:
                    break;
                case R.id.right_operate:    // 点击右边按钮
                    if (isDataType) {           // 如果现在是分组界面
                        startActivity(new Intent(getActivity(), GroupAddActivity.class));
                    } else {
                        initOperateMenu();        // 初始化弹出操作按钮
                    }
                    break;

                case R.id.left_operate:        // 点击左边刷新按钮，刷新设备
                    // Same 3000 ms throttle as pull-down, but this path calls refresh() directly,
                    // so it reloads the server list without starting a LAN search or clearing
                    // deviceMap.
                    if (System.currentTimeMillis() - timeLastOperate >= 3000) {
                        progressShow = true;
                        pd = Utils.loading(mMainActivity, getString(R.string.data_loading));
                        refresh();
                        timeLastOperate = System.currentTimeMillis();
                    }
                    break;
                case R.id.right_cut_operate:
                    break;
                case R.id.ll_discover_device:
                    // Passes a new ArrayList of the discovered devices; the list and its DeviceVO
                    // elements are serialized into the intent.
                    Intent intent = new Intent(mMainActivity, DeviceListDIDActivity.class);
                    intent.putExtra("deviceList", new ArrayList<DeviceVO>(deviceMap.values()));
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMainActivity.currentIndex == 0) {// 当前为设备主界面
            if (deviceAdapter != null && !isFirstRefresh) {
                if (isReflash) {
                    isReflash = false;
                } else {
                    progressShow = true;
                    pd = Utils.loading(mMainActivity, getString(R.string.data_loading));
                    mHandler.sendEmptyMessage(DISCOVER_DEVICE_HIDE);
                    mHandler.sendEmptyMessage(REFLASH_START);
                    Log.e(TAG, "onResume:reflash");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiver);
        }
        if (m_timer_now != null) {
            m_timer_now.cancel();
            m_timer_now = null;
        }
        ShakeManager.getInstance().stopShaking();
    }

    /**
     * Tracks whether the receiver is currently registered, so register and unregister calls stay
     * paired.
     */
    boolean isRegFilter = false;

    /**
     * Sets the flag before registering; every action listed here is handled in the receiver below.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE_NOW");
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_SNAPSHOT");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.RET_SNAPSHOT");
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Set by onActivityResult's last branch and cleared by the next onResume, so that resume skips
     * its reload.
     */
    boolean isReflash = false;
    /**
     * didStr is a DID handed back by a result activity, and didCount is how many more status
     * rechecks it gets. Because the test is didCount-- == 0, the values 3, 2 and 1 each trigger a
     * recheck, and the fourth non-online report (value 0) gives up and resets both. Any report
     * with status 1 also resets both.
     */
    public int didCount = 3;
    public String didStr;
    /**
     * Broadcasts are handled on the main thread. Every branch except RET_SNAPSHOT first checks
     * that the DID belongs to the account's list and ignores any other DID.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (flist != null) {
                if (intent.getAction().equals("com.welteren.gcd10000.TOO_MANY_CLIENT")) {
                    String did = intent.getStringExtra("DID");
                    // The device is marked as having too many clients and written back to the
                    // list.
                    if (flist.isLocalDevice(did)) {
                        DeviceVO deviceVO = flist.getDeviceVOById(did);
                        deviceVO.setTooMany(true);
                        flist.update(deviceVO);
                    }
                } else if (intent.getAction().equals("com.welteren.gcd10000.RET_AUTH")) {
                    String did = intent.getStringExtra("DID");
                    if (flist.isLocalDevice(did)) {
                        String strAuth = intent.getStringExtra("result");
                        // Any result other than "ok" stores validPwd 1 and drops the connection;
                        // "ok" stores 2. Channel types N and D then get a capability query; every
                        // other type gets a one-time clock query and an info query.
                        if (!"ok".equals(strAuth)) {
                            flist.setValidPwd(did, 1);
                            DevicesManage.getInstance().disconnectDevice(did);
                        } else {
                            flist.setValidPwd(did, 2);
                            if (Utils.isChannelType(did, "N") || Utils.isChannelType(did, "D")) {
                                DevicesManage.getInstance().getDeviceCap(did);
                            } else {
                                if (!deviceTimeSet.contains(did)) {
                                    deviceTimeSet.add(did);
                                    DevicesManage.getInstance().getDeviceSysTime(did);
                                }
                                DevicesManage.getInstance().getDeviceInfo(did);
                            }
                        }
                        // The list is redrawn whether authentication passed or failed.
                        deviceAdapter.update();
                    }
                } else if (intent.getAction().equals("com.welteren.gcd10000.GET_DEVICES_STATE")) {
                    final String did = intent.getStringExtra("DID");
                    // A missing status extra reads as 0.
                    int status = intent.getIntExtra("status", 0);
                    if (flist.isLocalDevice(did)) {
                        flist.setState(did, status);
                        // Status 1 starts credential verification with the stored username and
                        // password, using "" when the password is empty. If verification returns
                        // false, the state is forced to 2 and the device is disconnected.
                        if (1 == status) {
                            didStr = "";
                            didCount = 3;
                            DeviceVO vo = flist.getDeviceVOById(did);
                            Boolean verif = DevicesManage.getInstance().verification(vo.getDid(), vo.getUsername(), Tools.isEmpty(vo.getPassword()) ? "" : vo.getPassword());
                            if (!verif) {
                                flist.setState(did, 2);
                                DevicesManage.getInstance().disconnectDevice(did);
                                deviceAdapter.update();
                            }
                        } else {
                            // A non-online status for the DID in didStr is retried on a new thread
                            // until didCount runs out; a non-online status for any other DID only
                            // redraws the list.
                            if (!Tools.isEmpty(didStr) && didStr.equals(did)) {
                                if (didCount-- == 0) {
                                    didStr = "";
                                    didCount = 3;
                                    deviceAdapter.update();
                                } else {
                                    Log.e(TAG, "wifi config cut DID:" + did);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DevicesManage.getInstance().checkStatus(did);
                                        }
                                    }).start();
                                }
                            } else {
                                deviceAdapter.update();
                            }
                        }
                    }
                } else if (intent.getAction().equals("com.welteren.gcd10000.GET_DEVICES_STATE_NOW")) {
                    final String did = intent.getStringExtra("DID");
                    int status = intent.getIntExtra("status", 0);
                    if (flist.isLocalDevice(did)) {
                        flist.setState(did, status);
                        if (1 == status) {
                            didStr = "";
                            didCount = 3;
                            DeviceVO vo = flist.getDeviceVOById(did);
                            Boolean verif = DevicesManage.getInstance().verification(vo.getDid(), vo.getUsername(), Tools.isEmpty(vo.getPassword()) ? "" : vo.getPassword());
                            if (!verif) {
                                flist.setState(did, 2);
                                DevicesManage.getInstance().disconnectDevice(did);
                                deviceAdapter.update();
                            }
                        } else {
                            if (!Tools.isEmpty(didStr) && didStr.equals(did)) {
                                if (didCount-- == 0) {
                                    didStr = "";
                                    didCount = 3;
                                    deviceAdapter.update();
                                } else {
                                    Log.e(TAG, "wifi config cut DID:" + did);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DevicesManage.getInstance().checkStatus(did);
                                        }
                                    }).start();
                                }
                            } else {
                                deviceAdapter.update();
                            }
                        }
                    }
                } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_DEVICETIME")) {
                    String did = intent.getStringExtra("DID");
                    if (flist.isLocalDevice(did)) {
                        String result = intent.getStringExtra("result");
                        if ("ok".equals(result)) {
                            Calendar calendar = (Calendar) intent.getSerializableExtra("time");
                            if (calendar != null) {
                                long time = System.currentTimeMillis();
                                // 1000*60*60*24 = 86,400,000 ms, one day. A device clock two days
                                // off is reset to the phone's current time, while one five hours
                                // off is left alone.
                                if (Math.abs(time - calendar.getTimeInMillis()) > 1000 * 60 * 60 * 24) {
                                    DevicesManage.getInstance().setDeviceSysTime(did, Calendar.getInstance());
                                }
                            }
                        }
                    }
                } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICEINFO")) {
                    String did = intent.getStringExtra("DID");
                    if (flist.isLocalDevice(did)) {
                        // Only the device type is taken from the info reply; it is stored with
                        // updateData.
                        String devType = intent.getStringExtra("dev_type");
                        DeviceVO device = flist.getDeviceVOById(did);
                        device.setDevType(devType);
                        flist.updateData(device);
                    }
                } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                    String did = intent.getStringExtra("DID");
                    if (flist.isLocalDevice(did)) {
                        String sd = intent.getStringExtra("sd");
                        // "yes" stores setPlayback false and "no" stores true; any other value, or
                        // none, leaves the playback flag unchanged.
                        if ("yes".equals(sd)) {
                            flist.setPlayback(did, false);
                        } else if ("no".equals(sd)) {
                            flist.setPlayback(did, true);
                        }
                        String maskRealstream = intent.getStringExtra("support_mask_for_realstream");
                        // The mask flag is true only for an explicit "yes"; a missing value or any
                        // other value stores false.
                        if (maskRealstream != null) {
                            if ("yes".equals(maskRealstream)) {
                                flist.setOpenMask(did, true);
                            } else {
                                flist.setOpenMask(did, false);
                            }
                        } else {
                            flist.setOpenMask(did, false);
                        }
                    }
                } else if (intent.getAction().equals("com.welteren.gcd10000.RET_SNAPSHOT")) {
                    // No DID check here; any snapshot result equal to "0" redraws the list.
                    String result = intent.getStringExtra("result");
                    if ("0".equals(result)) {
                        deviceAdapter.update();
                    }
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public void deleteDevice(final DeviceVO deviceVO, final int position) {
        alertDialog = Utils.dialog(mMainActivity, null, getString(R.string.delete_device_ok), false, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    switch (v.getId()) {
                        case R.id.btn_ok:
                            deleteDeviceInfo(deviceVO, position);
                            break;
                    }

                    alertDialog.dismiss();
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void deleteDeviceInfo(final DeviceVO deviceVO, final int position) {
        progressShow = true;
        pd = Utils.loading(mMainActivity, getString(R.string.loading));
        StringBuffer url = new StringBuffer();
        // The server-side id, not the DID, is appended as the last path segment.
        url.append("http://erp.device-cloud.example:8080/p6s/api/mgr/userDevice/remove").append("/").append(deviceVO.getId());

        HttpOperate.request(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                // what == -1 is treated as a failed request, so msg.obj is read only on the other
                // branch.
                if (msg.what == -1) {
                    Toast.makeShort(mMainActivity, getString(R.string.server_data_exception));
                } else {
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        String code = json.getString("code");
                        String data = json.getString("data");
                        if ("0".equals(code) && "1".equals(data)) {
                            DevicesManage.getInstance().disconnectDevice(deviceVO.getDid());
                            FList.getInstance().delete(deviceVO, position);//删除该DID
                            PushWiPNOperate.getInstance(mMainActivity).subscribe(deviceVO.getDid(), false, false);//移除订阅
                            deviceAdapter.update();
                            // Shows the empty placeholder when the deletion removed the last
                            // device.
                            if (FList.getInstance().size() <= 0) {
                                mHandler.sendEmptyMessage(NOTHING_SHOW);
                            } else {
                                mHandler.sendEmptyMessage(NOTHING_HIDE);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                        Toast.makeShort(mMainActivity, getString(R.string.server_data_exception));
                    }
                }
            }
        }, url.toString(), 1, null);
    }

    @SuppressLint("HandlerLeak")
    public void deleteGroup(final GroupVO mGroupVO, final int position) {
        dialog = Utils.dialog(mMainActivity, getString(R.string.alert_info), getString(R.string.delete_device_ok), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    switch (v.getId()) {
                        case R.id.btn_ok:
                            try {
                                StringBuffer url = new StringBuffer();
                                url.append("http://erp.device-cloud.example:8080/p6s/api/mgr/group/removeGroup");
                                JSONObject json = new JSONObject();
                                // On a fresh JSONObject, accumulate stores the value just as put
                                // would.
                                json.accumulate("sn", mGroupVO.getSn());
                                json.accumulate("account", mGroupVO.getAccount());
                                json.accumulate("gid", mGroupVO.getId());
                                HttpOperate.request(new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        if (msg.what != -1) {
                                            try {
                                                JSONObject json = new JSONObject(msg.obj.toString());
                                                String code = json.getString("code");
                                                String data = json.getString("data");
                                                if ("0".equals(code) && "1".equals(data)) {
                                                    groups.remove(position);
                                                } else {
                                                    Toast.makeShort(mMainActivity, getString(R.string.server_data_exception));
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, e.toString(), e);
                                                Toast.makeShort(mMainActivity, getString(R.string.server_data_exception));
                                            }
                                        } else {
                                            Toast.makeShort(mMainActivity, getString(R.string.server_data_exception));
                                        }
                                    }
                                }, url.toString(), 1, json.toString());

                            } catch (Exception e) {
                                Log.e(TAG, e.toString(), e);
                                Toast.makeShort(mMainActivity, getString(R.string.server_data_exception));
                            }
                            break;
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void initGroup() {
        try {
            progressShow = true;
            pd = Utils.loading(mMainActivity, getString(R.string.data_loading));
            StringBuffer url = new StringBuffer();
            url.append("http://erp.device-cloud.example:8080/p6s/api/mgr/group/findGroup");
            JSONObject json = new JSONObject();
            String account = mSettingsP.getString("account", "");
            json.accumulate("account", account);
            json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
            HttpOperate.request(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    getGroupInfo(msg);
                }
            }, url.toString(), 1, json.toString());

        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Closes the loading dialog, then rebuilds the groups list from the reply only when code is
     * "0". groups is cleared before parsing, so a missing key partway through throws, is logged,
     * and leaves the list holding only the groups parsed before it.
     */
    private void getGroupInfo(Message msg) {
        if (progressShow) {
            progressShow = false;
            pd.dismiss();
        }
        if (msg.what == -1) {
            Toast.makeShort(getActivity(), getString(R.string.server_data_exception));
        } else {
            try {
                JSONObject json = new JSONObject(msg.obj.toString());
                String code = json.getString("code");

                if ("0".equals(code)) {
                    groups.clear();
                    JSONArray array = json.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        GroupVO groupVO = new GroupVO();
                        JSONObject grp = array.getJSONObject(i);
                        String name = grp.getString("name");
                        String sn = grp.getString("sn");
                        String account = grp.getString("account");
                        int id = grp.getInt("id");
                        List<GroupDeviceVO> gdlist = new ArrayList<GroupDeviceVO>();
                        JSONArray devices = grp.getJSONArray("devices");
                        for (int j = 0; j < devices.length(); j++) {
                            GroupDeviceVO deviceVO = new GroupDeviceVO();
                            JSONObject obj = devices.getJSONObject(j);
                            int gid = obj.getInt("gid");
                            String alias = obj.getString("alias");
                            String did = obj.getString("did");
                            String channel = obj.getString("channel");
                            String username = obj.getString("username");
                            String pwd = obj.getString("pwd");
                            deviceVO.setAlias(alias);
                            deviceVO.setChannel(channel);
                            deviceVO.setGid(gid);
                            deviceVO.setDid(did);
                            deviceVO.setUsername(username);
                            deviceVO.setPwd(pwd);
                            gdlist.add(deviceVO);
                        }
                        groupVO.setDevices(gdlist);
                        groupVO.setName(name);
                        groupVO.setId(id);
                        groupVO.setAccount(account);
                        groupVO.setSn(sn);
                        groups.add(groupVO);
                    }
                    operateEmptyGroup();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Devices seen by the LAN search that are not in the account's list, keyed by DID as reported.
     * It is cleared on each REFLASH_START, and only the first sighting of a DID is kept.
     */
    private Map<String, DeviceVO> deviceMap = new HashMap<String, DeviceVO>();

    /**
     * Runs on the thread that created the fragment, and the search results and refresh requests
     * all go through it. Returning false means Handler's own handleMessage is also called
     * afterwards.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Gives the search this handler as its result target and a 3000 ms search window.
                case RADARDING_START:    // 开始局域网搜索设备
                    ShakeManager.getInstance().setHandler(mHandler);
                    ShakeManager.getInstance().setSearchTime(3000L);
                    ShakeManager.getInstance().shaking();
                    break;
                case TIMEOUT_SHOWDIALOG:
                    if (lv_device_info != null) {
                        lv_device_info.onRefreshComplete();
                    }
                    break;
                // Starts the server reload, clears the previous discoveries, and then queues the
                // new LAN search behind this message.
                case REFLASH_START:
                    refresh();
                    deviceMap.clear();
                    mHandler.sendEmptyMessage(RADARDING_START);
                    if (lv_device_info != null) {
                        lv_device_info.onRefreshComplete();
                    }
                    break;
                // When the search ends, the banner is shown if anything was collected and hidden
                // otherwise.
                case 17:    // 搜索结束
                    if (!deviceMap.isEmpty()) {
                        mHandler.sendEmptyMessage(DISCOVER_DEVICE_SHOW);
                    } else {
                        mHandler.sendEmptyMessage(DISCOVER_DEVICE_HIDE);
                    }
                    if (lv_device_info != null) {
                        lv_device_info.onRefreshComplete();
                    }
                    Log.e(TAG, "测试是否显示");
                    break;
                // msg.obj is JSON with "ip" and "DID". Only DIDs whose characters 1 to 4 match one
                // of the two prefixes, ignoring case, and whose length is 17 or 19 are kept.
                case 18:    // 搜索到设备
                    String obj = msg.obj.toString();
                    if (!Tools.isEmpty(obj)) {
                        try {
                            JSONObject json = new JSONObject(obj);
                            String ip = json.getString("ip");
                            String did = json.getString("DID");
                            if (!Tools.isEmpty(did) && ("ZWYZ".equalsIgnoreCase(did.substring(1, 5))
                                    || "GLSP".equalsIgnoreCase(did.substring(1, 5)))
                                    && (did.length() == 19 || did.length() == 17)) {
                                // 统一成带"-"的DID格式
                                String strDid = did.replace("-", "");
                                // A DID with no hyphen is rebuilt as the first 6 characters, a
                                // hyphen, characters 6 to 11, a hyphen and the last 5. For
                                // example, "XABCD1234567EFGHI" becomes "XABCD1-234567-EFGHI", so
                                // the list can be matched in both forms.
                                if (!did.contains("-")) {
                                    String one = did.substring(0, 6);
                                    String two = "-" + did.substring(6, 12) + "-";
                                    String three = did.substring(did.length() - 5, did.length());
                                    strDid = one.concat(two).concat(three);
                                }
                                // Only devices missing from FList in both forms are recorded. The
                                // display name is the six-character middle block: characters 7 to
                                // 12 in the hyphenated form, or 6 to 11 in the plain form.
                                if (!FList.getInstance().isLocalDevice(did)
                                        && !FList.getInstance().isLocalDevice(strDid)) {
                                    String name;
                                    if (did.contains("-")) {
                                        name = did.substring(7, 13);
                                    } else {
                                        name = did.substring(6, 12);
                                    }
                                    // Id "-1", user "admin" and an empty password are used for a
                                    // device that has not been added yet.
                                    DeviceVO vo = new DeviceVO("-1", did, name, "admin", "", ip);
                                    if (!deviceMap.containsKey(did)) {
                                        deviceMap.put(did, vo);
                                    }
                                    Log.i(TAG, "search-result:ip=" + ip + ",DID=" + did);
                                } else if (deviceMap.containsKey(did) || deviceMap.containsKey(strDid)) {
                                    deviceMap.remove(did);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case NOTHING_HIDE:
                    if (ll_nothing != null) {
                        ll_nothing.setVisibility(View.GONE);
                    }
                    break;
                case NOTHING_SHOW:
                    if (ll_nothing != null) {
                        ll_nothing.setVisibility(View.VISIBLE);
                    }
                    break;
                case NOTHING_CONTROL:
                    // Decides from FList's current size instead of a fixed choice.
                    if (flist.size() <= 0) {
                        if (ll_nothing != null) {
                            ll_nothing.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ll_nothing != null) {
                            ll_nothing.setVisibility(View.GONE);
                        }
                    }
                    break;
                case DISCOVER_DEVICE_SHOW:
                    if (ll_discover_device != null) {
                        ll_discover_device.setVisibility(View.VISIBLE);
                        // The banner text is formatted with the number of discovered devices.
                        tv_discover_device.setText(mMainActivity.getString(R.string.discover_device,
                                deviceMap.size()));
                    }
                    break;
                case DISCOVER_DEVICE_HIDE:
                    if (ll_discover_device != null) {
                        ll_discover_device.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @SuppressLint("HandlerLeak")
    public void refresh() {
        if (ll_nothing != null) {
            ll_nothing.setVisibility(View.GONE);
        }
        StringBuffer url = new StringBuffer();
        url.append("http://erp.device-cloud.example:8080/p6s/api/mgr/userDevice/findByAccount").append("?");
        url.append("sn=").append(ErpConstants.WELTEREN_APPKEY);
        url.append("&account=").append(mSettingsP.getString("account", ""));
        HttpOperate.request(mhandler, url.toString(), 1, null);
    }

    @SuppressLint("HandlerLeak")
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getDeviceInfo(msg);
        }
    };

    /**
     * Safe to call before setUpView has created the adapter, because it checks for null.
     */
    public void refreshView() {
        if (deviceAdapter != null) {
            deviceAdapter.update();
        }
    }

    /**
     * Marks the first load done and closes the loading dialog. On failure it retries once, then
     * shows a toast. On success it either empties the list and shows the placeholder, or rebuilds
     * FList from the reply with online, too-many and password state reset.
     */
    private void getDeviceInfo(Message msg) {
        try {
            isFirstRefresh = false;
            if (progressShow == true) {
                progressShow = false;
                pd.dismiss();
            }
            if (msg.what == -1) {
                if (autoCount++ < 1) {
                    refresh();
                } else {
                    Toast.makeShort(mMainActivity, getString(R.string.server_data_exception));
                }
            } else {
                autoCount = 0;
                String userId = NpcCommon.getUserID(mMainActivity);
                String obj = msg.obj.toString();
                JSONObject json = new JSONObject(obj);
                DeviceVO device;
                JSONArray array = json.getJSONArray("data");
                // An empty data array clears the list and shows the placeholder along with the
                // toast.
                if (array == null || array.length() <= 0) {
                    Toast.makeShort(mMainActivity, getString(R.string.no_find_device_data));
                    ll_nothing.setVisibility(View.VISIBLE);
                    flist.clear();
                    deviceAdapter.update();
                } else {
                    JSONObject res;
                    // The list is cleared before refilling, so devices removed on the server
                    // disappear from the app.
                    flist.clear();
                    for (int i = 0; i < array.length(); i++) {
                        res = array.getJSONObject(i);
                        String did = res.getString("did");
                        String username = res.getString("username");
                        String pwd = res.getString("pwd");
                        String alias = res.getString("alias");
                        int id = res.getInt("id");
                        device = new DeviceVO();
                        device.setDid(did);
                        device.setUserId(userId);
                        device.setId(id);
                        device.setUsername(username);
                        device.setPassword(pwd);
                        device.setName(alias);
                        device.setIsOnline(0);
                        device.setTooMany(false);
                        device.setValidPwd(0);
                        flist.put(device);
                    }
                    // Sorts the list returned by flist.list() in place, newest id first; for
                    // example, ids 3, 7, 5 become 7, 5, 3. A pair where either id is empty
                    // compares as equal.
                    Collections.sort(flist.list(), new Comparator<DeviceVO>() {
                        @Override
                        public int compare(DeviceVO lhs, DeviceVO rhs) {
                            Integer one = lhs.getId();
                            Integer two = rhs.getId();
                            return !Tools.isEmpty(one) && !Tools.isEmpty(two) ? two.compareTo(one) : 0;
                        }
                    });
                    deviceAdapter.update();
                    // Runs after the redraw, once the list is rebuilt with every device offline.
                    flist.updateOnlineState();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            Toast.makeShort(mMainActivity, getString(R.string.server_data_exception));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1000) {
            startActivity(new Intent(mMainActivity, LoginActivity.class));
            mMainActivity.finish();
        } else {
            if (requestCode == 200 || resultCode == 302 || resultCode == 1) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(REFLASH_START);
                }
            } else if (data != null && requestCode != 3) {
                didStr = data.getStringExtra("DID");
            } else {
                refreshView();
                isReflash = true;
            }
        }
    }
}
