/*
 * Runs the second stage of sound-wave camera setup and then a search for the camera that answered.
 * onCreate reads the network name, password and phone id from the Intent and starts a 60-second
 * countdown on the sound progress ring. The next button switches to a 120-second search that hands
 * mHandler to ShakeManager. Replies arrive on mHandler as message 18, and a reply that matches
 * opens DeviceAddActivity. When that activity returns, this one finishes with result 302. The
 * failure link opens a dialog whose OK button replays the sound and restarts the first stage.
 */
package com.welteren.gcd10000.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.RoundProgressBar;
import com.welteren.soundwave.SoundWaveManage;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

public class DeviceSoundLoadActivity extends BaseActivity implements View.OnClickListener, RoundProgressBar.OnProgressFinishListener {

    private static final String TAG = DeviceSoundLoadActivity.class.getSimpleName();
    private String SSID;
    private String password;
    private RoundProgressBar rpb_sound_load;
    private RoundProgressBar rpb_search_load;
    private TextView tv_load_explain;
    private TextView tv_failed_explain;
    private Button btn_next;
    /**
     * The phone id is read from the "randomId" extra with the same 1234 fallback. A reply is
     * accepted only when its sid equals this number in decimal text.
     */
    private int randomId = 1234;
    private static final int OPERATE_SOUND_HIDE = 10000;
    private int screenWidth;
    private Context mcontext;
    /**
     * Stays null or empty until the first matching reply. The handler checks it so that only one
     * device is taken.
     */
    private String DID;
    AlertDialog dialog;

    private static final int RADARDING_START = 1;
    /**
     * Search length in seconds. It is passed as 120 to the search ring and multiplied to 120000 ms
     * for ShakeManager.
     */
    private int sendTime = 120;// 发送时长
    private static final int TIMEOUT_SHOWDIALOG = 2;


