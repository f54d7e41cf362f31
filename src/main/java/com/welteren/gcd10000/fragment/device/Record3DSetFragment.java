/*
 * Shows and edits one device channel's recording settings: an on/off switch, all-day or motion
 * recording, and main or sub stream. setUpView registers a broadcast receiver, reads the device id
 * from the arguments, shows a loading dialog and requests the current schedule. Replies arrive as
 * broadcasts, and the receiver maps their values onto the selected state of the image views. The
 * submit button reads those selected states back into strings and sends a set request. A
 * successful set reply closes the host activity.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;

import org.json.JSONArray;

/**
 * @ClassName: Record3DSetFragment.java
 * @Description: 设备3D录像设置
 */
public class Record3DSetFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The selected state of these image views is the only record of the user's choices, and
     * submitSet reads it back.
     */
    private ImageView iv_enable, iv_all_day, iv_motion, iv_record_main, iv_record_first;

    private static final String MAIN_STREAM = "mainstream";// 主码流
    private static final String FIRST_SUB_STREAM = "firstsubstream";// 辅码流
    private static final String STREAMFORMAT_ALL_DAY = "all_day";// 全天录像
    private static final String STREAMFORMAT_MOTION = "motion";// 动检录像
    private static final String SWITCH_ON = "on";// 录像调度开
    private static final String SWITCH_OFF = "off";// 录像调度关

    /**
     * Device id from the "DID" argument. It stays null until setUpView runs, which onResume checks
     * before sending a request.
     */
    private String DID;
    private boolean isRegFilter = false;
    private ProgressDialog pd;
    /**
     * Set whenever a loading dialog is shown, so the next received broadcast dismisses pd once and
     * clears the flag.
     */
    private boolean progressShow = false;
    private Context mcontext;
    /**
     * Channel sent with each request. It starts at "0" and is replaced by the channel in a
     * successful get reply.
     */
    private String currentChannel = "0";
    /**
     * Mirrors iv_enable's selected state, so a tap on the switch can flip both together.
     */
    private boolean isOnOff = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_record_3d, container, false);
    }

    @Override
    protected void initView() {
        this.mcontext = getActivity();
        tv_page_title.setText(getString(R.string.set_video));

        // Width and height for the submit button: 60 by 35 dp converted to pixels and passed as
        // strings.
        String w = String.valueOf(PublicFunction.dip2px(mcontext,60.0F));
        String h = String.valueOf(PublicFunction.dip2px(mcontext,35.0F));
        modifyRightImage(0, getString(R.string.submit), w, h);

        showRightOperate();
        right_operate.setOnClickListener(this);

        iv_enable = (ImageView) getView().findViewById(R.id.iv_enable);
        iv_all_day = (ImageView) getView().findViewById(R.id.iv_all_day);
        iv_motion = (ImageView) getView().findViewById(R.id.iv_motion);
        iv_record_main = (ImageView) getView().findViewById(R.id.iv_record_main);
        iv_record_first = (ImageView) getView().findViewById(R.id.iv_record_first);

        btnView(iv_enable, iv_all_day, iv_motion, iv_record_main, iv_record_first);
    }

    private void btnView(View... v) {
        for (View view : v) {
            view.setOnClickListener(this);
        }
    }

    @Override
    protected void setUpView() {
        // The receiver is registered before the request is sent, so the reply broadcast cannot
        // arrive unheard.
        regFilter();
        DID = getArguments().getString("DID");

        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // 获取录像调度
        DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);

        // Defaults shown until the reply arrives: all-day recording on the sub stream. A
        // successful reply with known values replaces them.
        iv_all_day.setSelected(true);
        iv_record_first.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        // Taps that Utils.isFastDoubleClick reports as too quick after the previous one are
        // ignored.
        if (Utils.isFastDoubleClick())
            return;

        int id = v.getId();
        if (id == R.id.right_operate) {
            boolean s = right_operate.isSelected();
            right_operate.setSelected(!s);
            submitSet();
        }
        // Stream type and format each work as a two-option radio pair: the helper selects the
        // tapped view and clears its partner.
        if (id == R.id.iv_record_main) streamType(id);
        else if (id == R.id.iv_record_first) streamType(id);
        else if (id == R.id.iv_enable) {
            if (isOnOff) {
                isOnOff = false;
                iv_enable.setSelected(isOnOff);
            } else {
                isOnOff = true;
                iv_enable.setSelected(isOnOff);
            }
        } else if (id == R.id.iv_all_day) streamFormat(id);
        else if (id == R.id.iv_motion) streamFormat(id);

    }

    private void submitSet() {
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));

        // Each value follows from a selection with a fallback. For example, with iv_motion
        // unselected the format sent is "all_day", and with iv_record_main unselected the stream
        // is "firstsubstream".
        String streamtype = iv_record_main.isSelected() ? MAIN_STREAM : FIRST_SUB_STREAM;
        String on_off = iv_enable.isSelected() ? SWITCH_ON : SWITCH_OFF;
        String streamformat = iv_motion.isSelected() ? STREAMFORMAT_MOTION : STREAMFORMAT_ALL_DAY;
        // The schedule goes out as JSON text; an empty JSONArray serializes to "[]".
        JSONArray schedule = new JSONArray();

        DevicesManage.getInstance().setRecordSchedule(DID, currentChannel, streamtype, schedule.toString(), on_off, streamformat);
    }

    /**
     * Selects the view whose id equals vid and deselects the other. An id matching neither view
     * deselects both.
     */
    private void streamType(int vid) {
        iv_record_main.setSelected(iv_record_main.getId() == vid);
        iv_record_first.setSelected(iv_record_first.getId() == vid);
    }

    private void streamFormat(int vid) {
        iv_all_day.setSelected(iv_all_day.getId() == vid);
        iv_motion.setSelected(iv_motion.getId() == vid);
    }

    @SuppressLint("ResourceAsColor")
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the three registered actions dismisses a pending loading dialog, whether the
            // reply reports success or failure.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
            }
            // 获取录像调度
            else if ("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE".equals(action)) {
                String result = intent.getStringExtra("result");
                // 获取成功
                if ("ok".equals(result)) {
                    // This channel is used for all later get and set requests, including the
                    // refetch in onResume.
                    currentChannel = intent.getStringExtra("channel");

                    String streamtype = intent.getStringExtra("streamtype");
                    String on_off = intent.getStringExtra("switch");
                    String streamformat = intent.getStringExtra("streamformat");

                    // A missing or unknown value matches no branch and leaves the current
                    // selection unchanged.
                    if (MAIN_STREAM.equals(streamtype))
                            streamType(R.id.iv_record_main);
                    else if (FIRST_SUB_STREAM.equals(streamtype))
                            streamType(R.id.iv_record_first);

                    if (SWITCH_ON.equals(on_off)) {
                        isOnOff = true;
                        iv_enable.setSelected(isOnOff);
                    } else if (SWITCH_OFF.equals(on_off)) {
                        isOnOff = false;
                        iv_enable.setSelected(isOnOff);
                    }

                    if (STREAMFORMAT_ALL_DAY.equals(streamformat))
                            streamFormat(R.id.iv_all_day);
                    else if (STREAMFORMAT_MOTION.equals(streamformat))
                            streamFormat(R.id.iv_motion);
                } else {
                    // Any result other than "ok", null included, is passed unchanged to
                    // Utils.errorMessage.
                    Utils.errorMessage(mcontext, result);
                }
            }
            // 设置录像调度
            else if ("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    // After a successful save, a short toast is shown and the host activity is
                    // closed.
                    Toast.makeShort(mcontext, getString(R.string.record_set_success));
                    getActivity().finish();
                } else {
                    Utils.errorMessage(mcontext, result);
                }
            }

        }
    };

    /**
     * 注册
     */
    public void regFilter() {
        // Recorded so that onDestroy unregisters the receiver only if it was registered.
        isRegFilter = true;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        mFilter.addAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
        mFilter.addAction("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE");
        mcontext.registerReceiver(receiver, mFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver stays registered until onDestroy, so broadcasts that arrive while the
        // fragment is paused are still handled.
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // No request is sent while DID is null. Otherwise the schedule is fetched again with no
        // loading dialog, so progressShow keeps its current value.
        if (this.DID != null) {
            DevicesManage.getInstance().getRecordSchedule(this.DID, currentChannel);
        }
    }
}
