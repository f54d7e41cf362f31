/*
 * Shows the name, total size, free space and status of one device's SD card and lets the user
 * format it. setUpView registers a receiver for four broadcast actions, shows a loading dialog,
 * asks DevicesManage for the card info of the DID argument, and starts a watchdog thread that ends
 * the wait with a failure toast if no reply clears progressShow within about five seconds. Each
 * reply dismisses any pending dialog; an info reply fills the views and stores the card token.
 * Formatting is sent only once a token has arrived, and a successful format reply closes the
 * activity.
 */
package com.welteren.gcd10000.fragment.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.text.DecimalFormat;

/**
 * 设备设置 sdcard
 */
public class SDCardSetFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Status codes from the info reply are mapped to localized text; any other value is shown as
	 * received.
	 */
	private static final String STATUS_READ_WRITE = "rw";//可读可写
	private static final String STATUS_READ_ONLY = "ro";//只读
	private static final String STATUS_FORMATTING = "formatting";//正在格式化

	private Context mcontext;
	private String DID;
	
	private TextView tv_sdcard_name;
	private TextView tv_sdcard_total;
	private TextView tv_sdcard_available;
	private TextView tv_sdcard_status;
	private Button btn_sdcard_submit;
	private AlertDialog dialog;
	private ProgressDialog pd;
	private boolean isRegFilter = false;
	/**
	 * True while a loading dialog is up; the watchdog thread and the receiver read and clear it
	 * under the fragment's lock, so only one of them dismisses pd.
	 */
	private volatile boolean progressShow = false;
	/**
	 * Start time of the watchdog, set on its first pass and never reset afterwards.
	 */
	private long timelong = 0;
	//token
	private String sdcard_token;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_sdcard, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();

		tv_page_title.setText(getString(R.string.set_sdcard));
		tv_sdcard_name = (TextView) getView().findViewById(R.id.tv_sdcard_name);
		tv_sdcard_total = (TextView) getView().findViewById(R.id.tv_sdcard_total);
		tv_sdcard_available = (TextView) getView().findViewById(R.id.tv_sdcard_available);
		tv_sdcard_status = (TextView) getView().findViewById(R.id.tv_sdcard_status);
		btn_sdcard_submit = (Button) getView().findViewById(R.id.btn_sdcard_submit);
		btn_sdcard_submit.setOnClickListener(this);

	}

	@Override
	protected void setUpView() {
		// Registering before the request means a fast reply is not missed.
		regFilter();
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));

		DID = getArguments().getString("DID");

		DevicesManage.getInstance().getSDcardInfo(DID);
		
		// Starts the timeout watchdog for the info request just sent.
		loadFailed();

	}
	
	/**
	 * Polls every 100 ms until more than 5000 ms have passed since timelong, then reads and clears
	 * progressShow in one locked step; any exception, including an interrupt, ends the thread
	 * silently.
	 */
	private void loadFailed() {
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						long now=System.currentTimeMillis();
						if(timelong == 0){
							timelong = now;
						}
						long lo =  now - timelong;
						// Example: timelong 1000 and now 6101 give lo 5101, which is over 5000, so
						// the wait ends.
						if (lo > 5 * 1000) {
							boolean show;
							synchronized (SDCardSetFragment.this) {
								show = progressShow;
								progressShow = false;
							}
							// False means the receiver already handled a reply, so the thread just
							// exits.
							if(show){
								Toast.makeShort(mcontext, getString(R.string.sdcard_get_failed));
								pd.dismiss();
							}
							break;
						} 
						Thread.sleep(100);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		if(Utils.isFastDoubleClick()){
			return ;
		}
		switch (v.getId()) {
		case R.id.btn_sdcard_submit:
			// The OK button formats only when an info reply has supplied a token; the dialog is
			// dismissed for any button that gets past the early returns.
			dialog = Utils.dialog(getActivity(), getString(R.string.sdcard_format),
					getString(R.string.sdcard_comfirm_format), false, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(Utils.isFastDoubleClick()){
								return ;
							}
							if (v.getId() == R.id.btn_ok) {
								// An empty token means no successful info reply has arrived yet.
								if(Tools.isEmpty(sdcard_token)){
									Toast.makeLong(mcontext, getString(R.string.sdcard_notget_info));
									return;
								}
								progressShow = true;
								pd = Utils.loading(mcontext, getString(R.string.loading));
								DevicesManage.getInstance().formatSDcard(DID);
							}

							dialog.dismiss();
						}
					});

			break;

		default:
			break;
		}

	}

	/**
	 * Sets isRegFilter so onDestroy knows to unregister.
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		// This action has no branch in the receiver, so it only dismisses a pending dialog.
		filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
		filter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
		filter.addAction("com.welteren.gcd10000.RET_FORMAT_SDCARD");
		filter.addAction("com.welteren.gcd10000.RET_GET_SDCARD_FORMATTING_PROCESS");
		mcontext.registerReceiver(receiver, filter);
	}

	// 广播接受者
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast, whatever its action, dismisses a pending dialog first, under the
			// lock so the watchdog does not also report failure.
			synchronized (SDCardSetFragment.this) {
				if(progressShow){
					progressShow = false;
					pd.dismiss();
				}
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_GET_SDCARD_INFO".equals(action)) {//查询SDcard属性返回
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					sdcard_token = intent.getStringExtra("sdcard_token");
					String sdcard_name = intent.getStringExtra("sdcard_name");
					String total = intent.getStringExtra("total");
					String available = intent.getStringExtra("available");
					String status = intent.getStringExtra("status");

					// Integer division runs before the float conversion, so the remainder is
					// dropped (2047 gives 1); a non-numeric extra throws NumberFormatException.
					float totalNum = Integer.parseInt(total) / 1024;
					float availableNum = Integer.parseInt(available) / 1024;

					DecimalFormat df = new DecimalFormat("0");
					String strTotal = String.valueOf(df.format(totalNum)) + " MB";
					String strAvailable = String.valueOf(df.format(availableNum)) + " MB";

					DecimalFormat df1 = new DecimalFormat("0.00");
					// Values of 102.4 or more are shown in GB with two decimals: 15000 becomes
					// 15000 / 1024 = 14.65 GB, and 500 becomes 0.49 GB.
					if (totalNum >= 102.4) {
						totalNum = totalNum / 1024;
						strTotal = String.valueOf(df1.format(totalNum)) + " GB";
					}
					if (availableNum >= 102.4) {
						availableNum = availableNum / 1024;
						strAvailable = String.valueOf(df1.format(availableNum)) + " GB";
					}

					tv_sdcard_name.setText(sdcard_name);
					tv_sdcard_total.setText(strTotal);
					tv_sdcard_available.setText(strAvailable);
					if (STATUS_READ_WRITE.equals(status)) {
						status = getString(R.string.sdcard_status_rw);
					} else if (STATUS_READ_ONLY.equals(status)) {
						status = getString(R.string.sdcard_status_ro);
					} else if (STATUS_FORMATTING.equals(status)) {
						status = getString(R.string.sdcard_status_formatting);
					}
					tv_sdcard_status.setText(status);
				} else if("other error".equalsIgnoreCase(result)){
					Toast.makeShort(mcontext, getString(R.string.sdcard_get_failed));
				}
				else{
					Utils.errorMessage(mcontext, result);
				}
			} else if ("com.welteren.gcd10000.RET_FORMAT_SDCARD".equals(action)) {//格式化SDcard返回
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					Toast.makeShort(mcontext, getString(R.string.sdcard_format_success));
					getActivity().finish();
				} else {
					Toast.makeShort(mcontext, getString(R.string.sdcard_format_failed));
				}
			} else if ("com.welteren.gcd10000.RET_GET_SDCARD_FORMATTING_PROCESS".equals(action)) {//获取SDcard格式化进度返回
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					Toast.makeShort(mcontext, getString(R.string.sdcard_format_success));
					getActivity().finish();
				} else {
					Toast.makeShort(mcontext, getString(R.string.sdcard_format_failed));
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only if regFilter ran.
		if (isRegFilter) {
			getActivity().unregisterReceiver(receiver);
		}
	}

}
