/*
 * Lets the user choose a mirror mode ("up-down", "left-right", "center" or "disable") for channel
 * "0" of the device whose DID is passed in the fragment arguments, shown as three selectable
 * icons. setUpView registers a broadcast receiver and starts a one-second timer whose first tick
 * asks DevicesManage for the current mode. The RET_GET_MIRROR_MODE reply stops that timer and
 * selects the matching icon. Tapping an icon sends a set request, and the RET_SET_MIRROR_MODE
 * reply redraws the icons from the mode field stored before the request. If no get reply arrives
 * in time, the timer closes the activity and shows a timeout toast.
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
import android.widget.ImageView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 镜像
 */
public class MirrorSetFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Holds the hosting activity, set in initView; setUpView, the receiver and the toasts rely on
     * it already being set.
     */
    private Context mcontext;
    /**
     * The current loading dialog; progressShow is true while it is open, so the receiver or the
     * timer dismisses it only once.
     */
    private ProgressDialog pd;
	private ImageView iv_up_down;
	private ImageView iv_left_right;
	private ImageView iv_center;
    private String DID;
    private boolean isRegFilter = false;
    private boolean progressShow = false;
    private String channel = "0";
    /**
     * Last mode requested or reported; the set reply reads this field rather than an intent extra.
     */
    private String mode = "disable";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_mirror, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_mirror));
	    iv_up_down = (ImageView) getView().findViewById(R.id.iv_up_down);
	    iv_left_right = (ImageView) getView().findViewById(R.id.iv_left_right);
	    iv_center = (ImageView) getView().findViewById(R.id.iv_center);
	    iv_up_down.setOnClickListener(this);
	    iv_left_right.setOnClickListener(this);
	    iv_center.setOnClickListener(this);
    }

    @Override
    protected void setUpView() {
        // Registered before the timer starts, so the reply to the first get request has a
        // listener.
        regFilter();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // Read before the timer is scheduled because its first tick runs immediately on the timer
        // thread and passes DID to getMirrorMode.
        DID = getArguments().getString("DID");
        timeOutLoadOperate();
        // Clears all three icons until the device reports its mode.
        showOperate(false);
    }

    @Override
    public void onClick(View view) {
        // Rapid repeat taps are ignored.
        if (!Utils.isFastDoubleClick()){
            int vId = view.getId();
            boolean selectUpDown = iv_up_down.isSelected();
            boolean selectLeftRight = iv_left_right.isSelected();
            boolean selectCenter = iv_center.isSelected();
            boolean check = false;
            // check is true only when the tapped icon is already selected, and that turns
            // mirroring off; with up-down selected, tapping up-down sends "disable", while tapping
            // left-right sends "left-right".
            if (selectUpDown && vId == iv_up_down.getId()){
                check = true;
            }
            if (selectLeftRight && vId == iv_left_right.getId()) {
                check = true;
            }
            if (selectCenter && vId == iv_center.getId()){
                check = true;
            }
            if (check) {
                progressShow = true;
                pd = Utils.loading(mcontext, getString(R.string.loading));
                // mode is assigned before the request because the set reply uses it to choose the
                // icon and the message.
                mode = "disable";
                DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
            }else if (vId == R.id.iv_up_down){
                progressShow = true;
                pd = Utils.loading(mcontext, getString(R.string.loading));
                mode = "up-down";
                DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
            }else if (vId == R.id.iv_left_right){
                progressShow = true;
                pd = Utils.loading(mcontext, getString(R.string.loading));
                mode = "left-right";
                DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
            }else if (vId == R.id.iv_center){
                progressShow = true;
                pd = Utils.loading(mcontext, getString(R.string.loading));
                mode = "center";
                DevicesManage.getInstance().setMirrorMode(DID, channel, mode);
            }
        }
    }

    /**
     * Clears every icon, then, when show is true, selects the one matching mode; "disable" or an
     * unknown value leaves all of them clear.
     */
    private void showOperate(boolean show) {
        iv_up_down.setSelected(false);
        iv_left_right.setSelected(false);
        iv_center.setSelected(false);
        if (show){
            if ("up-down".equals(mode)){
                iv_up_down.setSelected(true);
            }else if ("left-right".equals(mode)){
                iv_left_right.setSelected(true);
            }else if ("center".equals(mode)){
                iv_center.setSelected(true);
            }
        }
    }

    /**
     * The flag lets onDestroy unregister only when registration happened.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_GET_MIRROR_MODE");
        filter.addAction("com.welteren.gcd10000.RET_SET_MIRROR_MODE");
        mcontext.registerReceiver(receiver, filter);
    }

	/**
	 * Each broadcast, whatever its action, first closes a loading dialog that is still open.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
	        if (progressShow){
		        progressShow = false;
		        pd.dismiss();
	        }
            String action = intent.getAction();
	        if ("com.welteren.gcd10000.RET_GET_MIRROR_MODE".equals(action)){
//	        	获取镜像模式
                if (timerClose != null){
                    timerClose.cancel();
                }
		        String result = intent.getStringExtra("result");
		        // On a result other than "ok", the error is passed to Utils.errorMessage and the
		        // icons keep their state.
		        if (!"ok".equals(result)){
			        Utils.errorMessage(mcontext, result);
		        } else {
                    String value = "";
                    // If the mode extra matches none of the four values, value stays empty, the
                    // icons are unchanged and the toast still appears.
                    mode = intent.getStringExtra("mode");
                    if ("disable".equals(mode)){
                        value = getString(R.string.mirror_disable);
                        showOperate(false);
                    } else if ("up-down".equals(mode)){
                        value = getString(R.string.mirror_up_down) + getString(R.string.mirror_mode_name);
                        showOperate(true);
                    }else if ("left-right".equals(mode)){
                        value = getString(R.string.mirror_left_right) + getString(R.string.mirror_mode_name);
                        showOperate(true);
                    }else if ("center".equals(mode)){
                        value = getString(R.string.mirror_center) + getString(R.string.mirror_mode_name);
                        showOperate(true);
                    }
		            Toast.makeShort(mcontext, getString(R.string.mirror_current_mode, value));
		        }
	        }else if ("com.welteren.gcd10000.RET_SET_MIRROR_MODE".equals(action)){
                //		        设置镜像模式
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)){
                    Utils.errorMessage(mcontext, result);
                } else {
                    String value = "";
                    // The device reply carries only a result, so the display follows the mode
                    // stored by onClick.
                    if ("disable".equals(mode)){
                        value = getString(R.string.mirror_disable);
                        showOperate(false);
                    } else if ("up-down".equals(mode)){
                        value = getString(R.string.mirror_set) + getString(R.string.mirror_up_down) + getString(R.string.mirror_mode_name);
                        showOperate(true);
                    }else if ("left-right".equals(mode)){
                        value = getString(R.string.mirror_set) + getString(R.string.mirror_left_right) + getString(R.string.mirror_mode_name);
                        showOperate(true);
                    }else if ("center".equals(mode)){
                        value = getString(R.string.mirror_set) + getString(R.string.mirror_center) + getString(R.string.mirror_mode_name);
                        showOperate(true);
                    }
                    Toast.makeShort(mcontext, getString(R.string.mirror_mode_info, value));
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            // Unregisters from the activity, which is the same context that regFilter registered
            // on.
            getActivity().unregisterReceiver(receiver);
        }
        if (timerClose != null) {
            // Cancelling stops a pending tick from closing the activity after the fragment is
            // destroyed.
            timerClose.cancel();
        }
    }

    /**
     * Countdown of timer ticks, starting at 5; the task runs every 1000 ms from the moment it is
     * scheduled.
     */
    private int longest = 5;
    private Timer timerClose;
    private void timeOutLoadOperate(){
        timerClose = new Timer("time_out_load_operate");
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                // Post-decrement compares the old value, so only the first tick (5, leaving 4)
                // sends the get request.
                if (longest-- == 5){
                    //首次执行时获取镜像模式
	                DevicesManage.getInstance().getMirrorMode(DID, channel);
                }
                // Ticks at 0, 1, 2, 3 and 4 seconds leave 4, 3, 2, 1 and 0, so the timeout fires
                // about four seconds after the request unless a get reply cancelled the timer
                // first.
                if (longest == 0){
                    longest = 5;
                    timerClose.cancel();
                    if (progressShow){
                        progressShow = false;
                        pd.dismiss();
                    }
                    // The timer thread cannot show a toast directly, so it posts an empty message
                    // to mHandler.
                    mHandler.sendMessage(new Message());
                    getActivity().finish();
                }
            }
        }, 0, 1000);
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Toast.makeShort(mcontext, getString(R.string.device_timeout));
        };
    };
}
