/*
 * Shows the cameras saved on this phone and finds cameras on the current Wi-Fi network. Saved
 * devices are loaded from DBManager into the shared FList and drawn by DeviceLocalAdapter. A LAN
 * search through ShakeManager is pointed at the subnet broadcast address from allowMulticast, and
 * mHandler parses the JSON results that carry an ip and a DID. A found DID that is not already
 * listed is either saved straight away on an AP-device network or collected in deviceMap behind a
 * "discover device" banner. A BroadcastReceiver, registered while the fragment is visible, keeps
 * each device's online, password, clock and capability state current.
 */
package com.welteren.gcd10000.fragment.local;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.HttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceLANScanActivity;
import com.welteren.gcd10000.activity.DeviceListDIDActivity;
import com.welteren.gcd10000.activity.DeviceSelectAddActivity;
import com.welteren.gcd10000.activity.DeviceSoundAddActivity;
import com.welteren.gcd10000.activity.MainLocalActivity;
import com.welteren.gcd10000.adapter.DeviceLocalAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyListView;
import com.lingdian.common.tools.util.Tools;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 本地设备
 */
public class HomeLocalFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = HomeLocalFragment.class.getSimpleName();
    private MainLocalActivity activity;
    private AlertDialog dialogAdd;
    private LinearLayout ll_discover_device;
    private TextView tv_discover_device;
    private MyListView lv_device_info;
    private TextView tv_list_explain;
    private LinearLayout ll_nothing;
    /**
     * What-codes for mHandler. Their values only have to differ from each other and from the
     * literal codes 17 and 18 that the handler also switches on.
     */
    private static final int DISCOVER_DEVICE_SHOW = 10103;
    private static final int DISCOVER_DEVICE_HIDE = 10104;
    private static final int NOTHING_SHOW = 10101;
    private static final int NOTHING_HIDE = 10100;
    private FList flist;
    /**
     * DIDs whose clock has already been requested after a successful auth, so getDeviceSysTime
     * runs at most once per device for this fragment instance.
     */
    Set<String> deviceTimeSet = new HashSet<String>();
    private Timer m_timer_now;
    private DeviceLocalAdapter deviceAdapter;
    private WifiManager wifiManager;
    InetAddress host;
    /**
     * Created and acquired in allowMulticast and released in onDestroy only if still held, so the
     * lock stays held for the fragment's whole life.
     */
    WifiManager.MulticastLock multicastLock;
    private static final int RADARDING_START = 1;
    private static final int TIMEOUT_SHOWDIALOG = 2;
    private static final int REFLASH_START = 3;
    private static final int NOTHING_CONTROL = 10102;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Ties the receiver to visibility: it is unregistered when the fragment is hidden and
     * registered again when shown. isRegFilter stops a second registration and stops unregistering
     * a receiver that is not registered, which Android rejects with an IllegalArgumentException.
     */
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
     * Clears the FList singleton before anything else, so each new view starts with an empty
     * device list until refresh() fills it from the database. It then wires the title-bar buttons
     * to onClick and looks up the list, banner and empty-state views that the handler later shows
     * or hides.
     */
    @Override
    protected void initView() {
        flist = FList.getInstance();
        flist.clear();
        activity = (MainLocalActivity) getActivity();
        modifyLeftReflush(R.drawable.tab_refresh_press);
        left_operate_refresh.setVisibility(View.VISIBLE);
        showLeftOperate();
        tv_page_title.setText(getString(R.string.local_device));
        right_operate.setOnClickListener(this);
        modifyRightImage(R.drawable.tab_add_press);
        right_cut_operate.setOnClickListener(this);
        left_operate_refresh.setOnClickListener(this);
        left_operate.setOnClickListener(this);
        String objectKey = SessionManager.getInstance().getStringValue(
                getActivity(), "object_logo");
        // The session value "object_logo" equal to "CAY" hides the left button, which would
        // otherwise clear the activity data and close it.
        if (!Tools.isEmpty(objectKey)) {
            if ("CAY".equals(objectKey)) {
                left_operate.setVisibility(View.GONE);
            }
        }
        lv_device_info = (MyListView) getView().findViewById(
                R.id.lv_device_info);
        tv_list_explain = (TextView) getView().findViewById(R.id.tv_list_explain);
        ll_discover_device = (LinearLayout) getView().findViewById(R.id.ll_discover_device);
        tv_discover_device = (TextView) getView().findViewById(R.id.tv_discover_device);
        tv_list_explain.setText(getString(R.string.connection_wifi_add_device));
        ll_discover_device.setOnClickListener(this);
        ll_nothing = (LinearLayout) getView().findViewById(R.id.ll_nothing_device);
        ll_nothing.setVisibility(View.GONE);
    }

    //本地前端监听局域网内摄像机IP地址
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Points the ShakeManager singleton at this handler, a 3000 ms search time and the
                // broadcast address, then starts the search. host is assigned only in setUpView,
                // so this message must not be sent before setUpView has run.
                case RADARDING_START:
                    ShakeManager.getInstance().setHandler(mHandler);
                    ShakeManager.getInstance().setSearchTime(3000);
                    ShakeManager.getInstance().setAddress(host.getHostAddress());
                    ShakeManager.getInstance().shaking();
                    break;
                // Updates the banner from deviceMap: it shows if any undiscovered camera was
                // collected and hides otherwise. It also ends refresh mode and the pull-to-refresh
                // animation.
                case 17: {
                    if (!deviceMap.isEmpty()) {
                        mHandler.sendEmptyMessage(DISCOVER_DEVICE_SHOW);
                    } else {
                        mHandler.sendEmptyMessage(DISCOVER_DEVICE_HIDE);
                    }
                    isListRefresh = false;
                    if (lv_device_info != null) {
                        lv_device_info.onRefreshComplete();
                    }
                    Log.e(TAG, "\u6d4b\u8bd5\u662f\u5426\u663e\u793a");
                }
                break;
                // Each message carries a JSON string with "ip" and "DID". Only DIDs whose
                // characters 1 to 4 read ZWYZ or GLSP, ignoring case, are handled. A DID shorter
                // than 5 characters throws inside substring and ends up in the catch below.
                case 18: {
                    String obj = msg.obj.toString();
                    if (!Tools.isEmpty(obj)) {
                        try {
                            JSONObject json = new JSONObject(obj);
                            String ip = json.getString("ip");
                            String did = json.getString("DID");
                            if (!Tools.isEmpty(did)) {
                                if ("ZWYZ".equalsIgnoreCase(did.substring(1, 5)) || "GLSP".equalsIgnoreCase(did.substring(1, 5))) {
                                    // The break leaves the switch, so DIDs of any length other
                                    // than 17 or 19 are ignored.
                                    if (did.length() != 19 && did.length() != 17) {
                                        break;
                                    }
                                    // Builds the dashed and undashed forms of the DID so both can
                                    // be checked against the list. Example: "AZWYZB123456CDEFG"
                                    // (17 characters, no dash) becomes "AZWYZB-123456-CDEFG", made
                                    // of 6 characters, then 6, then the last 5. A dashed
                                    // 19-character DID just loses its dashes.
                                    String strDid = did.replace("-", "");
                                    if (!did.contains("-")) {
                                        String one = did.substring(0, 6);
                                        String two = "-" + did.substring(6, 12) + "-";
                                        String three = did.substring(
                                                did.length() - 5, did.length());
                                        strDid = one.concat(two).concat(three);
                                    }
                                    //判断局域网内摄像机以及设备列表中是否存在该摄像机
                                    if (FList.getInstance().isLocalDevice(did) || FList.getInstance().isLocalDevice(strDid)) {
                                        if (deviceMap.containsKey(did) || deviceMap.containsKey(strDid)) {
                                            deviceMap.remove(did);
                                        }
                                        break;
                                    }
                                    // The display name is the middle block: for
                                    // "AZWYZB-123456-CDEFG" it is substring(7,13) and for
                                    // "AZWYZB123456CDEFG" it is substring(6,12), both giving
                                    // "123456".
                                    String name;
                                    if (did.contains("-")) {
                                        name = did.substring(7, 13);
                                    } else {
                                        name = did.substring(6, 12);
                                    }
                                    // A new entry gets the id "-1", the user "admin", an empty
                                    // password and the IP address from the search result.
                                    DeviceVO vo = new DeviceVO("-1", did, name, "admin", "", ip);
                                    // Outside refresh mode, a find on an AP-device network is
                                    // saved at once. The DB row, the FList entry and the redraw
                                    // all happen here, and then the search stops, so only the
                                    // first camera that answers is added. In refresh mode, finds
                                    // are only collected in deviceMap for the banner.
                                    if (!isListRefresh) {
                                        if (Utils.isAPDevice(ssid)) {
                                            deviceMap.clear();
                                            DBManager.addDevice(activity, vo);
                                            flist.insert(vo);
                                            deviceAdapter.update();
                                            showNothing();
                                            lv_device_info.onRefreshComplete();
                                            ShakeManager.getInstance().stopShaking();
                                        }
                                    } else {
                                        // Keyed by the DID as received, so a camera that answers
                                        // more than once is counted once in the banner.
                                        if (!deviceMap.containsKey(did)) {
                                            deviceMap.put(did, vo);
                                        }
                                    }
                                    Log.i(TAG, "search-result:" + "ip=" + ip + ",DID=" + did);
                                }
                            }
                        } catch (Exception e) {
                            // Bad JSON, a missing key or a short DID ends here, and that search
                            // result is dropped.
                            e.printStackTrace();
                        }
                    }
                }
                break;
                // Reloads the saved list from the database first, then clears old finds before a
                // new search starts. The banner count therefore covers only this round.
                case REFLASH_START: {
                    refresh();
                    deviceMap.clear();
                    mHandler.sendEmptyMessage(RADARDING_START);
                    lv_device_info.onRefreshComplete();
                }
                break;
                case NOTHING_SHOW:
                    if (ll_nothing != null) {
                        ll_nothing.setVisibility(View.VISIBLE);
                    }
                    break;
                case NOTHING_HIDE:
                    if (ll_nothing != null) {
                        ll_nothing.setVisibility(View.GONE);
                    }
                    break;
                // Decides the empty-state view from the current FList size: it is visible when the
                // list has no devices and gone otherwise.
                case NOTHING_CONTROL:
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
                // The banner text formats the number of collected finds into
                // R.string.discover_device, for example 2 when deviceMap holds two DIDs.
                case DISCOVER_DEVICE_SHOW: {
                    if (ll_discover_device != null) {
                        ll_discover_device.setVisibility(View.VISIBLE);
                        tv_discover_device.setText(activity.getString(R.string.discover_device, deviceMap.size()));
                    }
                }
                break;
                case DISCOVER_DEVICE_HIDE: {
                    if (ll_discover_device != null) {
                        ll_discover_device.setVisibility(View.GONE);
                    }
                }
                break;
                // Only ends the refresh animation.
                case TIMEOUT_SHOWDIALOG:
                    lv_device_info.onRefreshComplete();
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });
    boolean isFirstRefresh = true;
    /**
     * Time of the last manual or pull refresh. Both paths start a new one only when at least 3000
     * ms have passed since this value.
     */
    private long timeLastOperate;
    /**
     * Last SSID read from the Wi-Fi connection. It is updated in setUpView, initTask and refresh,
     * and the handler and receiver use it to decide whether devices are in AP mode.
     */
    private String ssid;

    /**
     * Must run before any refresh or search. It registers the receiver, sets wifiManager and host
     * through allowMulticast, and creates the adapter that the handler and receiver redraw.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void setUpView() {
        regFilter();
        host = allowMulticast();
        lv_device_info.setonRefreshListener(new MyListView.OnRefreshListener() {

            @Override
            public void onRefresh() {

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // The search is skipped when the last refresh was under 3000 ms ago.
                            // The pull still ends, because onPostExecute always completes the
                            // refresh animation.
                            if (System.currentTimeMillis() - timeLastOperate >= 3000) {
                                //刷新之后进行局域网内的搜索
                                initTask(getString(R.string.getting_update_later));
                                timeLastOperate = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        lv_device_info.onRefreshComplete();
                    }

                }.execute();

            }
        });
        // The adapter gets this fragment as well as the activity.
        deviceAdapter = new DeviceLocalAdapter(activity, this);
        lv_device_info.setAdapter(deviceAdapter);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ssid = wifiInfo.getSSID();
    }

    private void initTimerStatus() {
        m_timer_now = new Timer("refresh_device_status_check_local");
        m_timer_now.schedule(new TimerTask() {

            @Override
            public void run() {
                List<DeviceVO> list = flist.list();
                if (list.isEmpty()) {
                    return;
                }
                for (DeviceVO vo : list) {
                    try {
                        Thread.sleep(10);
                        DevicesManage.getInstance().checkNowStatus(vo.getDid());
                    } catch (Exception e) {
                    }
                }
            }
        }, 20 * 1000, 30 * 1000);
    }

    /**
     * Stops any running LAN search before showing the add menu. Request code 200 (device
     * selection) and 300 (sound-wave pairing) come back through onActivityResult; the LAN scan
     * screen returns no result. The dialog closes after any click that passes the double-click
     * guard.
     */
    private void initDeviceMenu() {
        ShakeManager.getInstance().stopShaking();
        dialogAdd = Utils.dialogAdd(activity, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                int id = v.getId();
                if (id == R.id.ll_add_device) {
                    startActivityForResult(new Intent(activity, DeviceSelectAddActivity.class), 200);
                } else if (id == R.id.ll_lan_scan) {
                    startActivity(new Intent(activity, DeviceLANScanActivity.class));
                } else if (id == R.id.ll_sound_wave) {
                    startActivityForResult(new Intent(activity, DeviceSoundAddActivity.class), 300);
                }
                dialogAdd.dismiss();
            }
        });
    }

    //本地前端刷新并初始化局域网内的摄像机
    public void initTask(String text) {
        // On an AP-device SSID it only searches, with refresh mode off, so the first camera found
        // is saved directly. With Wi-Fi off or on any other network it reloads the list and
        // searches in refresh mode, because REFLASH_START sends RADARDING_START itself.
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
            if (Utils.isAPDevice(ssid)) {
                isListRefresh = false;
            } else {
                isListRefresh = true;
                mHandler.sendEmptyMessage(REFLASH_START);
                return;
            }
            //向局域网内摄像机广播，并进行IP地址搜索
            mHandler.sendEmptyMessage(RADARDING_START);

        } else {
            isListRefresh = true;
            mHandler.sendEmptyMessage(REFLASH_START);
        }
    }

    /**
     * Computes the directed broadcast address of the Wi-Fi subnet and acquires the multicast lock.
     * It also assigns wifiManager, which every later Wi-Fi check depends on. If the address cannot
     * be built, null is returned.
     */
    private InetAddress allowMulticast() {
        wifiManager = (WifiManager) activity
                .getSystemService(Context.WIFI_SERVICE);
        if (multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock("multicast.test");
        }
        DhcpInfo info = wifiManager.getDhcpInfo();
        int broadcast = (info.ipAddress & info.netmask) | ~info.netmask;
        byte[] quads = new byte[4];
        // Reads the bytes lowest first to restore octet order: 0xFF01A8C0 gives C0, A8, 01, FF,
        // which is 192.168.1.255.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        // Acquiring the lock lets the Wi-Fi stack deliver the search replies sent to the broadcast
        // or multicast address, which it may otherwise filter out.
        multicastLock.acquire();
        InetAddress host = null;
        try {
            host = InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return host;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // A rapid second tap is ignored for every button.
        if (Utils.isFastDoubleClick()) {
            return;
        }

        int id = v.getId();
        if (id == R.id.right_operate) {
            initDeviceMenu();
        } else if (id == R.id.left_operate) {
            // Clears the activity's data before finishing it.
            activity.clearData();
            getActivity().finish();
        } else if (id == R.id.left_operate_refresh) {
            // Shares the 3000 ms throttle with pull-to-refresh. This button reloads from the
            // database only and starts no LAN search.
            if (System.currentTimeMillis() - timeLastOperate >= 3000) {
                refresh();
                timeLastOperate = System.currentTimeMillis();
            }
        } else if (id == R.id.right_cut_operate) {
        } else if (id == R.id.ll_discover_device) {
            // Hands the collected finds to the DID list screen as a serialized ArrayList copy of
            // deviceMap's values.
            Intent intent = new Intent(activity, DeviceListDIDActivity.class);
            List<DeviceVO> deviceList = new ArrayList<>(deviceMap.values());
            intent.putExtra("deviceList", (Serializable) deviceList);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * While this is the active tab (index 0) and setUpView has run, each resume hides the banner
     * and does a full reload and search. The exception is right after onActivityResult set
     * isReflash; that resume is skipped once and the flag is cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity.currentIndex == 0 && deviceAdapter != null) {
            if (isReflash) {
                isReflash = false;
            } else {
                mHandler.sendEmptyMessage(DISCOVER_DEVICE_HIDE);
                isListRefresh = true;
                mHandler.sendEmptyMessage(REFLASH_START);
            }
        }
    }

    /**
     * Posts the decision through the handler, so the empty-state view is chosen from the list size
     * at the time the message runs.
     */
    private void showNothing() {
        mHandler.sendEmptyMessage(NOTHING_CONTROL);
    }

    /**
     * Tears down everything the fragment started: the receiver if registered, the status timer,
     * the LAN search and the multicast lock.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiver);
        }

        if (m_timer_now != null) {
            m_timer_now.cancel();
            m_timer_now = null;
        }
        ShakeManager.getInstance().stopShaking();
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    /**
     * True while the receiver is registered. regFilter sets it itself, and the unregister paths
     * clear it before unregistering.
     */
    boolean isRegFilter = false;

    /**
     * Subscribes to the device event actions handled in receiver.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE_NOW");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_SNAPSHOT");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Cameras found in the last search in refresh mode that are not in the local list, keyed by
     * the DID as received. It is cleared on REFLASH_START and read for the banner count and the
     * DID list screen.
     */
    private Map<String, DeviceVO> deviceMap = new HashMap<>();
    // The broadcast receiver to receive the data.
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Events can arrive before initView has set flist, and they are ignored until then.
            // Every branch that reads a DID acts only on devices present in the local list.
            if (flist == null) {
                return;
            }
            if (intent.getAction().equals("com.welteren.gcd10000.TOO_MANY_CLIENT")) {
                String did = intent.getStringExtra("DID");
                // Marks that the device reported too many clients and redraws.
                if (flist.isLocalDevice(did)) {
                    flist.setTooMany(did, true);
                    deviceAdapter.update();
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_AUTH")) {
                String did = intent.getStringExtra("DID");
                if (flist.isLocalDevice(did)) {
                    String strAuth = intent.getStringExtra("result");
                    // validPwd becomes 1 for any result other than "ok" and 2 for "ok". refresh()
                    // resets it to 0, so 0 means no answer yet.
                    if (!"ok".equals(strAuth)) {
                        flist.setValidPwd(did, 1);
                    } else {
                        flist.setValidPwd(did, 2);
                        // Devices of channel type N or D only get a capability request. All others
                        // get a one-time clock read and a device-info request.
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
                    deviceAdapter.update();
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.GET_DEVICES_STATE")) {
                String did = intent.getStringExtra("DID");
                int status = intent.getIntExtra("status", 0);
                if (flist.isLocalDevice(did)) {
                    flist.setState(did, status);
                    // Status 1 re-runs verification with the saved user and password, or an empty
                    // password. A failed verification overrides the state to 2 and disconnects the
                    // device. The adapter redraws on that failure or for any status other than 1;
                    // a passed verification leaves the list as it is.
                    if (1 == status) {
                        DeviceVO vo = flist.getDeviceVOById(did);
                        if (Utils.isAPDevice(ssid)) {
                            vo.setIsAP(true);
                        } else {
                            vo.setIsAP(false);
                        }
                        Boolean verif = DevicesManage.getInstance().verification(vo.getDid(), vo.getUsername(), Tools.isEmpty(vo.getPassword()) ? "" : vo.getPassword());
                        if (!verif) {
                            flist.setState(did, 2);
                            DevicesManage.getInstance().disconnectDevice(did);
                            deviceAdapter.update();
                        }
                    } else {
                        deviceAdapter.update();
                    }
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.GET_DEVICES_STATE_NOW")) {
                // Handled exactly like GET_DEVICES_STATE.
                String did = intent.getStringExtra("DID");
                int status = intent.getIntExtra("status", 0);
                if (flist.isLocalDevice(did)) {
                    flist.setState(did, status);
                    if (1 == status) {
                        DeviceVO vo = flist.getDeviceVOById(did);
                        if (Utils.isAPDevice(ssid)) {
                            vo.setIsAP(true);
                        } else {
                            vo.setIsAP(false);
                        }
                        Boolean verif = DevicesManage.getInstance().verification(vo.getDid(), vo.getUsername(), Tools.isEmpty(vo.getPassword()) ? "" : vo.getPassword());
                        if (!verif) {
                            flist.setState(did, 2);
                            DevicesManage.getInstance().disconnectDevice(did);
                            deviceAdapter.update();
                        }
                    } else {
                        deviceAdapter.update();
                    }
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_GET_DEVICETIME")) {
                String did = intent.getStringExtra("DID");
                if (flist.isLocalDevice(did)) {
                    String result = intent.getStringExtra("result");
                    if ("ok".equals(result)) {
                        Calendar calendar = (Calendar) intent.getSerializableExtra("time");
                        if (calendar != null) {
                            long deviceTime = calendar.getTimeInMillis();
                            long nowTime = System.currentTimeMillis();
                            long result2 = Math.abs(nowTime - deviceTime);
                            // The device clock is reset to the phone's time only if they differ by
                            // more than one day, 86,400,000 ms. For example, a device 30 hours
                            // behind differs by 108,000,000 ms and is reset, while one 2 hours off
                            // is left alone.
                            if (result2 > 1 * 24 * 60 * 60 * 1000) {
                                DevicesManage.getInstance().setDeviceSysTime(did, Calendar.getInstance());
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICEINFO")) {
                String did = intent.getStringExtra("DID");
                if (flist.isLocalDevice(did)) {
                    String devType = intent.getStringExtra("dev_type");
                    DeviceVO device = flist.getDeviceVOById(did);
                    device.setDevType(devType);
                    flist.updateData(device);
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                String did = intent.getStringExtra("DID");
                if (flist.isLocalDevice(did)) {
                    final String sd = intent.getStringExtra("sd"); // 设备是否有SD卡?
                    // An sd value of "no" sets playback to true; anything else, including a
                    // missing value, sets it to false.
                    if ("no".equals(sd)) {
                        flist.setPlayback(did, true);
                    } else {
                        flist.setPlayback(did, false);
                    }
                    String maskRealstream = intent.getStringExtra("support_mask_for_realstream");//是否支持遮罩(预览界面 的遮罩)
                    // Only an exact "yes" turns the mask option on; a missing or other value turns
                    // it off.
                    if (maskRealstream != null && "yes".equals(maskRealstream)) {
                        flist.setOpenMask(did, true);
                    } else {
                        flist.setOpenMask(did, false);
                    }
                }
            } else if (intent.getAction().equals("com.welteren.gcd10000.RET_SNAPSHOT")) {
                String result = intent.getStringExtra("result");
                // A snapshot result of "0" triggers a redraw. No DID check is made, so any
                // device's snapshot does this.
                if ("0".equals(result)) {
                    deviceAdapter.update();
                }
            }
        }
    };

    /**
     * Asks for confirmation first. On OK the device is disconnected, its row is deleted by DID, it
     * is removed from FList at the given adapter position, and the empty state is rechecked. Any
     * button that passes the double-click guard closes the dialog.
     */
    @SuppressLint("HandlerLeak")
    public void deleteDevice(final DeviceVO deviceVO, final int position) {
        alertDialog = Utils.dialog(activity,
                activity.getString(R.string.alert_info),
                getString(R.string.delete_device_ok), false,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (Utils.isFastDoubleClick()) {
                            return;
                        }

                        if (v.getId() == R.id.btn_ok) {
                            DevicesManage.getInstance().disconnectDevice(deviceVO.getDid());
                            // The DB delete matches on the DID, so a VO with only the id "-1" and
                            // the DID is enough.
                            DeviceVO vo = new DeviceVO("-1", deviceVO.getDid());
                            DBManager.deleteDevices(activity, vo);
                            flist.delete(deviceVO, position);
                            deviceAdapter.update();
                            showNothing();

                        }
                        alertDialog.dismiss();

                    }
                });

    }

    AlertDialog alertDialog;

    /**
     * Rebuilds the list from the database. wifiManager must already be set, since it is read
     * without a null check.
     */
    @SuppressLint("HandlerLeak")
    public void refresh() {
        int APNType = HttpOperate.getAPNType(activity);
        // No network connection only shows a toast; the reload still goes ahead.
        if (APNType == -1) {
            Toast.makeShort(activity, getString(R.string.server_data_exception));
        }
        boolean flag = false;
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
            if (Utils.isAPDevice(ssid)) {
                flag = true;
            }
        }
        // A probe with id "-1" and a null DID is passed as the query to load the saved devices.
        List<DeviceVO> devices = DBManager.findDevices(activity, new DeviceVO("-1", null));
        if (ll_nothing != null) {
            mHandler.sendEmptyMessage(NOTHING_HIDE);
        }
        if (!devices.isEmpty()) {
            for (DeviceVO vo : devices) {
                // Every device gets the same AP flag from the current SSID and starts offline, not
                // too-many and with validPwd 0. The receiver then fills in the real states from
                // the status and auth events that follow.
                vo.setIsAP(flag);
                vo.setIsOnline(0);
                vo.setTooMany(false);
                vo.setValidPwd(0);
                flist.put(vo);
            }
            showNothing();
            deviceAdapter.update();
            // Called after the redraw, so the list shows the reset states until new status events
            // arrive.
            flist.updateOnlineState();
        } else {
            // With nothing saved, the list is cleared and the empty view shown. This happens only
            // after initView has found ll_nothing.
            if (ll_nothing != null) {
                mHandler.sendEmptyMessage(NOTHING_SHOW);
                flist.clear();
                deviceAdapter.update();
            }
        }
    }

    public void refreshView() {
        if (deviceAdapter != null) {
            deviceAdapter.update();
        }
    }

    /**
     * Puts every entry of the given map into FList, turning a null password into an empty string.
     * An empty map leaves the list as it is.
     */
    public void addLocalhostDevice(Map<String, DeviceVO> deviceMap) {
        if (deviceMap.isEmpty()) {
            return;
        }
        Set<Entry<String, DeviceVO>> entrySet = deviceMap.entrySet();
        Iterator<Entry<String, DeviceVO>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Entry<String, DeviceVO> entry = iterator.next();
            DeviceVO value = entry.getValue();
            if (value.getPassword() == null) {
                value.setPassword("");
            }
            flist.put(value);
        }
    }

    /**
     * True while reloading, when search results only feed the banner through deviceMap. False on
     * an AP-device network, where the first result is saved directly. Message 17 also sets it back
     * to false.
     */
    private boolean isListRefresh = false;
    /**
     * One-shot flag set by onActivityResult so the next onResume skips its reload.
     */
    private boolean isReflash = false;

    /**
     * Android delivers results before the fragment resumes, so a branch here can affect the
     * onResume that follows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from device selection (request 200), or any result code 302 or 1, does a full
        // reload and search in refresh mode.
        if (requestCode == 200 || resultCode == 302 || resultCode == 1) {
            if (mHandler != null) {
                isListRefresh = true;
            }
            mHandler.sendEmptyMessage(REFLASH_START);
        } else if (requestCode == 3 || data == null) {
            refreshView();
            isReflash = true;
        }
    }
}
