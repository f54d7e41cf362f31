/*
 * Lets the user register a new device or edit an existing one, either only on the phone or through
 * a remote server. onCreate reads the DID, isModify and lan extras and, when editing, fills the
 * form from the device list held by FList; the submit button then picks one of four paths from
 * isModify and the isLocal preference. The local paths write through DBManager and FList and
 * finish at once. The remote paths post JSON through HttpOperate and finish later in mhandler,
 * which reads operateType and the shared deviceVO set before the request. A QR scan can fill the
 * ID field, and a broadcast receiver registered in initView can resend the modify request.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.scan.CaptureActivity;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

public class DeviceAddActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = DeviceAddActivity.class.getSimpleName();

	private ImageView iv_qr_code;
	private EditText et_device_id;
	private EditText et_device_name;
	private EditText et_device_username;
	private EditText et_device_password;
	private LinearLayout ll_device_id;
	private LinearLayout ll_device_username;
	private LinearLayout ll_device_password;
	private TextView tv_id_line;
	private TextView tv_username_line;
	private TextView tv_password_line;
	private Button btn_submit;

	private Context mcontext;
	private SharedPreferences session; // session管理
	private Handler mhandler;
	private DeviceVO deviceVO;
	/**
	 * Device ID passed in by the caller; an empty value means a fresh add with no prefilled ID.
	 */
	private String DID;
	/**
	 * Default alias taken from six characters inside a device ID and shown as the name field's
	 * hint.
	 */
	private String name;
	/**
	 * Read from the "lan" extra; only the default 0 switches the screen into modify mode with a
	 * prefilled form.
	 */
	private int lan = 0;
	/**
	 * 0 for add and 1 for modify; set just before a remote request so mhandler knows whether to
	 * insert or update.
	 */
	private int operateType = 0;
	/**
	 * Guards onDestroy so it only unregisters the receiver after regFilter has actually registered
	 * it.
	 */
	private boolean isRegFilter = false;
	private boolean isModify;
	/**
	 * True while the loading dialog is up; mhandler clears it and dismisses the dialog on every
	 * reply.
	 */
	private boolean progressShow = false;
	private ProgressDialog loading;
	/**
	 * From the "isLocal" preference; when true, submit writes only to the local database and list,
	 * with no server call.
	 */
	private boolean isLocal = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_add);
		String tempTitle = getString(R.string.add_device);
		Intent intent = getIntent();
		mcontext = this;
		DID = intent.getStringExtra("DID");
		// Six characters after the six-character prefix form the default name, skipping the dash
		// when present: "ABCDEF-123456-XYZ" gives substring(7,13) "123456", and "ABCDEF123456XYZ"
		// gives substring(6,12) "123456". IDs shorter than 13 characters get no default.
		if (!Tools.isEmpty(DID) && DID.length() >= 13) {
			if (DID.contains("-")) {
				name = DID.substring(7, 13);
			} else {
				name = DID.substring(6, 12);
			}
		}
		isModify = intent.getBooleanExtra("isModify", false);
		session = PreferenceManager.getDefaultSharedPreferences(this);
		isLocal = session.getBoolean("isLocal", false);

		initTitleView();
		hideRightOperate();

		session = PreferenceManager.getDefaultSharedPreferences(this);
		initView();
		initHandler();

		// Only lan 0 looks the device up for editing; if FList has no entry, the title still says
		// modify but the form stays in add layout.
		if (!Tools.isEmpty(DID)) {
			lan = intent.getIntExtra("lan", 0);
			if (lan == 0) {
				tempTitle = getString(R.string.modify_device);
				deviceVO = FList.getInstance().getDeviceVOById(DID);
				if (deviceVO != null) {
					iv_qr_code.setVisibility(View.GONE);
					ll_device_username.setVisibility(View.GONE);
					tv_username_line.setVisibility(View.GONE);
					String name = deviceVO.getName();
					String password = deviceVO.getPassword();
					et_device_id.setText(deviceVO.getDid());
					et_device_id.setTextIsSelectable(true);
					et_device_name.setText(name);
					et_device_password.setText(password);
				}
			}
		}

		tv_page_title.setText(tempTitle);
		if (!Tools.isEmpty(name)) {
			et_device_name.setHint(name);
		}
		// The ID field is always filled from DID here, even in add mode. Focus goes to the
		// password when the stored device has validPwd equal to 1, otherwise to the name.
		if (!Tools.isEmpty(DID)) {
			et_device_id.setText(DID);
			if (deviceVO != null && deviceVO.getValidPwd() != null && deviceVO.getValidPwd() == 1) {
				et_device_password.requestFocus();
			} else {
				et_device_name.requestFocus();
			}
		}
	}

	/**
	 * Listens for the modify-password result broadcast so the receiver below can resend the modify
	 * request.
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
		registerReceiver(receiver, filter);
	}

	/** 消息处理中心 **/
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// Handles both HttpOperate replies, add and modify, because both pass this handler. what
		// -1 means the request failed; otherwise obj is a JSON string with "code" and "data"
		// fields.
		mhandler = new Handler() {
			@SuppressLint("ShowToast")
			public void handleMessage(Message msg) {
				if (progressShow) {
					progressShow = false;
					loading.dismiss();
				}
				if (msg.what == -1) {
					Toast.makeShort(mcontext, R.string.server_data_exception);
				} else {
					String obj = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(obj);
						String code = json.getString("code");
						String data = json.getString("data");
						// code "1" with data "2" or "3" reports a duplicate or a badly formatted
						// ID; any other code/data pair besides the success case only dismisses the
						// dialog.
						if ("1".equals(code) && "2".equals(data)) {
							Toast.makeShort(mcontext, getString(R.string.device_exists, ""));
						} else if ("1".equals(code) && "3".equals(data)) {
							Toast.makeShort(mcontext, getString(R.string.device_id_format, ""));
						} else if ("0".equals(code) && !"0".equals(data)) {
							if (operateType == 0) {
								deviceVO.setId(Integer.parseInt(data));
								FList.getInstance().insert(deviceVO);
								Toast.makeShort(mcontext, getString(R.string.add_device_success));
							} else {
								FList.getInstance().update(deviceVO);
								Toast.makeShort(mcontext, getString(R.string.modify_device_success));
							}
							// Returns the device ID to the caller with RESULT_OK so it can
							// refresh, then closes this screen.
							Intent intent = new Intent();
							intent.putExtra("DID", deviceVO.getDid());
							setResult(RESULT_OK, intent);
							finish();
						}
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
					}
				}
			}
		};
	}

	/*** 初始化界面控件 ***/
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
		// The username field starts as "admin", so the non-empty username check passes unless the
		// user clears it.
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

		// When focus changes on the ID field, recomputes the default name with the same offsets as
		// onCreate, but sets the hint only while the name field is still empty.
		et_device_id.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String did = et_device_id.getText().toString();
				if (Tools.isEmpty(did) || did.length() < 13) {
					return;
				}
				if (did.contains("-")) {
					name = did.substring(7, 13);
				} else {
					name = did.substring(6, 12);
				}
				String oldName = et_device_name.getText().toString();
				if (Tools.isEmpty(oldName)) {
					et_device_name.setHint(name);
				}
			}
		});

		// Called once per onCreate, paired with the unregister in onDestroy.
		regFilter();
	}

	@Override
	public void onClick(View v) {
		// Ignores taps that Utils treats as too close to the previous one, so a double tap cannot
		// send two add requests.
		if (!Utils.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.iv_qr_code:
					getQRCode();
					break;
				case R.id.btn_submit:
					if (isModify) {
						if (isLocal) {
							modifyLocalDevice();
						} else {
							modifyDevice();
						}
					} else {
						if (isLocal) {
							addLocalDevice();
						} else {
							addDevice();
						}
					}
					break;
			}
		}
	}

	/**
	 * Same checks as addDevice, but saves straight to the local database and FList, with no server
	 * call and no loading dialog.
	 */
	private void addLocalDevice() {
		String did = et_device_id.getText().toString();
		String name = et_device_name.getText().toString();
		String username = et_device_username.getText().toString();
		String password = et_device_password.getText().toString();
		if (Tools.isEmpty(did)) {
			Toast.makeShort(this, getString(R.string.device_id_valid));
		} else if (did.length() > 5 && !"ZWYZ".equalsIgnoreCase(did.substring(1, 5)) && !"GLSP".equalsIgnoreCase(did.substring(1, 5))) {
			Toast.makeShort(this, getString(R.string.device_id_format));
		} else if (did.length() != 19 && did.length() != 17) {
			Toast.makeShort(this, getString(R.string.device_id_length));
		} else if (Tools.isEmpty(username)) {
			Toast.makeShort(this, getString(R.string.device_username_valid));
		} else {
			if (isExistDevice(did)) {
				Toast.makeShort(this, getString(R.string.device_exists, ""));
				return;
			}

			// An empty name falls back to the hint, which holds the derived default name when one
			// was set.
			if (Tools.isEmpty(name)) {
				name = et_device_name.getHint().toString();
			}

			Log.i(TAG, "add device info");
			deviceVO = new DeviceVO();
			// Local devices are stored under user id "-1" rather than a logged-in user's id.
			deviceVO.setUserId("-1");
			deviceVO.setDid(did);
			deviceVO.setName(name);
			deviceVO.setUsername(username);
			deviceVO.setPassword(password);
			DBManager.addDevice(mcontext, deviceVO);
			FList.getInstance().insert(deviceVO);

			Toast.makeShort(mcontext, getString(R.string.add_device_success));
			Intent intent = new Intent();
			intent.putExtra("DID", did);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Relies on deviceVO having been loaded in onCreate; it keeps the stored ID and username and
	 * changes only the name and password.
	 */
	private void modifyLocalDevice() {
		String name = et_device_name.getText().toString();
		String password = et_device_password.getText().toString();
		if (Tools.isEmpty(name)) {
			name = et_device_name.getHint().toString();
		}
		Log.i(TAG, "update device info");
		deviceVO.setName(name);
		deviceVO.setPassword(password);
		DBManager.updateDevice(mcontext, deviceVO);
		FList.getInstance().update(deviceVO);
		Toast.makeShort(mcontext, getString(R.string.modify_device_success));
		Intent intent = new Intent();
		intent.putExtra("DID", DID);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Sends the new device to the server; the reply arrives in mhandler, which treats it as an add
	 * because addDevice set operateType to 0.
	 */
	private void addOperate(DeviceVO vo) {
		StringBuffer url = new StringBuffer();
		String addDevice = "http://erp.cloud.example:8080/p6s/api/mgr/userDevice/addDevice";

		String logo = SessionManager.getInstance().getStringValue(mcontext, "object_logo");
		// A particular "object_logo" value stored in the session selects an alternative add
		// endpoint.
		if ("ifabooa".equals(logo)){
			addDevice = "http://erp.cloud.example:8080/p6s/api/mgr/userDevice/addNewDevice";
		}
		url.append(addDevice);
		url.append("?");

		// Account comes from the default preferences and the app key from ErpConstants; a failure
		// while building is only logged, so a partial JSON can still be sent.
		JSONObject json = new JSONObject();
		try {
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			json.accumulate("account", session.getString("account", ""));
			json.accumulate("did", vo.getDid());
			json.accumulate("username", vo.getUsername());
			json.accumulate("pwd", vo.getPassword());
			json.accumulate("alias", vo.getName());
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		HttpOperate.request(mhandler, url.toString(), 2, json.toString());
	}

	/**
	 * Like addOperate but adds the record's server id, which the server needs in order to update
	 * an existing record.
	 */
	private void modifyOperate(DeviceVO vo) {
		StringBuffer url = new StringBuffer();
		url.append("http://erp.cloud.example:8080/p6s/api/mgr/userDevice/modify");

		JSONObject json = new JSONObject();
		try {
			json.accumulate("id", String.valueOf(vo.getId()));
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			json.accumulate("account", session.getString("account", ""));
			json.accumulate("did", vo.getDid());
			json.accumulate("username", vo.getUsername());
			json.accumulate("pwd", vo.getPassword());
			json.accumulate("alias", vo.getName());
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		HttpOperate.request(mhandler, url.toString(), 2, json.toString());
	}

	/**
	 * Sets operateType to 1 before the request so mhandler calls FList.update instead of insert.
	 */
	private void modifyDevice() {
		operateType = 1;
		String name = et_device_name.getText().toString();
		String password = et_device_password.getText().toString();
		if (Tools.isEmpty(name)) {
			name = et_device_name.getHint().toString();
		}
		// The flag is set before the dialog is created, so the handler will dismiss the dialog
		// once the reply comes back.
		progressShow = true;
		loading = Utils.loading(mcontext, getString(R.string.loading));

		Log.i(TAG, "update device info");
		deviceVO.setName(name);
		deviceVO.setPassword(password);
		modifyOperate(deviceVO);
	}

	/**
	 * Validates the form, rejects IDs already in the local list, then builds a new deviceVO for
	 * the logged-in USER_ID and sends it to the server.
	 */
	private void addDevice() {
		operateType = 0;
		String did = et_device_id.getText().toString();
		String name = et_device_name.getText().toString();
		String username = et_device_username.getText().toString();
		String password = et_device_password.getText().toString();
		if (Tools.isEmpty(did)) {
			Toast.makeShort(this, getString(R.string.device_id_valid));
		} else if (did.length() > 5 && !"ZWYZ".equalsIgnoreCase(did.substring(1, 5)) && !"GLSP".equalsIgnoreCase(did.substring(1, 5))) {
			Toast.makeShort(this, getString(R.string.device_id_format));
		} else if (did.length() != 19 && did.length() != 17) {
			Toast.makeShort(this, getString(R.string.device_id_length));
		} else if (Tools.isEmpty(username)) {
			Toast.makeShort(this, getString(R.string.device_username_valid));
		} else {
			if (isExistDevice(did)) {
				Toast.makeShort(this, getString(R.string.device_exists, ""));
				return;
			}

			progressShow = true;
			loading = Utils.loading(mcontext, getString(R.string.loading));

			if (Tools.isEmpty(name)) {
				name = et_device_name.getHint().toString();
			}

			Log.i(TAG, "add device info");
			deviceVO = new DeviceVO();
			deviceVO.setUserId(session.getString("USER_ID", ""));
			deviceVO.setDid(did);
			deviceVO.setName(name);
			deviceVO.setUsername(username);
			deviceVO.setPassword(password);
			addOperate(deviceVO);
		}
	}

	/*** 检查设备ID（带或不带“-”）是否已存在 ***/
	private boolean isExistDevice(String did) {
		String tempDid = "";
		if (did.contains("-")) {
			// Removing the dashes: "ABCDEF-123456-XYZAB" becomes "ABCDEF123456XYZAB".
			String[] temp = did.split("-");
			for (String val : temp) {
				tempDid += val;
			}
		} else {
			// Inserting dashes after characters 6 and 12: "ABCDEF123456XYZAB" becomes
			// "ABCDEF-123456-XYZAB". The ID must have at least 12 characters, which the length
			// check before this call ensures.
			tempDid = did.substring(0, 6) + "-" + did.substring(6, 12) + "-" + did.substring(12);
		}
		boolean exist1 = FList.getInstance().isLocalDevice(did);
		boolean exist2 = FList.getInstance().isLocalDevice(tempDid);
		return exist1 || exist2 ? true : false;
	}

	/*** 获取二维码 ***/
	private void getQRCode() {
		Intent intent = new Intent(this, CaptureActivity.class);
		// Request code 300 marks the scan so onActivityResult can tell its result apart.
		startActivityForResult(intent, 300);
	}

	/*** 处理扫码返回结果 ***/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scanner's result code 200 carries the scanned text in "content". It replaces the ID
		// field and, for at least 13 characters, sets the name hint with the usual offsets.
		if (200 == resultCode && 300 == requestCode) {
			if (et_device_id != null) {
				String content = data.getStringExtra("content");
				et_device_id.setText(content);
				if (Tools.isEmpty(content) || content.length() < 13) {
					return;
				}
				String name;
				if (content.contains("-")) {
					name = content.substring(7, 13);
				} else {
					name = content.substring(6, 12);
				}
				et_device_name.setHint(name);
			}
		} else if (300 == requestCode && RESULT_OK == resultCode) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getAction().equals("com.welteren.gcd10000.RET_MODIFY_PWD")) {
				String result = intent.getStringExtra("result");
				Log.e(TAG, "retModifyPwd:" + result);
				// An "ok" result resends the modify request for the current deviceVO; the reply
				// again goes through mhandler.
				if ("ok".equals(result)) {
					modifyOperate(deviceVO);
				} else if ("pwd".equals(result)) {
				} else if ("usr".equals(result)) {
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (isRegFilter) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
