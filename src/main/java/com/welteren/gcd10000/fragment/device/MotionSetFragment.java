/*
 * Lets the user set motion-detection sensitivity ("low", "middle", "high" or "disable") for
 * channel "0" of the device whose DID is passed in the fragment arguments, and toggle push-message
 * subscription for that device. setUpView registers a broadcast receiver and starts a one-second
 * timer whose first tick asks DevicesManage for the current sensitivity. The RET_GET_MOTION reply
 * stops the timer and selects the matching icon. Sensitivity taps send a set request, and the
 * RET_SET_MOTION reply redraws the icons from the sensitivity field stored before the request.
 * Without a get reply, the timer closes the activity and shows a timeout toast.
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

import com.torbemex.ppcs_api.PushWiPNOperate;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 移动侦测
 */
public class MotionSetFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Hosting activity, set in initView; setUpView and the receiver use it for dialogs, toasts and
     * registration.
     */
    private Context mcontext;
    private ProgressDialog pd;
    private ImageView iv_push_msg;
	private ImageView iv_low;
	private ImageView iv_middle;
	private ImageView iv_high;
    private String DID;
    private boolean isRegFilter = false;
    /**
     * True while the loading dialog is open, so only the first of the receiver or the timer
     * dismisses it.
     */
    private boolean progressShow = false;
    private String channel = "0";
    /**
     * Last sensitivity requested or reported; the set reply reads it to choose what to show.
     */
    private String sensitivity = "disable";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_motion, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_alarm));
        iv_push_msg = (ImageView) getView().findViewById(R.id.iv_push_msg);
	    iv_low = (ImageView) getView().findViewById(R.id.iv_low);
	    iv_middle = (ImageView) getView().findViewById(R.id.iv_middle);
	    iv_high = (ImageView) getView().findViewById(R.id.iv_high);
	    iv_low.setOnClickListener(this);
	    iv_middle.setOnClickListener(this);
	    iv_high.setOnClickListener(this);
        iv_push_msg.setOnClickListener(this);
    }

    @Override
    protected void setUpView() {
        // Registered before the timer starts, so the first get reply has a listener.
        regFilter();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        DID = getArguments().getString("DID");
        // The stored push flag is applied first, then replaced by the subscription state from
        // PushWiPNOperate.
        boolean push = SessionManager.getInstance().getBooleanValue(mcontext, PushWiPNOperate.PUSH_RESULT+DID, false);
        iv_push_msg.setSelected(push);
        // DID is already set here; the first tick runs at once on the timer thread and uses it.
        timeOutLoadOperate();
        showOperate(false);
        boolean isSubscribe = PushWiPNOperate.getInstance(mcontext).isSubscribe(DID);
        iv_push_msg.setSelected(isSubscribe);
    }

	@Override
    public void onClick(View view) {
        if (!Utils.isFastDoubleClick()){
		    int vId = view.getId();
		    // The push icon flips its own selection and subscribes or unsubscribes through
		    // PushWiPNOperate, with no loading dialog and no device request.
		    if (vId == R.id.iv_push_msg){
			    boolean push = iv_push_msg.isSelected();
                iv_push_msg.setSelected(!push);
                PushWiPNOperate.getInstance(mcontext).subscribe(DID, !push);
		    }else {
			    boolean selectLow = iv_low.isSelected();
			    boolean selectMiddle = iv_middle.isSelected();
			    boolean selectHigh = iv_high.isSelected();
			    boolean check = false;
			    // check is true only when the tapped icon is already selected; with middle
			    // selected, tapping middle sends "disable", and tapping high sends "high".
			    if (selectLow && vId == iv_low.getId()){
				    check = true;
			    }
			    if (selectMiddle && vId == iv_middle.getId()) {
				    check = true;
			    }
			    if (selectHigh && vId == iv_high.getId()){
				    check = true;
			    }
			    // The loading dialog opens for every non-push tap before the branch, so a view
			    // matching no branch still shows it until the next broadcast.
			    progressShow = true;
			    pd = Utils.loading(mcontext, getString(R.string.loading));
			    if (check) {
				    // sensitivity is stored before the request because the set reply decides the
				    // icon and the text from it.
				    sensitivity = "disable";
				    DevicesManage.getInstance().setMotion(DID, channel, sensitivity);
			    }else if (vId == R.id.iv_low){
				    sensitivity = "low";
				    DevicesManage.getInstance().setMotion(DID, channel, sensitivity);
			    }else if (vId == R.id.iv_middle){
				    sensitivity = "middle";
				    DevicesManage.getInstance().setMotion(DID, channel, sensitivity);
			    }else if (vId == R.id.iv_high){
				    sensitivity = "high";
				    DevicesManage.getInstance().setMotion(DID, channel, sensitivity);
			    }
		    }
	    }
    }

    /**
     * Clears all three icons, then, when show is true, selects the one matching sensitivity;
     * "disable" or an unknown value leaves all clear.
     */
    private void showOperate(boolean show) {
	    iv_low.setSelected(false);
	    iv_middle.setSelected(false);
	    iv_high.setSelected(false);
        if (show){
	        if ("low".equals(sensitivity)){
		        iv_low.setSelected(true);
	        }else if ("middle".equals(sensitivity)){
		        iv_middle.setSelected(true);
	        }else if ("high".equals(sensitivity)){
		        iv_high.setSelected(true);
	        }
        }
    }

    /**
     * The flag lets onDestroy unregister only after registration.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_GET_MOTION");
        filter.addAction("com.welteren.gcd10000.RET_SET_MOTION");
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
	        if ("com.welteren.gcd10000.RET_GET_MOTION".equals(action)){
//	        	获取移动侦测
                if (timerClose != null){
                    // A get reply cancels the timeout, so the activity stays open.
                    timerClose.cancel();
                }
		        String result = intent.getStringExtra("result");
		        // On a result other than "ok", the error goes to Utils.errorMessage and the icons
		        // keep their state.
		        if (!"ok".equals(result)){
                    Utils.errorMessage(mcontext, result);
		        } else {
                    String value = "";
                    // A value outside the four known ones leaves the icons unchanged and the toast
                    // text empty.
                    sensitivity = intent.getStringExtra("sensitivity");
                    if ("disable".equals(sensitivity)){
                        value = getString(R.string.motion_disable);
                        showOperate(false);
                    } else if ("low".equals(sensitivity)){
                        value = getString(R.string.motion_low);
                        showOperate(true);
                    }else if ("middle".equals(sensitivity)){
                        value = getString(R.string.motion_middle);
                        showOperate(true);
                    }else if ("high".equals(sensitivity)){
                        value = getString(R.string.motion_high);
                        showOperate(true);
                    }
		            Toast.makeShort(mcontext, getString(R.string.motion_current_strength, value));
		        }
	        }else if ("com.welteren.gcd10000.RET_SET_MOTION".equals(action)){
//		        设置移动侦测
                String result = intent.getStringExtra("result");
                if (!"ok".equals(result)){
                    Utils.errorMessage(mcontext, result);
                } else {
                    String value = "";
                    // The set reply has no sensitivity extra, so the value stored by onClick
                    // decides the display.
                    if ("disable".equals(sensitivity)){
                        value = getString(R.string.motion_disable);
                        showOperate(false);
                    } else if ("low".equals(sensitivity)){
                        value = getString(R.string.motion_low);
                        showOperate(true);
                    }else if ("middle".equals(sensitivity)){
                        value = getString(R.string.motion_middle);
                        showOperate(true);
                    }else if ("high".equals(sensitivity)){
                        value = getString(R.string.motion_high);
                        showOperate(true);
                    }
                    Toast.makeShort(mcontext, getString(R.string.motion_strength_info, value));
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerClose != null) {
            // Cancelled before unregistering so no later tick can finish the activity.
            timerClose.cancel();
        }
        if (isRegFilter) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Tick countdown from 5; the task runs every 1000 ms, starting immediately.
     */
    private int longest = 5;
    private Timer timerClose;
    private void timeOutLoadOperate(){
        timerClose = new Timer("time_out_load_operate");
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                // Post-decrement: only the first tick sees 5, sends getMotion and leaves 4.
                if (longest-- == 5){
                    //首次执行时获取移动侦测设置
	                DevicesManage.getInstance().getMotion(DID, channel);
                }
                // After ticks at 0 through 4 seconds the counter reaches 0, so the timeout fires
                // about four seconds after the request unless a get reply cancelled it.
                if (longest == 0){
                    longest = 5;
                    timerClose.cancel();
                    if (progressShow){
                        progressShow = false;
                        pd.dismiss();
                    }
                    // The toast is posted through mHandler because this code runs on the timer
                    // thread.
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
