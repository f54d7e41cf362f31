/*
 * Shows and edits a device's daylight-saving rule, identified by the DID extra. On start the
 * screen registers a receiver, fills the spinners and shows a progress dialog; a one-second timer
 * then asks the device for its current rule and closes the screen if no reply comes. The
 * RET_GET_DST broadcast fills the form, and Submit turns the form back into strings for
 * DevicesManage.setDST. The RET_SET_DST reply either shows the error or closes the screen. The
 * shared fields progressShow, pd and timerClose tie the request, the timer and the receiver
 * together.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.ListviewAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class DSTSetActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Device id from the launching intent; it is passed unchanged to getDST and setDST, and stays
	 * null if no intent was given.
	 */
	private String DID;
	private Context mcontext;
	private ImageView iv_dst_enable;
	private TextView tv_dst_line;
	private LinearLayout ll_all_enable;
	private Spinner sp_time_diff;
	private Button btn_dst_submit;

	private Spinner sp_start_month;
	private Spinner sp_start_week;
	private Spinner sp_start_week_day;
	private EditText et_start_time;

	private Spinner sp_end_month;
	private Spinner sp_end_week;
	private Spinner sp_end_week_day;
	private EditText et_end_time;
	private ProgressDialog pd;
	/**
	 * Timeout timer started by timeOutLoadOperate; the GET reply and onDestroy cancel it.
	 */
	private Timer timerClose;
	/**
	 * True while pd is on screen, so the receiver and the timer dismiss it at most once per
	 * request.
	 */
	private boolean progressShow = false;

	/**
	 * Time being edited in a picker, copied into the field whose view id is cur_idKey; 0 means no
	 * field has been picked yet.
	 */
	int cur_hour=0;
	int cur_minute=0;
	int cur_idKey=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_dst);
		mcontext = this;
		Intent intent = getIntent();
		if (intent != null) {
			DID = intent.getStringExtra("DID");
		}
		initTitleView();
		initView();
		setUpView();
	}

	protected void initView() {

		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_dst));

		iv_dst_enable = (ImageView) findViewById(R.id.iv_dst_enable);
		tv_dst_line = (TextView) findViewById(R.id.tv_dst_line);
		ll_all_enable = (LinearLayout) findViewById(R.id.ll_all_enable);
		sp_time_diff = (Spinner) findViewById(R.id.sp_time_diff);

		btn_dst_submit = (Button) findViewById(R.id.btn_dst_submit);

		sp_start_month = (Spinner) findViewById(R.id.sp_start_month);
		sp_start_week = (Spinner) findViewById(R.id.sp_start_week);
		sp_start_week_day = (Spinner) findViewById(R.id.sp_start_week_day);

		et_start_time = (EditText) findViewById(R.id.et_start_time);

		sp_end_month = (Spinner) findViewById(R.id.sp_end_month);
		sp_end_week = (Spinner) findViewById(R.id.sp_end_week);
		sp_end_week_day = (Spinner) findViewById(R.id.sp_end_week_day);

		et_end_time = (EditText) findViewById(R.id.et_end_time);

		et_start_time.setOnClickListener(this);
		et_end_time.setOnClickListener(this);
		iv_dst_enable.setOnClickListener(this);
		btn_dst_submit.setOnClickListener(this);
		// Starts in the enabled state; the toggle in onClick flips it and shows or hides the rule
		// section to match.
		iv_dst_enable.setSelected(true);
	}

	protected void setUpView() {
		// The receiver is registered before the request is sent, so that the GET reply sent from
		// the first timer tick is not missed.
		regFilter();
		initData();
		progressShow = true;
		// The timer sends the actual request on its first tick, with no delay.
		pd = Utils.loading(mcontext, getString(R.string.loading));
		timeOutLoadOperate();
	}

	private void initData() {
		ArrayList<String> lists = new ArrayList<String>();
		// The item order matters: doSubmit maps position 0 to 60 minutes and 1 to 120, and the
		// receiver maps them back the same way.
		lists.add(getString(R.string.dst_one_hour));
		lists.add(getString(R.string.dst_two_hour));
		ListviewAdapter adapter = new ListviewAdapter(this, lists);
		sp_time_diff.setAdapter(adapter);

		String[] months = getResources().getStringArray(R.array.months);
		ListviewAdapter adapter1 = new ListviewAdapter(this,
				new ArrayList<String>(Arrays.asList(months)));
		sp_start_month.setAdapter(adapter1);
		// Start and end spinners share one adapter per list, so their positions index the same
		// items.
		sp_end_month.setAdapter(adapter1);

		String[] matter_of_weeks = getResources().getStringArray(
				R.array.matter_of_weeks);
		ListviewAdapter adapter2 = new ListviewAdapter(this,
				new ArrayList<String>(Arrays.asList(matter_of_weeks)));
		sp_start_week.setAdapter(adapter2);
		sp_end_week.setAdapter(adapter2);

		String[] weeks = getResources().getStringArray(R.array.weeks);
		ListviewAdapter adapter3 = new ListviewAdapter(this, new ArrayList<String>(
				Arrays.asList(weeks)));
		sp_start_week_day.setAdapter(adapter3);
		sp_end_week_day.setAdapter(adapter3);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_dst_submit) {
			// A new dialog is made for each submit; the receiver dismisses it when the RET_SET_DST
			// reply arrives.
			progressShow = true;
			pd = Utils.loading(mcontext, getString(R.string.loading));
			doSubmit();
		} else if (id == R.id.iv_dst_enable) {
			boolean selected = iv_dst_enable.isSelected();
			if (selected) {
				// Sets the opposite of selected, which here is always false; the else branch sets
				// true.
				iv_dst_enable.setSelected(!selected ? true : false);
				tv_dst_line.setVisibility(View.GONE);
				ll_all_enable.setVisibility(View.GONE);
			} else {
				tv_dst_line.setVisibility(View.VISIBLE);
				ll_all_enable.setVisibility(View.VISIBLE);
				iv_dst_enable.setSelected(!selected ? true : false);
			}
		} else if (id == R.id.et_start_time) {
			// Records which field the picker edits, so that updateTime writes back into the same
			// field.
			cur_idKey=v.getId();
			String startTime=et_start_time.getText().toString();
			// Expects the field text to start with "H:M" integers, which is the form that
			// updateTime and the GET reply write.
			cur_hour=Integer.parseInt(startTime.split(":")[0]);
			cur_minute=Integer.parseInt(startTime.split(":")[1]);
			TimePickerDialog time=new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					cur_hour=hourOfDay;
					cur_minute=minute;
					updateTime();					
				}
			}, cur_hour,cur_minute,true);
			time.show();
		} else if (id == R.id.et_end_time) {
			cur_idKey=v.getId();
			String endTime=et_end_time.getText().toString();
			cur_hour=Integer.parseInt(endTime.split(":")[0]);
			cur_minute=Integer.parseInt(endTime.split(":")[1]);
			TimePickerDialog time2=new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					cur_hour=hourOfDay;
					cur_minute=minute;
					updateTime();					
				}
			}, cur_hour,cur_minute,true);
			time2.show();
		}
	}
	
	private void updateTime(){
		
		if(cur_idKey!=0){
			EditText et=(EditText)findViewById(cur_idKey);
			// Pads with zeros and always appends seconds; for example, hour 7 and minute 5 give
			// "07:05:00".
			et.setText(new StringBuilder().append(cur_hour<10?"0"+cur_hour:cur_hour).append(":")
        	        .append(cur_minute<10?"0"+cur_minute:cur_minute).append(":00"));
		}
	}

	private void doSubmit() {
		// 时间偏移量
		int timeDiff = sp_time_diff.getSelectedItemPosition();
		// Converts the spinner position to minutes: position 0 gives 60 and position 1 gives 120.
		if (timeDiff == 0) {
			timeDiff = 60;
		} else if (timeDiff == 1) {
			timeDiff = 120;
		}

		// 开始时间
		int startMonth = sp_start_month.getSelectedItemPosition() + 1;

		// Week position 0 to 4 becomes "first" to "last" through convertWeeks(int).
		int startWeek = sp_start_week.getSelectedItemPosition();
		String sweek = convertWeeks(startWeek);

		int startWeekDay = sp_start_week_day.getSelectedItemPosition();
		String sweekDay = convertWeekDays(startWeekDay);

		String startTime = et_start_time.getText().toString();
		// "07:05:00" becomes {"7","5","0"}; the hour, minute and second go to setDST as separate
		// strings.
		String[] stime=converTime(startTime);
		// 结束时间
		int endMonth = sp_end_month.getSelectedItemPosition() + 1;

		int endWeek = sp_end_week.getSelectedItemPosition();
		String eweek = convertWeeks(endWeek);

		int endWeekDay = sp_end_week_day.getSelectedItemPosition();
		String eweekDay = convertWeekDays(endWeekDay);

		String endTime = et_end_time.getText().toString();
		String[] etime=converTime(endTime);

		// Months go out 1-based (position 0 sends "1"). The result comes back only through the
		// RET_SET_DST broadcast.
		DevicesManage.getInstance().setDST(DID, String.valueOf(startMonth),	sweek, sweekDay, stime[0], stime[1], stime[2], String.valueOf(endMonth),
				                           eweek, eweekDay, etime[0], etime[1], etime[2], String.valueOf(timeDiff));

	}

	private boolean isRegFilter = false;

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		// RET_DEVICECAP has no branch in the receiver, so it only dismisses the progress dialog.
		filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
		filter.addAction("com.welteren.gcd10000.RET_GET_DST");
		filter.addAction("com.welteren.gcd10000.RET_SET_DST");
		mcontext.registerReceiver(receiver, filter);
	}

	/**
	 * 时间格式转化
	 * 
	 * @param hour
	 * @param minute
	 * @return
	 */
	private String converTime(String hour, String minute) {
		// Builds the "HH:MM:00" text for a time field from the reply's hour and minute strings. An
		// empty part becomes "00" and a one-character part gets a leading zero, so "7" and "" give
		// "07:00:00".
		if (Tools.isEmpty(hour)) {
			hour = "00";
		}
		if (Tools.isEmpty(minute)) {
			minute = "00";
		}
		if (hour.length() <= 1) {
			hour = "0" + hour;
		}
		if (minute.length() <= 1) {
			minute = "0" + minute;
		}
		return hour + ":" + minute + ":00";
	}

	/**
	 * 把过来的时间转化为数组
	 * @param time
	 * @return
	 */
	private String[] converTime(String time) {
		// Splits "HH:MM:SS" into hour, minute and second strings without leading zeros, with "0"
		// as the default for each. Empty input returns {"0","0","0"}, and "07:05" returns
		// {"7","5","0"}.
		String[] hhmmss={"0","0","0"};
		if (!Tools.isEmpty(time)) {
			String[] splits = time.split(":");
			int size=0;
			for (String val : splits) {
			  // Integer.parseInt then String.valueOf drops leading zeros ("05" becomes "5") and
			  // throws on a non-numeric part.
			  hhmmss[size++]=String.valueOf(Integer.parseInt(val));
			}
		}
		return hhmmss;
	}

	
	/**
	 * Handles the device replies on the main thread. Every registered action first closes any open
	 * progress dialog.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(progressShow){
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_GET_DST".equals(action)) {
				// A GET reply stops the timeout, so the screen is not closed after the form is
				// filled.
				if (timerClose != null) {
					timerClose.cancel();
				}
				String result = intent.getStringExtra("result");
				if (!"ok".equals(result)) {
					Utils.errorMessage(mcontext, result);
				} else {
					String adjust_minutes = intent
							.getStringExtra("adjust_minutes");
					// Any adjust_minutes value other than "60", null included, selects the
					// two-hour item.
					int position = 1;
					if ("60".equals(adjust_minutes)) {
						position = 0;
					}
					sp_time_diff.setSelection(position);

					String begin_month = intent.getStringExtra("begin_month");
					// The reply month is 1-based and the spinner is 0-based; for example, "3"
					// selects position 2.
					sp_start_month.setSelection(Integer.parseInt(begin_month) - 1);

					String begin_week = intent.getStringExtra("begin_week");
					int weekIndex = convertWeeks(begin_week);
					sp_start_week.setSelection(weekIndex);

					String begin_week_day = intent
							.getStringExtra("begin_week_day");
					int weekdaysIndex = convertWeekDays(begin_week_day);
					sp_start_week_day.setSelection(weekdaysIndex);

					String begin_hour = intent.getStringExtra("begin_hour");
					String begin_minute = intent
							.getStringExtra("begin_minute");
					// The reply's hour and minute become "HH:MM:00", which the onClick picker code
					// can parse again.
					String converTime = converTime(begin_hour, begin_minute);
					et_start_time.setText(converTime);

					String end_month = intent.getStringExtra("end_month");
					sp_end_month.setSelection(Integer.parseInt(end_month) - 1);

					String end_week = intent.getStringExtra("end_week");
					weekIndex = convertWeeks(end_week);
					sp_end_week.setSelection(weekIndex);

					String end_week_day = intent.getStringExtra("end_week_day");
					weekdaysIndex = convertWeekDays(end_week_day);
					sp_end_week_day.setSelection(weekdaysIndex);

					String end_hour = intent.getStringExtra("end_hour");
					String end_minute = intent.getStringExtra("end_minute");
					String converTime2 = converTime(end_hour, end_minute);
					et_end_time.setText(converTime2);
				}

			} else if ("com.welteren.gcd10000.RET_SET_DST".equals(action)) {
				String result = intent.getStringExtra("result");
				if (!"ok".equals(result)) {
					Utils.errorMessage(mcontext, result);
				} else {
					Toast.makeShort(mcontext, getString(R.string.dst_set_success));
					// The screen closes only after the device confirms the change; on an error it
					// stays open for another try.
					finish();
				}
			}
		}
	};

	// 转化第几个week
	private int convertWeeks(String week) {
		// Turns a week name from the reply into a spinner position: "first" is 0 and "last" is 4.
		// A null or unknown name gives 0.
		int weekIndex = 0;
		if ("first".equals(week)) {
			weekIndex = 0;
		} else if ("second".equals(week)) {
			weekIndex = 1;
		} else if ("third".equals(week)) {
			weekIndex = 2;
		} else if ("fourth".equals(week)) {
			weekIndex = 3;
		} else if ("last".equals(week)) {
			weekIndex = 4;
		}
		return weekIndex;
	}

	// 转化第几个week
	private String convertWeeks(int index) {
		// Inverse of the method above: positions 0 to 4 give "first" to "last", and any other
		// value gives "first".
		String week = "first";
		if (index == 0) {
			week = "first";
		} else if (index == 1) {
			week = "second";
		} else if (index == 2) {
			week = "third";
		} else if (index == 3) {
			week = "fourth";
		} else if (index == 4) {
			week = "last";
		}
		return week;
	}

	// 转化第几个week day
	@SuppressLint("DefaultLocale")
	private int convertWeekDays(String week) {
		// Matches the name without regard to case, with Sunday as 0 and Saturday as 6. An empty or
		// unknown name gives 0; the weekday spinner must list days in the same order.
		int weekIndex = 0;
		if (!Tools.isEmpty(week)) {
			if ("sunday".equals(week.toLowerCase())) {
				// Sunday
				weekIndex = 0;
			} else if ("monday".equals(week.toLowerCase())) {
				// Monday
				weekIndex = 1;
			} else if ("tuesday".equals(week.toLowerCase())) {
				// Tuesday
				weekIndex = 2;
			} else if ("wednesday".equals(week.toLowerCase())) {
				// Wednesday
				weekIndex = 3;
			} else if ("thursday".equals(week.toLowerCase())) {
				// Thursday
				weekIndex = 4;
			} else if ("friday".equals(week.toLowerCase())) {
				// Friday
				weekIndex = 5;
			} else if ("saturday".equals(week.toLowerCase())) {
				// Saturday
				weekIndex = 6;
			}
		}
		return weekIndex;
	}
	
	// 转化第几个week day
	@SuppressLint("DefaultLocale")
	private String convertWeekDays(int index) {
		// Turns a weekday spinner position into the lower-case name sent to setDST; any value
		// outside 0 to 6 gives "sunday".
		String week = "sunday";
		if (index == 0) {
			// Sunday
			week = "sunday";
		} else if (index == 1) {
			// Monday
			week = "monday";
		} else if (index == 2) {
			// Tuesday
			week = "tuesday";
		} else if (index == 3) {
			// Wednesday
			week = "wednesday";
		} else if (index == 4) {
			// Thursday
			week = "thursday";
		} else if (index == 5) {
			// Friday
			week = "friday";
		} else if (index == 6) {
			// Saturday
			week = "saturday";
		}
		return week;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered only if regFilter ran, because unregistering a receiver
		// that was never registered throws.
		if (isRegFilter) {
			unregisterReceiver(receiver);
		}
		if (timerClose != null) {
			timerClose.cancel();
		}
	}
	
	/**
	 * Tick countdown for the timeout timer; it starts at 5 and the timer counts it down to 0.
	 */
	private int longest = 5;
	private void timeOutLoadOperate() {
		timerClose = new Timer("time_out_load_operate");
		timerClose.schedule(new TimerTask() {

			@Override
			public void run() {
				// Only the first tick, when longest goes from 5 to 4, sends the GET request.
				if (longest-- == 5) {
					DevicesManage.getInstance().getDST(DID);
				}
				// Ticks at 0, 1, 2, 3 and 4 seconds leave longest at 4, 3, 2, 1 and 0. The screen
				// therefore gives up about four seconds after the request unless a GET reply has
				// cancelled the timer.
				if (longest == 0) {
					timerClose.cancel();
					if (progressShow){
						progressShow = false;
						pd.dismiss();
					}
					Toast.makeShort(mcontext, getString(R.string.device_timeout));
					finish();
				}
			}
		}, 0, 1000);
	}

}
