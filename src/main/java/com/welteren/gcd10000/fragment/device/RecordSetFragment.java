/*
 * Edits a device's weekly recording schedule as a grid of 24 hour rows by 8 columns of LocationVO
 * cells, where column 0 holds hour labels and columns 1 to 7 hold Sunday to Saturday. setUpView
 * registers a broadcast receiver, asks DevicesManage for the device info and for the current
 * channel's schedule, and builds the grid. The replies arrive as broadcasts that fill the channel
 * spinner and paint each cell with a type code and a colour. The user picks one record type, then
 * taps a cell, an hour label, a weekday header or the all header to stamp that type onto cells.
 * Submit packs each day column into a string and sends it with the chosen stream and channel; the
 * success broadcast closes the activity.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.RecordAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.LocationVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备录像设置页面
 */
public class RecordSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener {
	/**
	 * Stream names exchanged with the device layer: read from the schedule reply to pick the
	 * selected icon, and sent back in submitSet.
	 */
	private static final String MAIN_STREAM = "mainstream";
	private static final String FIRST_SUB_STREAM = "firstsubstream";
	private Context mcontext;
	private String DID;

	private Spinner sp_record_channel;
	private LinearLayout ll_record_channel;
	private RelativeLayout rl_record_timer, rl_record_alarm, rl_record_motion, rl_record_close;
	private ImageView iv_record_main, iv_record_first, iv_record_timer, iv_record_alarm, iv_record_motion, iv_record_close;
	private TextView tv_week_all, tv_week_sun, tv_week_mon, tv_week_tue, tv_week_wed, tv_week_thu, tv_week_fri, tv_week_sat;

	private GridView gv_record_list;
	private ArrayAdapter<String> adapter_channel;
	private float mouseX, mouseY;

	/**
	 * Set by regFilter, so onDestroy unregisters the receiver only if it was registered, and only
	 * once.
	 */
	private boolean isRegFilter = false;
	/**
	 * Last schedule received, keyed by day index 0 to 6, where 0 is Sunday and is painted in
	 * column 1; each value is that day's schedule string.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, String> scheMap = new HashMap<Integer, String>();
	private ArrayList<String> channels = new ArrayList<String>();
	/**
	 * All 192 grid cells in row-major order, so a cell's index equals its position y * 8 + x;
	 * submitSet relies on this order to build each day's string hour by hour.
	 */
	private ArrayList<LocationVO> list = new ArrayList<LocationVO>();
	/**
	 * The same cell objects as list, keyed by "x_y"; for example "3_5" is Tuesday at hour row 5,
	 * which is list index 43.
	 */
	private Map<String, LocationVO> map = new HashMap<String, LocationVO>();
	private RecordAdapter recordAdapter;
	/**
	 * True while pd is showing; the receiver dismisses the dialog on the next reply of any action
	 * and clears the flag, so the dialog is dismissed once.
	 */
	private boolean progressShow = false;
	private ProgressDialog pd;
	/**
	 * Zero-based channel index as text; updated by the spinner and by each schedule reply, and
	 * sent with every get and set request.
	 */
	private String currentChannel = "0";

