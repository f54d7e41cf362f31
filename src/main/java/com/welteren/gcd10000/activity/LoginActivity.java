/*
 * Login screen that prefills the saved account and, when remember-password is on, the saved
 * password. It validates the input, stores the credentials and posts them to the login endpoint.
 * On success it saves the returned ids to preferences and a session record, then opens
 * MainActivity. Two handlers share the screen: mhandler processes the HTTP result, and mHandler
 * hides the remember-password popup after a delay or shows a toast. The other buttons toggle the
 * remember flag or open the register, forgot-password, demo and local-device screens.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

@SuppressLint("ShowToast") @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = LoginActivity.class.getSimpleName();
	private Handler mhandler;
	private EditText et_login, et_password;
	private Button btn_login;
	private TextView tv_new,tv_local_device;
	private ImageView iv_my_logo,iv_remember_pwd;
	private LinearLayout ll_forget_pwd,ll_function_operate, ll_demo_center;
	private RelativeLayout dialog_remember;
	private ProgressDialog pd;
	private String account,password;
	private boolean progressShow = false;
	private SharedPreferences session;
	private Context mContext;
	/**
	 * Message codes handled by mHandler.
	 */
	public static final int ANIMATION_END = 0x02;
	public static final int ACCOUNT_NO_EXIST = 0x03;
	private ImageView iv_line;
	
	@Override
	public void onClick(View view) {
		// Fast repeated taps are dropped before any action runs.
		if (!Utils.isFastDoubleClick()) {
			int id = view.getId();
			//登录
			if (id == R.id.btn_login) {
				login();
			}
			//记住密码
			else if (id == R.id.iv_remember_pwd) {
				boolean rememberPwd;
				int drawable;
				TextView dialog_text ;
				// An unset flag counts as true, so the first tap turns remembering off. The popup
				// shows the new state, grows over 200 ms, and ANIMATION_END hides it 500 ms after
				// the animation ends.
				if (session.getBoolean("rememberPwd", true)) {
					rememberPwd = false;
					drawable = R.drawable.pwd_unremember;
					dialog_text = (TextView) dialog_remember.findViewById(R.id.dialog_text);
					ImageView dialog_img = (ImageView) dialog_remember.findViewById(R.id.dialog_img);
					dialog_img.setImageResource(R.drawable.pwd_unremember);
					dialog_text.setText(R.string.un_rem_pass);
					dialog_text.setGravity(Gravity.CENTER);
					dialog_remember.setVisibility(View.VISIBLE);
					//记住密码，动画显示
					Animation anim = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(200);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							Message msg=new Message();
							msg.what=ANIMATION_END;
							mHandler.sendMessageDelayed(msg, 500);
						}
					});
					dialog_remember.startAnimation(anim);
				} else {
					rememberPwd = true;
					drawable = R.drawable.pwd_remember;
					dialog_text = (TextView)dialog_remember.findViewById(R.id.dialog_text);
					ImageView dialog_img = (ImageView) dialog_remember.findViewById(R.id.dialog_img);
					dialog_img.setImageResource(R.drawable.pwd_remember);
					dialog_text.setText(R.string.rem_pass);
					dialog_text.setGravity(Gravity.CENTER);
					dialog_remember.setVisibility(View.VISIBLE);
					//取消记住密码，动画显示
					Animation anim = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(200);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							Message msg=new Message();
							msg.what=ANIMATION_END;
							mHandler.sendMessageDelayed(msg, 500);
						}
					});
					dialog_remember.startAnimation(anim);
				}
				//保存记住的密码状态
				session.edit().putBoolean("rememberPwd", rememberPwd).commit();
				iv_remember_pwd.setImageDrawable(getResources().getDrawable(drawable));
			}
			//立即注册
			else if (id == R.id.tv_new) {
				startActivity(new Intent(this,RegisterActivity.class));
			}
			//忘记密码
			else if (id == R.id.ll_forget_pwd) {
				startActivity(new Intent(this,ForgetPasswordActivity.class));
			}
			//演示中心
			else if (id == R.id.ll_demo_center) {
				// Two specific object_logo values each open a web demo page; any other value,
				// including empty, opens DemoCenterActivity.
				String objectLogo=SessionManager.getInstance().getStringValue(mContext, "object_logo");
				Log.e(TAG, "objectLogo="+objectLogo);
				if(!Tools.isEmpty(objectLogo)&&"c365".equals(objectLogo)){
					Intent intent=new Intent(this,WebVideoActivity.class);
					intent.putExtra("url", "http://live.demo-a.example");
					intent.putExtra("title", getString(R.string.demo_center));
					startActivity(intent);
				}else if(!Tools.isEmpty(objectLogo)&&"P6S".equals(objectLogo)){
					Intent intent=new Intent(this,WebVideoActivity.class);
					intent.putExtra("url", "http://live.demo-b.example");
					intent.putExtra("title", getString(R.string.demo_center));
					startActivity(intent);
				}
				else{
					startActivity(new Intent(this,DemoCenterActivity.class));
				}
			}
			//本地访问
			else if (id == R.id.tv_local_device) {
				//启动本地设备搜索
				startActivity(new Intent(this,MainLocalActivity.class));
			}
		}
	}
	/**
	 * mHandler主要进行延迟提示，无实质性界面交互作用
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ANIMATION_END:
				Animation anim_on = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f,
						Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
				anim_on.setDuration(300);
				dialog_remember.startAnimation(anim_on);
				// Set to GONE right after the 300 ms shrink animation starts.
				dialog_remember.setVisibility(View.GONE);
				break;
			case ACCOUNT_NO_EXIST:
				Toast.makeShort(mContext, R.string.user_exist);
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run too; here it does nothing.
			return false;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext=this;
		session = PreferenceManager.getDefaultSharedPreferences(this);
		//初始化视图
		initView();
		//初始化Handler
		initHandler();
		//初始化数据
		initData();
	}

	private void initData() {
		account = session.getString("account", "");
		et_login.setText(account);
		// Defaults to true, so the saved password is prefilled unless the user turned the flag
		// off.
		boolean rememberPwd = session.getBoolean("rememberPwd", true);
		if (rememberPwd) {
			password = session.getString("password", "");
			et_password.setText(password);
		} else {
			iv_remember_pwd.setImageDrawable(getResources().getDrawable(R.drawable.pwd_unremember));
		}
		//获取登录页面Logo
		int intValue=SessionManager.getInstance().getIntValue(mContext, "my_logo");
		// my_logo holds a drawable resource id; zero or less keeps the layout's logo.
		if(intValue>0){
			iv_my_logo.setBackground(getResources().getDrawable(intValue));
		}
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mhandler = new Handler() {
			@SuppressWarnings("deprecation")
			public void handleMessage(android.os.Message msg) {
				// Results arrive only after login set progressShow. DataUtils.alert returns "2"
				// for a wrong password and "0" for a failed login. A longer string is parsed as
				// JSON for userId and cid; other one-character or null results show nothing.
				if (progressShow) {
					pd.dismiss();
					try {
						String data = DataUtils.alert(LoginActivity.this, msg);
						if ("2".equals(data)) {
							Toast.makeShort(LoginActivity.this,getString(R.string.user_pwd_error));
						} else if ("0".equals(data)) {
							Toast.makeShort(LoginActivity.this, getString(R.string.login_fail));
						} else if(data!=null&&data.length()>1){
							JSONObject json = new JSONObject(data);
							String userId = json.optString("userId");
							String cid = json.optString("cid");
							session.edit().putString("USER_ID", userId).commit();
							session.edit().putString("cid", cid).commit();
							session.edit().putString("account", account).commit();
							session.edit().putString("password", password).commit();
							//登陆成功后存储相关登录信息到本地
							DBManager.addSession(mContext,new SessionVO(ErpConstants.WELTEREN_APPKEY, account, password, cid, userId, true));
							//finish当前Activity
							finish();
							startActivity(new Intent(LoginActivity.this,MainActivity.class));
						}
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
					}
				}
			};
		};
	}

	private void initView() {
		btn_login = (Button) findViewById(R.id.btn_login);
		iv_my_logo = (ImageView) findViewById(R.id.iv_my_logo);
		iv_remember_pwd = (ImageView) findViewById(R.id.iv_remember_pwd);
		tv_new = (TextView) findViewById(R.id.tv_new);
		ll_forget_pwd = (LinearLayout) findViewById(R.id.ll_forget_pwd);
		ll_function_operate = (LinearLayout) findViewById(R.id.ll_function_operate);
		iv_line=(ImageView) findViewById(R.id.iv_line);
		et_login = (EditText) findViewById(R.id.et_login);
		et_password = (EditText) findViewById(R.id.et_password);
		et_password.setTypeface(Typeface.DEFAULT);
		dialog_remember = (RelativeLayout) findViewById(R.id.dialog_remember);
		//特定客户隐藏本地访问并调整功能区样式
		tv_local_device=(TextView) findViewById(R.id.tv_local_device);
		// One specific object_logo value hides local access and restyles the function bar.
		String objectLogo=SessionManager.getInstance().getStringValue(mContext, "object_logo");
		if("ifabooa".equals(objectLogo)){
			tv_new.setBackground(null);
			tv_local_device.setVisibility(View.GONE);
			ll_function_operate.setBackground(getResources().getDrawable(R.drawable.border_ellipse_function));
		}
		ll_demo_center=(LinearLayout) findViewById(R.id.ll_demo_center);
		// When demoCenterHide is true, the demo entry and its separator line are both hidden.
		boolean demoCenterHide=SessionManager.getInstance().getBooleanValue(this, "demoCenterHide", false);
		if(demoCenterHide){
			ll_demo_center.setVisibility(View.GONE);
			iv_line.setVisibility(View.GONE);
		}
		btn_login.setOnClickListener(this);
		iv_remember_pwd.setOnClickListener(this);
		tv_new.setOnClickListener(this);
		ll_forget_pwd.setOnClickListener(this);
		ll_demo_center.setOnClickListener(this);
		tv_local_device.setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	private void login() {
		account = et_login.getText().toString();
		password = et_password.getText().toString();
		// Checks in order: empty account, then format, then empty password. The account must match
		// the phone pattern (11 digits, or 7 to 8 digits with an optional area code and extension)
		// or the email pattern. For example "13800000000" passes the phone check and "abc" fails
		// both.
		if (Tools.isEmpty(account)) {
			Toast.makeShort(this, getString(R.string.user_null));
		} else if((!ValidateUtil.check("((\\d{11})|^((\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$)", account))&&(!ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", account))){
			//email_reg会将手机号认为不合法。因此还是手动分开判断。
			Toast.makeShort(this, getString(R.string.user_format));
		}
		else if (Tools.isEmpty(password)) {
			Toast.makeShort(this, getString(R.string.pwd_null));
		} else{
				progressShow = true;
				pd = Utils.loading(mContext, getString(R.string.logining));

				JSONObject jsonData = new JSONObject();
				// The credentials are saved before the server replies, whatever the remember flag
				// is.
				session.edit().putString("account", account).commit();
				session.edit().putString("password", password).commit();
				try {
					jsonData.accumulate("account", account);
					jsonData.accumulate("password", password);
					jsonData.accumulate("mid", ErpConstants.WELTEREN_MID);
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
				}
				String url = "http://server.example:8080/p6s/api/mgr/terminal/loginVerify/"
						+ ErpConstants.WELTEREN_APPKEY;
				// Request type 1; the reply is delivered to mhandler.
				HttpOperate.request(mhandler, url, 1, jsonData.toString());
		} 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so initData runs twice on first start. The null
		// check skips it if the views were not set up.
		if(et_login!=null)
		{
			initData();
		}
		
	}
}
