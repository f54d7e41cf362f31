/*
 * Runs a password-recovery screen where the user either submits an email address or verifies a
 * phone number with a code; the phone route is offered only when Utils.isZh reports true. Input is
 * checked on the device, then one of three AsyncTasks sends a JSON body to a server endpoint and
 * turns the string returned by DataUtils.alert into a toast or the next step. A country-picker
 * broadcast updates the dialling-code label that the phone requests read. A one-second Timer posts
 * to a main-thread Handler that counts down verifyTimerOut on the resend button. onDestroy
 * unregisters the receiver and cancels the timer.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * One onClick handles the tabs and buttons, telling them apart by view id.
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener{
	
	private Context mContext;
	private static final String TAG = ForgetPasswordActivity.class.getSimpleName();
	/**
	 * Set by regFilter so that onDestroy unregisters mReceiver only if it was registered;
	 * unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	boolean myreceiverIsReg = false;
	private LinearLayout ll_cut_operate;
	private LinearLayout ll_cut_operate_line;
	private LinearLayout ll_phone;
	private LinearLayout ll_email;
	private TextView tv_phone;
	private TextView tv_email;
	private View v_phone_line;
	private View v_email_line;
	private LinearLayout ll_phone_find;
	private LinearLayout ll_email_find;
	private EditText et_phone_find,et_email_find;
	private Button btn_resend_code;
	private Button btn_phone_next;
	private Button btn_email_next;
	private EditText et_verify_code;
	
	private TextView dfault_name;
	private Timer mtimer;
	private TextView dfault_count;
	private ProgressDialog pd;
	/**
	 * The submit tasks check this before dismissing pd; both submit methods set it to true and
	 * create pd before they start their task.
	 */
	private boolean progressShow=true;//是否显示等待进度条
	private Handler timerHandler;
	/**
	 * Seconds left before another code may be requested; 0 or less means no countdown.
	 * GetPhoneCodeTask sets it to 180 on success, and each timer tick lowers it by one.
	 */
	private int verifyTimerOut=0;//验证码的有效时间
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		mContext=this;
		initTitleView();
		initView();
		// This runs after initView because the handler created in setUpView writes to
		// btn_resend_code, which initView looks up.
		setUpView();
		
		
	}
	
	protected void initView() {
		
		super.showLeftOpreate();	
		super.tv_page_title.setText(getString(R.string.forget_pwd));
		super.hideRightOperate();
		ll_cut_operate = (LinearLayout) findViewById(R.id.ll_cut_operate);
		ll_cut_operate_line = (LinearLayout) findViewById(R.id.ll_cut_operate_line);
		
		ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
		ll_email = (LinearLayout) findViewById(R.id.ll_email);
		
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_email = (TextView) findViewById(R.id.tv_email);
		
		v_phone_line = findViewById(R.id.v_phone_line);
		v_email_line = findViewById(R.id.v_email_line);
		
		ll_phone_find = (LinearLayout) findViewById(R.id.ll_phone_find);
		ll_email_find = (LinearLayout) findViewById(R.id.ll_email_find);
		
		ll_phone.setOnClickListener(this);
		ll_email.setOnClickListener(this);
		
		et_phone_find = (EditText) findViewById(R.id.et_phone_find);
		et_email_find = (EditText) findViewById(R.id.et_email_find);
		et_verify_code = (EditText) findViewById(R.id.et_verify_code);
		
		btn_resend_code = (Button) findViewById(R.id.btn_resend_code);
		btn_phone_next = (Button) findViewById(R.id.btn_phone_next);
		btn_email_next = (Button) findViewById(R.id.btn_email_next);
		
		dfault_name = (TextView) findViewById(R.id.name);
        dfault_count = (TextView) findViewById(R.id.count);
		// The phone form starts at dialling code +86. The label keeps the leading '+', which
		// phoneSubmit and getPhoneCode remove with substring(1).
		dfault_count.setText("+86");
		String  name=SearchListActivity.getNameByCode(mContext, 86);
		dfault_name.setText(name);
		
		btn_resend_code.setOnClickListener(this);
		btn_phone_next.setOnClickListener(this);
		btn_email_next.setOnClickListener(this);
		
		//只有在中国时才有手机号的功能
		if(!Utils.isZh(this)){		
			ll_phone_find.setVisibility(View.GONE);
			ll_cut_operate.setVisibility(View.GONE);
			ll_cut_operate_line.setVisibility(View.GONE);
			ll_email_find.setVisibility(View.VISIBLE);
		}

	}
	public void regFilter() {
	    myreceiverIsReg = true;
	    IntentFilter myfilter = new IntentFilter();
	    myfilter.addAction("com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE");
	    // On Android 13 and later, RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps away
	    // from mReceiver; older versions have no overload that takes this flag.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        mContext.registerReceiver(mReceiver, myfilter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
	        mContext.registerReceiver(mReceiver, myfilter);
	    }
    }
   //选择国家的时候会发送广播
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
		   // Expects "info" as [country name, dialling code], so ["China","86"] sets the label to
		   // "+86". Arrays with fewer than two entries are ignored and the labels keep their old
		   // values.
		   if (intent.getAction().equals("com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE")) {
			  String[] info = intent.getStringArrayExtra("info");
			  if (info == null || info.length < 2) {
				  return;
			  }
			  dfault_name.setText(info[0]);
			  dfault_count.setText("+"+info[1]);
		   }
	    }
    };

	@SuppressLint("HandlerLeak")
	protected void setUpView() {
		regFilter();
		timerHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {				
                 // Post-decrement gives msgCode the value from before this tick. After a success
                 // sets 180, the next tick shows "180 s" and leaves 179. When the value reaches 0,
                 // the button gets its normal text back and the counter, now -1, is reset to 0.
                 int msgCode = verifyTimerOut--;// 剩余秒数，递减
                 if (msgCode<=0) {  
                	 verifyTimerOut=0;
                	btn_resend_code.setText(getString(R.string.get_verify_code));
                      
                 } else {  
                	 
                         btn_resend_code.setText(msgCode+ " s");  
                     
                 }  
			}
	};		
			// The timer thread fires at once and then every 1000 ms while the activity lives. It
			// only posts a message, because the button text must change on the main thread, where
			// timerHandler was created.
			mtimer = new Timer("timer_verify_code");
	        mtimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					Message message = new Message();
					timerHandler.sendMessage(message);					
					
				}
			}, 0,1000);		

	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		// The chosen tab gets title_color text and a title_color underline, the other gets
		// radar_hui text and a white underline, and the matching form is shown.
		if(id == R.id.ll_phone){
			phoneChangeRed();
			emailChangeGray();
			ll_phone_find.setVisibility(View.VISIBLE);
			ll_email_find.setVisibility(View.GONE);
		}else if(id == R.id.ll_email){
			phoneChangeGray();
			emailChangeRed();
			ll_phone_find.setVisibility(View.GONE);
			ll_email_find.setVisibility(View.VISIBLE);
		} else if(id == R.id.country){
			Intent i = new Intent(mContext,SearchListActivity.class);
			startActivity(i);
		}else if(id == R.id.btn_resend_code){
			// Clicks are ignored while the countdown runs, so after each successful request a new
			// code can be asked for only after 180 ticks.
			if (verifyTimerOut<=0) {
				 getPhoneCode();  
			}
			
		}else if(id == R.id.btn_phone_next){
			phoneSubmit();
		}else if(id == R.id.btn_email_next){
			emailSubmit();
		} 
	}
	
	/**
	 * The order is: check the email, show the loading dialog, then start EmailSubmitTask, whose
	 * onPostExecute closes the dialog.
	 */
	private void emailSubmit() {
		String email=et_email_find.getText().toString();
		if (email==null||"".equals(email)) {
			com.welteren.core.utils.Toast.makeShort(mContext, R.string.input_email);
			return;
			
		}
		boolean b=ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", email);
		if (!b) {
			com.welteren.core.utils.Toast.makeShort(mContext, R.string.email_format_error);
			return;
		}

		progressShow=true;
		pd = Utils.loading(mContext,getString(R.string.data_loading));//显示进度提示
		new EmailSubmitTask(email).execute();
		
	}
	/**
	 * Checks run in this order: phone present, length, pattern, then a non-empty code. The first
	 * failure shows a toast and nothing is sent.
	 */
	private void phoneSubmit(){
		String count = dfault_count.getText().toString();
		String phone=et_phone_find.getText().toString();
		String code=et_verify_code.getText().toString();
		if (phone==null||"".equals(phone)) {
			com.welteren.core.utils.Toast.makeShort(mContext, R.string.input_phone);
			return;
			
		}else if (phone.length()<6||phone.length()>15) {
			com.welteren.core.utils.Toast.makeShort(mContext, R.string.phone_too_long);
			return;
		}

		// The alternatives are eleven digits, or a 7–8 digit number with an optional 3–4 digit
		// area prefix and an optional 1–4 digit extension joined by hyphens, such as
		// "0755-1234567".
		boolean b=ValidateUtil.check("((\\d{11})|^((\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$)", phone);
		if (!b) {
			com.welteren.core.utils.Toast.makeShort(mContext, R.string.phone_format_error);
			return;
		}
		if (Tools.isEmpty(code)) {
			com.welteren.core.utils.Toast.makeShort(mContext, R.string.verify_code_null);
			return;			
		}
		// "+86" becomes "86". This relies on the label starting with '+', which initView and
		// mReceiver both ensure.
		String countryCode=count.substring(1,count.length());
		progressShow=true;
		pd = Utils.loading(mContext,getString(R.string.data_loading));//显示进度提示
		new PhoneSubmitTask(countryCode,phone,code).execute();
		
	}
	
	/**
	 * Uses the same empty and length checks as phoneSubmit, but has no pattern check and shows no
	 * progress dialog.
	 */
	private void getPhoneCode() {
		String phone=et_phone_find.getText().toString();
		if (phone==null||"".equals(phone)) {
			com.welteren.core.utils.Toast.makeShort(mContext, R.string.input_phone);
			return;
			
		}else if (phone.length()<6||phone.length()>15) {
			com.welteren.core.utils.Toast.makeShort(mContext, R.string.phone_too_long);
			return;
		}
		String count = dfault_count.getText().toString();		
		String countryCode=count.substring(1,count.length());
	    // Both values are kept in the task, but only the phone number goes into the request body.
	    new GetPhoneCodeTask(countryCode,phone).execute();		
	}
	
	void emailChangeRed(){
		tv_email.setTextColor(getResources().getColor(R.color.title_color));
		v_email_line.setBackgroundColor(getResources().getColor(R.color.title_color));
	}
	/**
	 * Marks the email tab as not selected, matching phoneChangeGray for the phone tab.
	 */
	void  emailChangeGray(){
		tv_email.setTextColor(getResources().getColor(R.color.radar_hui));
		v_email_line.setBackgroundColor(getResources().getColor(R.color.white));
	}
	void phoneChangeRed(){
		tv_phone.setTextColor(getResources().getColor(R.color.title_color));
		v_phone_line.setBackgroundColor(getResources().getColor(R.color.title_color));
	}
	void phoneChangeGray(){
		tv_phone.setTextColor(getResources().getColor(R.color.radar_hui));
		v_phone_line.setBackgroundColor(getResources().getColor(R.color.white));
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(myreceiverIsReg) {
	    	mContext.unregisterReceiver(mReceiver);
	    }
	    // Cancelling stops the timer thread; otherwise ticks would keep posting to the handler of
	    // a destroyed activity.
	    if (mtimer != null) {
	    	mtimer.cancel();
	    }

	}

	
	/**
	 * doInBackground runs on a worker thread and returns the raw response; onPostExecute gets it
	 * on the main thread, where it may touch views.
	 */
	class EmailSubmitTask extends AsyncTask{
		
		private String email;

		public EmailSubmitTask(String email){
			this.email = email;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Waits one second before the request, so every submit takes at least that long.
			Utils.sleepThread(1000);
			StringBuffer url = new StringBuffer();
			// The endpoint path ends with the ErpConstants app key, and HttpOperate.requestGet
			// receives the JSON body alongside it.
			url.append("http://erp.vendor.example:8080/p6s/api/mgr/terminal/sendmsg")
					.append("/").append(ErpConstants.WELTEREN_APPKEY);
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.accumulate("email", email);
			}catch (Exception e){
				Log.e(TAG, e.toString(), e);
			}
			return HttpOperate.requestGet(url.toString(), jsonData.toString());
		}
		
		@Override
		protected void onPostExecute(Object result) {						
			if (progressShow) {
				pd.dismiss();		
				if (result == null) {
					com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.server_data_exception));				
			    } else {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					// DataUtils.alert turns the response into a status string. "1" means the mail
					// was sent and the screen closes, "2" is a format error and "3" shows
					// email_exist. Any other value shows nothing here.
					String data = DataUtils.alert(mContext, msg);
					if ("2".equals(data)) {
						com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.email_format_error));	
					}else if("3".equals(data)){
						com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.email_exist));
					}else if("1".equals(data)){
						com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.email_sended));	
						finish();
					}
					
				}
				
			}	
		}
	}
	/**
	 * Shows no loading dialog, so the user sees only a toast or the countdown starting.
	 */
	class GetPhoneCodeTask extends AsyncTask{
		String countryCode;
		String phoneNO;
		public GetPhoneCodeTask(String countryCode,String phoneNO){
			this.countryCode=countryCode;
			this.phoneNO=phoneNO;
			
		}

		@Override
		protected Object doInBackground(Object... params) {
			
			Utils.sleepThread(1000);
			StringBuffer url = new StringBuffer();
			url.append("http://erp.vendor.example:8080/p6s/api/mgr/terminal/code")
					.append("/").append(ErpConstants.WELTEREN_APPKEY);
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.accumulate("phone", phoneNO); 
				jsonData.accumulate("type", 2);				
			}catch (Exception e){
				Log.e(TAG, e.toString(), e);
			}
			return HttpOperate.requestGet(url.toString(), jsonData.toString());
		}
		@Override
		protected void onPostExecute(Object object) {
			
			if (object == null) {
				com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.server_data_exception));				
		    } else {
		    	
				Message msg = new Message();
				msg.what = 1;
				msg.obj = object;
				String data = DataUtils.alert(mContext, msg);
				// "4" and "5" show the phone_minute_sended and get_phone_code_too_times messages.
				// Only "1" starts the 180-second countdown that blocks further requests.
				if ("2".equals(data)) {
					com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.phone_format_error));	
				}else if("3".equals(data)){
					com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.phone_exist));
				}else if("4".equals(data)){
					com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.phone_minute_sended));
				}else if("5".equals(data)){
					com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.get_phone_code_too_times));
				}else if("1".equals(data)){
					verifyTimerOut=180; //180秒倒计时
				}				
			}
		}
		
	}
	/**
	 * Sends the phone number and the entered code; the 36-character result it may get back becomes
	 * the auth value for the next screen.
	 */
	class PhoneSubmitTask extends AsyncTask{
		
		private String countryCode;
		private String phone;
		private String code;
		
		public PhoneSubmitTask(String countryCode,String phone,String code){
			this.countryCode = countryCode;
			this.phone=phone;
			this.code=code;
		}
		@Override
		protected Object doInBackground(Object... params) {
			
			Utils.sleepThread(1000);
			StringBuffer url = new StringBuffer();
			url.append("http://erp.vendor.example:8080/p6s/api/mgr/terminal/fcode")
					.append("/").append(ErpConstants.WELTEREN_APPKEY);
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.accumulate("phone", phone); 
				jsonData.accumulate("code", code);
				
			}catch (Exception e){
				Log.e(TAG, e.toString(), e);
			}
			return HttpOperate.requestGet(url.toString(), jsonData.toString());
		}

		@Override
		protected void onPostExecute(Object result) {
			if (progressShow) {
				pd.dismiss();		
				if (result == null) {
					com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.server_data_exception));				
			    } else {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					String data = DataUtils.alert(mContext, msg);
					if ("2".equals(data)) {
						com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.phone_format_error));	
					}else if("3".equals(data)){
						com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.phone_exist));
					}else if("4".equals(data)){
						com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.vfcode_timeout));	
					}else if("5".equals(data)){
						com.welteren.core.utils.Toast.makeShort(mContext, getString(R.string.vfcode_error));
					} else if(data!=null && data.length()==36){
						Intent intent = new Intent(mContext, PhoneVerifyActivity.class);
			            intent.putExtra("auth", data);
			            intent.putExtra("phone", phone);
			            intent.putExtra("countryCode", countryCode);			          
			            startActivity(intent);
					}
					
				}
				
			}	
			
		}	
	}
	
}
