/*
 * First step of phone registration: the user picks a country code and enters a number, and the
 * server is asked to send a verification code. The country picker is a separate activity, and its
 * choice arrives as a broadcast that updates the two labels. The code shown in dfault_count, minus
 * its leading plus sign, is later handed to the verify screen. getPhoneCode validates the number,
 * shows a progress dialog and starts GetPhoneCodeTask, whose onPostExecute dismisses the dialog
 * and either shows an error toast or opens PhoneVerifyActivity. The receiver is registered when
 * the view is created and unregistered in onDestroy.
 */
package com.welteren.gcd10000.fragment.register;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.PhoneVerifyActivity;
import com.welteren.gcd10000.activity.SearchListActivity;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;

import org.json.JSONObject;

public class PhoneFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * 日志
	 */
	private static final String TAG = PhoneFragment.class.getSimpleName();
	private Context mContext;
	private Button mNext;
	private EditText phoneNum;
	private RelativeLayout choose_country;
	private TextView dfault_name, dfault_count;
	/**
	 * Set by regFilter so that onDestroy only unregisters a receiver that was registered;
	 * unregistering one that is not registered throws IllegalArgumentException.
	 */
	boolean myreceiverIsReg = false;
	/**
	 * Tells onPostExecute whether a dialog is still showing; it is set to true when a request
	 * starts and to false once the dialog is dismissed.
	 */
	private boolean progressShow = true;
	private ProgressDialog pd ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_register_phone,
				container, false);
		mContext = getActivity();
		initCompent(view);
		regFilter();
		return view;
	}

	public void initCompent(View view) {
		mNext = (Button) view.findViewById(R.id.next);
		phoneNum = (EditText) view.findViewById(R.id.account_name);
		choose_country = (RelativeLayout) view.findViewById(R.id.country);
		dfault_name = (TextView) view.findViewById(R.id.name);
		dfault_count = (TextView) view.findViewById(R.id.count);
		// The form starts on country code 86, and the name label is looked up for that same code.
		dfault_count.setText("+86");
		String name = SearchListActivity.getNameByCode(mContext, 86);
		dfault_name.setText(name);
		mNext.setOnClickListener(this);
		choose_country.setOnClickListener(this);
	}

	public void regFilter() {
		myreceiverIsReg = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE");
		// From API level TIRAMISU (33), a receiver registered at runtime must state whether it is
		// exported; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE")) {
				// The extra is expected to hold the country name at index 0 and the numeric code
				// at index 1; a missing or shorter array leaves the labels unchanged.
				String[] info = intent.getStringArrayExtra("info");
				if (info == null || info.length < 2) {
					return;
				}
				dfault_name.setText(info[0]);
				// The plus sign is added here and stripped again in getPhoneCode, so the label
				// keeps the "+code" form that substring(1) relies on.
				dfault_count.setText("+" + info[1]);
			}
		}
	};

	@Override
	protected void initView() {
	}

	@Override
	protected void setUpView() {
	}

	@Override
	public void onClick(View v) {
		if (!Utils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.next:
				getPhoneCode();
				break;
			case R.id.country:
				// The choice is not awaited here; the labels change only when mReceiver gets the
				// country broadcast.
				Intent i = new Intent(mContext, SearchListActivity.class);
				startActivity(i);
				break;
			}
		}
	}

	/**
	 * 验证手机号并请求验证码
	 */
	private void getPhoneCode() {
		String phone = phoneNum.getText().toString();
		// Accepted numbers are 6 to 15 characters long; for example "12345" (5 characters) or a
		// 16-digit string gets the phone_too_long message.
		if (phone == null || "".equals(phone)) {
			Toast.makeShort(mContext, R.string.input_phone);
		}else if(phone.length() < 6 || phone.length() > 15){
			Toast.makeShort(mContext, R.string.phone_too_long);
		}else {
			progressShow = true;
			pd = Utils.loading(mContext, getString(R.string.waiting_verify_code));
			String count = dfault_count.getText().toString();
			// substring(1) drops the leading plus, so "+86" becomes "86".
			new GetPhoneCodeTask(count.substring(1, count.length()), phone).execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (myreceiverIsReg) {
			// mContext is the activity captured in onCreateView, the same context the receiver was
			// registered on.
			mContext.unregisterReceiver(mReceiver);
		}
	}
	
	/**
	 * 网络异步请求数据
	 */
	class GetPhoneCodeTask extends AsyncTask<Object, Object, Object> {
		String countryCode = "";
		String phoneNO = "";
		public GetPhoneCodeTask(String countryCode, String phoneNO) {
			this.countryCode = countryCode;
			this.phoneNO = phoneNO;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The one-second pause on the worker thread keeps the progress dialog up at least that
			// long.
			Utils.sleepThread(1000L);
			StringBuffer url = new StringBuffer();
			url.append("http://api.example:8080/p6s/api")
				.append("/mgr/terminal/code").append("/")
				.append(ErpConstants.WELTEREN_APPKEY);
			JSONObject jsonData = new JSONObject();
            // The body carries the phone number without its country code and a fixed type of 1;
            // the country code is used only when opening the verify screen.
            try{
                jsonData.accumulate("phone",phoneNO);
                jsonData.accumulate("type",1);
            }catch (Exception e){
                Log.e(TAG, e.toString() ,e);
            }

            String requestGet = HttpOperate.requestGet(url.toString(), jsonData.toString());
            return requestGet;
		}

		@Override
		protected void onPostExecute(Object object) {
			// The dialog is dismissed before the result is checked, and the flag is cleared so it
			// is not dismissed twice.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			// A null result or the string "-1" means the request failed.
			if (object == null || "-1".equals(object)){
                Toast.makeShort(getActivity(), getString(R.string.server_data_exception));
            } else {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = object;
                // DataUtils.alert turns the wrapped response into a result code; this method
                // reacts only to "1" through "5" and does nothing for any other code.
                String data = DataUtils.alert(mContext, msg);
                if ("2".equals(data)) {
                    Toast.makeShort(mContext, getString(R.string.phone_format_error));
                } else if ("3".equals(data)) {
                    Toast.makeShort(mContext, getString(R.string.phone_number_used));
                }else if ("4".equals(data)) {
                    // Codes "4" and "1" both open PhoneVerifyActivity, passing the phone number
                    // and the country code without its plus sign.
                    Intent intent = new Intent(getActivity(),
                            PhoneVerifyActivity.class);
                    intent.putExtra("phone", phoneNO);
                    intent.putExtra("countryCode", countryCode);
                    startActivity(intent);
                    } else if ("5".equals(data)) {
                        Toast.makeShort(mContext,
                                getString(R.string.get_phone_code_too_times));
                    } else if ("1".equals(data)) {
                        Intent intent = new Intent(getActivity(),
                                PhoneVerifyActivity.class);
                        intent.putExtra("phone", phoneNO);
                        intent.putExtra("countryCode", countryCode);
                        startActivity(intent);
                    }
			}
		}
	}
}
