/*
 * Shows an alarm list under four date-range tabs. The layout is inflated first, then
 * onActivityCreated wires up the tabs and fills the list with two entries. Each tab click rebuilds
 * the shared list with another pair of entries, hands it to the adapter, and moves the selection
 * underline from the old tab to the new one. currentIndex and the order of tv_tabs must stay in
 * step, since a click picks its tab by position.
 */
package com.welteren.gcd10000.fragment.video;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.AlarmAdapter;
import com.welteren.gcd10000.entity.AlarmVO;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment implements View.OnClickListener {

	private ImageView iv_alarm;
	private ListView lv_alarm_list;
	private AlarmAdapter alarmAdapter;
	/**
	 * A single list instance is reused for every refill: the adapter is built on it and is later
	 * given it again through update.
	 */
	private List<AlarmVO> list = new ArrayList<AlarmVO>();
	private TextView [] tv_tabs;
	/**
	 * Position in tv_tabs of the selected tab; 0 makes the first tab selected at start.
	 */
	private int currentIndex = 0;
	/**
	 * Tab position chosen by the current click; it keeps its previous value when a click matches
	 * no tab.
	 */
	private int index;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video_alarm, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run first, since setUpView sets the adapter on the list view that initView
		// looks up.
		initView();
		setUpView();
	}
	
	/**
	 * 初始化View
	 */
	private void initView() {
		iv_alarm = (ImageView) getView().findViewById(R.id.iv_alarm);
		iv_alarm.setOnClickListener(this);
		lv_alarm_list = (ListView) getView().findViewById(R.id.lv_alarm_list);
		// Array order fixes each tab's position (0 last one day, 1 last three days, 2 last one
		// month, 3 custom date) and must match the index values set in onClick.
		tv_tabs = new TextView[] {(TextView) getView().findViewById(R.id.tv_last_one_day),(TextView) getView().findViewById(R.id.tv_last_three_day),
				(TextView) getView().findViewById(R.id.tv_last_one_month),(TextView) getView().findViewById(R.id.tv_custom_date)};
		for(TextView tv : tv_tabs) {
			tv.setOnClickListener(this);
		}
		tv_tabs[currentIndex].setSelected(true);
		convertBottomDrawable(tv_tabs[currentIndex], 1);
	}

	/**
	 * 初始化界面
	 */
	@SuppressLint("NewApi")
	private void setUpView() {
		// Cleared first so that a second run of onActivityCreated on the same fragment instance
		// does not append duplicates.
		list.clear();
		list.add(new AlarmVO("0",getString(R.string.test_name)+0));
		list.add(new AlarmVO("1",getString(R.string.test_name)+1));
		alarmAdapter = new AlarmAdapter(getActivity(),list);
	    lv_alarm_list.setAdapter(alarmAdapter);
	}

	@SuppressLint({ "ResourceAsColor", "NewApi" })
	@Override
	public void onClick(View arg0) {
		//防连续点击
		if (Utils.isFastDoubleClick()) {
			return;
		}
		int id = arg0.getId();
		switch (id) {
		// index is not changed here, so the code below deselects and reselects the same tab: with
		// currentIndex 2, index stays 2 and tab 2 ends up selected.
		case R.id.iv_alarm:
			break;
		case R.id.tv_last_one_day:
			index = 0;
			lastOneDay();
			break;
		case R.id.tv_last_three_day:
			index = 1;
			lastThreeDay();
			break;
		case R.id.tv_last_one_month:
			index = 2;
			lastOneMonth();
			break;
		case R.id.tv_custom_date:
			index = 3;
			customDate();
			break;
		default:
			break;
		}
		// The old tab is cleared before the new one is set, so clicking the already selected tab
		// leaves it selected.
		tv_tabs[currentIndex].setSelected(false);
		convertBottomDrawable(tv_tabs[currentIndex],0);
		
		tv_tabs[index].setSelected(true);
		convertBottomDrawable(tv_tabs[index],1);
		currentIndex = index;
	}
	
	/**
	 * 一天
	 */
	private void lastOneDay() {
		list.clear();
		list.add(new AlarmVO("0",getString(R.string.test_name)+0));
		list.add(new AlarmVO("1",getString(R.string.test_name)+1));
		alarmAdapter.update(list);
	}
	
	/**
	 * 三天
	 */
	private void lastThreeDay() {
		list.clear();
		list.add(new AlarmVO("0",getString(R.string.test_name)+4));
		list.add(new AlarmVO("1",getString(R.string.test_name)+5));
		alarmAdapter.update(list);
	}
	
	/**
	 * 一个月
	 */
	private void lastOneMonth() {
		list.clear();
		list.add(new AlarmVO("0",getString(R.string.test_name)+6));
		list.add(new AlarmVO("1",getString(R.string.test_name)+7));
		alarmAdapter.update(list);
	}
	
	/**
	 * 自定义时间
	 */
	private void customDate() {
		list.clear();
		list.add(new AlarmVO("0",getString(R.string.test_name)+8));
		list.add(new AlarmVO("1",getString(R.string.test_name)+9));
		alarmAdapter.update(list);
	}
	
	/**
	 * 设置底部的图片
	 */
	private void convertBottomDrawable(TextView tv,int layout){
		
		Drawable drawable_bottom = getResources().getDrawable(R.drawable.title_line);
		// Any layout other than 0 keeps the title_line drawable; 0 swaps in a plain gray color.
		if(layout == 0) {
			drawable_bottom = new ColorDrawable(getResources().getColor(R.color.gray_middle));
		}
		// Bounds must be set because setCompoundDrawables does not size drawables itself; a
		// ColorDrawable has no intrinsic size, so for layout 0 the bounds come out 0 by 0.
		drawable_bottom.setBounds(0, 0, drawable_bottom.getMinimumWidth(), drawable_bottom.getMinimumHeight());
		tv.setCompoundDrawables(null, null, null, drawable_bottom);
	}

};
