/*
 * Changes the login password of one device. submit checks the three fields, shows a loading dialog
 * and sends the change through DevicesManage; the RET_MODIFY_PWD broadcast carries the reply. On
 * "ok" in local mode (the isLocal preference) the new password is saved in FList and the database
 * and the activity closes; otherwise modifyPwd also saves it in FList and posts the device record
 * to a server, closing only when the server reports success. progressShow marks the open dialog so
 * that the first callback to arrive dismisses it.
 */
package com.welteren.gcd10000.fragment.device;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyPassView;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

/**
 * 安全设置
 */
public class SecuritySetFragment extends BaseFragment implements View.OnClickListener {

	private Context mcontext;

	private String DID;

	private EditText et_old_pwd;
	private EditText et_new_pwd;
	private EditText et_enter_new_pwd;

	private MyPassView mpv_level;
	private MyPassView mpv_level_enter;

	private Button btn_submit;

	private boolean isRegFilter = false;

	private ProgressDialog pd;

	private DeviceVO deviceVO;

	/**
	 * Captured in submit and read again when the reply arrives, so it must not change while a
	 * request is pending.
	 */
	private String newPwd;

	/**
	 * Read once in initView; selects database storage or the server call after a successful
	 * change.
	 */
	private boolean isLocal;
	private SharedPreferences session;
	private boolean progressShow = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_security, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		session = PreferenceManager.getDefaultSharedPreferences(mcontext);

		hideRightOperate();

		tv_page_title.setText(getString(R.string.set_security));
		et_old_pwd = (EditText) getView().findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) getView().findViewById(R.id.et_new_pwd);
		et_enter_new_pwd = (EditText) getView().findViewById(R.id.et_enter_new_pwd);
		et_old_pwd.setTypeface(Typeface.DEFAULT);
		et_new_pwd.setTypeface(Typeface.DEFAULT);
		et_enter_new_pwd.setTypeface(Typeface.DEFAULT);
		et_new_pwd.setHint(getString(R.string.new_pwd) + ": " + getString(R.string.pwd_format));
		et_enter_new_pwd.setHint(getString(R.string.re_new_pwd) + ": " + getString(R.string.pwd_format));
		mpv_level = (MyPassView) getView().findViewById(R.id.mpv_level);
		mpv_level.setEditextListener(et_new_pwd);
		mpv_level_enter = (MyPassView) getView().findViewById(R.id.mpv_level_enter);
		mpv_level_enter.setEditextListener(et_enter_new_pwd);
		btn_submit = (Button) getView().findViewById(R.id.btn_security_submit);
		btn_submit.setOnClickListener(this);
		
		isLocal = session.getBoolean("isLocal", false);
	}

	@Override
	protected void setUpView() {
		regFilter();

		DID = getArguments().getString("DID");

		// Looked up once here; submit takes the device username from it.
		deviceVO = FList.getInstance().getDeviceVOById(DID);

	}

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
		getActivity().registerReceiver(receiver, filter);
	}

	// 广播接受者
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast dismisses the pending dialog before its result is checked.
			if(progressShow){
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_MODIFY_PWD".equals(action)) {
				String result = intent.getStringExtra("result");
				// "pwd" means the old password was wrong, "usr" is ignored, and results not listed
				// here only close the dialog.
				if ("pwd".equals(result)) {
					Toast.makeShort(mcontext, getString(R.string.old_pwd_error));
				} else if ("usr".equals(result)) {

				} else if ("failed".equals(result)) {
					Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_failed));
				} else if ("ok".equals(result)) {
					if (isLocal) {
						// Looks the device up again by DID instead of using the deviceVO field.
						DeviceVO deviceVO = FList.getInstance().getDeviceVOById(DID);

						deviceVO.setPassword(newPwd);
						FList.getInstance().update(deviceVO);

						DBManager.updateDevice(mcontext, deviceVO);

						Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_success));

						getActivity().finish();

					} else {
						// Remote mode: the server record is updated as well.
						modifyPwd();
					}

				}
			}
		}
	};

	/**
	 * 修改设备的账户密码
	 * 
	 */
	@SuppressLint("HandlerLeak")
	public void modifyPwd() {
		// The in-memory record gets the new password before the server answers, so it keeps it
		// even if the server call fails.
		StringBuffer url = new StringBuffer();
		url.append("http://erp.example:8080/p6s/api/mgr/userDevice/modify");

		String account = session.getString("account", "");
		JSONObject jsonObj = new JSONObject();
		DeviceVO item =FList.getInstance().getDeviceVOById(DID);
		item.setPassword(newPwd);
		FList.getInstance().update(item);
		// An exception here is swallowed and the keys after it are left out, but the request is
		// still sent.
		try {
			jsonObj.accumulate("id", item.getId());
			jsonObj.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			// 用户账户
			jsonObj.accumulate("account", account);
			// did
			jsonObj.accumulate("did", DID);
			// 登录账号
			jsonObj.accumulate("username", item.getUsername());
			// 密码
			jsonObj.accumulate("pwd", newPwd);
			// 设备别名
			jsonObj.accumulate("alias", item.getName());
		} catch (Exception e) {
		}
		// what -1 marks a failed request; otherwise msg.obj holds the response body, parsed as
		// JSON.
		HttpOperate.request(new Handler() {
			public void handleMessage(Message msg) {
				if(progressShow){
					progressShow = false;
					pd.dismiss();
				}
				// -1: request failed
				if (msg.what == -1) {
					Toast.makeShort(mcontext, R.string.server_data_exception);
					return;
				}
				String result = msg.obj.toString();
				JSONObject response;
				try {
					response = new JSONObject(result);
					String code = response.getString("code");
					String data = response.getString("data");
					// Success needs both code "0" and data "1"; a missing key throws and falls to
					// the failure toast.
					if ("0".equals(code) && "1".equals(data)) {
						Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_success));
						getActivity().finish();
					} else {
						Toast.makeShort(mcontext, R.string.modify_device_pwd_failed);
					}
				} catch (Exception e) {
					Toast.makeShort(mcontext, R.string.modify_device_pwd_failed);
				}
			}
		}, url.toString(), 2, jsonObj.toString());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onClick(View v) {
		if(Utils.isFastDoubleClick()){
			return ;
		}
		switch (v.getId()) {
		case R.id.btn_security_submit:
			submit();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks run in order and the first failing check shows its toast: both old and new empty,
	 * weak new password, mismatch with the confirmation, then new equal to old.
	 */
	private void submit() {
		String opwd = et_old_pwd.getText().toString();
		newPwd = et_new_pwd.getText().toString();
		String epwd = et_enter_new_pwd.getText().toString();

		if (Tools.isEmpty(opwd) && Tools.isEmpty(newPwd)) {
			Toast.makeShort(mcontext, getString(R.string.new_is_null));
		}  else if (Utils.isWeakPassword(newPwd)) {
			Toast.makeShort(mcontext,R.string.pwd_format);
		} else if (!Tools.isEmpty(newPwd) && !newPwd.equals(epwd)) {
			Toast.makeShort(mcontext, getString(R.string.pwd_inconsistence));
		} else if(opwd.equals(newPwd)){
			Toast.makeShort(mcontext,getString(R.string.input_old_new_pwd));
		} else {
			// Set before the request so the receiver dismisses this dialog; epwd is passed, and
			// the mismatch check makes it equal newPwd whenever newPwd is non-empty.
			progressShow = true;
			pd = Utils.loading(mcontext, getString(R.string.loading));
			DevicesManage.getInstance().modifyPwd(DID, deviceVO.getUsername(), opwd, epwd);

		}

	}

}