	@SuppressLint("ResourceAsColor")
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
				adapter_channel.clear();
				String channel = intent.getStringExtra("channel");
				// The channel count arrives as text; the spinner gets one 1-based label per
				// channel, while its selected position is the 0-based index stored in
				// currentChannel.
				int chansize = Integer.parseInt(channel);
				for (int i = 0; i < chansize; i++) {
					adapter_channel.add(getString(R.string.channel_no) + " " + (i + 1));
				}

			} else if ("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					// Adopts the channel this reply is for, so a later submit targets the same
					// channel.
					currentChannel = intent.getStringExtra("channel");
					String streamtype = intent.getStringExtra("streamtype");
					if (MAIN_STREAM.equals(streamtype)) {
						streamType(R.id.iv_record_main);
					} else if (FIRST_SUB_STREAM.equals(streamtype)) {
						streamType(R.id.iv_record_first);
					}
					// Each key k paints column k + 1, because column 0 holds hour labels, and
					// character j of the converted string paints hour row j; for example, key 2
					// with "1" at index 5 makes cell "3_5" sky blue with type 1.
					scheMap = (HashMap<Integer, String>) intent.getSerializableExtra("schedule");
					LocationVO vo;
					int length;
					Set<Integer> key = scheMap.keySet();
					for (Integer i : key) {
						Integer day = i + 1;
						String value = scheMap.get(i);
						value = Utils.convertHourTime(value);
						length = value.length();
						for (int j = 0; j < length; j++) {
							// Characters past row 23 have no cell in map and are skipped.
							if (map.containsKey(day + "_" + j)) {
								vo = map.get(day + "_" + j);
								String type = value.substring(j, j + 1);
								if ("1".equals(type)) {
									vo.setColor(R.color.blue_sky);
									vo.setType(Integer.parseInt(type));
								} else if ("2".equals(type)) {
									vo.setColor(R.color.red_shallow);
									vo.setType(Integer.parseInt(type));
								} else if ("3".equals(type)) {
									vo.setColor(R.color.yellow_light);
									vo.setType(Integer.parseInt(type));
								} else {
									vo.setColor(R.color.white);
									vo.setType(Integer.parseInt(type));
								}
								list.set(vo.getPosition(), vo);
								map.put(day + "_" + j, vo);
							}
						}
					}
					// Redraws the grid once, after all days have been applied.
					recordAdapter.update(list);
				} else {
					Utils.errorMessage(mcontext, result);
				}
			} else if ("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					Toast.makeShort(mcontext, getString(R.string.record_set_success));
					// Success closes the hosting activity; a failed result leaves the screen open
					// with the edits intact.
					getActivity().finish();
				} else {
					Utils.errorMessage(mcontext, result);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_record, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		tv_page_title.setText(getString(R.string.set_video));

		// Sizes the submit button in pixels from 60 by 35 dp.
		String width = String.valueOf(PublicFunction.dip2px(mcontext, 60));
		String height = String.valueOf(PublicFunction.dip2px(mcontext, 35));
		modifyRightImage(0, getString(R.string.submit), width, height);
		showRightOperate();
		right_operate.setOnClickListener(this);

		sp_record_channel = (Spinner) getView().findViewById(R.id.sp_record_channel);
		ll_record_channel = (LinearLayout) getView().findViewById(R.id.ll_record_channel);
		rl_record_timer = (RelativeLayout) getView().findViewById(R.id.rl_record_timer);
		rl_record_alarm = (RelativeLayout) getView().findViewById(R.id.rl_record_alarm);
		rl_record_motion = (RelativeLayout) getView().findViewById(R.id.rl_record_motion);
		rl_record_close = (RelativeLayout) getView().findViewById(R.id.rl_record_close);

		iv_record_main = (ImageView) getView().findViewById(R.id.iv_record_main);
		iv_record_first = (ImageView) getView().findViewById(R.id.iv_record_first);
		iv_record_timer = (ImageView) getView().findViewById(R.id.iv_record_timer);
		iv_record_alarm = (ImageView) getView().findViewById(R.id.iv_record_alarm);
		iv_record_motion = (ImageView) getView().findViewById(R.id.iv_record_motion);
		iv_record_close = (ImageView) getView().findViewById(R.id.iv_record_close);

		gv_record_list = (GridView) getView().findViewById(R.id.gv_record_list);

		tv_week_all = (TextView) getView().findViewById(R.id.tv_week_all);
		tv_week_sun = (TextView) getView().findViewById(R.id.tv_week_sun);
		tv_week_mon = (TextView) getView().findViewById(R.id.tv_week_mon);
		tv_week_tue = (TextView) getView().findViewById(R.id.tv_week_tue);
		tv_week_wed = (TextView) getView().findViewById(R.id.tv_week_wed);
		tv_week_thu = (TextView) getView().findViewById(R.id.tv_week_thu);
		tv_week_fri = (TextView) getView().findViewById(R.id.tv_week_fri);
		tv_week_sat = (TextView) getView().findViewById(R.id.tv_week_sat);

		// All these views report to onClick, which dispatches on the view id.
		btnView(iv_record_main, iv_record_first, rl_record_timer, rl_record_alarm, rl_record_motion, rl_record_close, tv_week_all, tv_week_sun, tv_week_mon, tv_week_tue, tv_week_wed, tv_week_thu, tv_week_fri, tv_week_sat);

		// Defaults: the main stream is selected and timer is the active record type, so
		// recordOperate returns a type before the user picks one.
		right_operate.setSelected(false);
		iv_record_main.setSelected(true);
		iv_record_timer.setVisibility(View.VISIBLE);

		gv_record_list.setOnItemClickListener(this);
	}

	private void btnView(View... ivs) {
		for (View iv : ivs) {
			iv.setOnClickListener(this);
		}
	}

	@Override
	protected void setUpView() {
		regFilter();
		DID = getArguments().getString("DID");
		// A DID with 'P' as its sixth character hides the channel selector; shorter or null DIDs
		// keep it.
		if (DID != null && DID.length() >= 6) {
			String device_type = DID.substring(5, 6);
			if ("P".equals(device_type)) {
				ll_record_channel.setVisibility(View.GONE);
			}
		}
		// The receiver uses adapter_channel and recordAdapter, both created later in this method,
		// so replies must not be handled before setUpView returns.
		DevicesManage.getInstance().getDeviceInfo(DID);
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);

		adapter_channel = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, channels);
		adapter_channel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_record_channel.setAdapter(adapter_channel);
		sp_record_channel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Records only the 0-based position; no schedule is fetched here, so the grid
				// keeps what it shows, and the next request (onResume or submit) uses this
				// channel.
				currentChannel = String.valueOf(arg2);
				arg0.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				currentChannel = "0";
				arg0.setVisibility(View.VISIBLE);
			}
		});

		handlerData();
	}

	@Override
	public void onClick(View v) {
		// Ignores taps that Utils.isFastDoubleClick flags as too quick.
		if (!Utils.isFastDoubleClick()) {
			int id = v.getId();
			if (id == R.id.right_operate) {
				// Toggles the submit button's selected state and sends the whole grid; the id
				// chain below matches none of its other ids for this button.
				boolean selected = right_operate.isSelected();
				right_operate.setSelected(!selected);
				submitSet();
			}
			if (id == R.id.iv_record_main) {
				streamType(id);
			} else if (id == R.id.iv_record_first) {
				streamType(id);
			} else if (id == R.id.rl_record_timer) {
				recordType(R.id.iv_record_timer);
			} else if (id == R.id.rl_record_alarm) {
				recordType(R.id.iv_record_alarm);
			} else if (id == R.id.rl_record_motion) {
				recordType(R.id.iv_record_motion);
			} else if (id == R.id.rl_record_close) {
				recordType(R.id.iv_record_close);
			} else if (id == R.id.tv_week_all) {
				allOperate();
			} else if (id == R.id.tv_week_sun) {
				// Weekday headers map to grid columns 1 (Sunday) through 7 (Saturday), the same x
				// values that weekOperate compares.
				weekOperate(1);
			} else if (id == R.id.tv_week_mon) {
				weekOperate(2);
			} else if (id == R.id.tv_week_tue) {
				weekOperate(3);
			} else if (id == R.id.tv_week_wed) {
				weekOperate(4);
			} else if (id == R.id.tv_week_thu) {
				weekOperate(5);
			} else if (id == R.id.tv_week_fri) {
				weekOperate(6);
			} else if (id == R.id.tv_week_sat) {
				weekOperate(7);
			}
		}
	}

	// 提交录像设置
	private void submitSet() {
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		// The stream follows the main icon: if it is selected, mainstream is sent, otherwise
		// firstsubstream.
		boolean main = iv_record_main.isSelected();
		String streamtype = FIRST_SUB_STREAM;
		if (main) {
			streamtype = MAIN_STREAM;
		}

		JSONArray array = new JSONArray();
		StringBuffer sun = new StringBuffer();// 星期日
		StringBuffer mon = new StringBuffer();// 星期一
		StringBuffer tue = new StringBuffer();// 星期二
		StringBuffer wed = new StringBuffer();// 星期三
		StringBuffer thu = new StringBuffer();// 星期四
		StringBuffer fri = new StringBuffer();// 星期五
		StringBuffer sat = new StringBuffer();// 星期六
		int x, type;
		// Walking list in position order visits each column once per hour row, so each buffer ends
		// with 24 type digits, hour 0 first; column 0 labels fall to default and are dropped.
		// Example: Monday with type 1 for hours 0 and 1 and 0 elsewhere gives
		// "110000000000000000000000".
		for (LocationVO vo : list) {
			x = vo.getX();// 星期几
			type = vo.getType();
			switch (x) {
			case 1:// 星期日
				sun.append(type);
				break;
			case 2:// 星期一
				mon.append(type);
				break;
			case 3:// 星期二
				tue.append(type);
				break;
			case 4:// 星期三
				wed.append(type);
				break;
			case 5:// 星期四
				thu.append(type);
				break;
			case 6:// 星期五
				fri.append(type);
				break;
			case 7:// 星期六
				sat.append(type);
				break;
			default:
				break;
			}
		}

		try {
			String time = "";
			// Day i in the JSON runs from 0 to 6, starting at Sunday, which matches the key offset
			// used when painting replies.
			for (int i = 0; i < 7; i++) {
				if (i == 0) {
					time = Utils.convertMinuteTime(sun.toString());
				} else if (1 == i) {
					time = Utils.convertMinuteTime(mon.toString());
				} else if (2 == i) {
					time = Utils.convertMinuteTime(tue.toString());
				} else if (3 == i) {
					time = Utils.convertMinuteTime(wed.toString());
				} else if (4 == i) {
					time = Utils.convertMinuteTime(thu.toString());
				} else if (5 == i) {
					time = Utils.convertMinuteTime(fri.toString());
				} else if (6 == i) {
					time = Utils.convertMinuteTime(sat.toString());
				}
				JSONObject json = new JSONObject();
				json.accumulate("day", String.valueOf(i));
				json.accumulate("time", time);
				array.put(json);
			}
		} catch (Exception e) {
		}

		// The reply arrives as RET_SET_RECORD_SCHEDULE, which dismisses pd and closes the activity
		// on success.
		DevicesManage.getInstance().setRecordSchedule(DID, currentChannel, streamtype, array.toString());
	}

	/**
	 * Stamps the chosen type onto every day cell and leaves the column 0 labels alone; does
	 * nothing when no type is chosen.
	 */
	private void allOperate() {
		int[] opt = recordOperate();
		if (opt == null) {
			return;
		}
		int x;
		for (LocationVO vo : list) {
			x = vo.getX();
			if (x != 0) {
				vo.setColor(opt[0]);
				vo.setType(opt[1]);
			}
		}
		recordAdapter.update(list);
	}

	/**
	 * 录制类型
	 * 
	 * @return [颜色, 类型]，类型1为定时,2为报警,3为移动侦测,0为关闭；未选择类型时为null
	 */
	private int[] recordOperate() {
		// Reads the chosen type from which check icon is visible; recordType keeps exactly one
		// visible, but if several were, later checks would win, in the order timer, alarm, motion,
		// close.
		boolean timer = iv_record_timer.getVisibility() == View.VISIBLE ? true : false;
		boolean alarm = iv_record_alarm.getVisibility() == View.VISIBLE ? true : false;
		boolean motion = iv_record_motion.getVisibility() == View.VISIBLE ? true : false;
		boolean close = iv_record_close.getVisibility() == View.VISIBLE ? true : false;

		int[] records = new int[2];
		if (!timer && !alarm && !motion && !close) {
			Toast.makeShort(mcontext, getString(R.string.record_type_null));
			return null;
		} else {
			int color = 0;
			int type = 0;
			if (timer) {
				color = R.color.blue_sky;
				type = 1;
			}
			if (alarm) {
				color = R.color.red_shallow;
				type = 2;
			}
			if (motion) {
				color = R.color.yellow_light;
				type = 3;
			}
			if (close) {
				color = R.color.white;
				type = 0;
			}
			records[0] = color;
			records[1] = type;
			return records;
		}
	}

	/**
	 * Stamps the chosen type onto the column whose x equals week, 1 for Sunday through 7 for
	 * Saturday.
	 */
	private void weekOperate(int week) {
		int[] opt = recordOperate();
		if (opt == null) {
			return;
		}

		int x;
		for (LocationVO vo : list) {
			x = vo.getX();
			if (week == x) {
				vo.setColor(opt[0]);
				vo.setType(opt[1]);
			}
		}
		recordAdapter.update(list);
	}

	@SuppressLint("ResourceAsColor")
	private void handlerData() {
		list.clear();
		int number = 0;
		// Builds 24 hour rows of 8 cells; position counts up row by row, so cell (x, y) sits at y
		// * 8 + x; for example, x 7 and y 23 gives 191.
		for (int i = 0; i < 24; i++) {
			for (int j = 0; j < 8; j++) {
				LocationVO vo = new LocationVO();
				vo.setX(j);
				vo.setY(i);
				vo.setPosition(number++);
				// Column 0 carries the hour title and has no colour or type; the other columns
				// start as white with type 0.
				if (j == 0) {
					vo.setTitle(Utils.convertRecordTime(i));
				} else {
					vo.setColor(R.color.white);
					vo.setType(0);
				}
				list.add(vo);
				map.put(j + "_" + i, vo);
			}
		}
		// The new adapter wraps list, so later in-place changes appear after recordAdapter.update.
		recordAdapter = new RecordAdapter(mcontext, list);
		gv_record_list.setAdapter(recordAdapter);
	}

	private void streamType(int vid) {
		// Selects exactly one stream icon: the one whose id is vid.
		iv_record_main.setSelected(iv_record_main.getId() == vid);
		iv_record_first.setSelected(iv_record_first.getId() == vid);
	}

	private void recordType(int vid) {
		// Shows only the check icon whose id is vid, which is how recordOperate learns the chosen
		// type.
		iv_record_timer.setVisibility(iv_record_timer.getId() == vid ? View.VISIBLE : View.GONE);
		iv_record_alarm.setVisibility(iv_record_alarm.getId() == vid ? View.VISIBLE : View.GONE);
		iv_record_motion.setVisibility(iv_record_motion.getId() == vid ? View.VISIBLE : View.GONE);
		iv_record_close.setVisibility(iv_record_close.getId() == vid ? View.VISIBLE : View.GONE);
	}

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		filter.addAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
		filter.addAction("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE");
		// From API 33 on, a runtime receiver must state whether it is exported;
		// RECEIVER_NOT_EXPORTED limits this one to the app.
		if (Build.VERSION.SDK_INT >= 33) {
			mcontext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mcontext.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			isRegFilter = false;
			// Unregisters through the activity, the same context regFilter registered on.
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the schedule for the current channel each time the fragment resumes, once
		// setUpView has read DID; no progress dialog is shown for this request.
		if (DID != null) {
			DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!Utils.isFastDoubleClick()) {
			LocationVO vo = list.get(position);
			int x = vo.getX();
			int y = vo.getY();
			int[] opt = recordOperate();
			if (opt == null) {
				return;
			}
			// Tapping an hour label in column 0 stamps the type across all seven days of that row;
			// tapping any other cell changes only that cell.
			if (x == 0) {
				for (LocationVO location : list) {
					int getX = location.getX();
					int getY = location.getY();
					if (getX != 0 && y == getY) {
						location.setColor(opt[0]);
						location.setType(opt[1]);
						map.put(getX + "_" + getY, location);
					}
				}
			} else {
				vo.setColor(opt[0]);
				vo.setType(opt[1]);
				list.set(position, vo);
				map.put(x + "_" + y, vo);
			}
			recordAdapter.update(list);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Records the latest touch coordinates and logs them for down, move and up; returning true
		// consumes every event passed to it.
		mouseX = event.getX();
		mouseY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.e("RecordSetFragment", "mouseX=" + mouseX + ",mouseY=" + mouseY);
			break;
		case MotionEvent.ACTION_MOVE:
			Log.e("RecordSetFragment", "mouseX=" + mouseX + ",mouseY=" + mouseY);
			break;
		case MotionEvent.ACTION_UP:
			Log.e("RecordSetFragment", "mouseX=" + mouseX + ",mouseY=" + mouseY);
			break;
		}
		return true;
	}

}
