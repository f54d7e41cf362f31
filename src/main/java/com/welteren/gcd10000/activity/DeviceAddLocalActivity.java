/*
 * Screen for entering a device by hand or by QR scan and saving it, or for editing the name and
 * password of a device already held in FList. onCreate reads the DID, isModify and lan extras and
 * fills the form. It picks the modify layout when a DID arrives with lan 0 and FList knows that
 * device. Submitting checks the form, writes the device to DBManager and then to FList, returns
 * RESULT_OK with the DID and finishes. A password-result broadcast can also run the modify path;
 * its receiver is registered once and unregistered in onDestroy.
 */
package com.welteren.gcd10000.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.scan.CaptureActivity;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

public class DeviceAddLocalActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = DeviceAddLocalActivity.class.getSimpleName();

	private EditText et_device_username,et_device_id, et_device_name, et_device_password;
	private TextView tv_id_line,tv_username_line,tv_password_line;
	private ImageView iv_qr_code;
	private Button btn_submit;
	private Context mcontext;
	/**
	 * name holds six characters cut from a DID. It becomes the name field's hint, and the hint is
	 * the name that gets saved when the user leaves the field blank.
	 */
	private String name,DID;
	/**
	 * Zero is also the default when the lan extra is absent, and it selects modify mode in
	 * onCreate; any other value keeps the add title.
	 */
	private int lan = 0;//0:留给修改处用的
	private LinearLayout ll_device_id,ll_device_username,ll_device_password;
	private DeviceVO deviceVO;
	/**
	 * isRegFilter stops the receiver from being registered twice, since onCreate and initView both
	 * call regFilter, and tells onDestroy whether to unregister. isModify, taken from the intent,
	 * decides which save path the submit button runs.
	 */
	private boolean isRegFilter = false,isModify;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_add);
		
		String title = getString(R.string.add_device);
		Intent it = getIntent();
		mcontext = this;
		DID = it.getStringExtra("DID");
		// The length check guards the substrings. With a dash the name is characters 7 to 12,
		// otherwise 6 to 11: ABCDEF-123456-XYZ and ABCDEF123456XYZ both give 123456.
		if(!Tools.isEmpty(DID) && DID.length() >= 13){
			if(DID.contains("-"))
				name=DID.substring(7, 13);
			else
				name=DID.substring(6, 12);
		}
		isModify = it.getBooleanExtra("isModify", false);
		
		initTitleView();
		hideRightOperate();
		
		//接收修改密码结果的广播
		regFilter();
		initView();
		
		// Modify mode needs both a DID and lan 0. If FList has no device with that DID, the form
		// keeps the add layout but the title still reads modify.
		if(!Tools.isEmpty(DID)){
			lan = it.getIntExtra("lan", 0);
			if(lan == 0){
				title = getString(R.string.modify_device);
				deviceVO = FList.getInstance().getDeviceVOById(DID);
				if(deviceVO != null){
					iv_qr_code.setVisibility(View.GONE);
					ll_device_username.setVisibility(View.GONE);
					tv_username_line.setVisibility(View.GONE);
					String dName = deviceVO.getName();
					String dPassWord = deviceVO.getPassword();
					et_device_id.setText(deviceVO.getDid());
					et_device_id.setFocusable(false);//停留在此界面焦点不能被改变
					et_device_name.setText(dName);
					et_device_password.setText(dPassWord);
				}
			}
		}
		tv_page_title.setText(title);
		if(!Tools.isEmpty(name))
			et_device_name.setHint(name);
		
		// The ID field is set to the DID again here. Focus goes to the password when the stored
		// device's valid-password flag is 1, otherwise to the name.
		if(!Tools.isEmpty(DID)){
			et_device_id.setText(DID);
			// 密码获取成功 或者 新添加设备,PWD
			if(deviceVO!=null && deviceVO!=null && deviceVO.getValidPwd()!=null &&deviceVO.getValidPwd().intValue() == 1)
				et_device_password.requestFocus();
			else
				et_device_name.requestFocus();
		}


	}
	
	/**
	 * 接收修改密码结果的广播
	 */
	public void regFilter() {
		// Returns early so a second call does not register the same receiver again.
		if (isRegFilter)
			return;
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
		registerReceiver(receiver, filter);
	}
	
	//接收修改密码结果的广播
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			String result = "ok";
			// Only an ok result saves the edit through modifyDevice; the pwd and usr results are
			// logged but change nothing on screen.
			if(action.equals("com.welteren.gcd10000.RET_MODIFY_PWD")){
				result = intent.getStringExtra("result");
				Log.e(TAG, "retModifyPwd:" + result);
				if("ok".equals(result)){
					modifyDevice();
				}else if ("pwd".equals(result)) {//密码错误
				}else if ("usr".equals(result)) {//用户名错误
				}
			}
		}
	};
	
	private void initView() {
		ll_device_id = (LinearLayout) findViewById(R.id.ll_device_id);
		ll_device_id.setVisibility(View.VISIBLE);
		ll_device_username = (LinearLayout) findViewById(R.id.ll_device_username);
		ll_device_password = (LinearLayout) findViewById(R.id.ll_device_password);
		ll_device_password.setVisibility(View.VISIBLE);
		iv_qr_code = (ImageView) findViewById(R.id.iv_qr_code);
		et_device_id = (EditText) findViewById(R.id.et_device_id);
		et_device_name = (EditText) findViewById(R.id.et_device_name);
		et_device_username = (EditText) findViewById(R.id.et_device_username);
		// The username field starts as admin; addDevice refuses an empty username.
		et_device_username.setText("admin");
		et_device_password = (EditText) findViewById(R.id.et_device_password);
		tv_id_line = (TextView) findViewById(R.id.tv_id_line);
		tv_id_line.setVisibility(View.VISIBLE);
		tv_username_line = (TextView) findViewById(R.id.tv_username_line);
		tv_password_line = (TextView) findViewById(R.id.tv_password_line);
		tv_password_line.setVisibility(View.VISIBLE);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		iv_qr_code.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		regFilter();
	}
	
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) // 防重复点击
			return;
		switch (v.getId()) {
		//二维码获取设备ID
		case R.id.iv_qr_code:
			getQRCode();
			break;
		case R.id.btn_submit:
			// isModify comes from the launching intent, not from whether a stored device was
			// found.
			if(isModify)
				modifyDevice();
			else
				addDevice();
			break;
		}
	}
	
	//修改设备信息
	private void modifyDevice() {
		String newName = et_device_name.getText().toString();
		String newPWD=et_device_password.getText().toString();
		
		// A blank name falls back to the hint, which onCreate or a QR scan set from the DID.
		if (Tools.isEmpty(newName))
			newName = et_device_name.getHint().toString();
		
		Log.i(TAG, "update device info");
		deviceVO.setName(newName);
		deviceVO.setPassword(newPWD);
		// The database is written before the in-memory FList so both hold the new name and
		// password; the DID extra lets the caller refresh that device.
		DBManager.updateDevice(mcontext, deviceVO);
		FList.getInstance().update(deviceVO);
		Toast.makeShort(mcontext, getString(R.string.modify_device_success));
		Intent it = new Intent();
		it.putExtra("DID",DID);
		setResult(RESULT_OK, it);
		finish();
	}

	//局域网添加设备
	private void addDevice() {
		// Checks run in order and only the first failure shows a toast: empty ID, wrong
		// four-letter code at characters 1 to 4 (tested only when the ID is longer than five),
		// length other than 17 or 19, empty username, then a duplicate in FList. An ID of five or
		// fewer characters skips the code test and fails on length, so isExistDevice always gets
		// at least 17 characters.
		String did=et_device_id.getText().toString();
		String newName = et_device_name.getText().toString();
		String newUser = et_device_username.getText().toString();
		String newPwd = et_device_password.getText().toString();
		
		//1.验证合法
		if(Tools.isEmpty(did)){//设备ID为空
			Toast.makeShort(this, getString(R.string.device_id_valid));
		}else if(did.length() > 5 && !"ZWYZ".equalsIgnoreCase(did.substring(1, 5)) && !"GLSP".equalsIgnoreCase(did.substring(1, 5))){//设备ID格式不正确
			Toast.makeShort(this, getString(R.string.device_id_format));
		}else if(did.length()!=19 && did.length()!=17){//设备ID长度不正确
			Toast.makeShort(this, getString(R.string.device_id_length));
		}else if(Tools.isEmpty(newUser)){
			Toast.makeShort(this, getString(R.string.device_username_valid));
		}
		else if(isExistDevice(did)){//设备已存在
			Toast.makeShort(this, getString(R.string.device_exists, ""));
		}else{//通过验证
			if (Tools.isEmpty(newName))
				newName = et_device_name.getHint().toString();
			
			Log.i(TAG, "add device info");
			deviceVO = new DeviceVO();
			deviceVO.setUserId("-1");
			deviceVO.setDid(did);
			deviceVO.setName(newName);
			deviceVO.setUsername(newUser);
			deviceVO.setPassword(newPwd);
			// Saved to the database first, then inserted into FList so isExistDevice sees it on
			// the next add.
			DBManager.addDevice(mcontext, deviceVO);
			FList.getInstance().insert(deviceVO);
			Toast.makeShort(mcontext, getString(R.string.add_device_success));
			Intent it = new Intent();
			it.putExtra("DID",did);
			setResult(RESULT_OK, it);
			finish();
		}
	}

	//输入的设备ID数字部分已存在
	private boolean isExistDevice(String did){
		// Both spellings of the ID are checked, so a device stored with dashes is found when typed
		// without them, and the reverse. With a dash the parts are joined: ABCDEF-123456-XYZAB
		// becomes ABCDEF123456XYZAB. Without one, dashes go after the sixth and twelfth
		// characters: ABCDEF123456XYZAB becomes ABCDEF-123456-XYZAB. The no-dash branch needs at
		// least 12 characters.
		String dNumberString = "";
		if(did.contains("-")){
			String binaryArray[] = did.split("-");
			for (String binary : binaryArray) {
				dNumberString += binary;
			}
		}else{
			dNumberString = did.substring(0, 6) + "-" + did.substring(6, 12) + "-" + did.substring(12);
		}
		boolean isRegistered = FList.getInstance().isLocalDevice(did);
		boolean isNumberDIDRegistered = FList.getInstance().isLocalDevice(dNumberString);
		return isRegistered||isNumberDIDRegistered;// 局域网列表中有相同DID，则不注册该设备
	}
	
	//调用二维码界面扫码
	private void getQRCode() {
		Intent it = new Intent(this, CaptureActivity.class);
		// Request code 300 is the one onActivityResult waits for.
		startActivityForResult(it, 300);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only result code 200 from the scanner is handled. The scanned text replaces the ID field
		// and, when it has at least 13 characters, sets the name hint by the same rule as
		// onCreate.
		if (200 == resultCode && 300 == requestCode) {
			if(et_device_id != null){
				String content = data.getStringExtra("content");
				et_device_id.setText(content);
				if(!Tools.isEmpty(content) && content.length() >= 13){
					if(content.contains("-"))
						name=content.substring(7, 13);
					else
						name=content.substring(6, 12);
					et_device_name.setHint(name);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters only if regFilter ran, because Android throws when unregistering a receiver
		// that was never registered.
		if (isRegFilter)
			unregisterReceiver(receiver);
		super.onDestroy();
	}
}
