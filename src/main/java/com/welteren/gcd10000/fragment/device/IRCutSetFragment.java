/*
 * Fragment that shows and edits a device's day/night (IR-cut) mode for one channel. Setup opens a
 * loading dialog, registers a receiver for three reply actions and asks DevicesManage for the
 * device info. A one-second timer then requests the current IR-cut setting and closes the activity
 * after five ticks unless that reply cancels it. Replies fill the channel spinner, the mode
 * spinner and the time wheels, and scrolling a wheel rewrites startTime or endTime. Submitting
 * sends the channel, mode and both times through setIRcutSetting, and an "ok" reply finishes the
 * host activity.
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
import com.welteren.gcd10000.adapter.DateNumericAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.OnWheelScrollListener;
import com.welteren.gcd10000.widget.WheelView;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 日夜模式设置
 */
public class IRCutSetFragment extends BaseFragment implements View.OnClickListener{
	private Context mcontext;
	private String DID;//设备ID	
	private Button btn_ircutset_submit;	
	private boolean isRegFilter = false;
	private ProgressDialog pd;
	/**
	 * True while the first loading dialog is up; the receiver, the timeout timer and the
	 * loadFailed thread each check it so only the first of them dismisses pd.
	 */
	private boolean progressShow = false;
	/**
	 * Start time taken by the loadFailed thread on its first pass; 0 means that pass has not run
	 * yet.
	 */
	private long timelong = 0;
	private WheelView start_hour, start_minute, end_hour, end_minute;
	private LinearLayout ll_ircut_time;
	private TextView tv_ircut_time_line,tv_ircut_channel;
	/**
	 * Timeout timer from timeOutLoadOperate; it is cancelled by the get-setting reply, by its own
	 * last tick, or in onDestroy.
	 */
	private Timer timerClose;
	/**
	 * Zero-based channel index as a string, sent to the device on submit; set by the channel
	 * spinner and by a valid get-setting reply.
	 */
	private String currentChannel = "0";
	/**
	 * Holds one of the IRCUT_MODE_* strings, or whatever the device replies; ircutSubmit refuses
	 * to send while it is "unsupport".
	 */
	private String currentMode = "unsupport";
	private static final String IRCUT_MODE_AUTO = "auto";
	private static final String IRCUT_MODE_DAY = "day";
	private static final String IRCUT_MODE_NIGHT = "night";
	private static final String IRCUT_MODE_TIME = "time";
	private static final String IRCUT_MODE_UNSUPPORT = "unsupport";
	private Spinner sn_ircut_channel,sn_ircut_mode;
	private ArrayAdapter<String> channelAdapter,modeAdapter;
	/**
	 * Runs parallel to modeAdapter: spinner position i shows the label for the protocol string
	 * modeList.get(i).
	 */
	private List<String> modeList = new ArrayList<String>();
	/**
	 * Times as "hour:minute" strings; null until a get-setting reply or a wheel scroll sets them,
	 * and ircutSubmit needs both non-empty.
	 */
	private String startTime,endTime;
    private Calendar calendar;

