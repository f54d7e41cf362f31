/*
 * A splash screen that supplies the welcome images and, when the base class calls
 * startMainActivity, decides which screen opens next. A CAY object logo opens the local main
 * screen. No connection clears the stored session and opens login. A saved user id starts a
 * background re-login with a five-second timeout, and any other case opens login. The re-login
 * reply and the timeout both arrive at mHandler, and the volatile isLogin flag lets only the first
 * of them act.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welteren.core.ui.activity.BaseStartPageActivity;
import com.welteren.core.utils.BadgeCountUtils;
import com.welteren.core.utils.HttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.gcd10000.utils.DataUtils;
import com.lingdian.common.tools.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class StartPageActivity extends BaseStartPageActivity {

	/**
	 * Set once a result has been handled or the activity is destroyed. It is read from the timer
	 * thread and written on the main thread, hence volatile.
	 */
	private volatile boolean isLogin = false;

	@Override
	public int getWelecomPicFirst1() {
		int img_welcome1 = SessionManager.getInstance().getIntValue(this, "img_welcome1");
		// A stored value of 0 or less falls back to the bundled picture.
		return img_welcome1 > 0 ? img_welcome1 : R.drawable.img_welcome_pic1;
	}

	@Override
	public int getWelecomPicFirst2() {
		int img_welcome2 = SessionManager.getInstance().getIntValue(this, "img_welcome2");
		return img_welcome2 > 0 ? img_welcome2 : R.drawable.img_welcome_pic2;
	}

	@Override
	public int getWelecomPicFirst3() {
		int img_welcome3 = SessionManager.getInstance().getIntValue(this, "img_welcome3");
		return img_welcome3 > 0 ? img_welcome3 : R.drawable.img_welcome_pic3;
	}
	
	@Override
	public int getWelecomPicSecond(){
		return R.drawable.img_welcome_pic1;
	}

	/**
	 * 跳转主界面
	 */
	@Override
	public void startMainActivity() {
		// Restores the launcher badge from the saved count, or 0 if none is saved.
		BadgeCountUtils.setBadgeCount(this, session.getInt("badgeCount", 0));

		String objectKey = SessionManager.getInstance().getStringValue(this, "object_logo");
		if (!Tools.isEmpty(objectKey) && "CAY".equals(objectKey)) {
			Intent intent = new Intent(this, MainLocalActivity.class);
			startActivity(intent);
			finish();
		} else {
			String userId = session.getString("USER_ID", "");
			final String account = session.getString("account", "");
			final String password = session.getString("password", "");

			// When getAPNType returns -1, the session row and the USER_ID and cid keys are
			// cleared, so the login screen starts with no saved user.
			if (HttpOperate.getAPNType(this) == -1) {
				DBManager.deleteSession(this, new SessionVO());
				session.edit().remove("USER_ID").commit();
				session.edit().remove("cid").commit();
				Toast.makeShort(this, getString(R.string.server_data_exception));
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			} else if(!Tools.isEmpty(userId)) {
				// 首次执行登录，5秒后仍未返回则按超时处理
				final Timer timer = new Timer("timer_default_login");
				// With a 5000 ms period, the first run at 0 ms sends the login request. The second
				// run, about 5000 ms later, cancels the timer and posts -1 only if no reply has
				// been handled yet.
				timer.schedule(new TimerTask() {
					int count = 0;

					@Override
					public void run() {
						if (count++ == 0) {
							login(account, password);
						} else {
							timer.cancel();
							if (!isLogin)
								mHandler.sendEmptyMessage(-1);
						}

					}
				}, 0L, 5000L);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Returns at once when a result was already handled or the activity is gone.
				if (isLogin)
					return;
				// Claimed before any branch, so later messages, such as a timeout arriving after a
				// reply, return at the top.
				isLogin = true;

				// -1 comes from the timer; the session is wiped as in the no-connection case.
				if (msg.what == -1) {
					DBManager.deleteSession(StartPageActivity.this, new SessionVO());
					session.edit().remove("USER_ID").commit();
					session.edit().remove("cid").commit();
					Toast.makeShort(StartPageActivity.this, getString(R.string.server_data_exception));
					startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
					finish();
				} else if (msg.what == 0) {
					Toast.makeShort(StartPageActivity.this, getString(R.string.login_fail));
					startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
					finish();
				} else {

					// DataUtils.alert turns the reply into a string. "2" and "0" are error codes,
					// and anything longer than one character is parsed as JSON that holds userId.
					String data = DataUtils.alert(StartPageActivity.this, msg);

					if ("2".equals(data)) { // 用户密码错误
						Toast.makeShort(StartPageActivity.this, getString(R.string.user_pwd_error));
						startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
						finish();
					} else if ("0".equals(data)) { // 登录失败
						Toast.makeShort(StartPageActivity.this, getString(R.string.login_fail));
						startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
						finish();
					} else if (data != null && data.length() > 1) {
						JSONObject obj = new JSONObject(data);
						String userId = obj.getString("userId");
						// The fresh userId replaces the saved one before the main screen opens.
						session.edit().putString("USER_ID", userId).commit();
						startActivity(new Intent(StartPageActivity.this, MainActivity.class));
						finish();
					}

				}

			} catch (Exception e) {
				// Any failure, including a JSON reply without userId, falls back to the login
				// screen.
				startActivity(new Intent(StartPageActivity.this, LoginActivity.class));
				finish();
				Log.e("", e.toString(), e);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// A login reply or timeout that comes after the user left opens nothing.
		isLogin = true;
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private void login(String account, String password) {
		// 根据输入密码查询回传值
		JSONObject json = new JSONObject();
		try {
			// accumulate on a fresh object sets each key to a single value.
			json.accumulate("account", account);
			json.accumulate("password", password);
			json.accumulate("mid", ErpConstants.WELTEREN_MID);
		} catch (Exception e) {
			android.util.Log.e(TAG, e.toString(), e);
		}
		String url = new StringBuilder("http://erp.vendor.example:8080/p6s/api/mgr/terminal/loginVerify/").append(ErpConstants.WELTEREN_APPKEY).toString();
		// mHandler was created on the main thread, so the reply is handled there.
		com.welteren.erp.operate.HttpOperate.request(mHandler, url, 1, json.toString());
	}

	private static final String TAG = StartPageActivity.class.getSimpleName();
}
