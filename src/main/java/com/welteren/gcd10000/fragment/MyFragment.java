/*
 * Builds the "My" page: a column of rows that each open another screen, plus logout and a version
 * dialog. initView binds every row and decides which rows are visible from two stores: the default
 * SharedPreferences for isLocal, and SessionManager for the demoCenterHide and ddmall flags. It
 * then routes all row clicks to onClick, which dispatches on the view id to an activity, to
 * versionData or to logout. The session field is set in initView and is later used by logout to
 * drop login keys, so initView must run before a logout can be confirmed.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.APPUpgradeActivity;
import com.welteren.gcd10000.activity.AboutUsActivity;
import com.welteren.gcd10000.activity.AccountInfoActivity;
import com.welteren.gcd10000.activity.DemoCenterActivity;
import com.welteren.gcd10000.activity.LoginActivity;
import com.welteren.gcd10000.activity.PushMessageActivity;
import com.welteren.gcd10000.activity.SetActivity;
import com.welteren.gcd10000.activity.WebVideoActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.HashMap;

public class MyFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = MyFragment.class.getSimpleName();
	private LinearLayout ll_account_set; // 账户设置
	private TextView tv_account_set;
	private LinearLayout ll_about_us;// 关于我们
	private LinearLayout ll_version_info;// 版本信息
	private TextView tv_version_info;// 版本信息
	private LinearLayout ll_dd_mall;
	private TextView tv_dd_mall;
	private LinearLayout ll_demo_center;// 演示中心
	private TextView tv_demo_center;
	private LinearLayout ll_logout;// 退出登陆
	private TextView tv_logout;
	private LinearLayout ll_push_message;// 推送消息
	public TextView tv_push_msg;//消息提示
	private TextView tv_push_message;
	private LinearLayout ll_app_upgrade;// App升级
	private TextView tv_app_upgrade;
	private TextView tv_cur_version;// 当前版本
	private LinearLayout ll_set;// 设置
	private TextView tv_set;
	/**
	 * Holds the dialog last built by logout or versionData; their click listeners read this field
	 * when a button is tapped in order to dismiss it.
	 */
	AlertDialog dialog;
	private SharedPreferences session;
	/**
	 * True when the default preferences store isLocal as true, false when the key is absent; when
	 * true, initView hides the account, demo center, logout and push message rows.
	 */
	private boolean isLocal = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my, container, false);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initView() {
		hideLeftOperate();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.my));
		session = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		isLocal = session.getBoolean("isLocal",false);
		ll_account_set = (LinearLayout) getView().findViewById(R.id.ll_account_set);
		tv_account_set = (TextView) getView().findViewById(R.id.tv_account_set);
		ll_about_us = (LinearLayout) getView().findViewById(R.id.ll_about_us);
		ll_version_info = (LinearLayout) getView().findViewById(R.id.ll_version_info);
		tv_version_info = (TextView) getView().findViewById(R.id.tv_version_info);
		// The version info and settings rows are always hidden here, whatever the stored flags.
		ll_version_info.setVisibility(View.GONE);
		tv_version_info.setVisibility(View.GONE);
		ll_push_message = (LinearLayout) getView().findViewById(R.id.ll_push_message);
		tv_push_message = (TextView) getView().findViewById(R.id.tv_push_message);
		tv_push_msg = (TextView) getView().findViewById(R.id.tv_push_msg);
		
		ll_app_upgrade = (LinearLayout) getView().findViewById(R.id.ll_app_upgrade);
		tv_app_upgrade = (TextView) getView().findViewById(R.id.tv_app_upgrade);
		tv_cur_version = (TextView) getView().findViewById(R.id.tv_cur_version);
		// Shows the current_version string followed directly by app_version with no separator;
		// versionData puts the same app_version text in its dialog.
		tv_cur_version.setText(getString(R.string.current_version)+getString(R.string.app_version));
		ll_set = (LinearLayout) getView().findViewById(R.id.ll_set);
		tv_set = (TextView) getView().findViewById(R.id.tv_set);
		ll_set.setVisibility(View.GONE);
		tv_set.setVisibility(View.GONE);
		ll_demo_center = (LinearLayout) getView().findViewById(R.id.ll_demo_center);
		tv_demo_center = (TextView) getView().findViewById(R.id.tv_demo_center);
		// demoCenterHide defaults to false, so the demo center row keeps its layout visibility
		// unless the flag was stored as true.
		boolean demoCenterHide = SessionManager.getInstance()
				.getBooleanValue(getActivity(), "demoCenterHide", false);
		if (demoCenterHide) {
			ll_demo_center.setVisibility(View.GONE);
			tv_demo_center.setVisibility(View.GONE);
		}
		ll_dd_mall = (LinearLayout) getView().findViewById(R.id.ll_dd_mall);
		tv_dd_mall = (TextView) getView().findViewById(R.id.tv_dd_mall);
		// ddmall can only make the mall row visible; when it is false, the row keeps the
		// visibility its layout defines.
		boolean ddmall = SessionManager.getInstance()
				.getBooleanValue(getActivity(), "ddmall", false);
		if (ddmall) {
			ll_dd_mall.setVisibility(View.VISIBLE);
			tv_dd_mall.setVisibility(View.VISIBLE);
		}
		ll_logout = (LinearLayout) getView().findViewById(R.id.ll_logout);
		tv_logout = (TextView) getView().findViewById(R.id.tv_logout);

		ll_account_set.setOnClickListener(this);
		ll_about_us.setOnClickListener(this);
		ll_version_info.setOnClickListener(this);
		ll_logout.setOnClickListener(this);
		ll_demo_center.setOnClickListener(this);
		ll_dd_mall.setOnClickListener(this);
		ll_push_message.setOnClickListener(this);
		ll_app_upgrade.setOnClickListener(this);
		ll_set.setOnClickListener(this);
		
		// This runs after the SessionManager checks, so a local session hides the demo center row
		// even when demoCenterHide is false.
		if(isLocal) {
			ll_account_set.setVisibility(View.GONE);
			tv_account_set.setVisibility(View.GONE);
			ll_demo_center.setVisibility(View.GONE);
			tv_demo_center.setVisibility(View.GONE);
			ll_logout.setVisibility(View.GONE);
			tv_logout.setVisibility(View.GONE);
			ll_push_message.setVisibility(View.GONE);
			tv_push_message.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setUpView() {
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		// When Utils.isFastDoubleClick reports a repeated tap, the empty branch swallows it and no
		// row action runs.
		if (Utils.isFastDoubleClick()) { // 防止频繁点击
		} else {
			int id = v.getId();
			if (id == R.id.ll_account_set) { // 账户设置
				// Because the fragment starts this with request code 1000, the result is routed
				// back to this fragment's onActivityResult.
				startActivityForResult(new Intent(getActivity(), AccountInfoActivity.class), 1000);
			} else if (id == R.id.ll_about_us) {// 关于我们
				startActivity(new Intent(getActivity(), AboutUsActivity.class));
			} else if (id == R.id.ll_version_info) {// 版本信息
				versionData();
			} else if (id == R.id.ll_dd_mall) {
				Intent intent = new Intent(getActivity(), WebVideoActivity.class);
				intent.putExtra("url", "http://www.mall.example/wap/");
				intent.putExtra("title", getString(R.string.dd_mall));
				startActivity(intent);
			} else if (id == R.id.ll_demo_center) {// 演示中心
				// object_logo picks the demo target: "c365" and "P6S" both open the live demo page
				// in WebVideoActivity, and any other value, including none, opens
				// DemoCenterActivity.
				String obj_logo = SessionManager.getInstance()
						.getStringValue(getActivity(), "object_logo");
				if (!Tools.isEmpty(obj_logo) && "c365".equals(obj_logo)) {
					Intent intent = new Intent(getActivity(), WebVideoActivity.class);
					intent.putExtra("url", "http://live.demo.example");
					intent.putExtra("title", getString(R.string.demo_center));
					startActivity(intent);
				} else if (!Tools.isEmpty(obj_logo) && "P6S".equals(obj_logo)) {
					Intent intent = new Intent(getActivity(), WebVideoActivity.class);
					intent.putExtra("url", "http://live.demo.example");
					intent.putExtra("title", getString(R.string.demo_center));
					startActivity(intent);
				} else {
					// Every device key in FList's map is disconnected on a worker thread, and an
					// empty map skips the call; DemoCenterActivity is started right away without
					// waiting for the disconnect.
					new Thread(new Runnable() {

						@Override
						public void run() {
							HashMap<String, DeviceVO> mhashmap = FList.getInstance().map();
							if (mhashmap.size() > 0) {
								DevicesManage.getInstance().disconnectDevice(
										mhashmap.keySet().toArray(new String[0]));
							}
						}
					}).start();
					// Because this goes through the host activity with request code 3, the result
					// reaches the activity's onActivityResult, not this fragment's.
					getActivity().startActivityForResult(new Intent(getActivity(), DemoCenterActivity.class), 3);
				}
			} else if (id == R.id.ll_logout) {// 退出登陆
				logout();
			} else if (id == R.id.ll_push_message) {// 推送消息
				startActivity(new Intent(getActivity(), PushMessageActivity.class));
			} else if (id == R.id.ll_app_upgrade) {// APP升级
				startActivity(new Intent(getActivity(), APPUpgradeActivity.class));
			} else if (id == R.id.ll_set) {// 设置
				startActivity(new Intent(getActivity(), SetActivity.class));
			}
		}
	}

	/**
	 * 退出登陆
	 */
	private void logout() {
		dialog = Utils.dialog(getActivity(), getString(R.string.alert_info),
				getString(R.string.logout_alert_info), false, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utils.isFastDoubleClick()) { // 防止频繁点击
						} else {
							// Only btn_ok logs out: it deletes the stored session, removes the
							// USER_ID, cid and password keys one commit at a time, releases the
							// devices, opens LoginActivity and finishes the host activity.
							if (v.getId() == R.id.btn_ok) {
								DBManager.deleteSession(getActivity(), new SessionVO());
								session.edit().remove("USER_ID").commit();
								session.edit().remove("cid").commit();
								session.edit().remove("password").commit();
								// FList is cleared only after its keys have been handed to
								// disconnectDevice, so the disconnect still covers every device;
								// both steps run off the UI thread while the login screen starts.
								new Thread(new Runnable() {

									@Override
									public void run() {
										HashMap<String, DeviceVO> mhashmap = FList.getInstance().map();
										if (mhashmap.size() > 0) {
											DevicesManage.getInstance().disconnectDevice(
													mhashmap.keySet().toArray(new String[0]));
										}
										FList.getInstance().clear();
									}
								}).start();
								startActivity(new Intent(getActivity(), LoginActivity.class));
								getActivity().finish();
							}
							// Reached for btn_ok and for any other button alike, once the
							// fast-click guard lets the tap through.
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * 版本信息
	 */
	private void versionData() {
		// Shows app_version under the version_info title, and any button tap simply dismisses the
		// dialog.
		dialog = Utils.dialog(getActivity(), getString(R.string.version_info),
				getString(R.string.app_version), true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}
}
