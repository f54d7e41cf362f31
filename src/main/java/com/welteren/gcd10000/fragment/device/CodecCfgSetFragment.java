/*
 * Lets the user view and change one device's video encoding settings: stream type, algorithm,
 * resolution, frame rate, rate control, picture level and bitrate. setUpView registers a broadcast
 * receiver, shows a loading dialog, fills the spinners and starts a one-second timer whose first
 * tick asks DevicesManage for the current settings. Replies come back as broadcasts; the receiver
 * closes the dialog, fills the spinners from the reply, and on a successful save finishes the
 * activity. Paired convert methods translate between spinner positions and the strings used in
 * requests and replies. The timer, the progressShow/pd pair and which_stream are state shared by
 * the UI thread, the receiver and the timer thread.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener for the apply button and its own item-selected listener for the
 * rate-type and code-rate spinners.
 */
public class CodecCfgSetFragment extends BaseFragment implements View.OnClickListener, Spinner.OnItemSelectedListener {

    /**
     * Device id taken from the fragment arguments in setUpView; it must be set before the timer
     * sends its first request.
     */
    private String DID;
    private Spinner sp_stream_type;
    private Spinner sp_code_algorithm;
    private Spinner sp_resolution;
    private Spinner sp_frame_rate;
    private Spinner sp_rate_type;
    private Spinner sp_picture_level;
    private Spinner sp_code_rate;
    private Button btn_codec_cfg_apply;
    private LinearLayout ll_picture_level;
    private LinearLayout ll_code_rate;
    private TextView tv_picture_level_line;
    private TextView tv_code_rate_line;

    /**
     * Set once the receiver is registered, so onDestroy only unregisters a receiver that was
     * actually added.
     */
    private boolean isRegFilter = false;
    private Context mcontext;
    /**
     * True while pd is showing; checked before dismissing so that the receiver and the timeout
     * together dismiss the dialog only once.
     */
    private boolean progressShow = false;
    private ProgressDialog pd;

