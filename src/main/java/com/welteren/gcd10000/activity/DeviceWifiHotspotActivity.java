/*
 * Lists nearby Wi-Fi hotspots that Utils.isAPDevice accepts and lets the user join one. Startup
 * shows a loading dialog and polls every second until the phone has a Wi-Fi connection. A search
 * then runs through mHandler on the main thread, adding each match to list and to resultMap under
 * its upper-cased SSID, while a 10 s timer ends the search window. Picking an entry and confirming
 * writes a network configuration with an empty password on a worker thread, reconnects, and opens
 * DeviceWifiActivity for a result. The refresh button repeats the whole cycle, at most once every
 * 5 s.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.WifiHotspotAdapter;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceWifiHotspotActivity extends BaseActivity implements OnItemClickListener, OnClickListener {

    private static final String TAG = DeviceWifiHotspotActivity.class.getSimpleName();

    private Context context;
    private TextView tv_wifi_hotspot_line;
    private WifiAdmin wifiAdmin;
    private WifiHotspotAdapter wifiHotspotAdapter;
    private TextView tv_wifi_hotspot; // 正在搜索热点
    private ListView lv_wifi_hotspot;
    /**
     * Scan result for the chosen hotspot, looked up in resultMap by the upper-cased name;
     * addWifiConfig reads its original SSID.
     */
    private ScanResult scanResult;
    private String searchResult; // 选中的热点名称
    /**
     * Gates SEARCHED_DEVICE_HOTSPOT messages: set true once Wi-Fi is connected and false by the 10
     * s timeout, so matches reported outside that window are dropped.
     */
    private boolean isRadaring = false;
    /**
     * Maps an upper-cased SSID to its scan result; a repeated SSID overwrites its entry, and
     * refresh does not clear the map.
     */
    private Map<String, ScanResult> resultMap = new HashMap<String, ScanResult>();
    /**
     * Upper-cased SSIDs in the order found; the same list object backs the adapter and is passed
     * to update.
     */
    private List<String> list = new ArrayList<String>();
    private ProgressDialog pd;
    private Timer timer;
    /**
     * Set by each getWifiInfo call; the connection check in the poll timer requires it.
     */
    private boolean isProgressShow = false;
    /**
     * Time of the first poll tick, or 0 when unset; the 8 s not-connected timeout is measured from
     * it.
     */
    private long loadTimeOut = 0;
    private static final int RADARDING_START = 1;
    private static final int TIMEOUT_SHOWDIALOG = 2;
    private static final int SEARCHED_DEVICE_HOTSPOT = 3;
    /**
     * Confirmation dialog created by wifiNext; its own click listener dismisses it.
     */
    AlertDialog dialog;

    Timer mTimer;
    Timer timeOutTimer;// 超时处理

    /**
     * Created in a field initializer, so it runs on the main thread; timer and worker threads post
     * here to touch views and the list.
     */
    private Handler mHandler = new Handler(new Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case RADARDING_START:
                    DeviceWifiHotspotActivity.this.startSearch();
                    break;
                case TIMEOUT_SHOWDIALOG:
                    viewDialog();
                    break;
                case SEARCHED_DEVICE_HOTSPOT:
                    // Only a non-empty SSID arriving while the search window is open reaches the
                    // list; the first hit hides the searching label.
                    if (isRadaring && !Tools.isEmpty(msg.obj)) {
                        hideSearch();
                        String result = msg.obj.toString();
                        list.add(result);
                        wifiHotspotAdapter.update(list);
                        Log.i(TAG, "search-result:" + searchResult);
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifi_hotspot);
        context = this;
        initTitleView();// 初始化标题
        tv_page_title.setText(getString(R.string.wifi_hotspot_search));
        // The title bar's right button acts as refresh and is handled in onClick.
        this.modifyRightImage(R.drawable.tab_refresh_press);
        right_operate.setVisibility(View.VISIBLE);
        right_operate.setOnClickListener(this);
        initView();
        setUpView();
    }

    private void initView() {
        tv_wifi_hotspot = (TextView) findViewById(R.id.tv_wifi_hotspot);
        lv_wifi_hotspot = (ListView) findViewById(R.id.lv_wifi_hotspot);
        tv_wifi_hotspot_line = (TextView) findViewById(R.id.tv_wifi_hotspot_line);
        lv_wifi_hotspot.setOnItemClickListener(this);
    }

    private void setUpView() {

        // A scan is requested right away, before the first poll tick finds Wi-Fi connected and the
        // search starts.
        wifiAdmin = new WifiAdmin(context);
        wifiAdmin.startScan();
        showSearch();
        wifiHotspotAdapter = new WifiHotspotAdapter(this, list);
        lv_wifi_hotspot.setAdapter(wifiHotspotAdapter);
        getWifiInfo();// 加载等待框
    }

    private void showSearch() {
        tv_wifi_hotspot.setVisibility(View.VISIBLE);
        tv_wifi_hotspot_line.setVisibility(View.VISIBLE);
    }

    private void hideSearch() {
        tv_wifi_hotspot.setVisibility(View.GONE);
        tv_wifi_hotspot_line.setVisibility(View.GONE);
    }

    // 加载设备wifi信息
    private void getWifiInfo() {
        pd = Utils.loading(context, getString(R.string.loading));
        isProgressShow = true;
        // A cancelled java.util.Timer cannot be scheduled again, so each call replaces it with a
        // new one.
        if (null != timer) {
            timer.cancel();
        }
        timer = new Timer("delay_loading_timer");
        // First tick after 2 s, then every 1 s, on the timer's own thread.
        timer.schedule(new TimerTask() {

            @SuppressWarnings("deprecation")
            @Override
            public void run() {

                long currentTime = System.currentTimeMillis();
                if (loadTimeOut == 0) {
                    loadTimeOut = currentTime;
                }
                // Skipped after a manual refresh. Trace: the first tick at t0 sets loadTimeOut to
                // t0; ticks follow at t0 + 1000·k, and 8000 is not > 8000, so this fires on the
                // ninth tick after the first, about 11 s after the dialog appears.
                if (!isLocalOperate && currentTime - loadTimeOut > 8 * 1000) {
                    pd.dismiss();
                    timer.cancel();
                    loadTimeOut = 0;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeShort(context, context.getString(R.string.wifi_not_connect));
                        }
                    });

                }

                // isProgressShow is never cleared here, so polling stops at the first tick that
                // sees Wi-Fi connected; that tick arms the 10 s timeout, posts the search and
                // opens the isRadaring window.
                if (isWifiConnected(context) && isProgressShow) {
                    pd.dismiss();
                    timer.cancel();
                    startTimeOut();
                    isRadaring = true; // 将指标器置为true

                }

            }
        }, 2000, 1000);
    }

    private boolean isLocalOperate = false;

    /**
     * Asks ConnectivityManager, through the deprecated per-type lookup, for the Wi-Fi network's
     * state; true only when that network is connected.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Fast repeat taps are ignored; position indexes list, the same data the adapter shows.
        if (!Utils.isFastDoubleClick()) {
            searchResult = list.get(position); // 记录扫描到的wifi热点的名称
            scanResult = resultMap.get(searchResult); // 从Map中取出对应的扫描结果
            wifiNext();
        }
    }

    private void wifiNext() {
        if (null == searchResult) {
            Toast.makeShort(this, R.string.wifi_hotspot_not_exsit);
            return;
        }

        // Any button click that is not a fast repeat dismisses the dialog; only btn_ok goes on to
        // write the configuration.
        dialog = Utils.dialog(this, getString(R.string.alert_info), getString(R.string.wifi_modify_net_warning),
                false, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!Utils.isFastDoubleClick()) {
                            switch (v.getId()) {
                                case R.id.btn_ok:
                                    addWifiConfig();
                                    break;
                            }
                            dialog.dismiss();
                        }
                    }
                });
    }

    private void addWifiConfig() {
        // The WifiManager calls and the activity start run off the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                WifiConfiguration configuration = wifiAdmin.isExsits(scanResult.SSID);
                if (null != configuration) {
                    // Bit 0 of allowedKeyManagement is WifiConfiguration.KeyMgmt.NONE. A saved
                    // entry without it is removed and replaced by one built from the scan result
                    // with an empty password; a saved entry with it is only enabled, and the true
                    // argument disables other networks.
                    if (!configuration.allowedKeyManagement.get(0)) {
                        wifiAdmin.getWifiManager().disableNetwork(configuration.networkId);
                        wifiAdmin.getWifiManager().removeNetwork(configuration.networkId);

                        int encryption = wifiAdmin.getEncryptionMethod(scanResult);
                        WifiConfiguration wifiConfig = wifiAdmin.createWifiInfo(scanResult.SSID, "", encryption);
                        wifiAdmin.addNetwork(wifiConfig);

                    } else {
                        wifiAdmin.getWifiManager().enableNetwork(configuration.networkId, true);
                    }

                    // Persist the changed network list and request a reconnect so the phone moves
                    // to the chosen hotspot.
                    wifiAdmin.getWifiManager().saveConfiguration();
                    wifiAdmin.getWifiManager().reconnect();

                } else {
                    int encryption = wifiAdmin.getEncryptionMethod(scanResult);
                    WifiConfiguration wifiConfig = wifiAdmin.createWifiInfo(scanResult.SSID, "", encryption);
                    wifiAdmin.addNetwork(wifiConfig);

                    wifiAdmin.getWifiManager().saveConfiguration();
                    wifiAdmin.getWifiManager().reconnect();
                }
                // The upper-cased name is passed on, while the configuration used the scan's
                // original SSID; onActivityResult handles what comes back.
                Intent intent = new Intent(context, DeviceWifiActivity.class);
                intent.putExtra("searchResult", searchResult);
                startActivityForResult(intent, 1);
            }
        }).start();
    }

    /**
     * One-shot timer armed when the search starts; after 10 s it ends the search through
     * viewDialog, but only if no hotspot has been picked yet.
     */
    public void excuteTimeOutTimer() {
        timeOutTimer = new Timer();
        TimerTask mTask = new TimerTask() {

            @Override
            public void run() {
                if (Tools.isEmpty(searchResult)) { // 说明尚未选择wifi热点
                    Message message = new Message();
                    message.what = TIMEOUT_SHOWDIALOG;
                    mHandler.sendMessage(message);
                }
            }
        };
        timeOutTimer.schedule(mTask, 10000);
    }

    // 开始搜索wifi热点
    @SuppressLint("DefaultLocale")
    public void startSearch() {
        try {

            wifiAdmin.startScan();
            List<ScanResult> wifiList = wifiAdmin.getWifiList();
            for (ScanResult scan : wifiList) {
                if (!Tools.isEmpty(scan)) {
                    // Upper-casing makes the map key and the list entry identical, e.g. a scan
                    // SSID dev-01 is stored and shown as DEV-01.
                    String sSID = scan.SSID.toUpperCase(); // 获取热点名称，并将字母都大写
                    if (Utils.isAPDevice(sSID)) { // 如果是指定的wifi热点
                        resultMap.put(sSID, scan);
                        Message result = new Message();
                        result.what = SEARCHED_DEVICE_HOTSPOT;
                        result.obj = sSID;
                        mHandler.sendMessage(result);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    // 开始超时处理
    public void startTimeOut() {
        // The timeout is armed before the search message is posted, so the 10 s window covers the
        // search.
        excuteTimeOutTimer();

        new Thread() {

            @Override
            public void run() {
                Message msg = new Message();
                // The handler runs startSearch on the main thread.
                msg.what = RADARDING_START;
                mHandler.sendMessage(msg);

            }

        }.start();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the screen cancels the 10 s timeout; the poll timer is cancelled only in
        // onDestroy.
        stopTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != timer) {
            timer.cancel();
        }
    }

    private void stopTimer() {
        if (null != mTimer) {
            mTimer.cancel();
        }
        if (null != timeOutTimer) {
            timeOutTimer.cancel();
        }
    }

    /**
     * Closes the search window so later matches are dropped; if nothing was found, the searching
     * label is shown again with a no-hotspot message.
     */
    private void viewDialog() {

        isRadaring = false;
        stopTimer();
        if (list.size() <= 0) {
            showSearch();
            tv_wifi_hotspot.setText(getString(R.string.wifi_hotspot_not_exsit));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 with data carries an Intent that is started next, and this screen closes;
        // anything else goes to the base class.
        if (resultCode == 1 && null != data) {
            startActivity(data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Time of the last accepted refresh; the initial 0 lets the first click through.
     */
    private long currentTime = 0;

    @Override
    public void onClick(View v) {
        if (!Utils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.right_operate: {
                    // Refresh is throttled: a click 3 s after the last accepted one is ignored,
                    // one 5 s or more after it runs. Setting isLocalOperate turns off the 8 s
                    // not-connected toast for this and every later poll.
                    if (System.currentTimeMillis() - currentTime >= 5000) {
                        isLocalOperate = true;
                        tv_wifi_hotspot.setText(getString(R.string.wifi_searching));
                        list.clear();
                        wifiHotspotAdapter.update(list);
                        showSearch();
                        getWifiInfo();
                        currentTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }

}
