/*
 * Shows and edits a device's network settings. On setup it registers a broadcast receiver and then
 * starts a one-second timer that sends the read request for the device whose id arrives in the
 * fragment arguments. A reply fills the form, and with no reply within about four seconds the page
 * closes. Submitting checks the form, builds a two-entry JSON array and sends it to the device.
 * Entering soft AP mode runs a similar countdown after the user confirms. Replies come through the
 * receiver, which stops the matching timer and closes the shared progress dialog.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.welteren.core.utils.FieldUtils;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * 设备设置-->设备的网络设置
 */
public class NetworkSetFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private Button btn_network_submit, btn_enter_soft_ap;
    private CheckBox cb_type_wire, cb_type_wireless, cb_dhcp_auto, cb_dhcp_manual;
    private EditText et_ip, et_subnet_mask, et_gw, et_dns1, et_dns2;
    private TextView tv_mac;
    private Context mcontext;
    /**
     * Set once the receiver is registered, so onDestroy unregisters it only when it was actually
     * registered.
     */
    private boolean isRegFilter = false;
    private NetworkVO network;
    /**
     * Last configuration list from the device; setNetCfg reads its second entry when it has more
     * than one.
     */
    private ArrayList<NetworkVO> list;
    private ProgressDialog pd;
    /**
     * Tells whether pd is on screen, so the receiver and both countdowns each dismiss it at most
     * once.
     */
    private boolean progressShow = false;
    private String DID;
    AlertDialog dialog;
    /**
     * timerOutThread drives the read request and load timeout; timerClose drives the soft AP
     * request. The receiver cancels each when its reply arrives.
     */
    private Timer timerOutThread, timerClose;

    /**
     * Handles the three reply actions; any registered action, RET_DEVICECAP included, first closes
     * a pending progress dialog.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }

            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {
                // A reply arrived, so stopping the countdown keeps the page from closing as
                // unsupported.
                if (timerOutThread != null)
                    timerOutThread.cancel();

                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Utils.errorMessage(mcontext, result);
                } else {
                    list = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                    // Each entry of type wireless overwrites network and refills the form, so the
                    // last one wins. A list with no wireless entry leaves the form unchanged.
                    for (NetworkVO n : list) {
                        String type = n.getType();
                        if ("wireless".equals(type)) {
                            network = n;
                            initNetwork(network);
                        }
                    }
                }
            } else if ("com.welteren.gcd10000.RET_SET_NETCFG".equals(action)) {
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Utils.errorMessage(mcontext, result);
                } else {
                    Toast.makeShort(mcontext, getString(R.string.network_param_success));
                }
            } else if ("com.welteren.gcd10000.RET_ENTER_AP_MODE".equals(action)) {
                // Stops the countdown in closeOperate, so a failed reply leaves the page open
                // instead of closing it after the timeout.
                if (timerClose != null)
                    timerClose.cancel();

                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_failed));
                } else {
                    Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_success));
                    // On success the page closes at once rather than waiting for the countdown.
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * Countdown values; each timer tick decrements them, and 5 marks the first tick, when the
     * request is sent.
     */
    private int longest = 5;
    private int longestClose = 5;

    /**
     * Shows the timeout toast; closeOperate posts to it when its countdown runs out without a
     * reply.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_network, container, false);
    }

    @Override
    protected void initView() {
        // The host activity serves as context for toasts, dialogs and receiver registration.
        // onDestroy unregisters through getActivity(), the same object.
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_network));
        cb_type_wire = (CheckBox) getView().findViewById(R.id.cb_type_wire);
        cb_type_wireless = (CheckBox) getView().findViewById(R.id.cb_type_wireless);
        cb_dhcp_auto = (CheckBox) getView().findViewById(R.id.cb_dhcp_auto);
        cb_dhcp_manual = (CheckBox) getView().findViewById(R.id.cb_dhcp_manual);
        et_ip = (EditText) getView().findViewById(R.id.et_ip);
        et_subnet_mask = (EditText) getView().findViewById(R.id.et_subnet_mask);
        et_gw = (EditText) getView().findViewById(R.id.et_gw);
        et_dns1 = (EditText) getView().findViewById(R.id.et_dns1);
        et_dns2 = (EditText) getView().findViewById(R.id.et_dns2);
        tv_mac = (TextView) getView().findViewById(R.id.tv_mac);
        btn_network_submit = (Button) getView().findViewById(R.id.btn_network_submit);
        btn_enter_soft_ap = (Button) getView().findViewById(R.id.btn_enter_soft_ap);

        btn_network_submit.setOnClickListener(this);
        btn_enter_soft_ap.setOnClickListener(this);
        cb_type_wire.setOnCheckedChangeListener(this);
        cb_type_wireless.setOnCheckedChangeListener(this);
        cb_dhcp_auto.setOnCheckedChangeListener(this);
        cb_dhcp_manual.setOnCheckedChangeListener(this);
    }

    @Override
    protected void setUpView() {
        // Registering before the timer starts means the read request, sent on the timer's first
        // tick at 0 ms, cannot reply before the receiver exists.
        regFilter();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        Bundle bundle = getArguments();
        // The device id must be present in the arguments; every request to DevicesManage uses it.
        DID = bundle.getString("DID");
        timeOutLoadOperate();
    }

    @Override
    public void onClick(View v) {
        // Ignores a second tap that comes too soon after the first, so a request is not sent
        // twice.
        if (Utils.isFastDoubleClick())
            return;

        int id = v.getId();
        if (id == R.id.btn_network_submit) {
            setNetCfg();
        } else if (id == R.id.btn_enter_soft_ap) {
            enterSoftAP();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Makes each pair (wire/wireless, DHCP auto/manual) act like radio buttons that may also
        // both be unchecked. Checking one box unchecks its partner. setChecked with the box's
        // current value does not fire the listener again, so the calls on the box itself cause no
        // loop.
        int id = buttonView.getId();
        if (isChecked) {
            if (id == R.id.cb_dhcp_auto) {
                cb_dhcp_auto.setChecked(isChecked);
                cb_dhcp_manual.setChecked(false);
            } else if (id == R.id.cb_dhcp_manual) {
                cb_dhcp_auto.setChecked(false);
                cb_dhcp_manual.setChecked(isChecked);
            } else if (id == R.id.cb_type_wire) {
                cb_type_wire.setChecked(isChecked);
                cb_type_wireless.setChecked(false);
            } else if (id == R.id.cb_type_wireless) {
                cb_type_wire.setChecked(false);
                cb_type_wireless.setChecked(isChecked);
            }

        } else {
            // Unchecking is allowed, so both boxes of a pair can end up clear; setNetCfg rejects
            // that state with a toast.
            if (id == R.id.cb_dhcp_auto) {
                cb_dhcp_auto.setChecked(isChecked);
            } else if (id == R.id.cb_dhcp_manual) {
                cb_dhcp_manual.setChecked(isChecked);
            } else if (id == R.id.cb_type_wire) {
                cb_type_wire.setChecked(isChecked);
            } else if (id == R.id.cb_type_wireless) {
                cb_type_wireless.setChecked(isChecked);
            }
        }
    }

    /**
     * Reads and checks the form. Network type and DHCP mode must each have a box checked, and all
     * five addresses must match the IPv4 pattern. IP and gateway must share a subnet. It then
     * shows the progress dialog and sends the array; the reply comes back as RET_SET_NETCFG.
     */
    private void setNetCfg() {
        boolean wire = cb_type_wire.isChecked();
        boolean wireless = cb_type_wireless.isChecked();
        String type = "";
        if (!wire && !wireless) {
            Toast.makeShort(mcontext, getString(R.string.network_type_valid));
            return;
        } else if (wire && !wireless) {
            type = "wire";
        } else if (!wire && wireless) {
            type = "wireless";
        }

        boolean auto = cb_dhcp_auto.isChecked();
        boolean manual = cb_dhcp_manual.isChecked();
        String dhcp = "";
        if (!auto && !manual) {
            Toast.makeShort(mcontext, getString(R.string.network_dhcp_valid));
            return;
        } else if (auto && !manual) {
            dhcp = "true";
        } else if (!auto && manual) {
            dhcp = "false";
        }

        String ip = et_ip.getText().toString();// 格式：**.**.**.**
        String netmask = et_subnet_mask.getText().toString();
        String gw = et_gw.getText().toString();
        String mac = tv_mac.getText().toString();
        String dns1 = et_dns1.getText().toString();// 格式：**.**.**.**
        String dns2 = et_dns2.getText().toString();// 格式：**.**.**.**

        String ipReg = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        boolean ipRegFlag = ValidateUtil.check(ipReg, ip);
        boolean netmaskRegFlag = ValidateUtil.check(ipReg, netmask);
        boolean gwRegFlag = ValidateUtil.check(ipReg, gw);
        boolean dns1RegFlag = ValidateUtil.check(ipReg, dns1);
        boolean dns2RegFlag = ValidateUtil.check(ipReg, dns2);

        if (!ipRegFlag || !netmaskRegFlag || !gwRegFlag || !dns1RegFlag || !dns2RegFlag) {
            Toast.makeShort(mcontext, getString(R.string.network_ip_format));
            return;
        }

        // IP 必须与网关处于同一网段
        long mask = ipToLong(netmask);
        if ((ipToLong(ip) & mask) != (ipToLong(gw) & mask)) {
            Toast.makeShort(mcontext, getString(R.string.network_ip_error));
            return;
        }

        // The receiver closes this dialog when the reply arrives; no timer covers this request.
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));

        // DHCP is stored as the text true or false, which initNetwork reads back with
        // Boolean.parseBoolean.
        network = new NetworkVO(type, dhcp, ip, netmask, gw, mac, dns1, dns2);
        Object o = FieldUtils.convertJsonByBean(network);
        JSONArray array = new JSONArray();
        array.put(o);
        // The array always holds two entries. The second is the device's second configuration when
        // more than one was received, otherwise a copy of the first.
        o = (list != null && list.size() > 1) ? FieldUtils.convertBeanKey(list.get(1)) : o;
        array.put(o);
        DevicesManage.getInstance().setNetcfg(DID, array.toString());
    }

    private static long ipToLong(String addr) {
        long value = 0;
        for (String part : addr.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    /**
     * Copies one configuration into the form. Any type other than wire selects wireless, and a
     * missing or non-true DHCP value selects manual.
     */
    private void initNetwork(NetworkVO network) {
        String type = network.getType();
        if ("wire".equals(type)) {
            cb_type_wire.setChecked(true);
            cb_type_wireless.setChecked(false);
        } else {
            cb_type_wireless.setChecked(true);
            cb_type_wire.setChecked(false);
        }

        String dhcp = network.getDhcp();
        if (!Tools.isEmpty(dhcp) && Boolean.parseBoolean(dhcp)) {
            cb_dhcp_auto.setChecked(true);
            cb_dhcp_manual.setChecked(false);
        } else {
            cb_dhcp_auto.setChecked(false);
            cb_dhcp_manual.setChecked(true);
        }

        et_ip.setText(network.getIp());
        et_subnet_mask.setText(network.getNetmask());
        et_gw.setText(network.getGw());
        tv_mac.setText(network.getMac());
        et_dns1.setText(network.getDns1());
        et_dns2.setText(network.getDns2());
    }

    /**
     * Listens for the device reply actions; the flag is set first so onDestroy will unregister.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_SET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
        // From API 33 a dynamic receiver must state whether it is exported; these replies are kept
        // to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks for confirmation first. Only the OK button starts the request, and any click closes the
     * dialog.
     */
    private void enterSoftAP() {
        dialog = Utils.dialog(mcontext, getString(R.string.set_soft_ap), getString(R.string.enter_confirm_soft_ap),
                false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isFastDoubleClick())
                            return;

                        if (v.getId() == R.id.btn_ok) {
                            progressShow = true;
                            pd = Utils.loading(mcontext, getString(R.string.loading));
                            closeOperate();
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Cancels both countdowns so no tick touches the activity after the fragment is gone, then
     * removes the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerOutThread != null)
            timerOutThread.cancel();
        if (timerClose != null)
            timerClose.cancel();
        if (isRegFilter)
            getActivity().unregisterReceiver(receiver);
    }

    private void timeOutLoadOperate() {
        timerOutThread = new Timer("time_out_load_operate");
        timerOutThread.schedule(new TimerTask() {
            @Override
            public void run() {
                // Post-decrement: the first tick sees 5 and sends the read request, leaving 4.
                if (longest-- == 5) {
                    // 查询网络设置
                    DevicesManage.getInstance().getNetcfg(DID);
                }

                // Reached on the fifth tick, about four seconds after start, as 4→3→2→1→0.
                // Reaching it means no read reply cancelled the timer. The reset to 5 allows a
                // later run to send the request again.
                if (longest == 0) {
                    longest = 5;
                    timerOutThread.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    Toast.makeShort(mcontext, getString(R.string.device_unsupport));// 设备不支持
                    getActivity().finish();
                }
            }
        }, 0, 1000);
    }

    /**
     * 请求设备进入AP模式，超时后关闭页面
     */
    private void closeOperate() {
        // Reset so a repeated confirmation sends the request again on its first tick.
        longestClose = 5;
        timerClose = new Timer("close_ap_mode_operate");
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first tick sends the AP mode request; later ticks only count down.
                if (longestClose-- == 5) {
                    DevicesManage.getInstance().enterAPMode(DID);
                }

                // After about four seconds with no reply, the page shows the timeout toast and
                // closes.
                if (longestClose == 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }

                    mHandler.sendMessage(new Message());
                    longestClose = 5;
                    timerClose.cancel();
                    getActivity().finish();
                }
            }
        }, 0, 1000);
    }
}
