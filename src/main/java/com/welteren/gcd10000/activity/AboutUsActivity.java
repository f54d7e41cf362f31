/*
 * Fetches the enterprise's about text from the server and shows it as HTML in a WebView, choosing
 * the Chinese or English text by locale. onCreate creates mhandler before initData sends the
 * request, because the reply is delivered to that handler.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity{
	
	private static final String TAG = AboutUsActivity.class.getSimpleName();
	
	private Context context;
	
	private WebView wv_content;
	
	private Handler mhandler;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		context = this;		
		initTitleView();
		initView();
		initHandler();
		initData();
	}

	private void initView() {
		tv_page_title.setText(getString(R.string.about_us));
		wv_content = (WebView) findViewById(R.id.wv_content);
	}

	private void initData() {
		String realURL = "http://api.example:8080/p6s/api/mgr/enterprise/info/"
				+ ErpConstants.WELTEREN_APPKEY;
		JSONObject jsonData = new JSONObject();
		// Sends an empty JSON object as the body to the info path keyed by the app key. The result
		// arrives in handleMessage below.
		HttpOperate.request(mhandler, realURL, 1, jsonData.toString());
		
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mhandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					// A result of "2" shows the enterprise-exists toast. Any other result is
					// parsed as JSON, and parse errors are only logged.
					String data = DataUtils.alert(AboutUsActivity.this, msg);
					if("2".equals(data)){
						Toast.makeShort(AboutUsActivity.this, getString(R.string.enterprise_exist));
					}else{
						JSONObject json = new JSONObject(data);
						String about=json.optString("about");
						String aboutEn=json.optString("aboutEn");
						if(!Tools.isEmpty(aboutEn)){
							aboutEn=json.getString("aboutEn");
						}
						wv_content.getSettings().setDefaultTextEncodingName("UTF-8");
						// A Chinese locale loads about and any other locale loads aboutEn.
						// optString gives an empty string for a missing key, so the page is then
						// blank.
						if(Utils.isZh(context)){
							wv_content.loadDataWithBaseURL(null, about, "text/html", "UTF-8", null);
						}else{
							wv_content.loadDataWithBaseURL(null, aboutEn, "text/html", "UTF-8", null);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		};
	}

}
