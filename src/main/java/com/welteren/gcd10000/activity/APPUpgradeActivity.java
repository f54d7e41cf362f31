/*
 * Asks the server for the latest app version and lets the user open a download page when a newer
 * one is reported. onCreate creates mhandler before initData sends the request, because the reply
 * is handled there. The reply fills the latest-version area and clears isLatestVersion when a
 * newer version is found. onClick reads that flag to choose between a toast and the upgrade
 * dialog. The loading dialog opened by initData is closed by the first reply, using the
 * progressShow flag.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

public class APPUpgradeActivity extends BaseActivity implements View.OnClickListener{
	
	
	private static final String TAG = APPUpgradeActivity.class.getSimpleName();
	
	private Context context;
	
	private LinearLayout ll_current_version,ll_latest_version;
	private Button btn_upgrade;
	private TextView tv_current_version,tv_latest_version,tv_latest_title,tv_privacy_policy,tv_explain_line;
	private Handler mhandler;
	private AlertDialog dialog;
	/**
	 * Starts true, so tapping upgrade before any reply, or after a reply that fails or cannot be
	 * parsed, only shows the already-latest toast.
	 */
	private boolean isLatestVersion = true;
	private ProgressDialog pd;
	/**
	 * 第一次运行程序并进行数据访问时，显示进度条
	 */
	private boolean progressShow = false;
	private WebView wb_explain;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_upgrade);
		context = this;
		initTitleView();
		initView();
		initHandler();
		initData();
	}
	
	
	private void initView() {
		tv_page_title.setText(getString(R.string.app_upgrade));
		ll_current_version = (LinearLayout) findViewById(R.id.ll_current_version);
		ll_latest_version = (LinearLayout) findViewById(R.id.ll_latest_version);
		ll_current_version.setVisibility(View.VISIBLE);
		ll_latest_version.setVisibility(View.VISIBLE);
		tv_current_version = (TextView) findViewById(R.id.tv_current_version);
		tv_latest_version = (TextView) findViewById(R.id.tv_latest_version);
		tv_latest_title=(TextView) findViewById(R.id.tv_latest_title);
		tv_privacy_policy=(TextView) findViewById(R.id.tv_privacy_policy);
		tv_explain_line=(TextView) findViewById(R.id.tv_explain_line);
		btn_upgrade = (Button) findViewById(R.id.btn_upgrade);
		wb_explain=(WebView) findViewById(R.id.wb_explain);
		btn_upgrade.setOnClickListener(this);
		tv_privacy_policy.setOnClickListener(this);
		tv_current_version.setText(getString(R.string.app_version));
	}

	private void initData() {
		progressShow = true;
		// progressShow is set before the loading dialog opens, so the handler knows there is a
		// dialog to dismiss.
		pd = Utils.loading(context, getString(R.string.data_loading));
		String realURL = "http://api.example:8080/p6s/api/mgr/enterprise/version/"
				+ ErpConstants.WELTEREN_APPKEY;
		JSONObject jsonData = new JSONObject();
		// The reply comes back through mhandler, so initHandler must already have run, as onCreate
		// orders it.
		HttpOperate.request(mhandler, realURL, 1, jsonData.toString());
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_upgrade){
			if(isLatestVersion){
				Toast.makeShort(context, getString(R.string.current_latest_version));
			}else{
				dialog = Utils.dialogUpgrade(context, getString(R.string.alert_info), getString(R.string.new_upgrade_app_version), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId()==R.id.btn_ok){
							//去下载
							String objLogo=SessionManager.getInstance().getStringValue(context, "object_logo");
							String url=ErpConstants.DOWNLOAD_VERSION_P6S;
							if (!Tools.isEmpty(objLogo)&&"c365".equals(objLogo)) {
								url=ErpConstants.DOWNLOAD_VERSION_C365;
							}else if (!Tools.isEmpty(objLogo)&&"AnShiCloud".equals(objLogo)) {
								url=ErpConstants.DOWNLOAD_VERSION_ANSHICLOUD;
							}
							Uri uri = Uri.parse(HttpOperate.route(url));
							Intent it = new Intent(Intent.ACTION_VIEW, uri);  
							startActivity(it);
						}
						// Runs for every button in the dialog, so any button other than OK just
						// closes it.
						dialog.dismiss();
					}
				}, getString(R.string.upgrade));
			}
		}
	}

	@SuppressLint({ "HandlerLeak", "DefaultLocale" })
	private void initHandler() {
		mhandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				try {
					// Only the first reply dismisses pd, and the flag is cleared so later messages
					// skip it.
					if(progressShow){
		            	progressShow = false;
		            	pd.dismiss();
		            }
					// DataUtils.alert turns the message into a string. A result of "2" means the
					// enterprise-exists case; anything else is parsed as JSON, and parse errors
					// are only logged.
					String data = DataUtils.alert(context, msg);
					if("2".equals(data)){
						Toast.makeShort(context, getString(R.string.enterprise_exist));
					}else{
						JSONObject json = new JSONObject(data);
						String appversion=json.optString("appversion");
						String appcontent="";
						if(!Tools.isEmpty(appversion)){
							// Removes the "V" prefix before the comparison, e.g. "v2.1.0" becomes
							// "2.1.0".
							if(appversion.toUpperCase().contains("V")){
								appversion=appversion.toUpperCase().replace("V", "");
							}
							// When this returns true, the version notes are shown and the early
							// return skips the already-latest branch below.
							if(Utils.isVersionSize(appversion, ErpConstants.WELTEREN_VERSION_NO)){
								isLatestVersion = false;
								// A Chinese locale reads appcontent and any other locale reads
								// appcontentEn. If the chosen text is empty, the app_version
								// string is shown instead.
								if(Utils.isZh(context)){
									appcontent=json.optString("appcontent");
								}else{
									appcontent=json.optString("appcontentEn");
								}
								if (Tools.isEmpty(appcontent)) {
									appcontent=getString(R.string.app_version);
								}
								
								// Shows appversion exactly as the JSON has it, including any "V"
								// that was stripped for the comparison.
								tv_latest_version.setText(json.getString("appversion"));
								wb_explain.loadDataWithBaseURL(null, appcontent, "text/html", "UTF-8", null);
								wb_explain.setVisibility(View.VISIBLE);
								tv_explain_line.setVisibility(View.VISIBLE);
								return;
							}
						}
						// Reached when appversion is empty or the comparison returns false. The
						// title then reads as current and the notes area is hidden.
						appcontent=getString(R.string.current_latest_version);
						tv_latest_title.setText(appcontent);
						wb_explain.setVisibility(View.GONE);
						tv_explain_line.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
				}
			}
			
		};
	}

}
