package com.welteren.module.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.BaseActivity;

/**
 * Shows the web page given by the extra "url" under the title given by "title"; links open in the
 * same view and Back steps back through the pages first.
 */
public class WebViewActivity extends BaseActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		initTitleView();
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			tv_page_title.setText(title);
		}
		webView = (WebView) findViewById(R.id.video_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(HttpOperate.route(getIntent().getStringExtra("url")));
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
