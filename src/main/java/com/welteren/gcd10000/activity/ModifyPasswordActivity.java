package com.welteren.gcd10000.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyPassView;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ModifyPasswordActivity.class.getSimpleName();
    Context mContext;

    Button btn_save;

    EditText et_old_pwd;
    EditText et_new_pwd;
    EditText et_re_new_pwd;

    String password_old;
    String password_new;
    String password_re_new;
    
    private MyPassView mpv_level;
    
    private MyPassView mpv_level_enter;
    
    ProgressDialog pd;

    SharedPreferences session;

    boolean progressShow = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        mContext = this;
        initTitleView();
        initView();
    }

    public void initView() {
        tv_page_title.setText(getString(R.string.modify_login_pwd));
        btn_save = (Button) findViewById(R.id.btn_save);
        et_old_pwd = (EditText) findViewById(R.id.old_pwd);
        et_new_pwd = (EditText) findViewById(R.id.new_pwd);
        et_re_new_pwd = (EditText) findViewById(R.id.re_new_pwd);

        et_old_pwd.setTypeface(Typeface.DEFAULT);
        et_new_pwd.setTypeface(Typeface.DEFAULT);
        et_re_new_pwd.setTypeface(Typeface.DEFAULT);
        et_old_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        et_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        et_re_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        et_new_pwd.setHint(getString(R.string.new_pwd) + ": " + getString(R.string.pwd_format));
        et_re_new_pwd.setHint(getString(R.string.re_new_pwd) + ": " + getString(R.string.pwd_format) );
            
        // 密码强弱接口
        mpv_level = (MyPassView)findViewById(R.id.mpv_level);
        mpv_level.setEditextListener(et_new_pwd);
        mpv_level_enter = (MyPassView)findViewById(R.id.mpv_level_enter);
        mpv_level_enter.setEditextListener(et_re_new_pwd);
            
        btn_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_save:
                password_old = et_old_pwd.getText().toString();
                password_new = et_new_pwd.getText().toString();
                password_re_new = et_re_new_pwd.getText().toString();
                if ("".equals(password_old.trim())) {
                    Toast.makeShort(mContext, getString(R.string.input_old_pwd));
                    return;
                }
                if ("".equals(password_new.trim())) {
                    Toast.makeShort(mContext, getString(R.string.input_new_pwd));
                    return;
                }
                if (password_old.length() > 16) {
                    Toast.makeShort(mContext, getString(R.string.old_pwd_too_long));
                    return;
                }
                if(Utils.isWeakPassword(password_new)){
                    Toast.makeShort(mContext, getString(R.string.pwd_format));
                    return;
                }
                if (password_new.length() > 16) {
                    Toast.makeShort(mContext, getString(R.string.new_pwd_too_long));
                    return;
                }
                if ("".equals(password_re_new.trim())) {
                    Toast.makeShort(mContext, getString(R.string.input_re_new_pwd));
                    return;
                }
                if (!password_re_new.equals(password_new)) {
                    Toast.makeShort(mContext, getString(R.string.pwd_inconsistence));
                    return;
                }
                if (password_old.equals(password_new)) {
                    Toast.makeShort(mContext, getString(R.string.input_old_new_pwd));
                    return;
                }
                progressShow = true;
                pd = Utils.loading(mContext, getString(R.string.loading));
                String account = session.getString("account", "");
                new ModifyPasswordTask(account, password_old, password_new, password_re_new).execute();
                break;
            default:
                break;
        }
    }

    class ModifyPasswordTask extends AsyncTask<Object, Object, Object> {

        String account;
        String oldPwd;
        String newPwd;
        String rePwd;

        public ModifyPasswordTask(String account, String old, String newPwd, String rePwd) {
            this.account = account;
            this.oldPwd = old;
            this.newPwd = newPwd;
            this.rePwd = rePwd;
        }

        @Override
        protected Object doInBackground(Object... params) {
            Utils.sleepThread(1000);
            StringBuffer url = new StringBuffer();
            url.append("http://api.vendor.example:8080/p6s/api/mgr/terminal/modifyPwd").append("/");
            url.append(ErpConstants.WELTEREN_APPKEY);
            JSONObject json = new JSONObject();
            try {
                json.accumulate("account", account);
                json.accumulate("pwd", oldPwd);
                json.accumulate("npwd", rePwd);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            Object obj = HttpOperate.requestPost(url.toString(), json.toString());
            return obj;
        }

        @Override
        protected void onPostExecute(Object object) {
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }
            if (object == null) {
                Toast.makeShort(mContext, getString(R.string.server_data_exception));
            } else {
                try {
                    if ("-7777".equals(object)) {
                        Toast.makeShort(mContext, getString(R.string.param_error));
                        return;
                    }
                    JSONObject json = new JSONObject(object.toString());
                    String data = json.getString("data");
                    String code = json.getString("code");
                    if ("1".equals(code) && "1".equals(data)) {
                        Toast.makeShort(mContext, getString(R.string.param_error));
                    } else if ("1".equals(code) && "2".equals(data)) {
                        Toast.makeShort(mContext, getString(R.string.old_pwd_error));
                    } else if ("0".equals(code) && "1".equals(data)) {
                        Toast.makeShort(mContext, getString(R.string.modify_pwd_success));
                        session.edit().remove("USER_ID").commit();
                        startActivity(new Intent(ModifyPasswordActivity.this, LoginActivity.class));
                        finish();
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
        }
    }
}
