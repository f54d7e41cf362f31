/*
 * Runs the screen that reads a device's network state and moves it onto a chosen Wi-Fi network, or
 * switches it into its own access-point mode. Setup starts a chain of broadcast replies: network
 * info, then the AP list, then network config, then Wi-Fi info. This chain fills MAC, SSID and the
 * random token needed before any password can be sent. In "AP" mode, requests go through the local
 * wifiManager channel with codes 700/701, and replies arrive on mhandler; otherwise they go
 * through DevicesManage and return as broadcasts. One-second Timer tasks handle retries, follow-up
 * steps and closing the activity, and onDestroy cancels them and unregisters the receiver.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceWifiStatusActivity;
import com.welteren.gcd10000.adapter.WifiSetAdapter;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.wifi.WifiData;
import com.welteren.gcd10000.core.wifi.WifiManager;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.WiFiVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置Wifi页面
 *
 */
public class WifiSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = WifiSetFragment.class.getSimpleName();

    /**
     * Compared with the apMode string the device reports. When they match, Wi-Fi info is read and
     * written over wifiManager instead of DevicesManage, and the soft-AP button row is hidden.
     */
    private static final String NETWORK_MODE = "AP";
    private ListView lv_wifi_list;
    private TextView tv_network_type;//有线无线
    private TextView tv_network_mode;//模式AP模式STA模式
    private WifiAdmin wifiAdmin;
    private WifiManager wifiManager;
    private Activity mcontext;
    private String DID;
    private String MAC;
    private String SSID;
    private String password;
    private Button btn_enter_soft_ap;
    private AlertDialog dialog;
    private InputMethodManager inputManager;
    /**
     * Replaced wholesale by each RET_GET_AP_LIST reply and pushed to the adapter right after, so
     * positions passed to onItemClick index the same list the rows show.
     */
    private List<APListVO> apList = new ArrayList<>();
    private ImageView iv_wifi_reflash;
    private LinearLayout ll_wifi_list;
    private LinearLayout ll_wifi_btn;
    private ProgressDialog pd;
    private WifiSetAdapter wifiSetAdapter;
    /**
     * Token the device returns with its Wi-Fi info. Sending a password is refused until it is set,
     * and it prefixes the encoded password as "random:pwd".
     */
    private String random;
    boolean isRegFilter = false;
    /**
     * Each of the four timers below drives a one-second polling task on its own thread; onDestroy
     * cancels whichever were created.
     */
    private Timer timeOutNetwork;
    private Timer timerOutThread;
    private Timer timerOutAPmode;
    private Timer timerOutStatusCheck;
    /**
     * Mode string from the RET_GET_NETWORK_INFO reply; it stays null until that reply arrives.
     */
    private String apMode;
    /**
     * True while pd is meant to be showing, so the code dismisses pd only once before clearing the
     * flag or replacing the dialog.
     */
    private boolean progressShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_wifi, container, false);
    }

    @Override
    protected void initView() {
        // The activity is kept because the timer tasks and dialogs use it after this call.
        this.mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(this.getString(R.string.set_network));
        lv_wifi_list = (ListView) getView().findViewById(R.id.lv_wifi_list);
        tv_network_type = (TextView) getView().findViewById(R.id.tv_network_type);
        tv_network_mode = (TextView) getView().findViewById(R.id.tv_network_mode);
        btn_enter_soft_ap = (Button) getView().findViewById(R.id.btn_enter_soft_ap);
        iv_wifi_reflash = (ImageView) getView().findViewById(R.id.iv_wifi_reflash);
        ll_wifi_list = (LinearLayout) getView().findViewById(R.id.ll_wifi_list);
        ll_wifi_btn = (LinearLayout) getView().findViewById(R.id.ll_wifi_btn);
        btn_enter_soft_ap.setOnClickListener(this);
        iv_wifi_reflash.setOnClickListener(this);
    }

    /**
     * The receiver is registered before any request goes out, so early replies are not lost. The
     * first request is sent by timeOutLoadOperate on its first tick, at zero delay. getArguments()
     * must carry "DID", since every device call is keyed by it.
     */
    @Override
    protected void setUpView() {
        regFilter();
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        Bundle bd = getArguments();
        DID = bd.getString("DID");
        wifiSetAdapter = new WifiSetAdapter(mcontext, apList);
        lv_wifi_list.setAdapter(wifiSetAdapter);
        lv_wifi_list.setOnItemClickListener(this);
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        timeOutLoadOperate();

        wifiAdmin = new WifiAdmin(mcontext);
        wifiManager = WifiManager.getInstance();
    }

    /**
     * Registers for the seven reply actions handled in receiver; onDestroy unregisters it, so the
     * two calls must stay paired.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        intentFilter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        intentFilter.addAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
        // From API 33 the receiver is registered as not exported, so only broadcasts from within
        // the app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            mcontext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Reads whether the phone's Wi-Fi network is connected. The addWifiConfig poll calls it once
     * per second.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    @Override
    public void onClick(View v) {
        // Taps that Utils.isFastDoubleClick treats as too quick are dropped, so a double tap
        // cannot start two requests.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_enter_soft_ap) {//进入AP模式
            enterSoftAP();
        } else if (id == R.id.iv_wifi_reflash) {//刷新AP列表
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));
            // Restarts the reply chain from the AP list. RET_GET_AP_LIST then asks for network
            // config, and that handler dismisses the progress dialog again.
            DevicesManage.getInstance().getAPList(DID);
            if (NETWORK_MODE.equals(apMode)) {
                getWifiInfo();
            }
        }
    }

    private AlertDialog adialog;

    /**
     * Asks for confirmation, then starts the timed soft-AP sequence in enterAPoperate. The dialog
     * closes whichever button was pressed.
     */
    private void enterSoftAP() {
        adialog = Utils.dialog(mcontext, getString(R.string.set_soft_ap), getString(R.string.enter_confirm_soft_ap),
                false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        if (view.getId() == R.id.btn_ok) {//确定
                            progressShow = true;
                            pd = Utils.loading(mcontext, getString(R.string.loading));
                            enterAPoperate();
                        }
                        adialog.dismiss();
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Password visibility state kept on the fragment rather than per dialog, so it carries over
     * between password dialogs.
     */
    private boolean mIsShow = false;

    /**
     * Shows the password dialog for one SSID and prefills it with any password stored in the local
     * database. On confirm, the entry is validated, saved, and sent by the AP or STA route
     * according to apMode.
     */
    private void viewDialog(final String ssid) {
        dialog = new AlertDialog.Builder(mcontext).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An AlertDialog only allows the soft keyboard if its view holds a text editor, so a
        // throwaway EditText is set before show(). The real layout then replaces it through
        // setContentView.
        dialog.setView(new EditText(mcontext));// 加入布局
        dialog.show();
        View view = View.inflate(mcontext, R.layout.dialog_set_wifi_layout, null);
        TextView tv_wifi_name = (TextView) view.findViewById(R.id.tv_wifi_name);
        tv_wifi_name.setText(ssid);
        final EditText et_wifi_pwd = (EditText) view.findViewById(R.id.et_wifi_pwd);
        et_wifi_pwd.setTypeface(Typeface.DEFAULT);//设置一个默认的字体样式
        WiFiVO vo = DBManager.findWifi(mcontext, new WiFiVO(ssid));
        if (vo != null) {
            String pwd = vo.getPwd();
            et_wifi_pwd.setText(pwd);
        }
        final ImageView iv_pwd_show_hide = (ImageView) view.findViewById(R.id.iv_pwd_show_hide);
        iv_pwd_show_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if (!mIsShow) {
                    iv_pwd_show_hide.setSelected(true);
                    et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    iv_pwd_show_hide.setSelected(false);
                    et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                Editable etable = et_wifi_pwd.getText();
                // Moves the cursor back to the end of the text after the input type change.
                Selection.setSelection(etable, etable.length());
                mIsShow = !mIsShow;
            }
        });

        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // Kept in the field because searchWifiInfo later passes this plain password to
                // addWifiConfig once the device confirms the change.
                password = et_wifi_pwd.getText().toString();
                // Rejects an empty password, one shorter than 8 characters, or one containing a
                // single quote. For example, "abc12345" passes, while "abc1234" and "it's12345"
                // are refused.
                if (Tools.isEmpty(password)) {
                    Toast.makeShort(mcontext, getString(R.string.device_pwd_valid));
                    return;
                } else {
                    if (password.length() < 8) {
                        Toast.makeShort(mcontext, getString(R.string.wifi_pwd_length));
                        return;
                    }
                }
                if (password.contains("'")) {
                    Toast.makeShort(mcontext, getString(R.string.wifi_format_error));
                    return;
                }
                // Stores the password per SSID. A row is updated only when its stored password is
                // empty or differs from the new one; otherwise a new row is added.
                WiFiVO vo = DBManager.findWifi(mcontext, new WiFiVO(ssid));
                if (vo != null) {
                    String oldpwd = vo.getPwd();
                    if (Tools.isEmpty(oldpwd)) {
                        DBManager.updateWifi(mcontext, new WiFiVO(ssid, password));
                    } else if (!oldpwd.equals(password)) {
                        DBManager.updateWifi(mcontext, new WiFiVO(ssid, password));
                    }
                } else {
                    DBManager.addWifi(mcontext, new WiFiVO(ssid, password));
                }
                if (NETWORK_MODE.equals(apMode)) {
                    setWifiInfoAP(ssid, password);
                } else {
                    setWifiInfoSTA(ssid, password);
                }
            }
        });
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);

        //延迟加载弹出软键盘
        Timer timer = new Timer("dialog_delay_load_set");
        // Opens the keyboard 200 ms later, after the dialog content is set. The task runs on this
        // Timer's own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                inputManager.showSoftInput(et_wifi_pwd, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200L);
    }

    /**
     * Sends the new network to the device through DevicesManage. The reply comes back as
     * RET_SET_WIFI_INFO, which starts statusCheckOperate.
     */
    private void setWifiInfoSTA(String ssid, String pwd) {
        if (Tools.isEmpty(random)) {
            Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
            return;
        } else if (!Tools.isEmpty(pwd) && pwd.length() < 8) {
            Toast.makeShort(mcontext, getString(R.string.pwd_null));
            return;
        }
        pd = Utils.loading(mcontext, getString(R.string.loading));
        progressShow = true;
        // With random "ab" and pwd "12345678", temp is "ab:12345678", and its Base64 form goes out
        // as the password. Base64.DEFAULT output ends with a newline.
        String temp = random + ":" + pwd;
        String password = Base64.encodeToString(temp.getBytes(), Base64.DEFAULT);
        JSONObject js = new JSONObject();
        try {
            js.accumulate("mac", MAC);
            js.accumulate("random", random);
            js.accumulate("ssid", ssid);
            js.accumulate("password", password);
        } catch (Exception e) {
        }
        DevicesManage.getInstance().setWifiInfo(DID, MAC, ssid, random, password);
    }

    /**
     * Retry budget for reading Wi-Fi info when message 161 arrives before random is known; see
     * mhandler.
     */
    private int getWifiTimeOut = 3;
    /**
     * 0 marks a read (code 700) and 1 marks a write (code 701). searchWifiInfo uses it to decide
     * whether to connect the phone afterwards.
     */
    private int wifiInfoType = 0;

    /**
     * Writes the new network over the local wifiManager channel as code 701, with mac, random,
     * ssid and the encoded password as JSON. The reply reaches mhandler as 162 and then
     * searchWifiInfo.
     */
    private void setWifiInfoAP(String ssid, String pwd) {
        if (Tools.isEmpty(random)) {
            Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
            return;
        } else if (Tools.isEmpty(pwd)) {
            Toast.makeShort(mcontext, getString(R.string.pwd_null));
            return;
        } else if (isOkCount) {
            Toast.makeShort(mcontext, getString(R.string.loading_wait));
            return;
        }
        isOkCount = true;
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        wifiInfoType = 1;
        String temp = random + ":" + pwd;
        String password = Base64.encodeToString(temp.getBytes(), Base64.DEFAULT);
        JSONObject js = new JSONObject();
        try {
            js.accumulate("mac", MAC);
            js.accumulate("random", random);
            js.accumulate("ssid", ssid);
            js.accumulate("password", password);
        } catch (Exception e) {
        }

        wifiManager.setHandler(mhandler);
        WifiData wifiData = new WifiData(701, js.toString().getBytes(), js.toString().getBytes().length);
        wifiManager.setWifiData(wifiData);
        // Lets wifiManager search for up to 10 s, that is 1000 * 10 ms.
        wifiManager.setSearchTime(1000 * 10);
        wifiManager.shaking();
    }

    /**
     * Cancels only the timers that were created; the addWifiConfig keyboard timer is not tracked
     * here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerOutThread != null) {
            timerOutThread.cancel();
        }
        if (timerOutAPmode != null) {
            timerOutAPmode.cancel();
        }
        if (timerOutStatusCheck != null) {
            timerOutStatusCheck.cancel();
        }
        if (timeOutNetwork != null) {
            timeOutNetwork.cancel();
        }
        mcontext.unregisterReceiver(receiver);
    }

    /**
     * Reads Wi-Fi info over wifiManager as code 700 with {"mac": MAC}. The reply lands in
     * searchWifiInfo through mhandler. Any exception while building or sending is swallowed.
     */
    private void getWifiInfo() {
        try {
            wifiInfoType = 0;
            JSONObject jso = new JSONObject();
            jso.accumulate("mac", MAC);
            byte[] array = jso.toString().getBytes();// 设置要发送的数据
            WifiData wifiData = new WifiData(700, array, array.length);
            wifiManager.setHandler(mhandler);
            wifiManager.setWifiData(wifiData);
            wifiManager.setSearchTime(1000 * 10);
            wifiManager.shaking();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Parses a wifiManager reply. On "ok" it stops the search and takes MAC, SSID and random from
     * it. After a write (wifiInfoType 1) with a non-empty random, it connects the phone to that
     * SSID.
     */
    private void searchWifiInfo(String obj) {
        JSONObject js;
        try {
            js = new JSONObject(obj);
            // getString throws JSONException when a key is absent; the catch below only prints it.
            String result = js.getString("result");
            if (result.equals("ok")) {
                wifiManager.stopShaking();
                MAC = js.getString("mac");
                SSID = js.getString("ssid");
                random = js.getString("random");
                if (!Tools.isEmpty(random)) {
                    String msgTip = getString(R.string.wifi_get_info_success);
                    if (1 == wifiInfoType) {
                        msgTip = getString(R.string.wifi_set_info_success);
                        //连接WiFi
                        addWifiConfig(SSID, password);
                    }
                    Log.i(TAG, "search-result:" + result);
                    Toast.makeShort(mcontext, msgTip);
                }
            } else {
                // A non-ok result clears isOkCount so that setWifiInfoAP can be tried again.
                isOkCount = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A row already marked selected only shows a notice. Any other row needs random to be known
     * first, then opens the password dialog for that row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        APListVO vo = apList.get(position);
        if (vo.isSelected()) {
            Toast.makeLong(mcontext, getString(R.string.wifi_cut_info));
        } else {
            if (Tools.isEmpty(random)) {
                Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
                return;
            }
            // The SSID is taken from the row's visible text, not from apList.
            TextView tv_ssid = (TextView) view.findViewById(R.id.tv_ssid);
            String ssid = tv_ssid.getText().toString();
            viewDialog(ssid);
        }
    }

    /**
     * Dispatches device replies by action. Together they form the chain network info → AP list →
     * netcfg → Wi-Fi info, plus the replies to set-Wi-Fi and enter-AP commands.
     */
    @SuppressLint("ResourceAsColor")
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {//返回频道
                String channelcount = intent.getStringExtra("channel");
                Log.e(TAG + ":deviceInfo", "channelCount:" + channelcount);
            } else if ("com.welteren.gcd10000.RET_GET_NETWORK_INFO".equals(action)) {
                // A reply arrived, so the 5-second close timer from timeOutLoadOperate is stopped.
                if (timerOutThread != null) {
                    timerOutThread.cancel();
                }
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    Utils.errorMessage(mcontext, result);
                    return;
                }
                String netcardType = intent.getStringExtra("netcardType");
                apMode = intent.getStringExtra("apMode");
                // "wired1", "wired2" and "wifi" become localized labels; any other value is shown
                // as received.
                if ("wired1".equals(netcardType) || "wired2".equals(netcardType)) {
                    netcardType = getString(R.string.network_type_wire);
                } else if ("wifi".equals(netcardType)) {
                    netcardType = getString(R.string.network_type_wireless);
                }
                tv_network_type.setText(netcardType);
                tv_network_mode.setText(apMode);
                ll_wifi_btn.setVisibility(View.VISIBLE);
                // The soft-AP button row stays hidden when the device is already in "AP" mode.
                if (NETWORK_MODE.equals(apMode)) {
                    ll_wifi_btn.setVisibility(View.GONE);
                }
                ll_wifi_list.setVisibility(View.VISIBLE);
                DevicesManage.getInstance().getAPList(DID);
            } else if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {
                // The netcfg reply ends the loading chain, so the progress dialog closes here
                // whatever the result.
                if (progressShow) {
                    progressShow = false;
                    pd.dismiss();
                }
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    ArrayList<NetworkVO> list = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                    // Each "wireless" entry overwrites MAC. In AP mode the first one triggers the
                    // local read and the loop stops; otherwise each one sends its own
                    // DevicesManage request.
                    for (NetworkVO vo : list) {
                        String type = vo.getType();
                        if ("wireless".equals(type)) {//无线wireless
                            MAC = vo.getMac();//MAC设置
                            if (NETWORK_MODE.equals(apMode)) {
                                getWifiInfo();
                                break;
                            } else {
                                DevicesManage.getInstance().getWifiInfo(DID, MAC);
                            }
                        }
                    }
                } else {
                    Utils.errorMessage(mcontext, result);
                }
            } else if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    random = intent.getStringExtra("random");
                    SSID = intent.getStringExtra("ssid");
                    // Marks every AP whose SSID equals the device's current one. A null SSID extra
                    // would throw here.
                    for (APListVO vo : apList) {
                        if (SSID.equals(vo.getSsid())) {
                            vo.setSelected(true);
                        }
                    }
                    wifiSetAdapter.update(apList);
                } else {
                    Utils.errorMessage(mcontext, result);
                }
            } else if ("com.welteren.gcd10000.RET_SET_WIFI_INFO".equals(action)) {
                String ret = intent.getStringExtra("result");
                if (!"ok".equals(ret)) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    Utils.errorMessage(mcontext, ret);
                    return;
                }
                Toast.makeShort(mcontext, getString(R.string.wifi_set_info_success));
                // Replaces the current progress dialog with a new one that covers the timed
                // disconnect in statusCheckOperate.
                if (progressShow) {
                    pd.dismiss();
                }
                progressShow = true;
                pd = Utils.loading(mcontext, getString(R.string.loading));
                statusCheckOperate();
            } else if ("com.welteren.gcd10000.RET_GET_AP_LIST".equals(action)) {
                String ret = intent.getStringExtra("result");
                if (!"ok".equals(ret)) {
                    Utils.errorMessage(mcontext, ret);
                    return;
                }
                // Replaces the list object; the adapter gets the new list, then network config is
                // requested as the next step.
                apList = (ArrayList<APListVO>) intent.getSerializableExtra("apList");
                wifiSetAdapter.update(apList);
                DevicesManage.getInstance().getNetcfg(DID);
            } else if ("com.welteren.gcd10000.RET_ENTER_AP_MODE".equals(action)) {
                // On success the device's DID is handed back with result code 1 and the activity
                // closes. On failure only a toast is shown, and the enterAPoperate timer keeps
                // running.
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_failed));
                } else {
                    Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_success));
                    String did = intent.getStringExtra("DID");
                    Intent it = new Intent();
                    it.putExtra("DID", did);
                    getActivity().setResult(1, it);
                    getActivity().finish();//关闭原activity页面
                }
            }
        }
    };

    /**
     * The class itself sends only 0 (load timeout toast) and 1 (reconnect toast). 161 and 162 come
     * through wifiManager, which receives this handler via setHandler.
     */
    @SuppressLint("HandlerLeak")
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 161://监听是否获取得到设置的wifi信息
                    isOkCount = false;
                    if (Tools.isEmpty(random)) {
                        // The counter is checked before it is decremented. Starting at 3, three
                        // 161 messages without random retry the read, and the fourth skips it.
                        if (getWifiTimeOut-- == 0) {
                            break;
                        }
                        getWifiInfo();
                    }
                    Log.e(TAG, "测试是否显示");
                    break;
                case 162://返回数据
                    // msg.obj must be non-null, since toString() is called before the emptiness
                    // check.
                    String obj = msg.obj.toString();
                    if (!Tools.isEmpty(obj)) {
                        searchWifiInfo(obj);
                    }
                    break;
                case 0:
                    Toast.makeShort(mcontext, getString(R.string.device_timeout));
                    break;
                case 1:
                    Toast.makeShort(mcontext, getString(R.string.reconnect_device));
                    break;
            }
        }
    };

    /**
     * Connects the phone to the network the device was just moved to, then polls each second. The
     * poll either opens DeviceWifiStatusActivity or gives up and closes with result 1.
     */
    private void addWifiConfig(final String SSID, final String password) {
        if (progressShow) {
            pd.dismiss();
        }
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.wifi_connection));
        WifiConfiguration wifiConfig = wifiAdmin.isExsits(SSID);
        if (wifiConfig == null) {
            List<ScanResult> list = wifiAdmin.getWifiList();
            // type stays 3 when no scan result matches. Matching uses contains, so the last
            // matching scan result decides the encryption method.
            int type = 3;
            for (ScanResult vo : list) {
                if (vo.SSID.contains(SSID)) {
                    type = wifiAdmin.getEncryptionMethod(vo);
                }
            }
            WifiConfiguration wifiCong = wifiAdmin.createWifiInfo(SSID, password, type);
            wifiAdmin.addNetwork(wifiCong);
        } else {
            // A saved configuration already exists, so it is enabled directly; the true argument
            // disables the other networks.
            wifiAdmin.getWifiManager().enableNetwork(wifiConfig.networkId, true);
        }

        timeOutNetwork = new Timer("check_network_load_timer");
        timeOutNetwork.schedule(new TimerTask() {
            @Override
            public void run() {
                // timeout starts at 60 and is checked before it drops, so the give-up branch runs
                // on the 61st tick, about 60 s after the first one.
                if (timeout-- == 0) {
                    timeOutNetwork.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    Intent it = new Intent();
                    it.putExtra("DID", DID);
                    mcontext.setResult(1, it);
                    mcontext.finish();//关闭原activity页面
                } else {
                    boolean isWifiConnected = isWifiConnected(mcontext);
                    if (isWifiConnected) {
                        WifiInfo wifiInfo = wifiAdmin.getWifiManager().getConnectionInfo();
                        if (wifiInfo != null) {
                            // While the phone is still on a device hotspot SSID, the tick returns
                            // and polling continues.
                            boolean apDevice = Utils.isAPDevice(wifiInfo.getSSID());
                            if (wifiInfo == null || apDevice) {
                                return;
                            }
                            // waitfor starts at 3, so the status screen opens on the fourth tick
                            // spent on another network. This lets the connection settle.
                            if (waitfor-- <= 0) {
                                timeOutNetwork.cancel();
                                if (progressShow) {
                                    progressShow = false;
                                    pd.dismiss();
                                }
                                Intent it = new Intent(mcontext, DeviceWifiStatusActivity.class);
                                it.putExtra("DID", DID);
                                startActivityForResult(it, 1);
                            }
                        }
                    } else {
                        // With no Wi-Fi at all, the wait ends once timeout has dropped to 50, on
                        // about the 10th tick.
                        if (timeout <= 50) {
                            timeOutNetwork.cancel();
                            if (progressShow) {
                                progressShow = false;
                                pd.dismiss();
                            }
                            Intent it = new Intent();
                            it.putExtra("DID", DID);
                            mcontext.setResult(1, it);
                            mcontext.finish();//关闭原activity页面
                            return;
                        }
                    }
                }
            }
        }, 0, 1000 * 1);
    }

    /**
     * Pending flag for a code-701 write; see setWifiInfoAP.
     */
    private boolean isOkCount = false;
    /**
     * Tick budget, in seconds, of the addWifiConfig poll.
     */
    private long timeout = 60;//上限60秒
    /**
     * Ticks on the target network before DeviceWifiStatusActivity opens.
     */
    private int waitfor = 3;

    /**
     * Countdown budgets for the three one-second timers below. Each counter is compared before its
     * post-decrement and checked for 0 after it.
     */
    private int longest = 5;
    private int longestClose = 5;
    private int longestStatus = 8;

    /************* 网络数据 ********************************************************/
    private void timeOutLoadOperate() {
        // Tick 1, at 0 s, sends getNetcardInfo. If no RET_GET_NETWORK_INFO cancels the timer, tick
        // 5, at 4 s, resets longest, closes the dialog, posts the timeout toast and finishes the
        // activity.
        timerOutThread = new Timer("time_out_load_operate");
        timerOutThread.schedule(new TimerTask() {
            @Override
            public void run() {
                if (longest-- == 5) {
                    DevicesManage.getInstance().getNetcardInfo(DID);
                }
                if (longest == 0) {
                    longest = 5;
                    timerOutThread.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    Message message = new Message();
                    message.what = 0;
                    mhandler.sendMessage(message);
                    getActivity().finish();//关闭页面
                }
            }
        }, 0, 1000 * 1);
    }

    /**
     * Timeline from longestClose 5: at 0 s enterAPMode, at 1 s disconnectDevice, at 3 s the
     * reconnect toast through message 1. At 4 s the dialog closes and the activity finishes with
     * result 1 and the DID.
     */
    private void enterAPoperate() {
        timerOutAPmode = new Timer("close_ap_mode_operate");
        timerOutAPmode.schedule(new TimerTask() {
            @Override
            public void run() {
                if (longestClose-- == 5) {
                    DevicesManage.getInstance().enterAPMode(DID);
                }
                if (longestClose == 3) {
                    DevicesManage.getInstance().disconnectDevice(DID);
                }
                if (longestClose == 1) {
                    mhandler.sendEmptyMessage(1);
                }
                if (longestClose == 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    timerOutAPmode.cancel();
                    Intent it = new Intent();
                    it.putExtra("DID", DID);
                    getActivity().setResult(1, it);
                    getActivity().finish();//关闭原activity页面
                }
            }
        }, 0, 1000 * 1);
    }

    /**
     * Timeline from longestStatus 8: at 3 s, when the pre-decrement value is 5, disconnectDevice
     * is sent. At 7 s the counter reaches 0, and the dialog closes and the activity finishes with
     * result 1 and the DID.
     */
    private void statusCheckOperate() {
        timerOutStatusCheck = new Timer("close_ap_mode_operate");
        timerOutStatusCheck.schedule(new TimerTask() {
            @Override
            public void run() {
                if (longestStatus-- == 5) {
                    DevicesManage.getInstance().disconnectDevice(DID);
                }
                if (longestStatus == 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    timerOutStatusCheck.cancel();
                    Intent it = new Intent();
                    it.putExtra("DID", DID);
                    getActivity().setResult(1, it);
                    getActivity().finish();//关闭原activity页面
                }
            }
        }, 0, 1000 * 1);
    }
}