	/**
	 * Both callbacks call handlerTime, so the stored string follows the wheel even if a scroll
	 * never reaches the finished state.
	 */
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			// 滑动开始
			handlerTime(wheel);
		}
		
		@Override
		public void onScrollingFinished(WheelView wheel) {
			// 滑动完成
			handlerTime(wheel);
		}
	};	
	
	/**
	 * Any of the three registered replies first dismisses the initial loading dialog, then the
	 * action picks the handling.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
				String channel = intent.getStringExtra("channel");
				// A negative count means the extra was missing or not a number, so the placeholder
				// channel list stays as it is.
				int channelCount = parseNumber(channel);
				if (channelCount < 0) {
					return;
				}
				// Drops the placeholder entry added in setUpView before the list is rebuilt.
				channelAdapter.clear();
				//默认通道是0 如果通道数为1  默认通道为1
				if("1".equals(channel)){
					tv_ircut_channel.setText(getString(R.string.pass)+" "+channel);
					tv_ircut_channel.setVisibility(View.VISIBLE);
					sn_ircut_channel.setVisibility(View.GONE);
				}else{
					tv_ircut_channel.setVisibility(View.GONE);
					sn_ircut_channel.setVisibility(View.VISIBLE);
				}
				// Labels are one-based while positions are zero-based: a count of 3 gives three
				// entries at positions 0, 1 and 2.
				for(int i=0;i<channelCount;i++){
					channelAdapter.add(getString(R.string.pass) + " " + (i+1));
				}
			} else if ("com.welteren.gcd10000.RET_GET_IRCUT_SETTING".equals(action)) {
				// The reply has arrived, so the timer must stop before its fifth tick finishes the
				// activity.
				if(timerClose != null){
					timerClose.cancel();					
				}
				String result = intent.getStringExtra("result");
				if(!"ok".equals(result)){
					Utils.errorMessage(mcontext, result);
				}else {
					String channel = intent.getStringExtra("channel");
					// The reply's channel is kept only if it parses, and is used as a spinner
					// position only if it is below the adapter count.
					int channelIndex = parseNumber(channel);
					if (channelIndex >= 0) {
						currentChannel = channel;
					}
					currentMode = intent.getStringExtra("mode");
					if(IRCUT_MODE_UNSUPPORT.equals(currentMode)){
						Toast.makeShort(mcontext,getString(R.string.device) + getString(R.string.ircut_unsupport));
					}
					if(IRCUT_MODE_TIME.equals(currentMode)){
						tv_ircut_time_line.setVisibility(View.VISIBLE);
						ll_ircut_time.setVisibility(View.VISIBLE);
					} else {
						tv_ircut_time_line.setVisibility(View.GONE);
						ll_ircut_time.setVisibility(View.GONE);
					}
					startTime = intent.getStringExtra("startTime");
					endTime = intent.getStringExtra("endTime");
					if (channelIndex >= 0 && channelIndex < channelAdapter.getCount()) {
						sn_ircut_channel.setSelection(channelIndex);
					}
					// A mode not in modeList gives -1 and leaves the mode spinner where it was.
					int index = modeList.indexOf(currentMode);
					if (index >= 0) {
						sn_ircut_mode.setSelection(index);
					}
					// The reply strings are already stored above; this only moves the wheels to
					// match them.
					convertTime(true, startTime);
					convertTime(false, endTime);
				}
			} else if("com.welteren.gcd10000.RET_SET_IRCUT_SETTING".equals(action)){
				String result = intent.getStringExtra("result");
				if("ok".equals(result)){
					Toast.makeShort(mcontext, getString(R.string.ircut_set_success));
					// A successful set closes the host activity, which ends this screen.
					getActivity().finish();
				} else {
					pd.dismiss();
					Toast.makeShort(mcontext, getString(R.string.ircut_set_fail));
				}
			}
		}
	};

	
	/**
	 * Tick countdown for timeOutLoadOperate: 5 marks the first tick, 0 the last.
	 */
	private int longest = 5;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_ircut, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		tv_page_title.setText(getString(R.string.set_ircut));
		tv_ircut_time_line = (TextView) getView().findViewById(R.id.tv_ircut_time_line);
		ll_ircut_time = (LinearLayout) getView().findViewById(R.id.ll_ircut_time);
		tv_ircut_channel = (TextView) getView().findViewById(R.id.tv_ircut_channel);
		start_hour = (WheelView) getView().findViewById(R.id.start_hour);
		start_minute = (WheelView) getView().findViewById(R.id.start_minute);
		end_hour = (WheelView) getView().findViewById(R.id.end_hour);
		end_minute = (WheelView) getView().findViewById(R.id.end_minute);
		sn_ircut_channel = (Spinner) getView().findViewById(R.id.sn_ircut_channel);
		sn_ircut_mode = (Spinner) getView().findViewById(R.id.sn_ircut_mode);
		btn_ircutset_submit = (Button) getView().findViewById(R.id.btn_ircutset_submit);
		start_hour.addScrollingListener(scrolledListener);
		start_minute.addScrollingListener(scrolledListener);
		end_hour.addScrollingListener(scrolledListener);
		end_minute.addScrollingListener(scrolledListener);
		btn_ircutset_submit.setOnClickListener(this);
	}
	
	@Override
	protected void setUpView() {
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		
		// Registered before the info and setting requests go out, so their replies can reach the
		// receiver.
		regFilter();
		//滚轮设置时间
		DateNumericAdapter hourAdapter = new DateNumericAdapter(mcontext, 0, 23);
		DateNumericAdapter minuteAdapter = new DateNumericAdapter(mcontext, 0, 59);
        calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        start_hour.setViewAdapter(hourAdapter);
        start_hour.setCurrentItem(currentHour);
        start_hour.setCyclic(true);
        start_minute.setViewAdapter(minuteAdapter);
        start_minute.setCurrentItem(currentMinute);
        start_minute.setCyclic(true);
        end_hour.setViewAdapter(hourAdapter);
        end_hour.setCurrentItem(currentHour);
        end_hour.setCyclic(true);
        end_minute.setViewAdapter(minuteAdapter);
        end_minute.setCurrentItem(currentMinute);
        end_minute.setCyclic(true);
        
        
		channelAdapter  = new ArrayAdapter<String>(mcontext, 
				android.R.layout.simple_spinner_item);
		channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Placeholder single channel, shown until RET_DEVICEINFO supplies the real count.
		channelAdapter.add(getString(R.string.pass) + " " + 1);
		sn_ircut_channel.setAdapter(channelAdapter);
		sn_ircut_channel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// The position becomes the channel sent to the device: picking the second entry
				// sends "1".
				currentChannel = String.valueOf(position);
				if (view != null) view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			} 
        });
		
		modeAdapter  = new ArrayAdapter<String>(mcontext, 
				android.R.layout.simple_spinner_item);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeAdapter.add(getString(R.string.ircut_auto));
		modeAdapter.add(getString(R.string.ircut_day));
		modeAdapter.add(getString(R.string.ircut_night));
		modeAdapter.add(getString(R.string.ircut_time));
		modeList.add(IRCUT_MODE_AUTO);
		modeList.add(IRCUT_MODE_DAY);
		modeList.add(IRCUT_MODE_NIGHT);
		modeList.add(IRCUT_MODE_TIME);
		sn_ircut_mode.setAdapter(modeAdapter);
		sn_ircut_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Maps the chosen label back to its protocol string and shows the time wheels only
				// for "time".
				currentMode = modeList.get(position);
				if(IRCUT_MODE_TIME.equals(currentMode)){
					tv_ircut_time_line.setVisibility(View.VISIBLE);
					ll_ircut_time.setVisibility(View.VISIBLE);
				} else {
					tv_ircut_time_line.setVisibility(View.GONE);
					ll_ircut_time.setVisibility(View.GONE);
				}
				if (view != null) view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			} 
        });

		// Precondition: the fragment's arguments carry a "DID" string; both requests and the later
		// submit use it.
		DID = getArguments().getString("DID");
		DevicesManage.getInstance().getDeviceInfo(DID);
		//设置超时处理
		timeOutLoadOperate();
		loadFailed();
	}
	
	/** 5秒内仍在加载则提示设置失败 */
	private void loadFailed(){
		// Polls every 100 ms; once more than 5000 ms have passed since its first pass it shows the
		// failure toast if loading is still up, then stops either way.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						long millis = System.currentTimeMillis();
						if(timelong == 0){
							timelong = millis;
						}
						if (millis - timelong > 5 * 1000) {
							if(progressShow){
								Toast.makeShort(mcontext,getString(R.string.ircut_set_fail));
								pd.dismiss();
							}
							break;
						}
						Thread.sleep(100);
					}
				} catch (Exception e) {
					
				}
			}
		}).start();
	}

	/**
	 * 时间处理
	 * @param wheel 滑轮
	 */
	private void handlerTime(WheelView wheel) {
		// Start wheels rewrite startTime and end wheels rewrite endTime from the wheels' current
		// items; a wheel with any other id changes nothing.
		int i = wheel.getId();
		if(i != R.id.start_hour && i != R.id.start_minute){
			if(i == R.id.end_hour || i == R.id.end_minute){
				int currentEndHour = end_hour.getCurrentItem();
				int currentEndMinute = end_minute.getCurrentItem();
				convertTime(false, currentEndHour, currentEndMinute);
			}
		} else {
			int currentStartHour = start_hour.getCurrentItem();
			int currentStartMinute = start_minute.getCurrentItem();
			convertTime(true, currentStartHour, currentStartMinute);
		}
	}	
	
	/*********************************** 时间设置 ***************************************/
	/** //时间转化 */
	private void convertTime(boolean timeType, String time) {
		if(start_hour == null || end_hour == null || time == null)
			return;
		String[] split = time.split(":");
		if(split.length < 2)
			return;
		int hour = parseNumber(split[0]);
		int minute = parseNumber(split[1]);
		if(hour < 0 || hour > 23 || minute < 0 || minute > 59)
			return;
		if(timeType){
			start_hour.setCurrentItem(hour);
			start_minute.setCurrentItem(minute);
		} else {
			end_hour.setCurrentItem(hour);
			end_minute.setCurrentItem(minute);
		}
	}

	/**
	 * Returns -1 for null or non-numeric text; callers treat any negative result as invalid, so
	 * "-2" is rejected the same way.
	 */
	private static int parseNumber(String value) {
		if (value == null) {
			return -1;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/** //时间转化 */
	private void convertTime(boolean timeType, Integer hour, Integer minute) {
		if(start_hour == null || end_hour == null)
			return;
		if(timeType){
			startTime = hour + ":" + minute;
		} else {
			endTime = hour + ":" + minute;
		}
	}	
	
	/**
	 * Sets the flag first so onDestroy unregisters only a receiver that was registered.
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		mFilter.addAction("com.welteren.gcd10000.RET_GET_IRCUT_SETTING");
		mFilter.addAction("com.welteren.gcd10000.RET_SET_IRCUT_SETTING");
		mcontext.registerReceiver(receiver, mFilter);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timerClose != null) {
			timerClose.cancel();
		}
		if (isRegFilter) {
			mcontext.unregisterReceiver(receiver);
		}
	}

	
	@Override
	public void onClick(View v) {
		// isFastDoubleClick screens out repeated taps, so a quick double tap sends one request.
		if (!Utils.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.btn_ircutset_submit:
					ircutSubmit();
				break;
			}
		}
	}
	
	/** 设置启动运行IRCut设置 */
	private void ircutSubmit(){
		// Times come only from the device reply or a wheel scroll, so without either the user is
		// told the settings were not loaded.
		if(Tools.isEmpty(startTime) || Tools.isEmpty(endTime)){
			Toast.makeShort(mcontext, getString(R.string.ircut_notget_info));
		} else if(IRCUT_MODE_UNSUPPORT.equals(currentMode)){
			Toast.makeShort(mcontext,getString(R.string.device) + getString(R.string.ircut_unsupport));
		} else {
			// A new dialog replaces pd; the set reply dismisses it on failure or finishes the
			// activity on success.
			pd = Utils.loading(mcontext, getString(R.string.loading));
			DevicesManage.getInstance().setIRcutSetting(DID, currentChannel, currentMode, startTime, endTime);
		}
	}
	
	/** 启动要是5秒钟还没有完成创建就提示网络不给力  */
	private void timeOutLoadOperate() {
		// Ticks start at once and repeat every second. The first tick sees 5 (then 4) and requests
		// the setting. The ticks at about 1, 2 and 3 s count down to 1, and the one at about 4 s
		// reaches 0. That last tick resets the counter, cancels the timer, drops the dialog,
		// queues the timeout toast and finishes the activity.
		timerClose = new Timer("time_out_load_operate");
		timerClose.schedule(new TimerTask() {

			@Override
			public void run() {
				if(longest-- == 5){
					DevicesManage.getInstance().getIRcutSetting(DID, currentChannel);
				}
				if (longest == 0) {
					longest = 5;
					timerClose.cancel();
					if (progressShow) {
						progressShow = false;
						pd.dismiss();
					}
					// The toast is handed to mHandler so it is shown on the handler's thread
					// rather than the timer thread.
					mHandler.sendMessage(new Message());
					android.app.Activity activity = getActivity();
					if (activity != null) {
						activity.finish();
					}
				}
			}
		}, 0, 1 * 1000);
	}
	
	/**
	 * Shows the device-timeout toast for each message that timeOutLoadOperate posts.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeShort(mcontext, getString(R.string.device_timeout));
		}
	};	
}
