/*
 * Lets the user read and set a device's clock for the device whose id comes in the fragment
 * arguments. setUpView asks DevicesManage for the device time and shows a loading dialog. The
 * broadcast receiver registered in initView gets the reply and fills the text views and zone
 * wheel. submit builds a Calendar from the wheels and sends it through setDeviceSysTime, and the
 * set reply either closes the activity or shows a failure toast. The calendar field is shared by
 * the receive and submit paths, and progressShow with pd makes sure the dialog is dismissed once
 * per request.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DSTSetActivity;
import com.welteren.gcd10000.adapter.DateNumericAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.OnWheelScrollListener;
import com.welteren.gcd10000.widget.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 设备时间设置
 */
public class TimeSetFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = TimeSetFragment.class.getSimpleName();
	// 时区
	private TextView tv_time_zone;
	// 实时时间
	private TextView tv_date_time;
	// 年数据
	private WheelView date_year;
	// 月数据
	private WheelView date_month;
	// 日数据
	private WheelView date_day;
	// 小时数据
	private WheelView date_hour;
	// 分钟数据
	private WheelView date_minute;
	// 时区数据
	private WheelView date_zone;

	private Button btn_timeset_submit;

	private Button btn_dst_submit;
	// 设备id
	private String DID;

	/**
	 * Starts as the phone's current time, is replaced by the device's Calendar when a get reply
	 * carries one, and is changed in place by submit before being sent.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Set only by regFilter, so onDestroy unregisters the receiver only if it was registered.
	 */
	private boolean isRegFilter = false;

	/**
	 * True while pd is showing; the receiver clears it so a second broadcast does not dismiss the
	 * dialog again.
	 */
	private boolean progressShow = false;

	private ProgressDialog pd;

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
		filter.addAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_time, container, false);
	}

	@Override
	protected void initView() {
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_time));
		tv_time_zone = (TextView) getView().findViewById(R.id.tv_time_zone);
		tv_date_time = (TextView) getView().findViewById(R.id.tv_date_time);

		btn_timeset_submit = (Button) getView().findViewById(
				R.id.btn_timeset_submit);
		btn_timeset_submit.setOnClickListener(this);
		btn_dst_submit = (Button) getView().findViewById(R.id.btn_dst_submit);
		btn_dst_submit.setOnClickListener(this);

		// add listeners
		OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				updateStatus();
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				updateStatus();
			}
		};

		// time zone
		date_zone = (WheelView) getView().findViewById(R.id.date_zone);
		DateNumericAdapter dateZoneAdapter = new DateNumericAdapter(
				getActivity(), -11, 12);
		date_zone.setViewAdapter(dateZoneAdapter);
		// The adapter covers -11 to 12, so item = offset + 11; item 19 preselects GMT+8 until the
		// device reply moves it.
		date_zone.setCurrentItem(19);
		date_zone.addScrollingListener(scrolledListener);
		date_zone.setCyclic(true);

		int curYear = calendar.get(Calendar.YEAR);
		// year
		date_year = (WheelView) getView().findViewById(R.id.date_year);
		DateNumericAdapter dateYearAdapter = new DateNumericAdapter(
				getActivity(), 2000, 2060);
		date_year.setViewAdapter(dateYearAdapter);
		// Item index is year minus 2000, so 2024 is item 24; the year wheel covers 2000 to 2060.
		date_year.setCurrentItem(curYear - 2000);
		date_year.addScrollingListener(scrolledListener);
		date_year.setCyclic(true);

		// month
		int curMonth = calendar.get(Calendar.MONTH) + 1;
		date_month = (WheelView) getView().findViewById(R.id.date_month);
		DateNumericAdapter dateMonthAdapter = new DateNumericAdapter(
				getActivity(), 1, 12);
		date_month.setViewAdapter(dateMonthAdapter);
		// Month items are 0-based, which matches Calendar.MONTH, so submit can pass the item
		// straight to Calendar.set.
		date_month.setCurrentItem(curMonth - 1);
		date_month.addScrollingListener(scrolledListener);
		date_month.setCyclic(true);

		// day
		int curDay = calendar.get(Calendar.DAY_OF_MONTH);
		date_day = (WheelView) getView().findViewById(R.id.date_day);
		DateNumericAdapter dateDayAdapter = new DateNumericAdapter(
				getActivity(), 1, 31);

		date_day.setViewAdapter(dateDayAdapter);
		date_day.setCurrentItem(curDay - 1);
		date_day.addScrollingListener(scrolledListener);
		date_day.setCyclic(true);

		// hour
		int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		// Hour and minute get no scroll listener, because only year and month change how many days
		// the day wheel holds.
		date_hour = (WheelView) getView().findViewById(R.id.date_hour);
		DateNumericAdapter dateHourAdapter = new DateNumericAdapter(
				getActivity(), 0, 23);
		date_hour.setViewAdapter(dateHourAdapter);
		date_hour.setCurrentItem(curHour);
		date_hour.setCyclic(true);

		// minute
		int curMinute = calendar.get(Calendar.MINUTE);
		date_minute = (WheelView) getView().findViewById(R.id.date_minute);
		DateNumericAdapter dateMinuteAdapter = new DateNumericAdapter(
				getActivity(), 0, 59);
		date_minute.setViewAdapter(dateMinuteAdapter);
		date_minute.setCurrentItem(curMinute);
		date_minute.setCyclic(true);
		// Registered here, at the end of view setup, so get and set replies are caught before
		// setUpView sends the first request.
		regFilter();
	}

	@Override
	protected void setUpView() {
		// This reads btn_dst_submit, so initView has to have run before this method.
		DID = getArguments().getString("DID");
		if (DID != null) {
			if (DID.length() >= 6) {
				// If the sixth character of the id is Q or N in either case, the DST button is
				// hidden; a null id or one shorter than 6 characters keeps it visible.
				if ("Q".equalsIgnoreCase(DID.substring(5, 6))
						|| "N".equalsIgnoreCase(DID.substring(5, 6))) {
					btn_dst_submit.setVisibility(View.GONE);
				}
			}
		}
		// The request is sent even when DID is null; the reply comes back as a RET_GET_DEVICETIME
		// broadcast.
		DevicesManage.getInstance().getDeviceSysTime(DID);
		initDataLoading();
	}

	private void initDataLoading() {
		progressShow = true;
		pd = Utils.loading(getActivity(), getString(R.string.loading));
	}

	/**
	 * Rebuilds the day adapter to fit the selected month and year. For example, February 2023 gets
	 * 1 to 28 and February 2024 gets 1 to 29. When the wheel shrinks, it first calls scroll if the
	 * current day is past the new end.
	 */
	public void updateStatus() {
		int year = date_year.getCurrentItem() + 2000;
		int month = date_month.getCurrentItem() + 1;
		switch (month) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1,
						31));
				break;
			case 2:
				boolean isLeapYear;
				if (year % 100 == 0) {
					// Year divisible 100 and 400 is a leap year (2000, 2400)
					if (year % 400 == 0) {
						isLeapYear = true;
					}
					// but not a leap year otherwise (1700, 1800, 1900, 2100,
					// 2200, 2300)
					else {
						isLeapYear = false;
					}
				}
				// Year divisible by 4 is a leap year (2008)
				else if (year % 4 == 0) {
					isLeapYear = true;
				}
				// Any other year is not a leap year (2009)
				else {
					isLeapYear = false;
				}
				if (isLeapYear) {
					// Item 28 is day 29, so a leap February only needs this for day 30 or 31.
					if (date_day.getCurrentItem() > 28) {
						date_day.scroll(30, 2000);
					}
					date_day.setViewAdapter(new DateNumericAdapter(getActivity(),
							1, 29));
				} else {
					if (date_day.getCurrentItem() > 27) {
						date_day.scroll(30, 2000);
					}
					date_day.setViewAdapter(new DateNumericAdapter(getActivity(),
							1, 28));
				}
				break;
			default:
				// Months not listed above have 30 days, so only item 30 (day 31) is out of range.
				if (date_day.getCurrentItem() > 29) {
					date_day.scroll(30, 2000);
				}
				date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1,
						30));
				break;
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void initDeviceSysTime() {
		if (calendar != null) {
			// The "zzz" pattern gives the short zone name of the device calendar, not of the
			// phone.
			SimpleDateFormat sdf = new SimpleDateFormat("zzz");
			sdf.setTimeZone(calendar.getTimeZone());
			String result = sdf.format(calendar.getTime());
			tv_time_zone.setText(result);
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sdf.setTimeZone(calendar.getTimeZone());
			result = sdf.format(calendar.getTime());
			tv_date_time.setText(result);
			// The zone wheel shows the device's whole-hour offset; the text views show the received
			// device calendar, but the other wheels are filled from the phone's current time.
			Integer zone = convertTimeZone().get(calendar.getTimeZone().getRawOffset() / 1000);
			// The map has keys only for whole-hour offsets from -11 to +12. A +5:30 zone (19800 s)
			// therefore finds no entry, and the zone wheel keeps its current item. getRawOffset
			// leaves out daylight saving.
			if (zone != null) {
				date_zone.setCurrentItem(zone + 11);
			}
			Calendar instance = Calendar.getInstance();
			date_year.setCurrentItem(instance.get(Calendar.YEAR) - 2000);
			date_month.setCurrentItem(instance.get(Calendar.MONTH));
			date_day.setCurrentItem(instance.get(Calendar.DATE) - 1);
			date_hour.setCurrentItem(instance.get(Calendar.HOUR_OF_DAY));
			date_minute.setCurrentItem(instance.get(Calendar.MINUTE));
		}
	}

	@SuppressLint("UseSparseArrays")
	private Map<Integer, Integer> convertTimeZone() {
		Map<Integer, Integer> zoneMap = new HashMap<Integer, Integer>();
		for (int i = -11; i <= 12; i++) {
			// Keys are in seconds to match getRawOffset() / 1000; for example, 28800 maps to 8,
			// which the caller turns into item 19.
			zoneMap.put(i * 3600, i);
		}
		return zoneMap;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDestroy calls getActivity(), so it relies on the fragment still being attached.
		if (isRegFilter) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any matching broadcast ends the loading state first, even a failed one, so the user
			// is never left with the dialog open.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_GET_DEVICETIME".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					Calendar time = (Calendar) intent.getSerializableExtra("time");
					// If the get reply is ok but has no time, the previous calendar is kept and
					// shown.
					if (time != null) {
						calendar = time;
					}
					// Runs only on an ok get reply; otherwise the wheels keep the phone-time
					// values set in initView.
					initDeviceSysTime();
				}
			} else if ("com.welteren.gcd10000.RET_SET_DEVICETIME"
					.equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					Toast.makeShort(getActivity(),
							TimeSetFragment.this.getString(R.string.time_set_success));
					// On success the whole host activity closes; on failure the user stays on the
					// page to try again.
					getActivity().finish();
				} else {
					Toast.makeShort(getActivity(),
							TimeSetFragment.this.getString(R.string.time_set_fail));
				}
				Log.e(TAG, "timer");
			}
		}
	};

	@Override
	public void onClick(View view) {
		// Ignores the click when Utils.isFastDoubleClick() returns true, which keeps a double tap
		// from sending two requests.
		if (!Utils.isFastDoubleClick()) {
			int id = view.getId();
			if (id == R.id.btn_timeset_submit) {
				submit();
			} else if (id == R.id.btn_dst_submit) {
				Intent intent = new Intent(getActivity(), DSTSetActivity.class);
				intent.putExtra("DID", DID);
				startActivity(intent);
			}
		}
	}

	private void submit() {
		int year = date_year.getCurrentItem() + 2000;
		// Not offset like the other wheels, because the item is already Calendar's 0-based month.
		int month = date_month.getCurrentItem();
		int dat = date_day.getCurrentItem() + 1;
		int hour = date_hour.getCurrentItem();
		int minute = date_minute.getCurrentItem();
		// The wheel values are read as local time in the zone wheel's hour offset. Calendar.set
		// with year to minute leaves seconds and milliseconds as they were in this shared calendar.
		calendar.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", date_zone.getCurrentItem() - 11)));
		calendar.set(year, month, dat, hour, minute);
		// The result arrives as a RET_SET_DEVICETIME broadcast, and initDataLoading shows the
		// dialog until it does.
		DevicesManage.getInstance().setDeviceSysTime(DID, calendar);
		initDataLoading();
	}

}
