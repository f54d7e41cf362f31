/*
 * Shows a two-tab registration screen: phone and email fragments sit in a ViewPager, and the tab
 * headers are kept in step with the pager. onCreate must run initTitleView, initComponent,
 * initViewPager and initData in that order, because each later step uses the title view, header
 * views or fragment list built before it. Header taps and page swipes both go through showPhone or
 * showEmail, which recolor both headers and move the pager. When Utils.isZh is false, the phone
 * page is never added and the header strip is hidden, so only the email page remains.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.MainFragmentAdapter;
import com.welteren.gcd10000.fragment.register.EmailFragment;
import com.welteren.gcd10000.fragment.register.PhoneFragment;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{

	
	/**
	 * 手机注册
	 */
	RelativeLayout phone_register;
	/**
	 * 邮箱注册
	 */
	RelativeLayout email_register;
	Context mcontext;

	private TextView tv_phone;
	private TextView tv_email;
	private View v_phone_line;
	private View v_email_line;
	private LinearLayout ll_phone;
	private LinearLayout ll_email;
	private LinearLayout ll_cut_operate;
	private LinearLayout ll_cut_operate_line;
	
	private ViewPager viewPager;
	private List<Fragment> fragments;

	private FragmentManager fragmentManager;

	private PhoneFragment phoneFragment;

	private EmailFragment emailFragment;

	/**
	 * 初始化加载界面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mcontext = this;
		
		initTitleView();
		initComponent();
		initViewPager();
		initData();
	}
	
	public void initComponent() {
		super.hideRightOperate();
		// Sets the default title. initViewPager replaces it when the phone page is dropped, so
		// this line must run before that method.
		tv_page_title.setText(getString(R.string.wizard));
		ll_cut_operate = (LinearLayout) findViewById(R.id.ll_cut_operate);
		ll_cut_operate_line = (LinearLayout) findViewById(R.id.ll_cut_operate_line);
		ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
		ll_email = (LinearLayout) findViewById(R.id.ll_email);
		
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_email = (TextView) findViewById(R.id.tv_email);
		v_phone_line = findViewById(R.id.v_phone_line);
		v_email_line = findViewById(R.id.v_email_line);
		
		// Both headers use this activity as their listener, so onClick tells them apart by view
		// id.
		ll_phone.setOnClickListener(this);
		ll_email.setOnClickListener(this);
		
	}
	
	
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		fragments = new ArrayList<Fragment>();
		phoneFragment = new PhoneFragment();
		
		emailFragment = new EmailFragment();
		
		// Page order matters here. showBtn maps position 0 to phone and position 1 to email, which
		// matches this list when the phone page is present.
		if(Utils.isZh(mcontext)) {
			fragments.add(phoneFragment);
		} else { //去掉中文按钮
			tv_page_title.setText(getString(R.string.email_register));
			ll_cut_operate_line.setVisibility(View.GONE);
			ll_cut_operate.setVisibility(View.GONE);
		}
		fragments.add(emailFragment);
	}

	private void initData() {
		fragmentManager = getSupportFragmentManager();
		// The adapter takes the list built in initViewPager, so that method must already have run.
		MainFragmentAdapter adpter = new MainFragmentAdapter(
				fragmentManager, fragments);
		
		viewPager.setAdapter(adpter);
		// Starts on page 0 with the phone header highlighted.
		showPhone();
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps the headers in step when the user swipes instead of tapping a header.
		showBtn(arg0);
	}

	private void showBtn(int arg0) {
		// Positions other than 0 and 1 are ignored.
		switch(arg0) {
		case 0:
			showPhone();
			break;
		case 1:
			showEmail();
			break;
		}
	}

	private void showEmail() {
		
		phoneChangeGray();
		emailChangeRed();
		viewPager.setCurrentItem(1);
		
	}

	private void showPhone() {
		
		phoneChangeRed();
		
		emailChangeGray();
		
		viewPager.setCurrentItem(0);
	}
	
	
	/**
	 * Highlighted state: the text and the underline both take title_color. The matching gray
	 * methods reset the text to radar_hui and the underline to white.
	 */
	void emailChangeRed() {
		
		tv_email.setTextColor(getResources().getColor(R.color.title_color));
		v_email_line.setBackgroundColor(getResources().getColor(R.color.title_color));
	}
	
	
	void emailChangeGray() {
		tv_email.setTextColor(getResources().getColor(R.color.radar_hui));
		v_email_line.setBackgroundColor(getResources().getColor(R.color.white));
	}

	
	void phoneChangeRed() {
		tv_phone.setTextColor(getResources().getColor(R.color.title_color));
		v_phone_line.setBackgroundColor(getResources().getColor(R.color.title_color));
	}
	
	
	
	void phoneChangeGray() {
		tv_phone.setTextColor(getResources().getColor(R.color.radar_hui));
		v_phone_line.setBackgroundColor(getResources().getColor(R.color.white));
	}

	@Override
	public void onClick(View v) {
		// Drops the tap when Utils.isFastDoubleClick reports a repeat, so a burst of taps switches
		// pages only once.
		if (Utils.isFastDoubleClick()) { // 防止快速点击操作
			return;
		}
		switch (v.getId()) {
		case R.id.ll_phone:
			showPhone();
			break;
			
		case R.id.ll_email:
			showEmail();
			break;
		}
		
	}
	
}
