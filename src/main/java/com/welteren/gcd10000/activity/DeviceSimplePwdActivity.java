/*
 * Changes a device's password in three steps: validate the fields, send the change to the device,
 * then, in account mode, save it on the server. onCreate reads the DID, the isLocal flag from
 * default shared preferences and the cached DeviceVO, then builds the views and registers a
 * broadcast receiver. submit checks the three password fields, shows a progress dialog and asks
 * DevicesManage to change the password on the device. The outcome comes back as a RET_MODIFY_PWD
 * broadcast. On "ok", local mode stores the new password in the in-memory list and the database,
 * while account mode posts it to the server through modifyPwd; on success both paths open the
 * device page through toDevice and finish.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyPassView;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

/**
* <p>描述：设备简单密码设置</p>
*/
public class DeviceSimplePwdActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_dsp_did;
	private EditText et_old_pwd;
	private EditText et_new_pwd;
	private EditText et_enter_new_pwd;
	private MyPassView mpv_level;
	private MyPassView mpv_level_enter;
	private Button btn_submit;
	private String DID;
	private SharedPreferences session;
	/**
	 * True when the app works without an account; chooses between the database-only save and the
	 * server request after the device accepts the change.
	 */
	private boolean isLocal;
	private Context mcontext;
	/**
	 * Set once the receiver is registered, so onDestroy unregisters only what was registered.
	 */
	private boolean isRegFilter = false;
	/**
	 * Tracks whether pd is on screen, so the receiver and the HTTP handler each dismiss it only
	 * once.
	 */
	private boolean progressShow = false;
	private ProgressDialog pd;
	/**
	 * Set by submit and read later by the receiver and modifyPwd, so it always holds the value
	 * from the latest submit.
	 */
	private String newPwd;
	private DeviceVO deviceVO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_simple_pwd);
				
		mcontext = this;
		//获取did
		DID = getIntent().getStringExtra("DID");

		session = PreferenceManager.getDefaultSharedPreferences(this);
		isLocal = session.getBoolean("isLocal", false);
		// The DID must be in FList, because submit reads the username from this object.
		deviceVO = FList.getInstance().getDeviceVOById(DID);

		initTitleView();
		initView();
		setUpView();
	}
	
	/**
 	* @Name: initView
 	* @return: void
 	* @Description: 初始化视图组件
 	*/
	protected void initView() {
		hideRightOperate();
		
		tv_page_title.setText(getString(R.string.device_simple_pwd_title));
		tv_dsp_did = (TextView) findViewById(R.id.tv_dsp_did);
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_enter_new_pwd = (EditText) findViewById(R.id.et_enter_new_pwd);
		et_old_pwd.setTypeface(Typeface.DEFAULT);
		et_new_pwd.setTypeface(Typeface.DEFAULT);
		et_enter_new_pwd.setTypeface(Typeface.DEFAULT);
		
		et_new_pwd.setHint(getString(R.string.pwd_format));
		et_enter_new_pwd.setHint(getString(R.string.pwd_format));
		mpv_level = (MyPassView) findViewById(R.id.mpv_level);
		mpv_level.setEditextListener(et_new_pwd);
		mpv_level_enter = (MyPassView) findViewById(R.id.mpv_level_enter);
		mpv_level_enter.setEditextListener(et_enter_new_pwd);
		btn_submit = (Button) findViewById(R.id.btn_security_submit);
		btn_submit.setOnClickListener(this);
	}

	/**
 	* @Name: setUpView
 	* @return: void
 	* @Description: 初始化视图数据
 	*/
	protected void setUpView() {
		// Registered in onCreate and kept until onDestroy, so results still arrive while this
		// screen is in the background.
		regFilter();		//注册广播接收器
		tv_dsp_did.setText(DID);
	}

	/**
	 * 广播接收器，主要接收修改密码结果回执，更新UI
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog is closed before the action is checked, so any broadcast received ends
			// the waiting state.
			if(progressShow){
				progressShow = false;
				pd.dismiss();
			}

			String action = intent.getAction();
			if("com.welteren.gcd10000.RET_MODIFY_PWD".equals(action)){
				String result = intent.getStringExtra("result");
				// The device reports one of four strings: "pwd" means the old password was
				// rejected, "usr" shows nothing, "failed" shows a generic failure and "ok"
				// continues with saving.
				if("pwd".equals(result)){
					Toast.makeShort(mcontext,getString(R.string.old_pwd_error));
				}else if("usr".equals(result)){

				}else if("failed".equals(result)){
					Toast.makeShort(mcontext,getString(R.string.modify_device_pwd_failed));
				}else if("ok".equals(result)){
					// Local mode saves to both the in-memory list and the database and finishes at
					// once, with no server call.
					if(isLocal) {
						DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);
						deviceVO.setPassword(newPwd);
						FList.getInstance().update(deviceVO);
						DBManager.updateDevice(mcontext, deviceVO);
						Toast.makeShort(mcontext,getString(R.string.modify_device_pwd_success));
						toDevice();
						finish();
					}else{
						// progressShow is already false at this point, so the server request that
						// follows runs without the loading dialog.
						modifyPwd();
					}
				}
			}

		}
	};

	/**
	 * 注册广播接收器，主要是注册过滤条件
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
		registerReceiver(receiver, filter);
	}

	/**
	 * 跳转到设备页面
	 */
	private void toDevice(){
		// Reuses the Intent that started this screen, so extras such as DID go on to the device
		// page.
		Intent intent = getIntent();
		// Values 0 to 5 pick the device page, with 2 and 5 both opening the 3D page; any other
		// value leaves the Intent's component as it was when this activity was launched.
		int devType = intent.getIntExtra("devType", -1);
		if(0 == devType){
			intent.setClass(mcontext, DeviceInfoActivity.class);
		}
		else if(1 == devType){
			intent.setClass(mcontext, DeviceMoreActivity.class);
		}
		else if(2 == devType){
			intent.setClass(mcontext, DeviceInfo3DActivity.class);
		}
		else if(3 == devType){
			intent.setClass(mcontext, DeviceDemoInfoActivity.class);
		}
		else if(4 == devType){
			intent.setClass(mcontext, DeviceDemoMoreActivity.class);
		}
		else if(5 == devType){
			intent.setClass(mcontext, DeviceInfo3DActivity.class);
		}
		startActivityForResult(intent, 2);
	}

	@SuppressLint("HandlerLeak")
	public void modifyPwd(){
		StringBuffer url = new StringBuffer();
		url.append("http://erp.devcloud.example:8080/p6s/api/mgr/userDevice/modify");
		String account = session.getString("account", "");
		JSONObject json = new JSONObject();
		DeviceVO vo = FList.getInstance().getDeviceVOById(DID);
		// The in-memory copy is updated before the request is sent, so it keeps the new password
		// even if the request fails; the database is not written on this path.
		vo.setPassword(newPwd);
		FList.getInstance().update(vo);
		// accumulate on a fresh object stores a single value for each key; if one call throws, the
		// rest are skipped and the partial JSON is still sent.
		try {
			json.accumulate("id", vo.getId());
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			json.accumulate("account", account);
			json.accumulate("did", DID);
			json.accumulate("username",vo.getUsername());
			json.accumulate("pwd",newPwd);
			json.accumulate("alias", vo.getName());
		} catch (Exception e) {
		}

		HttpOperate.request(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(progressShow){
					progressShow = false;
					pd.dismiss();
				}
				// what == -1 is treated as a failed request.
				if (msg.what == -1) {
					Toast.makeShort(mcontext, getString(R.string.server_data_exception));
				} else {
					String result = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(result);
						String code = json.getString("code");
						String data = json.getString("data");
						// Only code "0" together with data "1" counts as success; any other pair
						// closes the dialog and shows nothing.
						if("0".equals(code)){
							if("1".equals(data)) {
								Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_success));
								toDevice();
								finish();
							}
						}
					}catch (Exception e){
						Toast.makeShort(mcontext, getString(R.string.server_data_exception));
					}
				}
			}
		}, url.toString(), 2, json.toString());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that was never registered would throw, which the flag prevents.
		if (isRegFilter)
			unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		// Ignores taps that come too soon after the previous one, so one press cannot send two
		// requests.
		if(Utils.isFastDoubleClick())
			return;

		if(v.getId() == R.id.btn_security_submit){
			submit();
		}
	}

	/**
	 * Checks run in order and the first failure shows a toast and returns: both fields empty, weak
	 * new password, confirmation mismatch, then new equal to old (e.g. "abc123" for both).
	 */
	private void submit() {
		String opwd = et_old_pwd.getText().toString();
		newPwd = et_new_pwd.getText().toString();
		String epwd = et_enter_new_pwd.getText().toString();

		// Rejects only when the old and new fields are both empty; one empty field alone passes
		// this check.
		if(Tools.isEmpty(opwd) && Tools.isEmpty(newPwd)){
			Toast.makeShort(mcontext, getString(R.string.new_is_null));
			return;
		}

		if(Utils.isWeakPassword(newPwd)){
			Toast.makeShort(mcontext, R.string.pwd_format);
			return;
		}
		// The mismatch check runs only when the new password is non-empty, so when it passes, epwd
		// equals newPwd.
		if(!Tools.isEmpty(newPwd) && !newPwd.equals(epwd)){
			Toast.makeShort(mcontext, getString(R.string.pwd_inconsistence));
			return;
		}

		if(opwd.equals(newPwd)) {
			Toast.makeShort(mcontext, getString(R.string.input_old_new_pwd));
			return;
		}

		progressShow = true;
		pd = Utils.loading(mcontext,getString(R.string.loading));
		// The confirmation text is sent as the new password; the result arrives later through the
		// receiver.
		DevicesManage.getInstance().modifyPwd(DID, deviceVO.getUsername(), opwd, epwd);
	}
	
}
