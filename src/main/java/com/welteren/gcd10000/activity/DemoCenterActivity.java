/*
 * Lists the demo devices fetched from the server and tracks each one's online, authentication and
 * capability state. onCreate shows a loading dialog, builds the handler, binds the adapter to the
 * shared list and registers the broadcast receiver. Each onResume after that requests the device
 * list over HTTP. The handler rebuilds the list and the did-to-position map, then a background
 * thread asks DevicesManage to check each device. Broadcasts find their row through the map; a
 * device that is online is verified, and a passed check leads to a capability query. onDestroy
 * unregisters the receiver and disconnects every listed device.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.DeviceDemoAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述:体验馆
 */
public class DemoCenterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DemoCenterActivity.class.getSimpleName();
    private Context mcontext;
    private ListView lv_device_info;

    private ProgressDialog pd;
    /**
     * Set in initView and cleared when the dialog is dismissed, so only the first reply closes pd
     * and later reloads on resume show no dialog.
     */
    private boolean progressShow = false;

    private Handler mhandler;
    private DeviceDemoAdapter demoAdapter;
    private List<DeviceVO> list = new ArrayList<>();
    /**
     * Maps each device's did to its index in list, so broadcasts that carry only a DID can find
     * their row; both are cleared and refilled together on each successful response.
     */
    private Map<String, Integer> map = new HashMap<>();
    private boolean isFirstOperate = false;// 是不是第一次操作（是否处于可视界面）
    /**
     * Set by regFilter and cleared in onDestroy before unregistering, because unregistering a
     * receiver that is not registered throws.
     */
    boolean isRegFilter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_center);
        mcontext = this;
        initTitleView();
        tv_page_title.setText(getString(R.string.demo_center));
        hideRightOperate();

        initView();
        initHandler();
        setUpView();
    }

    /**
     * 初始化一些数据
     */
    private void initData() {
        // The URL is the fixed endpoint path with the app key appended as the last path segment;
        // the reply is delivered to mhandler.
        StringBuffer url = new StringBuffer();
        url.append("http://erp.example:8080/p6s/api/mgr/demo/findDemo");
        url.append("/").append(ErpConstants.WELTEREN_APPKEY);
        HttpOperate.request(mhandler, url.toString(), 1, null);
    }


    @SuppressLint("HandlerLeak")
    private void initHandler() {
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }

                // A what of -1 marks a failed request; any other value has its obj read as a JSON
                // body.
                if (msg.what == -1) {
                    Toast.makeShort(mcontext, getString(R.string.server_data_exception));
                } else {
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        String code = json.getString("code");
                        String data = json.getString("data");
                        // A code of "1" is the error reply: only a data value of "1" shows the
                        // parameter toast, and other data values are ignored. Any other code is
                        // treated as success, with data holding an array.
                        if ("1".equals(code)) {
                            if ("1".equals(data)) {
                                //error
                                Toast.makeShort(mcontext, getString(R.string.param_error));
                            }
                        } else {
                            // The list and the map are rebuilt from scratch, so positions stay in
                            // step with the new array.
                            list.clear();
                            map.clear();
                            JSONArray array = json.getJSONArray("data");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    String sn = obj.getString("sn");
                                    String did = obj.getString("did");
                                    String username = obj.getString("username");
                                    String pwd = obj.getString("pwd");
                                    String alias = obj.getString("alias");
                                    String call = obj.getString("callCount");
                                    int count = 0;
                                    // An empty callCount counts as 0; otherwise it is parsed, so
                                    // "5" gives 5. A non-numeric value throws into the outer
                                    // catch, which stops the loop with the list only partly
                                    // filled.
                                    if (!Tools.isEmpty(call)) {
                                        count = Integer.parseInt(call);
                                    }
                                    // Entries without a did are skipped, so map indexes follow the
                                    // list, not the array. For example, with three entries where
                                    // the second has an empty did, the first did maps to 0 and the
                                    // third to 1.
                                    if (!Tools.isEmpty(did)) {
                                        DeviceVO vo = new DeviceVO(sn, did, alias, username, pwd, count);
                                        list.add(vo);
                                        map.put(did, list.size() - 1);
                                    }
                                }
                                demoAdapter.update(list);
                                // The thread works on a copy, so a later response that clears list
                                // does not disturb its iteration.
                                final List<DeviceVO> snapshot = new ArrayList<>(list);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (DeviceVO vo : snapshot) {
                                            try {
                                                // Status checks are spaced 20 ms apart; a failure on
                                                // one device is logged and the loop moves on to the
                                                // next.
                                                Thread.sleep(20);
                                                DevicesManage.getInstance().checkStatus(vo.getDid());
                                            } catch (Exception e) {
                                                Log.e(TAG, e.toString(), e);
                                            }
                                        }
                                    }
                                }).start();
                            } else {
                                Toast.makeShort(mcontext, getString(R.string.no_find_device_data));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            }
        };
    }

    @SuppressLint("NewApi")
    private void initView() {
        lv_device_info = (ListView) findViewById(R.id.lv_device_info);

        progressShow = true;
        // The dialog shown here stays up until the first handler message arrives.
        pd = Utils.loading(mcontext, getString(R.string.data_loading));

        right_cut_operate.setOnClickListener(this);

    }

    private void setUpView() {
        demoAdapter = new DeviceDemoAdapter(this, list);
        lv_device_info.setAdapter(demoAdapter);
        regFilter();
        isFirstOperate = true;
    }


    @Override
    public void onClick(View v) {
        // Utils.isFastDoubleClick filters out rapid repeat clicks before the switch on the view
        // id.
        if (!Utils.isFastDoubleClick()) {
            switch (v.getId()) {
                default:
                    break;
            }

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(isRegFilter){
            isRegFilter = false;
            unregisterReceiver(receiver);
        }
        // The list is copied before leaving the UI thread. With no devices the thread returns
        // without calling DevicesManage; otherwise all dids are disconnected in one call.
        final List<DeviceVO> snapshot = new ArrayList<>(list);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (snapshot.size() <= 0) {
                    return;
                }

                List<String> didList = new ArrayList<>();
                for (DeviceVO device : snapshot) {
                    String did = device.getDid();
                    didList.add(did);
                }
                DevicesManage.getInstance().disconnectDevice(didList.toArray(new String[0]));
            }
        }).start();
    }


    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.TOO_MANY_CLIENT".equals(action)) {
                String DID = intent.getStringExtra("DID");
                // Each branch ignores a DID that is absent from map, so broadcasts for devices not
                // in the current load change nothing.
                Integer position = map.get(DID);
                if (position != null) {
                    DeviceVO vo = list.get(position);
                    vo.setTooMany(true);
                    list.set(position, vo);
                    demoAdapter.update(list);
                }
            } else if ("com.welteren.gcd10000.RET_AUTH".equals(action)) {
                String result = intent.getStringExtra("result");
                String DID = intent.getStringExtra("DID");
                Integer position = map.get(DID);
                if (position != null) {
                    // validPwd becomes 2 on the result "ok" and 1 on anything else, including a
                    // missing result; only a successful check goes on to request device
                    // capabilities.
                    list.get(position).setValidPwd("ok".equals(result) ? 2 : 1);
                    if ("ok".equals(result)) {
                        DevicesManage.getInstance().getDeviceCap(DID);
                    }
                }
            }
            /**
             * ------------------------------------ 检查远程状态 ----------------------------------------
             */
            else if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
                String DID = intent.getStringExtra("DID");
                // status defaults to 0 when the extra is missing; only a status of 1 starts
                // verification with the stored username and password.
                int status = intent.getIntExtra("status", 0);
                Integer position = map.get(DID);
                if (position != null) {
                    DeviceVO vo = list.get(position);
                    vo.setIsOnline(status);
                    if (status == 1) {
                        // 鉴权后获取设备的能力
                        DevicesManage.getInstance().verification(DID, vo.getUsername(), vo.getPassword());
                    }
                    demoAdapter.update(list);
                }
            }

            /**
             * ---------------------------------------设备能力 ---------------------------------------------
             */
            else if (intent.getAction().equals("com.welteren.gcd10000.RET_DEVICECAP")) {
                String did = intent.getStringExtra("DID");
                String maskRealstream = intent.getStringExtra("support_mask_for_realstream");
                Integer position = map.get(did);
                if (position != null) {
                    DeviceVO vo = list.get(position);
                    // The realstream mask flag is true only for the exact string "yes"; null or
                    // any other value sets it to false.
                    if (maskRealstream != null && "yes".equals(maskRealstream)) {
                        vo.setIsOpenMask(true);
                    } else {
                        vo.setIsOpenMask(false);
                    }
                }
            }
        }
    };

    /**
     * Registers one receiver for all four device actions. The flag is set first, so onDestroy
     * knows to unregister it.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isFirstOperate only becomes true at the end of setUpView. The first load therefore runs
        // on the resume that follows onCreate, and the device list is reloaded on every later
        // resume.
        if (isFirstOperate) {
            initData();
        }

    }

}
