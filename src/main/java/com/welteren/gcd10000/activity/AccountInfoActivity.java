/*
 * Shows the stored account as either an email or a phone number and opens the password-change
 * screen. loadAccountInfo runs in onCreate and again on every onResume, so the labels refresh
 * after returning from another screen. When the password screen finishes with result code 1000,
 * this screen passes that code back to its own caller and closes.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.Utils;

public class AccountInfoActivity extends BaseActivity implements View.OnClickListener {
	RelativeLayout change_3c;
	TextView three_number_text;
	TextView email_text;
	TextView phone_text;
	RelativeLayout modify_login_pwd;
	Context mContext;
	RelativeLayout change_email;
	RelativeLayout change_phone;
	int imageHight;
	int imageMarginLeft;
	int textMarginLeft;
	private SharedPreferences session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		// The account is read from the default shared preferences under the key "account", and is
		// empty when the key is missing.
		session = PreferenceManager.getDefaultSharedPreferences(this);
		mContext = this;
		initTitleView();
		initView();
		loadAccountInfo();
	}

	public void initView() {
		//页面以dp计算得到的图标大小
		imageHight = (int) getResources().getDimension(R.dimen.dialog_image_info);
		imageMarginLeft = (int) getResources().getDimension( R.dimen.dialog_image_margin_left_info);
		change_3c = (RelativeLayout) findViewById(R.id.change_3c);
		change_email = (RelativeLayout) findViewById(R.id.change_email);
		change_phone = (RelativeLayout) findViewById(R.id.change_phone);
		three_number_text = (TextView) findViewById(R.id.three_number_text);
		String account = session.getString("account", "");
		// Shows the raw account string, whether it is an email or a phone number.
		three_number_text.setText(account);
		email_text = (TextView) findViewById(R.id.email_text);
		phone_text = (TextView) findViewById(R.id.phone_text);
		modify_login_pwd = (RelativeLayout) findViewById(R.id.modify_login_pwd);
		tv_page_title.setText(getString(R.string.account_info));
		modify_login_pwd.setOnClickListener(this);
		change_3c.setOnClickListener(this);
		change_email.setOnClickListener(this);
		change_phone.setOnClickListener(this);
	}

	void addImageAndTextView(LinearLayout v,RelativeLayout rlText, String str) {
		v.measure(0, 0);
		rlText.measure(0, 0);
		int h = v.getMeasuredHeight();
		int w = v.getMeasuredWidth();
		ImageView myDevice = new ImageView(this);
		myDevice.setImageResource(R.drawable.mydevice_info);// 设置图片
		Log.i("dxsinfo", "h" + h + "---->w" + w);
		myDevice.measure(0, 0);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 动态设置上边距
		params2.topMargin = (int)(h*0.6);
		// 动态设置左边距
		params2.leftMargin = (int)(w*0.07);
		TextView tx = new TextView(mContext);
		tx.setText(str);
		tx.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 动态设置上边距
		params3.topMargin =8;
		// 动态设置左边距
		params3.leftMargin = (int)(w*0.3);
		rlText.addView(tx, params3);
	}	

	void loadAccountInfo() {
		String account = session.getString("account", "");
		boolean check = ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", account);
		String email = check?account:"";
		String phone = !check?account:"";
		String countryCode = "86";
		if (!email.equals("")) {
			email_text.setText(email);
		} else {
			email_text.setText(R.string.unbound);
		}
		// Both "0" and an empty string count as no phone. Otherwise a fixed +86 prefix is added,
		// e.g. "13800000000" is shown as "+86-13800000000".
		if (phone.equals("0") || phone.equals("")) {
			phone_text.setText(R.string.unbound);
		} else {
			phone_text.setText("+" + countryCode + "-" + phone);
		}
	}

	@Override
	public void onClick(View v) {
		// Returns early for a tap that Utils.isFastDoubleClick flags as coming too soon after the
		// last one.
		if(Utils.isFastDoubleClick()){
			return;
		}
		switch (v.getId()) {
		case R.id.modify_login_pwd:
			Intent modifyPasswordIntent = new Intent(mContext, ModifyPasswordActivity.class);			
			startActivityForResult(modifyPasswordIntent,1000);
			break;
		}
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	loadAccountInfo();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	//是否完成修改
    	if(resultCode==1000){
    		setResult(resultCode);
    		finish();
    	}else{
    		super.onActivityResult(requestCode,resultCode,data);
    	}
    }

}
