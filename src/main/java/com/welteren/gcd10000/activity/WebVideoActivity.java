/*
 * Shows a web page in a WebView and lets its HTML5 video go full screen. onCreate reads the "url"
 * and "title" extras, sets up the WebView and loads the URL after passing it through
 * HttpOperate.route. When the page asks for full screen, the chrome client moves the video view
 * into fl_video, requests landscape, and hides the WebView and the page header. Leaving full
 * screen reverses each step. xCustomView is the shared state: it is non-null only while a video is
 * full screen, and onKeyDown reads it through inCustomView. A touch listener on the video
 * container shows a toast when it sees two presses within 500 ms.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.lingdian.common.tools.util.Tools;

@SuppressLint("SetJavaScriptEnabled")
public class WebVideoActivity extends BaseActivity {
    /**
     * Set to true in portrait and false in landscape, and only by onConfigurationChanged.
     */
    private Boolean islandport = true;
    private WebView wv_video;
    /**
     * onCreate overwrites this with the "url" intent extra before anything is loaded.
     */
    private String url = "http://news.example/mobile_api.php?mod=news&id=12604";
    private FrameLayout fl_video;// 加载视频容器
    /**
     * The view the WebView hands over for full-screen video; non-null only between
     * onShowCustomView and onHideCustomView.
     */
    private View xCustomView;
    /**
     * Must be told when the full-screen view goes away; onHideCustomView calls it after removing
     * the view.
     */
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    /**
     * Held in a field so hideCustomView acts on the same client instance the WebView uses.
     */
    private xWebChromeClient xwebchromeclient;
    /**
     * 屏幕点击次数
     */
    private int count = 0;
    /**
     * 第一次点击屏幕的时间点
     */
    private long firClick;
    /**
     * 第二次点击屏幕的时间点
     */
    private long secClick;
    /**
     * Context used by the double-tap listener for its toast.
     */
    private Context mcontext;
    private onDoubleClick listClick = new onDoubleClick();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_web_view);
        mcontext = this;
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        // A missing or empty title falls back to the demo_center string.
        if (Tools.isEmpty(title)) {
            title = getString(R.string.demo_center);
        }
        // tv_page_title is written only after initTitleView has run.
        initTitleView();
        tv_page_title.setText(title);
        // initwidget assigns wv_video, so it must run before loadUrl on the next line.
        initwidget();
        wv_video.loadUrl(com.welteren.erp.operate.HttpOperate.route(url));
    }

    private void initwidget() {
        fl_video = (FrameLayout) this.findViewById(R.id.video_view);
        // Presses are counted only on the full-screen video container, not on the page itself.
        fl_video.setOnTouchListener(listClick);
        wv_video = (WebView) findViewById(R.id.video_webview);
        WebSettings ws = wv_video.getSettings();
        ws.setBuiltInZoomControls(true);
        /* 自适应屏幕 */
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setSavePassword(true);
        // Nothing is read from the cache, so each load goes to the network.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setSaveFormData(true);
        // 启用支持javascript
        ws.setJavaScriptEnabled(true);
        // 启用地理定位
        ws.setGeolocationEnabled(true);
        // 设置定位的数据库路径
        ws.setGeolocationDatabasePath("/data/com.welteren.html5webview/databases/");
        // 启用DOM存储
        ws.setDomStorageEnabled(true);
        xwebchromeclient = new xWebChromeClient();
        wv_video.setWebChromeClient(xwebchromeclient);
        // Only this client toggles the page and header on load errors and when a load finishes.
        wv_video.setWebViewClient(new xWebViewClientent());

    }

    /**
     * While video is full screen, Back only leaves full screen. Otherwise the page is replaced
     * with about:blank before finishing so media stops. Back returns true; every other key gets
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView()) {
                hideCustomView();
            } else {
                // Loading a blank page before finishing stops any audio or video that is still
                // playing.
                wv_video.loadUrl("about:blank");
                WebVideoActivity.this.finish();
                Log.i("testwebview",  "===>>>2");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean inCustomView() {
        // True exactly while a full-screen video view is attached.
        return (xCustomView != null);
    }

    public void hideCustomView() {
        // The client ignores this call when no custom view is held, so calling it twice does no
        // harm.
        xwebchromeclient.onHideCustomView();
    }

    public class xWebViewClientent extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webviewtest", "shouldOverrideUrlLoading: " + url);
            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i("onPageStarted", "错误");
            // Hides the page and header; onPageFinished makes them visible again on the next
            // finished load.
            wv_video.setVisibility(View.GONE);
            ll_page_header.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("onPageStarted", "onPage               Started" + url);
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("onPageFinished", "onPageFinished>>>>>>" + url);
            // Shows the page and header again, which restores both after an error hid them.
            wv_video.setVisibility(View.VISIBLE);
            ll_page_header.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only for changes the manifest says the activity handles; for other
        // changes the activity is recreated.
        Log.i("testwebview", "=====<<<  onConfigurationChanged  >>>=====");
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("webview","   现在是横屏1");
            islandport = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("webview","   现在是竖屏1");
            islandport = true;
        }
    }

    @SuppressLint("InflateParams")
    public class xWebChromeClient extends WebChromeClient {
        private Bitmap xdefaltvideo;
        private View xprogressvideo;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Landscape is requested and the page hidden before the duplicate check, so both
            // happen even when a second view is refused.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            wv_video.setVisibility(View.GONE);
            ll_page_header.setVisibility(View.GONE);
            // if a view already exists then immediately terminate the new one
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The video view is added to fl_video, which then becomes visible in place of the
            // WebView.
            fl_video.addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
            fl_video.setVisibility(View.VISIBLE);
            ll_page_header.setVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            if (xCustomView != null) {
                // Portrait is requested again to undo the landscape set in onShowCustomView.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                xCustomView.setVisibility(View.GONE);
                fl_video.removeView(xCustomView);
                // Cleared before the callback runs, so inCustomView already reports false when the
                // WebView reacts.
                xCustomView = null;
                fl_video.setVisibility(View.GONE);
                xCustomViewCallback.onCustomViewHidden();
                wv_video.setVisibility(View.VISIBLE);
                ll_page_header.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            if (xdefaltvideo == null) {
                // The poster is decoded once and reused on later calls.
                xdefaltvideo = BitmapFactory.decodeResource(getResources(), R.drawable.info_backgound);
            }
            return xdefaltvideo;
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (xprogressvideo == null) {
                LayoutInflater inflater = LayoutInflater.from(WebVideoActivity.this);
                // Inflated once with no parent, because the WebView attaches the view itself;
                // later calls return the same view.
                xprogressvideo = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return xprogressvideo;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Sets the activity title; tv_page_title keeps the title taken from the intent.
            WebVideoActivity.this.setTitle(title);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    class onDoubleClick implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                count++;
                if (count == 1) {
                    firClick = System.currentTimeMillis();
                } else if (count == 2) {
                    secClick = System.currentTimeMillis();
                    if (secClick - firClick < 500) {
                        // 双击事件
                        Toast.makeShort(mcontext, getString(R.string.double_click_screen));
                        count = 0;
                        firClick = 0;
                    } else {
                        count = 1;
                        firClick = secClick;
                    }
                    secClick = 0;
                }

            }
            // Returns true for every event, so the container takes all touches.
            return true;
        }
    }

}
