/*
 * Offers three ways to add a device: manual entry, QR scan, or joining the device's hotspot. It
 * then relays a finished add back to its caller. Each choice starts another screen for a result.
 * onActivityResult chains a scanned code into the manual add screen, and it closes this screen
 * when a child reports completion.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.scan.CaptureActivity;
import com.welteren.gcd10000.utils.Utils;

/**
 * 添加模式选择界面
 */
public class DeviceSelectAddActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = DeviceSelectAddActivity.class.getSimpleName();
	
	private Context mcontext;
	
	private LinearLayout ll_manually_add;
	private LinearLayout ll_qrcode_scan;
	private LinearLayout ll_ap_connect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_select_add);
		
		mcontext = this;
		
		initTitleView();
		
		initView();
		setUpView();
	}

	private void initView() {
		tv_page_title.setText(getString(R.string.device_add_mode));
		ll_manually_add = (LinearLayout) findViewById(R.id.ll_manually_add);
		ll_qrcode_scan = (LinearLayout) findViewById(R.id.ll_qrcode_scan);
		ll_ap_connect = (LinearLayout) findViewById(R.id.ll_ap_connect);
	}

	private void setUpView() {
		ll_manually_add.setOnClickListener(this);
		ll_qrcode_scan.setOnClickListener(this);
		ll_ap_connect.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored.
		if(Utils.isFastDoubleClick()){
			return;
		}
		switch (v.getId()) {
			case R.id.ll_manually_add:
				manuallyAdd();
				break;
			case R.id.ll_qrcode_scan:
				getQRCode();
				break;
			case R.id.ll_ap_connect:
				apConnect();
				break;
	
			default:
				break;
		}
	}
	
	
	/**
	 * 手动添加
	 */
	private void manuallyAdd() {
		Log.i(TAG, "manually add");
		Intent intent = new Intent(mcontext, DeviceAddActivity.class);
		// Request code 1, so a finished add falls into the forwarding branch of onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	/**
	 * 二维码扫描
	 */
	private void getQRCode() {
		Log.i(TAG, "qrcode scan");
		Intent intent = new Intent(mcontext, CaptureActivity.class);
		// Request code 300 lets onActivityResult tell a scan result apart from the others.
		startActivityForResult(intent, 300);
	}
	
	/**
	 * AP配网
	 */
	private void apConnect() {
		Log.i(TAG, "ap connect");
		// DeviceListWifiActivity returns result 1 with data when setup finishes, which reaches the
		// forwarding branch.
		Intent intent = new Intent(mcontext, DeviceListWifiActivity.class);
		startActivityForResult(intent, 1);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 扫描二维码后返回
		if (200 == resultCode && 300 == requestCode) {
			// A scan returning 200 passes its content extra as the DID, and the add screen then
			// reports back under request code 1.
			Intent intent = new Intent(mcontext, DeviceAddActivity.class);
			String content = data.getStringExtra("content");
			intent.putExtra("DID", content);
			startActivityForResult(intent, 1);
		}else if (requestCode == 2 && (resultCode == 2 || resultCode == RESULT_OK)) { // 关闭当前页面
			finish();
		}else if((requestCode == 300 && resultCode == RESULT_OK) || (requestCode == 1 && (resultCode == 1 || resultCode == RESULT_OK))){	//结束
			// The child's result code and data are forwarded unchanged.
			setResult(resultCode, data);
			// Covers a plain OK from the scanner and a result of 1 or OK from the add or hotspot
			// screens; any other result keeps this screen open.
			finish();
		}
	}
}
