/*
 * The "My" page: a column of rows whose clicks open account, about, mall and demo screens, show
 * version info, or log out. initView sets row visibility from SessionManager flags and then hides
 * several rows unconditionally. setUpView creates the Handler that receives the version request's
 * response. Logout asks for confirmation, then removes the stored credentials, empties FList and
 * returns to LoginActivity. The demo center first disconnects all known devices on a background
 * thread.
 */
package com.welteren.gcd10000.fragment.local;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.AboutUsActivity;
import com.welteren.gcd10000.activity.AccountInfoActivity;
import com.welteren.gcd10000.activity.DemoCenterActivity;
import com.welteren.gcd10000.activity.LoginActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.module.activity.WebViewActivity;
import com.welteren.core.utils.PublicFunction;

import java.util.HashMap;

import org.json.JSONObject;

public class MyLocalFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = MyLocalFragment.class.getSimpleName();
	
	private LinearLayout ll_account_set, ll_about_us, ll_demo_center, ll_logout, ll_dd_mall
					, ll_version_info;
	private SharedPreferences session;
	private TextView tv_account_set, tv_logout, tv_dd_mall
					, tv_demo_center;
	
	/**
	 * Created in setUpView and passed to HttpOperate by versionData. Being built with no Looper
	 * argument, it runs handleMessage on the thread that created it.
	 */
	private Handler mhandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my, container, false);
	}

	@Override
	protected void initView() {
		hideLeftOperate();
		hideRightOperate();
		
		tv_page_title.setText(getString(R.string.my));
		
		session = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		ll_account_set = (LinearLayout) getView().findViewById(R.id.ll_account_set);
		ll_about_us = (LinearLayout) getView().findViewById(R.id.ll_about_us);
		ll_version_info = (LinearLayout) getView().findViewById(R.id.ll_version_info);
		ll_demo_center = (LinearLayout) getView().findViewById(R.id.ll_demo_center);
		tv_demo_center = (TextView) getView().findViewById(R.id.tv_demo_center);
		
		tv_logout = (TextView) getView().findViewById(R.id.tv_logout);
		tv_account_set = (TextView) getView().findViewById(R.id.tv_account_set);
		// When the demoCenterHide flag is true, both the demo center row and its label are hidden.
		boolean demoCenterHide = SessionManager.getInstance().getBooleanValue(getActivity(), "demoCenterHide");
		if (demoCenterHide) {
			ll_demo_center.setVisibility(View.GONE);
			tv_demo_center.setVisibility(View.GONE);
		}
		
		ll_dd_mall = (LinearLayout) getView().findViewById(R.id.ll_dd_mall);
		tv_dd_mall = (TextView) getView().findViewById(R.id.tv_dd_mall);
		
		// Only a true ddmall flag changes anything here, making the mall row and label visible. A
		// false flag leaves the layout's own visibility.
		boolean booleanValue = SessionManager.getInstance().getBooleanValue(getActivity(), "ddmall");
		if (booleanValue) {
			ll_dd_mall.setVisibility(View.VISIBLE);
			tv_dd_mall.setVisibility(View.VISIBLE);
		}
		
		ll_logout = (LinearLayout) getView().findViewById(R.id.ll_logout);
		ll_account_set.setOnClickListener(this);
		ll_about_us.setOnClickListener(this);
		ll_version_info.setOnClickListener(this);
		ll_logout.setOnClickListener(this);
		ll_demo_center.setOnClickListener(this);
		ll_dd_mall.setOnClickListener(this);
		
		// Whatever the flags above chose, the account, demo center and logout rows and their
		// labels end up hidden here.
		ll_account_set.setVisibility(View.GONE);
		ll_demo_center.setVisibility(View.GONE);
		ll_logout.setVisibility(View.GONE);
		
		tv_account_set.setVisibility(View.GONE);
		tv_logout.setVisibility(View.GONE);
		
		ll_demo_center.setVisibility(View.GONE);
	}

	@Override
	protected void setUpView() {
		initHandler();
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ll_account_set) {
			startActivity(new Intent(getActivity(), AccountInfoActivity.class));
		} else if (id == R.id.ll_about_us) {
			startActivity(new Intent(getActivity(), AboutUsActivity.class));
		} else if (id == R.id.ll_version_info) {
			versionData();
		} else if (id == R.id.ll_dd_mall) {
			// WebViewActivity receives the page address under "url" and the mall's title under
			// "title".
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url", "http://www.shop.example/wap/");
			intent.putExtra("title", getString(R.string.dd_mall));
			startActivity(intent);
		} else if (id == R.id.ll_demo_center) {
			// 断开当前所连接的设备
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, DeviceVO> map = FList.getInstance().map();
					if (map.size() > 0) {
						DevicesManage.getInstance().disconnectDevice(map.keySet().toArray(new String[0]));
					}
				}
			}).start();
			startActivity(new Intent(getActivity(), DemoCenterActivity.class));
		} else if (id == R.id.ll_logout) {		// 退出登录
			logout();
		}
	}
	/**
	 * 退出登录
	 */
	private void logout() {
		PublicFunction.showDialog(getResources().getString(R.string.alert_info), getResources()
				.getString(R.string.logout_alert_info), getResources().getString(R.string.cancel),
				getResources().getString(R.string.ok), getActivity(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button clears the session; both buttons dismiss the
						// dialog.
						if (DialogInterface.BUTTON_POSITIVE == which) {
							// commit writes synchronously, and each key is removed and written
							// separately.
							session.edit().remove("USER_ID").commit();
							session.edit().remove("account").commit();
							session.edit().remove("password").commit();

							// The device list is emptied so the next login starts with no devices.
							FList.getInstance().clear();
							
							startActivity(new Intent(getActivity(), LoginActivity.class));
							// Finishing the host activity keeps Back from returning to the
							// logged-out screen.
							getActivity().finish();
						}
						dialog.dismiss();
					}
				});
	}
	
	/**
	 * 版本信息
	 */
	private void versionData() {
		// The application key is appended to the path. The body is an empty JSON object, "{}", and
		// the response arrives at mhandler with request code 1.
		String url = "http://203.0.113.10:8088/p6s/api/mgr/enterprise/info/" + ErpConstants.WELTEREN_APPKEY;
		JSONObject jsonData = new JSONObject();
		HttpOperate.request(mhandler, url, 1, jsonData.toString());
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// DataUtils.alert reduces the message to a string. "2" shows the enterprise
					// toast; anything else must be JSON with an "appversion" key, otherwise
					// getString throws a JSONException.
					String data = DataUtils.alert(getActivity(), msg);
					if ("2".equals(data)) {
						Toast.makeShort(getActivity(), getString(R.string.enterprise_exist));
					} else {
						JSONObject jsonam = new JSONObject(data);
						String appversion = jsonam.getString("appversion");
						PublicFunction.showDialog(getResources().getString(R.string.version_info),
								appversion, null, getResources().getString(R.string.ok), getActivity(),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
					}
				} catch (Exception e) {
					// Any failure, including a malformed response, is only logged, and the user
					// sees no message.
					Log.e(TAG, e.toString(), e);
				}
			}
		};
	}

}