    /**
     * Sent unchanged in both the get and the set request.
     */
    private String channel = "0";
    /**
     * Starts as "main" for the first read, then is replaced by the value in the read reply, so a
     * later save targets the stream that was loaded.
     */
    private String which_stream = "main";
    /**
     * Timeout timer from timeOutLoadOperate; a read reply cancels it, and so does onDestroy.
     */
    private Timer timerClose;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_codec_cfg, container, false);
    }

    /**
     * Looks views up through getView(), so it must run after onCreateView has inflated the layout.
     */
    @Override
    protected void initView() {
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_codec_cfg));
        sp_stream_type = (Spinner) getView().findViewById(R.id.sp_stream_type);
        sp_code_algorithm = (Spinner) getView().findViewById(R.id.sp_code_algorithm);
        sp_resolution = (Spinner) getView().findViewById(R.id.sp_resolution);
        sp_frame_rate = (Spinner) getView().findViewById(R.id.sp_frame_rate);
        sp_rate_type = (Spinner) getView().findViewById(R.id.sp_rate_type);
        // Choosing a rate type switches between the picture-level row and the code-rate row (see
        // onItemSelected).
        sp_rate_type.setOnItemSelectedListener(this);
        sp_picture_level = (Spinner) getView().findViewById(R.id.sp_picture_level);
        sp_code_rate = (Spinner) getView().findViewById(R.id.sp_code_rate);
        sp_code_rate.setOnItemSelectedListener(this);
        btn_codec_cfg_apply = (Button) getView().findViewById(R.id.btn_codec_cfg_apply);
        btn_codec_cfg_apply.setOnClickListener(this);
        ll_picture_level = (LinearLayout) getView().findViewById(R.id.ll_picture_level);
        ll_code_rate = (LinearLayout) getView().findViewById(R.id.ll_code_rate);
        tv_picture_level_line = (TextView) getView().findViewById(R.id.tv_picture_level_line);
        tv_code_rate_line = (TextView) getView().findViewById(R.id.tv_code_rate_line);
    }

    /**
     * Shows the picture-level row and its divider and hides the code-rate row; the VBR layout.
     */
    private void showPicLevel() {
        ll_picture_level.setVisibility(View.VISIBLE);
        tv_picture_level_line.setVisibility(View.VISIBLE);
        ll_code_rate.setVisibility(View.GONE);
        tv_code_rate_line.setVisibility(View.GONE);
    }

    /**
     * Opposite of showPicLevel: shows the bitrate row for the CBR layout.
     */
    private void showCodeRate() {
        ll_picture_level.setVisibility(View.GONE);
        tv_picture_level_line.setVisibility(View.GONE);
        ll_code_rate.setVisibility(View.VISIBLE);
        tv_code_rate_line.setVisibility(View.VISIBLE);
    }

    /**
     * Registers the receiver before the timer sends the read request, so a fast reply is not
     * missed, and fills the spinners before any reply can set their selections.
     */
    @Override
    protected void setUpView() {
        regFilter();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        DID = getArguments().getString("DID");
        initData();
        timeOutLoadOperate();
    }

    /**
     * Fills every spinner from string arrays; the reply handler and doSubmit depend on positions
     * matching the order used by the convert methods.
     */
    private void initData() {
        String[] codec_cfg_stream_type = getResources().getStringArray(R.array.codec_cfg_stream_type);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, codec_cfg_stream_type);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_stream_type.setAdapter(adapter);

        String[] codec_cfg_algorithms = getResources().getStringArray(R.array.codec_cfg_algorithms);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, codec_cfg_algorithms);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_code_algorithm.setAdapter(adapter1);

        String[] codec_cfg_resolutions = getResources().getStringArray(R.array.codec_cfg_resolutions);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, codec_cfg_resolutions);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_resolution.setAdapter(adapter2);

        // Frame-rate list: 24 entries for rates 1 to 24, plus a final "all" entry at position 24.
        List<String> lists = new ArrayList<String>();
        for (int i = 1; i <= 24; i++) {
            lists.add(getString(R.string.codec_cfg_frame_some, i));
        }
        lists.add(getString(R.string.codec_cfg_frame_all));
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lists);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_frame_rate.setAdapter(adapter3);

        String[] codec_cfg_rate_types = getResources().getStringArray(R.array.codec_cfg_rate_types);
        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, codec_cfg_rate_types);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_rate_type.setAdapter(adapter4);

        String[] picture_levels = getResources().getStringArray(R.array.picture_levels);
        ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, picture_levels);
        adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_picture_level.setAdapter(adapter5);

        String[] codec_cfg_code_rates = getResources().getStringArray(R.array.codec_cfg_code_rates);
        ArrayAdapter<String> adapter6 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, codec_cfg_code_rates);
        adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_code_rate.setAdapter(adapter6);
    }

    /**
     * Only the apply button is handled; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_codec_cfg_apply:
                doSubmit();
                break;
        }
    }

    /**
     * Only the rate-type spinner changes the layout: position 0 (VBR) shows picture level,
     * position 1 (CBR) shows code rate. Code-rate selections reach this method but match no case.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.sp_rate_type:
                switch (position) {
                    case 0:
                        showPicLevel();
                        break;
                    case 1:
                        showCodeRate();
                        break;
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Shows the loading dialog again and sends every spinner value. The receiver's
     * RET_SET_CODEC_CFG branch handles the answer.
     */
    private void doSubmit() {
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        /** 获得码流类型 */
        int position = sp_stream_type.getSelectedItemPosition();
        // Stream-type position 1 sends "false" and any other position sends "true", the reverse of
        // how the reply's only_video flag is mapped back.
        String streamType = "true";
        if (position == 1) {
            streamType = "false";
        }
        /** 获得编码算法 */
        String algorithm = sp_code_algorithm.getSelectedItem().toString();
        /** 获得当前选中的分辨率 */
        int resolutionIndex = sp_resolution.getSelectedItemPosition();
        String resolution = convertResolution(resolutionIndex);
        /** 获得当前选中的帧率 */
        int frame_rate = sp_frame_rate.getSelectedItemPosition() + 1;
        /** 获得当前选中的码率类型 */
        int rateType = sp_rate_type.getSelectedItemPosition();
        // Position 1 sends "CBR"; position 0, and any other, sends "VBR".
        String rate_type = "VBR";
        if (rateType == 1) {
            rate_type = "CBR";
        }
        /** 获得当前选中的画面等级 */
        int picLevelIndex = sp_picture_level.getSelectedItemPosition();
        // Picture level and bitrate are both read and sent whatever the rate type is, even though
        // only one of their rows is visible.
        String levels = convertPicLevels(picLevelIndex);
        int code_rate = sp_code_rate.getSelectedItemPosition();
        String bitrate = convertBitrate(code_rate);
        // The frame rate is the spinner position plus one, so position 0 sends "1" and the last
        // "all" entry at position 24 sends "25".
        DevicesManage.getInstance().setCodecCfg(DID, channel, which_stream, algorithm, streamType, resolution, String.valueOf(frame_rate),
                rate_type, levels, bitrate);
    }

    /**
     * Registers on the activity context kept in mcontext; onDestroy unregisters through
     * getActivity(), the same activity.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        // Registered with the other two actions; there is no branch for it below, so it only
        // dismisses the loading dialog.
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_GET_CODEC_CFG");
        filter.addAction("com.welteren.gcd10000.RET_SET_CODEC_CFG");
        mcontext.registerReceiver(receiver, filter);
    }

    /**
     * Runs on the main thread, so it can update spinners directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any received action, including RET_DEVICECAP, closes the pending loading dialog
            // first.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_CODEC_CFG".equals(action)) {
                // A read reply stops the timeout, so the fragment is not finished after a
                // successful load.
                if (timerClose != null) {
                    timerClose.cancel();
                }
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    // The algorithm always shows the first entry and is made non-clickable;
                    // doSubmit still sends its text.
                    sp_code_algorithm.setSelection(0);
                    sp_code_algorithm.setClickable(false);
                    // only_video -- true false
                    String only_video = intent.getStringExtra("only_video");
                    // An empty flag selects position 1, the same as "false"; Boolean.parseBoolean
                    // is true only for "true" ignoring case.
                    if (Tools.isEmpty(only_video)) {
                        sp_stream_type.setSelection(1);
                    } else {
                        if (Boolean.parseBoolean(only_video)) {
                            sp_stream_type.setSelection(0);
                        } else {
                            sp_stream_type.setSelection(1);
                        }
                    }
                    // resolution -- 720X1280 960X1280
                    String resolution = intent.getStringExtra("resolution");
                    // Resolution "720X1280" or "720*1280" selects position 0; any other value
                    // selects 1.
                    int resoIndex = convertResolution(resolution);
                    sp_resolution.setSelection(resoIndex);
                    // fps -- 1 - 24
                    String fps = intent.getStringExtra("fps");
                    // Inverse of doSubmit's plus one: fps "1" selects position 0, "24" selects
                    // position 23.
                    sp_frame_rate.setSelection(Integer.parseInt(fps) - 1);
                    // bitrate_type -- VBR CBR
                    String bitrate_type = intent.getStringExtra("bitrate_type");
                    // Any value other than "VBR" is treated as CBR. The visible row is set here as
                    // well as through onItemSelected.
                    if ("VBR".equals(bitrate_type)) {
                        showPicLevel();
                        sp_rate_type.setSelection(0);
                    } else {
                        showCodeRate();
                        sp_rate_type.setSelection(1);
                    }
                    // picture_quality_when_vbr -- lowest lower low middle higher highest
                    String picture_quality_when_vbr = intent.getStringExtra("picture_quality_when_vbr");
                    // Unknown or missing level names fall back to position 0.
                    int levels = convertPicLevels(picture_quality_when_vbr);
                    sp_picture_level.setSelection(levels);

                    // bitrate_when_cbr -- 128 256 512 1024 1536 2048 3072 4096 5120 6144 8192 10240 12288
                    String bitrate_when_cbr = intent.getStringExtra("bitrate_when_cbr");
                    // Bitrate text is parsed as an integer; a value that is not in the list gives
                    // position 0.
                    int bitrate = convertBitrate(bitrate_when_cbr);
                    sp_code_rate.setSelection(bitrate);

                    // Stored for the next save; see the which_stream field.
                    which_stream = intent.getStringExtra("which_stream");
                } else {
                    // Non-"ok" result text is passed to Utils.errorMessage for display.
                    Utils.errorMessage(mcontext, result);
                }
            } else if ("com.welteren.gcd10000.RET_SET_CODEC_CFG".equals(action)) {
                String result = intent.getStringExtra("result");
                if ("ok".equals(result)) {
                    // A successful save shows a toast and closes the whole activity, not just this
                    // fragment.
                    Toast.makeShort(mcontext, getString(R.string.codec_cfg_set_success));
                    getActivity().finish();
                } else {
                    Utils.errorMessage(mcontext, result);
                }
            }
        }
    };

    /**
     * Reply string to spinner position. Only the two 720-by-1280 spellings give 0; everything
     * else, including null, gives 1.
     */
    private int convertResolution(String resolution) {
        int index = 0;
        if ("720X1280".equals(resolution) || "720*1280".equals(resolution)) {
            index = 0;
        } else {
            index = 1;
        }
        return index;
    }

    /**
     * Position to request string: 0 gives "720X1280", 1 gives "960X1280", and any other position
     * falls back to "720X1280".
     */
    private String convertResolution(int resolutionIndex) {
        String resolution = "720X1280";
        switch (resolutionIndex) {
            case 0:
                resolution = "720X1280";
                break;
            case 1:
                resolution = "960X1280";
                break;
        }
        return resolution;
    }

    /**
     * Level name to position, lowest = 0 through highest = 5; no match gives 0.
     */
    private int convertPicLevels(String picture_quality_when_vbr) {
        int index = 0;
        if ("lowest".equals(picture_quality_when_vbr)) {
            index = 0;
        } else if ("lower".equals(picture_quality_when_vbr)) {
            index = 1;
        } else if ("low".equals(picture_quality_when_vbr)) {
            index = 2;
        } else if ("middle".equals(picture_quality_when_vbr)) {
            index = 3;
        } else if ("higher".equals(picture_quality_when_vbr)) {
            index = 4;
        } else if ("highest".equals(picture_quality_when_vbr)) {
            index = 5;
        }
        return index;
    }

    /**
     * Inverse of the string overload; positions outside 0 to 5 give "lowest".
     */
    private String convertPicLevels(int picLevelIndex) {
        String picLevel = "lowest";
        switch (picLevelIndex) {
            case 0:
                picLevel = "lowest";
                break;
            case 1:
                picLevel = "lower";
                break;
            case 2:
                picLevel = "low";
                break;
            case 3:
                picLevel = "middle";
                break;
            case 4:
                picLevel = "higher";
                break;
            case 5:
                picLevel = "highest";
                break;
        }
        return picLevel;
    }

    /**
     * Thirteen fixed bitrates map to positions 0 to 12, e.g. "1536" gives 4; unlisted numbers give
     * 0.
     */
    private int convertBitrate(String bitrate_when_cbr) {
        int index = 0;
        switch (Integer.parseInt(bitrate_when_cbr)) {
            case 128:
                index = 0;
                break;
            case 256:
                index = 1;
                break;
            case 512:
                index = 2;
                break;
            case 1024:
                index = 3;
                break;
            case 1536:
                index = 4;
                break;
            case 2048:
                index = 5;
                break;
            case 3072:
                index = 6;
                break;
            case 4096:
                index = 7;
                break;
            case 5120:
                index = 8;
                break;
            case 6144:
                index = 9;
                break;
            case 8192:
                index = 10;
                break;
            case 10240:
                index = 11;
                break;
            case 12288:
                index = 12;
                break;
        }
        return index;
    }

    /**
     * Inverse mapping, e.g. position 4 gives "1536"; positions outside 0 to 12 give "128".
     */
    private String convertBitrate(int code_rate) {
        String bitrate = "128";
        switch (code_rate) {
            case 0:
                bitrate = "128";
                break;
            case 1:
                bitrate = "256";
                break;
            case 2:
                bitrate = "512";
                break;
            case 3:
                bitrate = "1024";
                break;
            case 4:
                bitrate = "1536";
                break;
            case 5:
                bitrate = "2048";
                break;
            case 6:
                bitrate = "3072";
                break;
            case 7:
                bitrate = "4096";
                break;
            case 8:
                bitrate = "5120";
                break;
            case 9:
                bitrate = "6144";
                break;
            case 10:
                bitrate = "8192";
                break;
            case 11:
                bitrate = "10240";
                break;
            case 12:
                bitrate = "12288";
                break;
        }
        return bitrate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so it cannot fire on a destroyed fragment.
        if (timerClose != null) {
            timerClose.cancel();
        }
        // Unregisters only if regFilter ran.
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * The timer runs on its own thread, so the timeout toast is posted through this main-thread
     * handler.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
        }
    };
    /**
     * Countdown in timer ticks; at 5 it marks the first tick, and at 0 the timeout fires.
     */
    private int longest = 5;

    /**
     * Fires at once and then every 1000 ms. Tick one (t=0) sends the read request and leaves
     * longest at 4; ticks at 1, 2 and 3 s lower it to 1; the tick at 4 s reaches 0 and times out
     * unless a read reply has already cancelled the timer.
     */
    private void timeOutLoadOperate() {
        timerClose = new Timer("time_out_load_operate_codec_cfg");
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                // the request is sent on the first tick only
                int previous = longest;
                longest--;
                // Using the value before the decrement means the request is sent only on the first
                // tick.
                if (previous == 5) {
                    DevicesManage.getInstance().getCodecCfg(DID, channel, which_stream);
                }
                // On timeout it stops the timer, closes any open dialog, shows the timeout toast
                // through mHandler and finishes the activity.
                if (longest == 0) {
                    timerClose.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    mHandler.sendEmptyMessage(0);
                    getActivity().finish();
                }
            }
        }, 0, 1000);
    }

}
