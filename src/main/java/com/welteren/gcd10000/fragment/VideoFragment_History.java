/*
 * Hosts a two-tab header, "other" at index 0 and "alarm" at index 1, above a single child
 * AlarmFragment. setUpView attaches or reuses that child and highlights the tab at
 * currentTabIndex. onClick moves the highlight to the tapped tab and swaps the background image of
 * iv_alarm. currentTabIndex must always name the highlighted tab, because onClick uses it to clear
 * the previous one.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.fragment.video.AlarmFragment;
import com.welteren.gcd10000.utils.Utils;

public class VideoFragment_History extends BaseFragment implements View.OnClickListener {

	private LinearLayout ll_video_other;// 视频录像
	private LinearLayout ll_video_alarm;// 视频报警
	private TextView[] tv_tabs;// 视频（基础数据）回看/报警 title(文字)
	private TextView[] tv_tabs_line;// 视频（基础数据）回看/报警 title(线)
	/**
	 * Indexes into tv_tabs and tv_tabs_line; it starts at 0, so the "other" tab is highlighted
	 * first.
	 */
	private int currentTabIndex = 0; // 当前Tab页面索引
	private int index;
	private FragmentTransaction transaction;
	private AlarmFragment alarmFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video, container, false);
	}

	@Override
	protected void initView() {
		hideLeftOperate();
		tv_page_title.setText(getString(R.string.video_title));
		hideRightOperate();
		ll_video_other = (LinearLayout) getView().findViewById(R.id.ll_video_other);
		ll_video_alarm = (LinearLayout) getView().findViewById(R.id.ll_video_alarm);

		ll_video_other.setOnClickListener(this);
		ll_video_alarm.setOnClickListener(this);
		tv_tabs = new TextView[] {
				(TextView) getView().findViewById(R.id.tv_video_other),
				(TextView) getView().findViewById(R.id.tv_video_alarm) };
		tv_tabs_line = new TextView[] {
				(TextView) getView().findViewById(R.id.tv_video_other_line),
				(TextView) getView().findViewById(R.id.tv_video_alarm_line) };
	}

	@SuppressLint("NewApi")
	@Override
	protected void setUpView() {
		// Looking up the child by tag first means a child already registered under that tag is
		// reused rather than added a second time.
		alarmFragment = (AlarmFragment) getChildFragmentManager().findFragmentByTag(getString(R.string.video_alarm));
		transaction = getChildFragmentManager().beginTransaction();
		if (alarmFragment == null) {
			alarmFragment = new AlarmFragment();
			// Added under the video_alarm string as tag, only when no child with that tag exists yet.
			transaction.add(R.id.ll_video_frag_container, alarmFragment, getString(R.string.video_alarm));
		}
		// The transaction is committed in both cases, so the alarm child is shown whether it was
		// just added or reused.
		transaction.show(alarmFragment).commit();
		tv_tabs[currentTabIndex].setSelected(true);
		tv_tabs_line[currentTabIndex].setBackground(getResources().getDrawable(R.drawable.title_line));
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
		if (Utils.isFastDoubleClick()) { // 防止频繁点击
		} else {
			int id = view.getId();
			if (id == R.id.ll_video_other) {
				// A view with neither id leaves index at its previous value, so the same tab ends
				// up highlighted again.
				index = 0;
			} else if (id == R.id.ll_video_alarm) {
				index = 1;
			}

			
			// iv_alarm is looked up only once the child is added; tab 0 gets image_nodevice and
			// tab 1 gets info_backgound.
			if (alarmFragment.isAdded()) {
				ImageView ivAlarm = (ImageView)getView().findViewById(R.id.iv_alarm);
				Drawable ivDrawable = getResources().getDrawable(R.drawable.image_nodevice);
				if (index == 1) {
					ivDrawable = getResources().getDrawable(R.drawable.info_backgound);
				} 
				ivAlarm.setBackground(ivDrawable);
			}
			// The old tab is deselected and its line set to plain gray_middle before the new tab
			// gets the title_line drawable, so tapping the current tab still leaves it
			// highlighted.
			tv_tabs[currentTabIndex].setSelected(false);
			tv_tabs_line[currentTabIndex].setBackground(new ColorDrawable(getResources().getColor(R.color.gray_middle)));
			tv_tabs[index].setSelected(true);
			tv_tabs_line[index].setBackground(getResources().getDrawable(R.drawable.title_line));

			currentTabIndex = index;

		}
	}
}
