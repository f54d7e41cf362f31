/*
 * Shows and edits a device's on-screen overlay settings: a name label, a time stamp, whether each
 * is shown and the x and y position of each. On setup the fragment registers a broadcast receiver,
 * shows a loading dialog and starts a one-second timer whose first tick asks DevicesManage for the
 * current values. A RET_GET_OSD broadcast stops that timer and fills the form; if none comes in
 * time, the timer closes the screen. Apply sends the form through DevicesManage, and a RET_SET_OSD
 * broadcast with "ok" closes the screen.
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
import android.text.Editable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class OSDSetFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set once regFilter has run, so that onDestroy unregisters the receiver only when it was
     * registered; unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean isRegFilter = false;
    private Context mcontext;
    private ProgressDialog pd;
    /**
     * True while pd is on screen; the receiver and the timer both check it, so whichever reacts
     * first dismisses the dialog and the other skips it.
     */
    private boolean progressShow = false;

    private EditText et_device_name, et_name_x, et_name_y, et_time_x, et_time_y;
    private Button btn_ods_apply;
    private ImageView iv_view_name, iv_view_time;

    private String DID;
    /**
     * Channel "0" is passed to both getOSD and setOSD; nothing in this class changes it.
     */
    private String channel = "0";

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast ends the loading dialog before the action is checked, whether
            // it answers the load or the apply.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            final String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_OSD".equals(action)) {
                // A load reply arrived, so the countdown in timeOutLoadOperate must not go on to
                // close the screen.
                if (timerClose != null)
                    timerClose.cancel();
                final String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Utils.errorMessage(mcontext, result);
                } else {
                    final String osd_name_show = intent.getStringExtra("osd_name_show");
                    // Only the exact string "yes" marks the overlay as shown; "no", null or any
                    // other value clears the toggle.
                    if ("yes".equals(osd_name_show)) {
                        iv_view_name.setSelected(true);
                    } else {
                        iv_view_name.setSelected(false);
                    }
                    final String osd_name_text = intent.getStringExtra("osd_name_text");
                    et_device_name.setText(osd_name_text);
                    final String osd_name_x = intent.getStringExtra("osd_name_x");
                    et_name_x.setText(osd_name_x);
                    final String osd_name_y = intent.getStringExtra("osd_name_y");
                    et_name_y.setText(osd_name_y);

                    final String osd_time_show = intent.getStringExtra("osd_time_show");
                    if ("yes".equals(osd_time_show)) {
                        iv_view_time.setSelected(true);
                    } else {
                        iv_view_time.setSelected(false);
                    }
                    final String osd_time_x = intent.getStringExtra("osd_time_x");
                    et_time_x.setText(osd_time_x);

                    final String osd_time_y = intent.getStringExtra("osd_time_y");
                    et_time_y.setText(osd_time_y);
                }
            } else if ("com.welteren.gcd10000.RET_SET_OSD".equals(action)) {
                final String result = intent.getStringExtra("result");
                if (!"ok".equals(result)) {
                    Utils.errorMessage(mcontext, result);
                } else {
                    // A successful apply closes the whole activity rather than just this fragment.
                    Toast.makeShort(mcontext, getString(R.string.osd_set_success));
                    getActivity().finish();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_osd, container, false);
    }

    @Override
    protected void initView() {
        // mcontext is used by the receiver, doSubmit and the timeout toast, so it must be set here
        // before setUpView registers anything.
        mcontext = getActivity();

        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_osd));

        et_device_name = (EditText) getView().findViewById(R.id.et_device_name);
        et_device_name.setOnClickListener(this);

        et_name_x = (EditText) getView().findViewById(R.id.et_name_x);

        et_name_y = (EditText) getView().findViewById(R.id.et_name_y);

        et_time_x = (EditText) getView().findViewById(R.id.et_time_x);

        et_time_y = (EditText) getView().findViewById(R.id.et_time_y);

        btn_ods_apply = (Button) getView().findViewById(R.id.btn_ods_apply);
        iv_view_name = (ImageView) getView().findViewById(R.id.iv_view_name);
        iv_view_time = (ImageView) getView().findViewById(R.id.iv_view_time);

        btn_ods_apply.setOnClickListener(this);

        iv_view_name.setOnClickListener(this);
        iv_view_time.setOnClickListener(this);

    }

    @Override
    protected void setUpView() {
        regFilter();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // DID comes from the fragment arguments and must be set before the timer's first tick,
        // which sends it with getOSD.
        DID = getArguments().getString("DID");
        timeOutLoadOperate();
    }

    @Override
    public void onClick(View v) {
        if (!Utils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.btn_ods_apply:
                    doSubmit();
                    break;
                case R.id.iv_view_name:
                    // Each click flips the selected state; doSubmit later reads that state and
                    // sends "yes" or "no".
                    boolean is_name_selected = iv_view_name.isSelected();
                    if (is_name_selected)
                        iv_view_name.setSelected(!is_name_selected ? true : false);
                    else
                        iv_view_name.setSelected(!is_name_selected ? true : false);
                    break;
                case R.id.iv_view_time:
                    boolean is_time_selected = iv_view_time.isSelected();
                    if (is_time_selected)
                        iv_view_time.setSelected(!is_time_selected ? true : false);
                    else
                        iv_view_time.setSelected(!is_time_selected ? true : false);
                    break;
                case R.id.et_device_name:
                    // Moves the cursor to the end of the existing name so typing appends to it.
                    Editable etable = et_device_name.getText();
                    Selection.setSelection(etable, etable.length());
                    break;
            }
        }
    }

    /**
     * Reads the form, maps each toggle to "yes" or "no" and sends everything in one setOSD call.
     * For example, a checked name toggle and an unchecked time toggle send "yes" and "no". The
     * coordinates go out as the raw text of their fields.
     */
    private void doSubmit() {
        String osd_name_text = et_device_name.getText().toString();

        boolean is_name_selected = iv_view_name.isSelected();
        boolean is_time_selected = iv_view_time.isSelected();
        String osd_name_show = "no";
        String osd_time_show = "no";
        if (is_name_selected)
            osd_name_show = "yes";

        if (is_time_selected)
            osd_time_show = "yes";

        String osd_name_x = et_name_x.getText().toString();
        String osd_name_y = et_name_y.getText().toString();

        String osd_time_x = et_time_x.getText().toString();
        String osd_time_y = et_time_y.getText().toString();

        // The name and all four coordinates must be non-empty; the two show flags always have a
        // value, so they are not checked.
        if (!Tools.isEmpty(osd_name_text) && !Tools.isEmpty(osd_name_x) && !Tools.isEmpty(osd_name_y) && !Tools.isEmpty(osd_time_x) && !Tools.isEmpty(osd_time_y)) {
            progressShow = true;
            pd = Utils.loading(mcontext, getString(R.string.loading));
            DevicesManage.getInstance().setOSD(DID, channel, osd_name_show, osd_name_text, osd_name_x, osd_name_y, osd_time_show, osd_time_x, osd_time_y);
        } else {
            Toast.makeShort(mcontext, getString(R.string.osd_is_null));
        }

    }

    /**
     * The filter also includes RET_DEVICECAP, which reaches onReceive and only dismisses the
     * dialog, since neither branch matches it.
     */
    public void regFilter() {
        this.isRegFilter = true;
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_GET_OSD");
        filter.addAction("com.welteren.gcd10000.RET_SET_OSD");

        mcontext.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerClose != null)
            timerClose.cancel();
        if (isRegFilter)
            getActivity().unregisterReceiver(receiver);
    }

    private Timer timerClose;
    /**
     * Countdown for the load timeout, decremented once per timer tick starting from 5.
     */
    private int longest = 5;

    /**
     * The timer fires at 0 ms and then every 1000 ms. Tick one sees 5, sends getOSD and leaves 4;
     * later ticks leave 3, 2, 1 and 0. On the fifth tick, about four seconds in, the screen is
     * closed unless a RET_GET_OSD reply has already cancelled the timer.
     */
    private void timeOutLoadOperate() {
        timerClose = new Timer("time_out_load_operate");
        timerClose.schedule(new TimerTask() {

            @Override
            public void run() {
                // The post-decrement compares the old value, so only the first tick sends the
                // request.
                if (longest-- == 5) {//开始
                    DevicesManage.getInstance().getOSD(DID, channel);
                }
                if (longest == 0) {//结束
                    timerClose.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    // run executes on the Timer's own thread, so the toast is handed to mHandler
                    // instead of being shown directly.
                    mHandler.sendMessage(new Message());//网络不稳定/连接失败/超时!
                    getActivity().finish();
                }
            }
        }, 0, 1000);
    }


    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
        }
    };
}
