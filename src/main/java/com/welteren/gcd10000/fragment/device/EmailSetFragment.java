/*
 * Loads one device's email alert settings into a form, lets the user edit and check them, and
 * sends them back to the device. setUpView registers a receiver for result broadcasts, shows a
 * loading dialog and starts a one-second timer whose first tick asks DevicesManage for the current
 * settings. A get result fills the form and cancels the timer, and a successful set result closes
 * the activity. If no get result arrives, the timer counts down to zero, dismisses the dialog,
 * posts an "unsupported" toast through mHandler and finishes the activity. The receiver and the
 * timer thread share progressShow, pd and timerClose.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welteren.core.utils.FieldUtils;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.EmailVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 邮件设置fragment
 */
public class EmailSetFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Set only by regFilter, so onDestroy unregisters the receiver only if it was registered.
	 */
	private boolean isRegFilter = false;// 是否注册广播
	private Context mcontext;
	private String DID;
	private EmailVO email;
	private LinearLayout ll_content;// 内容布局
	private ImageView iv_enable, iv_auth_enable, iv_attach_snapshot;
	private EditText et_host, et_port, et_security, et_sender_addr, et_sender_psw;
	private EditText et_receiver1, et_receiver2, et_receiver3;
	private EditText et_interval;
	private Button btn_email_submit;// 确定修改按钮
	private ProgressDialog pd;
	/**
	 * True while pd is on screen; whichever of the receiver or the timer dismisses it first clears
	 * this, so the other does not dismiss it again.
	 */
	private boolean progressShow = false;
	private Timer timerClose;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_set_email, container,
				false);
		return v;
	}

	@Override
	protected void initView() {
		// setUpView passes mcontext to the loading dialog and the receiver registration, so it
		// relies on this assignment having run first.
		mcontext = getActivity();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_email));
		ll_content = (LinearLayout) getView().findViewById(R.id.ll_content);
		iv_enable = (ImageView) getView().findViewById(R.id.iv_enable);
		iv_auth_enable = (ImageView) getView().findViewById(
				R.id.iv_auth_enable);
		iv_attach_snapshot = (ImageView) getView().findViewById(
				R.id.iv_attach_snapshot);
		// Only the enable switch changes layout visibility; the other two image views just keep a
		// selected flag that setEmailInfo reads on submit.
		initBtnOperate(iv_enable, iv_auth_enable, iv_attach_snapshot);

		et_host = (EditText) getView().findViewById(R.id.et_host);
		et_port = (EditText) getView().findViewById(R.id.et_port);
		et_security = (EditText) getView().findViewById(R.id.et_security);
		et_sender_addr = (EditText) getView().findViewById(R.id.et_sender_addr);
		et_sender_psw = (EditText) getView().findViewById(R.id.et_sender_psw);
		et_receiver1 = (EditText) getView().findViewById(R.id.et_receiver1);
		et_receiver2 = (EditText) getView().findViewById(R.id.et_receiver2);
		et_receiver3 = (EditText) getView().findViewById(R.id.et_receiver3);
		et_interval = (EditText) getView().findViewById(R.id.et_interval);
		
		btn_email_submit = (Button) getView().findViewById(
				R.id.btn_email_submit);
		btn_email_submit.setOnClickListener(this);
	}

	private void initBtnOperate(ImageView... ivs) {
		for (ImageView iv : ivs) {
			iv.setOnClickListener(this);
		}
	}

	@Override
	protected void setUpView() {
		regFilter();
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		// DID is assigned before the timer starts because the first tick runs at once on the timer
		// thread and sends it in the request.
		DID = getArguments().getString("DID");
		timeOutLoadOperate();
	}

	@Override
	public void onClick(View v) {
		// Ignores taps that Utils.isFastDoubleClick treats as a repeat, so one tap does not toggle
		// a switch twice or submit twice.
		if (Utils.isFastDoubleClick()) {
			return;
		}
		int id = v.getId();
		// Toggling enable also shows or hides ll_content, so the fields below are only visible
		// while email is turned on.
		if (id == R.id.iv_enable) {
			boolean selected_enable = iv_enable.isSelected();
			if (selected_enable) {
				ll_content.setVisibility(View.GONE);
			} else {
				ll_content.setVisibility(View.VISIBLE);
			}
			iv_enable.setSelected(!selected_enable);
		} else if (id == R.id.iv_auth_enable) {
			boolean selected_auth_enable = iv_auth_enable.isSelected();
			iv_auth_enable.setSelected(!selected_auth_enable);
		} else if (id == R.id.iv_attach_snapshot) {
			boolean selected_attach_snapshot = iv_attach_snapshot.isSelected();
			iv_attach_snapshot.setSelected(!selected_attach_snapshot);
		} else if (id == R.id.btn_email_submit) {
			setEmailInfo();
		}
	}

	/**
	 * Copies a device reply into the form; each flag is on only when its string is non-empty and
	 * Boolean.parseBoolean reads it as true, so "TRUE" turns it on and an empty value or "yes"
	 * turns it off.
	 */
	private void initEmailInfo(EmailVO email) {
		// 是否启用
		String enable = email.getEnable();
		if (!Tools.isEmpty(enable) && Boolean.parseBoolean(enable)) {
			iv_enable.setSelected(true);
			ll_content.setVisibility(View.VISIBLE);
		} else {
			iv_enable.setSelected(false);
			ll_content.setVisibility(View.GONE);
		}
		// 是否认证
		String auth_enable = email.getAuth_enable();
		if (!Tools.isEmpty(auth_enable)
				&& Boolean.parseBoolean(auth_enable)) {
			iv_auth_enable.setSelected(true);
		} else {
			iv_auth_enable.setSelected(false);
		}
		// 是否附带快照
		enable = email.getAttach_snapshot();
		if (!Tools.isEmpty(enable) && Boolean.parseBoolean(enable)) {
			iv_attach_snapshot.setSelected(true);
		} else {
			iv_attach_snapshot.setSelected(false);
		}
		// 主机等邮件参数
		String host = email.getHost();
		String port = email.getPort();
		String security = email.getSecurity();
		String sender_addr = email.getSender_addr();
		String sender_psw = email.getSender_psw();
		String receiver1 = email.getReceiver_1();
		String receiver2 = email.getReceiver_2();
		String receiver3 = email.getReceiver_3();
		String interval = email.getInterval();
		
		et_host.setText(host);
		et_port.setText(port);
		et_security.setText(security);
		et_sender_addr.setText(sender_addr);
		// The password field is filled with the value exactly as the device returned it.
		et_sender_psw.setText(sender_psw);
		et_receiver1.setText(receiver1);
		et_receiver2.setText(receiver2);
		et_receiver3.setText(receiver3);
		et_interval.setText(interval);
	}

	/**
	 * 设置邮件信息
	 */
	private void setEmailInfo() {
		// The three flags come from the image views' selected state rather than from separate
		// fields, so they match what onClick last toggled.
		boolean enable = iv_enable.isSelected();
		boolean auth_enable = iv_auth_enable.isSelected();
		boolean attach_snapshot = iv_attach_snapshot.isSelected();
		String host = et_host.getText().toString();
		String port = et_port.getText().toString();
		String sender_addr = et_sender_addr.getText().toString();
		String sender_psw = et_sender_psw.getText().toString();
		String security = et_security.getText().toString();
		String receiver1 = et_receiver1.getText().toString();
		String receiver2 = et_receiver2.getText().toString();
		String receiver3 = et_receiver3.getText().toString();
		String interval = et_interval.getText().toString();

		// Checks run in order and stop at the first failure, which shows one toast and sends
		// nothing; receivers 2 and 3 may stay empty, but at least one of the three must be filled.
		if (Tools.isEmpty(host)) {
			Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_host)));
		} else if (Tools.isEmpty(port)) {
			Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_port)));
		} else if (Tools.isEmpty(sender_addr)) {
			Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_sender_addr)));
		} else if (!ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", sender_addr)) {
			Toast.makeShort(mcontext, getString(R.string.email_format_error, getString(R.string.email_sender_addr)));
		} else if (Tools.isEmpty(sender_psw)) {
			Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_sender_psw)));
		} else if (Tools.isEmpty(security)) {
			Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_security)));
		} else if (Tools.isEmpty(receiver1) && Tools.isEmpty(receiver2)
				&& Tools.isEmpty(receiver3)) {
			Toast.makeShort(mcontext, getString(R.string.email_receiver_least));
		} else if (!Tools.isEmpty(receiver1)
				&& !ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", receiver1)) {
			Toast.makeShort(mcontext, getString(R.string.email_format_error, getString(R.string.email_receiver1)));
		} else if (!Tools.isEmpty(receiver2)
				&& !ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", receiver2)) {
			Toast.makeShort(mcontext, getString(R.string.email_format_error, getString(R.string.email_receiver2)));
		} else if (!Tools.isEmpty(receiver3)
				&& !ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", receiver3)) {
			Toast.makeShort(mcontext, getString(R.string.email_format_error, getString(R.string.email_receiver3)));
		} else if (Tools.isEmpty(interval)) {
			Toast.makeShort(mcontext, getString(R.string.email_field_required, getString(R.string.email_interval)));
		} else {
			// 发送邮箱密码进行base64编码
			sender_psw = Base64.encodeToString(sender_psw.getBytes(), Base64.DEFAULT);
			email = new EmailVO(String.valueOf(enable), host, port,
					String.valueOf(auth_enable), security, sender_addr,
					sender_psw, receiver1, receiver2, receiver3,
					String.valueOf(attach_snapshot), interval);
			try {
				JSONObject action = new JSONObject();
				// The bean is turned into JSON keyed by its field names, which the removals below
				// depend on.
				JSONObject emailJson = FieldUtils.convertJsonByBean(email);
				// 处理邮件跟其他动作的关联关系
				Object attach_snapshot_obj = emailJson.remove("attach_snapshot");
				String attach_snapshot_str = attach_snapshot_obj.toString();// 是否附带快照
				Object interval_obj = emailJson.remove("interval");// 邮件间隔
				String interval_str = interval_obj.toString();
				// action is new and empty, so accumulate just stores each value as a plain string
				// under its key.
				action.accumulate("attach_snapshot", attach_snapshot_str);
				action.accumulate("interval", interval_str);
				DevicesManage.getInstance().setEmailSetting(DID, emailJson.toString(), action.toString());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 注册广播
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");// 获取设备能力的结果
		filter.addAction("com.welteren.gcd10000.RET_GET_EMAIL_SETTING");
		filter.addAction("com.welteren.gcd10000.RET_SET_EMAIL_SETTING");
		// From API 33 a runtime-registered receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			mcontext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mcontext.registerReceiver(receiver, filter);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the three registered actions dismisses the loading dialog, including
			// RET_DEVICECAP, which is otherwise not handled below.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_GET_EMAIL_SETTING".equals(action)) {
				// Cancelling here stops the countdown, so a get reply before the fourth tick
				// prevents the "unsupported" toast and the forced finish.
				if (timerClose != null) {
					timerClose.cancel();
				}
				String result = intent.getStringExtra("result");
				if (!"ok".equals(result)) {
					// On failure the result text is passed to Utils.errorMessage and the form
					// keeps its current contents.
					Utils.errorMessage(mcontext, result);
				} else {
					email = (EmailVO) intent.getSerializableExtra("email");
					initEmailInfo(email);
				}
			} else if ("com.welteren.gcd10000.RET_SET_EMAIL_SETTING"
					.equals(action)) {
				String result = intent.getStringExtra("result");
				if (!"ok".equals(result)) {
					Utils.errorMessage(mcontext, result);
				} else {
					Toast.makeShort(mcontext, getString(R.string.email_modify_success));
					// A successful save ends the host activity; a failed save leaves the form open
					// so the user can retry.
					EmailSetFragment.this.getActivity().finish();
				}
			}
		}
	};

	private int longest = 5;// 超时计数，约4秒后结束加载
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message means the timeout fired, so the message contents are not read.
			Toast.makeShort(mcontext, getString(R.string.device_unsupport));
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops the timer from requesting settings or finishing the activity after the
		// fragment is gone.
		if (timerClose != null) {
			timerClose.cancel();
		}
		if (isRegFilter) {
			// The receiver was registered on the activity context held in mcontext, and
			// getActivity() returns that same activity here.
			getActivity().unregisterReceiver(receiver);
		}
	}

	/**
	 * 接口超时检测
	 */
	private void timeOutLoadOperate() {
		timerClose = new Timer("time_out_load_operate");
		// With a delay of 0 and a period of 1000 ms, ticks run at 0 s, 1 s, 2 s, 3 s and 4 s:
		// longest goes 4, 3, 2, 1, 0, so the request goes out at 0 s and the timeout fires at
		// about 4 s.
		timerClose.schedule(new TimerTask() {

			@Override
			public void run() {
				longest--;
				// 首次执行时请求邮件设置
				if (longest == 4) {
					DevicesManage.getInstance().getEmailSetting(DID);
				}
				if (longest == 0) {
					// Resetting to 5 lets a later call to this method start a fresh countdown from
					// the same field.
					longest = 5;
					timerClose.cancel();
					if (progressShow) {
						progressShow = false;
						pd.dismiss();
					}
					// The toast is not shown here because this code runs on the Timer thread; it
					// is posted to mHandler instead.
					Message dd = new Message();
					mHandler.sendMessage(dd);
					getActivity().finish();
				}
			}
		}, 0, 1000);
	}
}
