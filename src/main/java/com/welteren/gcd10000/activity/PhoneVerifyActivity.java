/*
 * Drives the phone step of account setup: it shows the number passed in from the previous screen,
 * collects a new password twice, and sends it to the server. Without an "auth" extra, it also
 * needs an SMS code, runs a resend countdown and posts to the code endpoint. With "auth" it hides
 * the code row and posts auth plus password instead. Server replies arrive on three main-thread
 * Handlers: one for the submit result, one for resend results and one fed once a second by a
 * Timer. The Timer must be cancelled in onDestroy.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyPassView;
import com.lingdian.common.tools.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PhoneVerifyActivity extends BaseActivity implements View.OnClickListener
{

    private static final String TAG = PhoneVerifyActivity.class.getSimpleName();

    private LinearLayout ll_verify_code;
    private TextView tv_phone;
    private TextView tv_verify_info;
    private EditText et_pwd;
    private EditText et_confirm_pwd;

    private EditText et_verify_code;
    private Button btn_register;
    private Button btn_verify_code;
    private MyPassView mpv_level;
    private MyPassView mpv_level_enter;

    private ProgressDialog pd;
    /**
     * Guards the progress dialog so the register reply dismisses it only once per submit;
     * register() sets it back to true before each new request.
     */
    private boolean progressShow = true;
    private Context mContext;
    private SharedPreferences session;

    private Timer mtimer;
    /**
     * Seconds left before the resend button works again. The timer handler counts it down to 0,
     * repeatVerify() refuses to send while it is above 0, and a successful resend puts it back to
     * 180.
     */
    private int verifyTimerOut = 180;
    private String countryCode;
    private String phone;
    /**
     * Empty or absent means the code-based flow; any other value selects the auth flow in
     * setUpView() and register() and changes the success text.
     */
    private String auth;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone_verify);
        mContext = this;
        session = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        countryCode = intent.getStringExtra("countryCode");
        phone = intent.getStringExtra("phone");
        auth = intent.getStringExtra("auth");

        initTitleView();
        initView();
        initHandler();
        setUpView();
    }

    private Handler registerHandler;
    private Handler verifyHandler;
    private Handler timerHandler;

    @SuppressLint("HandlerLeak")
    private void initHandler()
    {
        registerHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Dismissing before reading the result means the dialog is closed for every reply,
                // including the error codes below.
                if (progressShow)
                {
                    progressShow = false;
                    pd.dismiss();
                }
                // DataUtils.alert turns the reply into a short result string; "1" is success and
                // "2" to "5" pick an error toast. Any other value falls through with no toast
                // here.
                String data = DataUtils.alert(mContext, msg);
                if ("2".equals(data))
                {
                    Toast.makeShort(mContext, getString(R.string.phone_format_error));
                }
                else if ("3".equals(data))
                {
                    Toast.makeShort(mContext, getString(R.string.phone_exist));
                }
                else if ("4".equals(data))
                {
                    Toast.makeShort(mContext, getString(R.string.phone_number_used));
                }
                else if ("5".equals(data))
                {
                    Toast.makeShort(mContext, getString(R.string.vfcode_error));
                }
                else if ("1".equals(data))
                {
                    int reId = R.string.registersuccess;
                    if (!Tools.isEmpty(auth))
                    {
                        reId = R.string.modify_pwd_success;
                    }
                    Toast.makeShort(mContext, getString(reId));
                    // The phone is saved as "account" in default preferences before the login
                    // screen opens and this screen finishes, so it cannot be returned to with
                    // Back.
                    session.edit().putString("account", phone).commit();
                    startActivity(new Intent(mContext, LoginActivity.class));
                    finish();
                }
            }
        };
        verifyHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                String data = DataUtils.alert(mContext, msg);
                if ("2".equals(data))
                {
                    Toast.makeShort(mContext, getString(R.string.phone_format_error));
                }
                else if ("3".equals(data))
                {
                    Toast.makeShort(mContext, getString(R.string.phone_number_used));
                }
                else if ("4".equals(data))
                {
                    Toast.makeShort(mContext, getString(R.string.phone_minute_sended));
                }
                else if ("5".equals(data))
                {
                    Toast.makeShort(mContext, getString(R.string.get_phone_code_too_times));
                }
                else if ("1".equals(data))
                {
                    int reId = R.string.registersuccess;
                    if (!Tools.isEmpty(auth))
                    {
                        reId = R.string.modify_pwd_success;
                    }
                    Toast.makeShort(mContext, getString(reId));
                    // Starts a new 180-second countdown; the timer keeps running from setUpView(),
                    // so the button text begins counting down again on its next tick.
                    verifyTimerOut = 180;
                }
            }
        };
        timerHandler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                // Post-decrement: the text shows the value before it drops. From 180, ticks show
                // "180s", "179s", ... "1s", then "resend" on the 181st tick.
                int time = verifyTimerOut--;
                if(time == 0)
                {
                    // Without this reset the field would keep dropping below zero on each tick;
                    // pinning it at 0 keeps "resend" shown and lets repeatVerify() through.
                    verifyTimerOut = 0;
                    btn_verify_code.setText(getString(R.string.resend));
                }else
                {
                    btn_verify_code.setText(new StringBuilder().append(time).append("s").toString());
                }
            }
        };
    }

    protected void initView()
    {

        showLeftOpreate();
        tv_page_title.setText(getString(R.string.wizard));
        hideRightOperate();

        this.ll_verify_code = (LinearLayout) this.findViewById(R.id.ll_verify_code);
        this.tv_phone = (TextView) this.findViewById(R.id.tv_phone);
        this.tv_verify_info = (TextView) this.findViewById(R.id.tv_verify_info);
        this.et_pwd = (EditText) this.findViewById(R.id.et_pwd);
        this.et_pwd.setTypeface(Typeface.DEFAULT);
        this.et_confirm_pwd = (EditText) this.findViewById(R.id.et_confirm_pwd);
        this.et_confirm_pwd.setTypeface(Typeface.DEFAULT);

        this.et_verify_code = (EditText) this.findViewById(R.id.et_verify_code);
        this.btn_register = (Button) this.findViewById(R.id.btn_register);
        this.btn_verify_code = (Button) this.findViewById(R.id.btn_verify_code);

        // Both hints are built as "<label>:<format rule>" so the password rule stays visible in
        // the empty field.
        et_pwd.setHint(new StringBuilder().append(getString(R.string.new_pwd)).append(":")
                .append(getString(R.string.pwd_format)));
        et_confirm_pwd.setHint(new StringBuilder().append(getString(R.string.re_new_pwd)).append(":")
                .append(getString(R.string.pwd_format)));
        mpv_level = (MyPassView) this.findViewById(R.id.mpv_level);
        // Each strength view is tied to its own field, one for the password and one for the
        // confirmation.
        mpv_level.setEditextListener(et_pwd);
        mpv_level_enter = (MyPassView) this.findViewById(R.id.mpv_level_enter);
        mpv_level_enter.setEditextListener(et_confirm_pwd);
        btn_register.setOnClickListener(this);
        btn_verify_code.setOnClickListener(this);
    }

    protected void setUpView()
    {
        // Shown as "+<countryCode> <phone>"; for example, code "44" and phone "7000000" give "+44
        // 7000000". The same string fills the code-sent message.
        String mobile = new StringBuilder().append("+").append(countryCode).append(" ").append(phone).toString();
        tv_phone.setText(mobile);
        tv_verify_info.setText(getString(R.string.verify_code_content, mobile));
        if (Tools.isEmpty(auth))
        {
            // The countdown runs only in the code flow; the first tick is sent at once (delay 0),
            // then one each 1000 ms. TimerTask runs on the Timer thread, so it only posts a
            // Message and the Handler changes the button on the main thread.
            mtimer = new Timer("timer_verify_code");
            mtimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    Message message = new Message();
                    timerHandler.sendMessage(message);
                }
            }, 0, 1000);
        }else
        {
           // The auth flow needs no SMS code, so the code row and its message are hidden and the
           // submit button reads "OK".
           ll_verify_code.setVisibility(View.GONE);
           tv_verify_info.setVisibility(View.GONE);
           btn_register.setText(getString(R.string.ok));
        }
    }

    @Override
    public void onClick(View v)
    {
        // Taps that come too close together are dropped, so a double tap cannot send two requests.
        if (!Utils.isFastDoubleClick())
        {
            switch (v.getId())
            {
                case R.id.btn_register:
                    register();
                    break;
                case R.id.btn_verify_code:
                    repeatVerify();
                    break;
            }
        }
    }

    private void repeatVerify()
    {
        // Does nothing while the countdown is still running.
        if(verifyTimerOut > 0)return;
        // 获取参数
        StringBuffer url = new StringBuffer();
        url.append("http://api.example:8080/p6s/api/mgr/terminal/code").append("/")
                .append(ErpConstants.WELTEREN_APPKEY);

        JSONObject jsonData = new JSONObject();
        try
        {
            jsonData.accumulate("phone", phone);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString(), e);
        }

        // 请求数据
        HttpOperate.request(verifyHandler, url.toString(), 1, jsonData.toString());
    }

    private void register()
    {
        String pwd = et_pwd.getText().toString();
        String confirmPwd = et_confirm_pwd.getText().toString();
        String code = et_verify_code.getText().toString();
        // Checks run in a fixed order and stop at the first failure: empty password, phone length
        // outside 6 to 15, password over 16 characters, weak password, empty confirmation,
        // mismatch. The SMS code itself is not checked here.
        if (pwd == null || "".equals(pwd))
        {
            Toast.makeShort(mContext, R.string.inputpassword);
            return;
        }
        if (phone.length() < 6 || phone.length() > 15)
        {
            Toast.makeShort(mContext, R.string.phone_too_long);
            return;
        }
        if (pwd.length() > 16) // 密码不允许超过16位
        {
            Toast.makeShort(mContext, getString(R.string.password_length_error));
            return;
        }

        if (Utils.isWeakPassword(pwd))
        {
            Toast.makeShort(mContext, R.string.pwd_format);
            return;
        }
        if (confirmPwd == null || "".equals(confirmPwd))
        {
            Toast.makeShort(mContext, R.string.reinputpassword);
            return;
        }
        if (!pwd.equals(confirmPwd))
        {
            Toast.makeShort(mContext, R.string.differentpassword);
            return;
        }

        // The dialog is created only after every check passes, so a failed check never leaves a
        // dialog behind.
        progressShow = true;
        pd = Utils.loading(mContext, getString(R.string.registering));

        StringBuffer url = new StringBuffer();
        JSONObject jsonData = new JSONObject();
        try
        {
            // The code flow posts phone, password and code to one endpoint; the auth flow posts
            // auth and password to another. Both use the app key as the final path segment.
            if (Tools.isEmpty(auth))
            {
                url.append("http://api.example:8080/p6s/api/mgr/terminal/vcode").append("/")
                        .append(ErpConstants.WELTEREN_APPKEY);

                jsonData.accumulate("phone", phone);
                jsonData.accumulate("password", String.valueOf(pwd));
                jsonData.accumulate("code", String.valueOf(code));
            }else
            {
                url.append("http://api.example:8080/p6s/api/mgr/terminal/rcode").append("/")
                        .append(ErpConstants.WELTEREN_APPKEY);
                jsonData.accumulate("auth", auth);
                jsonData.accumulate("password", pwd);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString(), e);
        }
        HttpOperate.request(registerHandler, url.toString(), 1, jsonData.toString());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // mtimer is null in the auth flow. Cancelling it in the code flow stops further ticks from
        // reaching the button after the screen is destroyed.
        if(mtimer != null)
        {
            mtimer.cancel();
        }
    }

}
