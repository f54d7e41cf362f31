/*
 * Shows progress while the phone waits for the device named by the DID extra to come online. A 1 s
 * timer counts down 120 s on screen and asks DevicesManage for the device status every 5 s.
 * Status, auth and device-time results come back as broadcasts to receiver. After the device is
 * reported online three times, the screen shows success, stops the countdown and starts
 * verification. On timeout or success the enter-home button appears, which returns result code 1
 * with the DID.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceWifiStatusActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = DeviceWifiStatusActivity.class.getSimpleName();
    private Context mcontext;
    private String DID;
    private ImageView iv_loading_one, iv_loading_two;
    private TextView tv_content, tv_time;
    private AnimationDrawable animation_one, animation_two;
    /**
     * Records that regFilter ran, so onDestroy only unregisters a receiver that was actually
     * registered.
     */
    private boolean isRegFilter = false;
    private FList flist;
    private Button btn_enter_home;
    private Timer connectTimer;// 连接超时计时器
    /**
     * Seconds left in the countdown; reset to 120 when it runs out.
     */
    private int timeout = 120;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifi_status);
        mcontext = this;
        DID = getIntent().getStringExtra("DID");
        initTitleView();
        initView();
        setUpView();

        Log.i(TAG, "onCreate");
    }

    private void initView() {

        tv_page_title.setText(getString(R.string.device_connect_status));
        left_operate.setOnClickListener(this);

        btn_enter_home = (Button) findViewById(R.id.btn_enter_home);
        iv_loading_one = (ImageView) findViewById(R.id.iv_loading_one);
        iv_loading_two = (ImageView) findViewById(R.id.iv_loading_two);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_time = (TextView) findViewById(R.id.tv_time);
        btn_enter_home.setOnClickListener(this);
    }

    private void setUpView() {
        flist = FList.getInstance();
        // The receiver is registered before the countdown starts issuing status requests.
        regFilter();
        connect();
        iv_loading_one.setImageResource(R.anim.fg_wifi_setting);
        iv_loading_two.setImageResource(R.anim.fg_wifi_setting);
        animation_one = (AnimationDrawable) iv_loading_one.getDrawable();
        animation_one.start();
        animation_two = (AnimationDrawable) iv_loading_two.getDrawable();
        animation_two.start();
    }

    /**
     * Post-decremented in receiver: online reports 1 and 2 see 2 and 1 and request another check;
     * report 3 sees 0 and shows success; later reports go negative and repeat the success branch.
     */
    private int onlineCount = 2;// 在线状态再检查2次，之后停止计时并提示连接成功

    private void connect() {

        connectTimer = new Timer("device_connection_status_checkout");
        // Runs on the timer thread, so every screen update goes through mhanler.
        connectTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Post-decrement trace: tick 1 turns 120 into 119 and shows 119 s; tick 120 turns
                // 1 into 0, shows 0 s and checks status; tick 121 sees 0, so the timer stops after
                // about 121 s.
                if (timeout-- == 0) {
                    connectTimer.cancel();
                    timeout = 120;
                    Toast.makeShort(mcontext, getString(R.string.device_connect_timeout));
                    // 10000 cannot collide with a countdown value, which stays between 0 and 119.
                    mhanler.sendEmptyMessage(10000);

                } else {
                    mhanler.sendEmptyMessage(timeout);
                    // Status is requested at 115, 110, … 5, 0 seconds left, i.e. every 5 s.
                    if (timeout % 5 == 0) {
                        DevicesManage.getInstance().checkStatus(DID);
                    }

                }

            }
        }, 1 * 1000, 1 * 1000);

    }

    private void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
        // From API 33 (TIRAMISU) the receiver is registered as not exported, so other apps cannot
        // deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Authentication result: 2 marks the device's password as accepted, 1 as rejected; any
            // result other than "ok", including null, counts as rejected.
            if (action.equals("com.welteren.gcd10000.RET_AUTH")) {
                String strAuth = intent.getStringExtra("result");
                final String did = intent.getStringExtra("DID");
                if (!"ok".equals(strAuth)) {
                    flist.setValidPwd(did, 1);// 该设备验证密码结果为失败
                } else {
                    flist.setValidPwd(did, 2);// 该设备密码认证通过并连接上了设备
                    // For a DID longer than 6 characters, the device clock is requested unless its
                    // sixth character (index 5) is N.
                    if (!Tools.isEmpty(did) && did.length() > 6)
                    {
                        if (!"N".equals(did.substring(5, 6))) {
                            // 获取当前设备的时间，查看设备时间是否正确
                            DevicesManage.getInstance().getDeviceSysTime(did);
                        }
                    }
                }

            } else if (action.equals("com.welteren.gcd10000.GET_DEVICES_STATE")) {

                final String did = intent.getStringExtra("DID");
                int status = intent.getIntExtra("status", 0);
                // Only devices in the local list update their state; only this screen's device
                // drives the success flow.
                if (flist.isLocalDevice(did)) {
                    flist.setState(did, status);
                    // A status of 1 counts as online; did is checked for null before equals.
                    if (1 == status && did != null && did.equals(DID)) {
                        if (onlineCount-- > 0) {
                            // The next status request runs on a worker thread; the 1 s sleep comes
                            // after the request and does not delay it.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    DevicesManage.getInstance().checkStatus(did);

                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                    }

                                }
                            }).start();

                        } else {
                            // Both animations are started together in setUpView, so checking one
                            // covers the other.
                            if (animation_one != null) {
                                animation_one.stop();
                                animation_two.stop();
                                iv_loading_one.setImageDrawable(getResources().getDrawable(R.drawable.pre_five));
                                iv_loading_two.setImageDrawable(getResources().getDrawable(R.drawable.pre_five));
                            }
                            tv_content.setText(getString(R.string.device_connect_success));
                            tv_time.setVisibility(View.GONE);
                            btn_enter_home.setVisibility(View.VISIBLE);

                            // Cancelling stops further ticks, so the timeout path cannot fire
                            // after success.
                            connectTimer.cancel();
                            // Starts verification with the stored account; a null or empty
                            // password is sent as an empty string.
                            DeviceVO vo = flist.getDeviceVOById(did);
                            DevicesManage.getInstance().verification(
                                    vo.getDid(),
                                    vo.getUsername(),
                                    Tools.isEmpty(vo.getPassword()) ? "" : vo.getPassword()
                            );
                        }

                    }
                }

            } else if (action.equals("com.welteren.gcd10000.RET_GET_DEVICETIME")) {
                // Shadows the field, so the clock is set on the device named in this broadcast.
                final String DID = intent.getStringExtra("DID");
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    Calendar calendar = (Calendar) intent.getSerializableExtra("time");
                    if (null != calendar) {
                        Date date = new Date();
                        long deviceTime = calendar.getTime().getTime();
                        long phoneTime = date.getTime();
                        // Only a device clock behind the phone by more than 86,400,000 ms (24 h)
                        // is reset to the phone's current time; e.g. 25 h behind is corrected,
                        // while 2 h behind or any amount ahead is left as is.
                        if ((phoneTime - deviceTime) > 24 * 60 * 60 * 1000) {
                            DevicesManage.getInstance().setDeviceSysTime(DID, Calendar.getInstance());

                        }
                    }
                }
            }

        }
    };

    @Override
    public void onClick(View v) {
        // The back arrow and the button both leave through enterHome.
        if (!Utils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.left_operate:
                case R.id.btn_enter_home:
                    enterHome();
                    break;

            }
        }
    }

    /**
     * Returns result code 1 with this screen's DID to the caller and closes.
     */
    private void enterHome() {
        Intent intent = new Intent();
        intent.putExtra("DID", DID);
        setResult(1, intent);
        finish();
    }

    /**
     * Created in a field initializer, so it runs on the main thread; what is either a seconds
     * value to show or 10000 for timeout.
     */
    @SuppressLint("HandlerLeak")
    private Handler mhanler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case 10000:
                    btn_enter_home.setVisibility(View.VISIBLE);
                    break;

                default:
                    tv_time.setText(what + " s");
                    break;
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops ticks and status requests once the screen is gone; unregistering a
        // receiver that was never registered would throw, which the flag prevents.
        if (connectTimer != null) {
            connectTimer.cancel();
        }

        if (isRegFilter) {
            unregisterReceiver(receiver);
        }
    }
}
