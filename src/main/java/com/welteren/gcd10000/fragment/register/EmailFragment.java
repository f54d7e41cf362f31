/*
 * Registers an account by email: the form collects an address and a password typed twice, checks
 * them on the main thread, then posts them to the server in a background task. register() runs the
 * checks in a fixed order and stops at the first failure with a toast. Only when all of them pass
 * does it show a progress dialog and start RegisterTask. The task's onPostExecute dismisses that
 * dialog and maps the server's result code to a message. On success it stores the address and
 * closes the host activity.
 */
package com.welteren.gcd10000.fragment.register;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyPassView;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

public class EmailFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * 日志
	 */
	private static final String TAG = PhoneFragment.class.getSimpleName();
	/** 第一个密码输入框 */
	private EditText pwd;

	/** 第二个密码输入框 */
	private EditText confirm_pwd;

	/** 上下文 */
	private Context mContext;

	/** 确定密码强度的自定义控件 */
	private MyPassView mpv_level;

	private MyPassView mpv_level_enter;
	private EditText email;

	private ProgressDialog pd;

	private SharedPreferences session;

	private boolean progressShow = true;
	Button register;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_email, container, false);
		mContext = getActivity();
		// The default preferences are kept in session so the task can save the registered address
		// after a successful request.
		session = PreferenceManager.getDefaultSharedPreferences(mContext);
		initCompent(view);
		return view;
	}

	private void initCompent(View view) {
		email = (EditText) view.findViewById(R.id.email);
		pwd = (EditText) view.findViewById(R.id.pwd);
		pwd.setTypeface(Typeface.DEFAULT);
		confirm_pwd = (EditText) view.findViewById(R.id.confirm_pwd);
		confirm_pwd.setTypeface(Typeface.DEFAULT);
		pwd.setHint(getString(R.string.new_pwd) + ": " + getString(R.string.pwd_format));
		confirm_pwd.setHint(getString(R.string.re_new_pwd) + ": " + getString(R.string.pwd_format));
		// 确定密码强度
		mpv_level = (MyPassView) view.findViewById(R.id.mpv_level);
		// Each strength view is bound to one field: mpv_level follows pwd and mpv_level_enter
		// follows confirm_pwd.
		mpv_level.setEditextListener(pwd);
		mpv_level_enter = (MyPassView) view.findViewById(R.id.mpv_level_enter);
		mpv_level_enter.setEditextListener(confirm_pwd);
		register = (Button) view.findViewById(R.id.register);
		register.setOnClickListener(this);
	}
	@Override
	protected void initView() {
	}

	@Override
	protected void setUpView() {
	}

	@Override
	public void onClick(View v) {
		// Taps for which Utils.isFastDoubleClick returns true are dropped, so rapid repeats do not
		// reach register().
		if (!Utils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.register:
				register();
				break;
			}
		}
	}
	private void register() {
		String email_str = email.getText().toString();
		String pwd_str = pwd.getText().toString();
		String confirm_pwd_str = confirm_pwd.getText().toString();

		// The pattern is applied only to a non-empty address; an empty one skips it and then fails
		// the length check below, because 0 is under 5.
		if (!Tools.isEmpty(email_str)
				&& !ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", email_str)) {
			Toast.makeShort(mContext, getString(R.string.email_fmt_error));
		} else if (email_str.length() > 31 || email_str.length() < 5) {
			Toast.makeShort(mContext, R.string.email_too_long);
		} else if (pwd_str == null || "".equals(pwd_str)) {// 检测密码是否为空
			Toast.makeShort(mContext, R.string.inputpassword);
		} else if (Utils.isWeakPassword(pwd_str)) {// 检测密码复杂度
			Toast.makeShort(mContext, R.string.pwd_format);
		} else if (pwd_str.length() > 16) {// 密码小于或等于16位
			Toast.makeShort(mContext, R.string.password_length_error);
		} else if (confirm_pwd_str == null || "".equals(confirm_pwd_str)) {
			Toast.makeShort(mContext, R.string.reinputpassword);
		} else if (!pwd_str.equals(confirm_pwd_str)) {
			Toast.makeShort(mContext, R.string.differentpassword);
		} else {
			// progressShow is set to true so that onPostExecute dismisses the dialog created on
			// the next line.
			progressShow = true;
			pd = Utils.loading(mContext, getString(R.string.registering));
			// The task receives the address and password as they are at this moment; later edits
			// to the fields do not change the request.
			new RegisterTask(email_str, pwd_str).execute();
		}
	}

	/**
	 * 网络异步请求数据
	 */
	class RegisterTask extends AsyncTask<Object, Object, Object> {
		String email = "";
		String pwd = "";

		public RegisterTask(String email, String pwd) {
			this.email = email;
			this.pwd = pwd;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The one-second pause runs on the worker thread, so the progress dialog stays up at
			// least that long.
			Utils.sleepThread(1000L);
			String url = "http://api.example:8080/p6s/api" + "/mgr/terminal/register/" + ErpConstants.WELTEREN_APPKEY;
			JSONObject jsonData = new JSONObject();
			// The address is sent both as account and as email, and source is fixed at "1"; if
			// accumulate throws, the exception is swallowed and the fields already added are still
			// posted.
			try {
				jsonData.accumulate("account", email);
				jsonData.accumulate("email", email);
				jsonData.accumulate("pwd", pwd);
				jsonData.accumulate("source", "1");
			} catch (Exception e) {
			}
			String requestPost = HttpOperate.requestPost(url, jsonData.toString());

			return requestPost;
		}

		@Override
		protected void onPostExecute(Object object) {

			if (progressShow) {
				pd.dismiss();
				// A null result or the string "-1" from HttpOperate is treated as a failed
				// request.
				if (object == null || "-1".equals(object)) {
					Toast.makeShort(mContext, getString(R.string.server_data_exception));
				} else {
					// The response is wrapped in a Message with what = 1 and passed to
					// DataUtils.alert, whose return value is the result code compared below.
					Message msg = new Message();
					msg.what = 1;
					msg.obj = object;
					try {
						String data = DataUtils.alert(mContext, msg);
						if ("2".equals(data)) {
							Toast.makeShort(mContext, getString(R.string.enterprise_serial_error));
						} else if ("3".equals(data)) {
							Toast.makeShort(mContext, getString(R.string.email_used));
						} else if ("0".equals(data)) {
							Toast.makeShort(mContext, getString(R.string.registerfail));
						} else {
							Toast.makeShort(mContext, getString(R.string.email_registe_success));
							// The address is saved under the account key of the default
							// preferences before the host activity is finished.
							session.edit().putString("account", email).commit();
							getActivity().finish();
						}
					} catch (Exception e) {
						// An exception while reading the result is only logged: no message is
						// shown and the screen stays open.
						Log.e(TAG, e.toString(), e);
					}
				}
			}
		}
	}
}