    /**
     * Every step runs on this callback, so the UI changes and ShakeManager replies stay on the
     * thread that owns the handler. Returning false lets the Handler's own handleMessage run as
     * well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case RADARDING_START:
                    // The handler must be set before shaking() so that replies are delivered back
                    // to this activity.
                    ShakeManager.getInstance().setHandler(mHandler);
                    ShakeManager.getInstance().setSearchTime(sendTime * 1000);
                    ShakeManager.getInstance().shaking();
                    break;

                case 17:
                    Log.e(TAG, "测试是否显示");
                    break;
                case 18:
                    // Message 18 carries a JSON text with ip, DID, sid and mac. getString throws
                    // when a key is missing, and the catch below then drops the message.
                    String callbackString = msg.obj.toString();
                    if (!Tools.isEmpty(callbackString)) {
                        try {
                            JSONObject callbackJson = new JSONObject(callbackString);
                            String ip = callbackJson.getString("ip");
                            String did = callbackJson.getString("DID");
                            String sid = callbackJson.getString("sid");
                            String mac = callbackJson.getString("mac");
                            // Characters 1 to 4 of the DID must be one of the two prefixes, and
                            // its length must be 17 or 19. substring runs before the length test,
                            // so a DID shorter than five characters throws and is caught below.
                            if (!Tools.isEmpty(did) && ("ZWYZ".equalsIgnoreCase(did.substring(1, 5)) || "GLSP".equalsIgnoreCase(did.substring(1, 5))) && ((did.length() == 19) || (did.length() == 17)) && Tools.isEmpty(DID)) {
                                Log.i(TAG, "SoundWave did=" + did + ",ip=" + ip + ",mac=" + mac
                                        + ",sid=" + sid + ",phoneId=" + randomId);

                                if (sid != null && sid.equals(String.valueOf(randomId))) {
                                    // The search stops first and DID is set at once, so later
                                    // replies fail the empty-DID test.
                                    ShakeManager.getInstance().stopShaking();
                                    DID = did;
                                    // A device already in the local list reopens the add screen in
                                    // modify mode. Both branches use request code 300, which
                                    // onActivityResult handles.
                                    if (FList.getInstance().isLocalDevice(did)) {
                                        Toast.makeShort(mcontext, getString(R.string.device_exists, did));
                                        Intent intent = new Intent(mcontext, DeviceAddActivity.class);
                                        intent.putExtra("DID", DID);
                                        intent.putExtra("isModify", true);
                                        startActivityForResult(intent, 300);
                                    } else {
                                        Intent intent = new Intent(mcontext, DeviceAddActivity.class);
                                        intent.putExtra("DID", DID);
                                        startActivityForResult(intent, 300);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Hides the sound stage and starts the search stage. It stops playback and the
                // sound ring, then queues RADARDING_START to begin the search. It then shows the
                // search ring sized to a quarter of the screen width, for example 270 px on a 1080
                // px screen, counting down sendTime seconds.
                case OPERATE_SOUND_HIDE:
                    SoundWaveManage.getInstance().stop();
                    rpb_sound_load.stop();
                    rpb_sound_load.setVisibility(View.GONE);
                    btn_next.setVisibility(View.GONE);
                    rpb_search_load.stop();
                    tv_load_explain.setText(getString(R.string.sound_network_loading));
                    mHandler.sendEmptyMessage(RADARDING_START);
                    rpb_search_load.setVisibility(View.VISIBLE);
                    rpb_search_load.setmRadius(screenWidth / 4);
                    rpb_search_load.startCountDownTime(DeviceSoundLoadActivity.this, sendTime);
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
        setContentView(R.layout.activity_device_sound_load);
        mcontext = this;
        Intent intent = getIntent();
        SSID = intent.getStringExtra("SSID");
        password = intent.getStringExtra("password");
        randomId = intent.getIntExtra("randomId", 1234);
        initTitleView();
        initView();
        setUpView();
    }

    private void initView() {
        tv_page_title.setText(getString(R.string.sound_configure_camera));
        tv_load_explain = (TextView) this.findViewById(R.id.tv_load_explain);
        tv_failed_explain = (TextView) this.findViewById(R.id.tv_failed_explain);
        tv_failed_explain.setOnClickListener(this);
        rpb_sound_load = (RoundProgressBar) this.findViewById(R.id.rpb_sound_load);
        rpb_search_load = (RoundProgressBar) this.findViewById(R.id.rpb_search_load);
        btn_next = (Button) this.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    private void setUpView() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The screen width is kept because OPERATE_SOUND_HIDE sizes the search ring from it later.
        screenWidth = wm.getDefaultDisplay().getWidth();
        rpb_sound_load.setmRadius(screenWidth / 4);
        rpb_sound_load.startCountDownTime(this, 60);

    }


    @Override
    public void onClick(View v) {
        // Taps that come too soon after the last one are ignored, so a double tap cannot queue the
        // search stage twice.
        if (!Utils.isFastDoubleClick()) {
            int id = v.getId();
            if (id == R.id.btn_next) {
                mHandler.sendEmptyMessage(OPERATE_SOUND_HIDE);
            } else if (id == R.id.tv_failed_explain) {
                operateFailed();
            } else if (id == R.id.btn_ok) {
                reOperate();
                if (dialog != null) {
                    dialog.dismiss();
                }
            } else if (id == R.id.btn_cancel) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    public void progressFinished(View view) {
        int id = view.getId();
        if (id == R.id.rpb_sound_load) {
            SoundWaveManage.getInstance().stop();
        } else if (id == R.id.rpb_search_load) {
            Toast.makeShort(mcontext, getString(R.string.sound_search_timeout));
        }
    }


    @Override
    protected void onDestroy() {
        // Stops playback, the search and both rings, so no countdown or search outlives the
        // screen.
        super.onDestroy();
        SoundWaveManage.getInstance().stop();
        rpb_sound_load.stop();
        ShakeManager.getInstance().stopShaking();
        rpb_search_load.stop();
    }

    private void operateFailed() {

        dialog = Utils.dialog(mcontext, mcontext.getString(R.string.alert_info), mcontext.getString(R.string.sound_configuring_camera_alert), false, this, getString(R.string.continue_));

    }

    /**
     * Restarts the first stage. It stops any playback and search, shows the sound ring and next
     * button again, and replays the sound for the same SSID, password and phone id, with 20 and
     * 3000 passed to player. It then restarts the 60-second countdown.
     */
    private void reOperate() {
        SoundWaveManage.getInstance().stop();
        rpb_search_load.setVisibility(View.GONE);
        rpb_search_load.stop();
        ShakeManager.getInstance().stopShaking();
        tv_load_explain.setText(getString(R.string.sound_configure_loading));
        btn_next.setVisibility(View.VISIBLE);
        rpb_sound_load.setVisibility(View.VISIBLE);
        SoundWaveManage.getInstance().player(randomId, SSID, password,
                20, 3000);
        rpb_sound_load.startCountDownTime(this, 60);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 300 (the add screen) is handled. Whatever that screen returns, this
        // activity reports 302 to its caller and closes.
        if (requestCode == 300) {
            setResult(302);
            finish();
        }
    }
}
