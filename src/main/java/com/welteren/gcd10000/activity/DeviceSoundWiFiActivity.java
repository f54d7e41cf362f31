/*
 * Collects the Wi-Fi name and password a device should join, remembers the password per network in
 * the local database, and hands both to the sound-wave player before opening the loading screen.
 * onCreate builds the views, then setUpView creates the player, a Wi-Fi helper and a random
 * four-digit id, and fills the form from the connected network via currentWifiInfo. Clicks go to
 * operateNext (validate, save, play, launch), to operatePwd (toggle visibility) or to the system
 * Wi-Fi settings. Returning from settings refreshes the form, and a matching result from the
 * loading screen is passed back to this screen's caller.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.WiFiVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.soundwave.SoundWaveManage;
import com.lingdian.common.tools.util.Tools;

/**
 * 配置声波 -- WiFi设置的Activity
 */
public class DeviceSoundWiFiActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = DeviceSoundWiFiActivity.class.getSimpleName();
    /**
     * Hold the values last read in operateNext, or the SSID last read in currentWifiInfo.
     */
    private String SSID;
    private String password;
    ToneGenerator toneGenerator;
    private Context mcontext;
    private TextView tv_ssid;
    private EditText et_pwd;
    private ImageView iv_ssid_select;
    private ImageView iv_pwd_show;
    private Button btn_next;
    private WifiAdmin wifiAdmin;
    /**
     * Replaced in setUpView, so the initial 1234 only applies until onCreate has run.
     */
    private int randomId = 1234;
    /**
     * Tracks which input type operatePwd applies next; starts false to match the hidden type set
     * in initView.
     */
    private boolean isPwdShow = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sound_wifi);
        mcontext = this;
        initTitleView();
        initView();
        setUpView();
        
        Log.e(TAG, "onCreate");
    }

    @Override
    protected void onDestroy()
    {
        // Created in setUpView; nulling it after release keeps a second release from running.
        if (toneGenerator != null)
        {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }


    /**
     * 初始化控件
     */
    private void initView()
    {
        tv_page_title.setText(getString(R.string.sound_network_set));
        tv_ssid = (TextView) findViewById(R.id.tv_ssid);
        et_pwd = (EditText) findViewById(R.id.et_pwd); 
        // Starts hidden so the field agrees with isPwdShow being false.
        et_pwd.setInputType(0x00000081);//文本不可见
        iv_ssid_select = (ImageView) findViewById(R.id.iv_ssid_select);
        iv_ssid_select.setOnClickListener(this);
        iv_pwd_show = (ImageView) findViewById(R.id.iv_pwd_show);
        iv_pwd_show.setOnClickListener(this);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }
    
    /**
     * 初始化数据
     */
    private void setUpView(){
        // Gives a value from 1000 to 9999: for example, Math.random() returning 0.5 gives 4500 +
        // 1000 = 5500.
        randomId = (int) (Math.random() * 9000.0) + 1000;
        toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        SoundWaveManage.getInstance().initPlayer();
        wifiAdmin = new WifiAdmin(mcontext);
        // Must run after wifiAdmin is created, since currentWifiInfo reads the Wi-Fi state through
        // it.
        currentWifiInfo();
    }
    
    
    
    @Override
    public void onClick(View v)
    {
        // Clicks that fall inside the fast-double-click window are ignored, so a double tap cannot
        // start two plays or open two screens.
        if (!Utils.isFastDoubleClick())
        {
            switch(v.getId()){ 
                case R.id.btn_next:
                    operateNext();
                    break;
                case R.id.iv_pwd_show:
                    operatePwd();
                    break;
                case R.id.iv_ssid_select:
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    // Request code 301 makes onActivityResult refresh the form when the user comes
                    // back from settings, whatever result the settings screen returns.
                    startActivityForResult(intent, 301);
                    break; 
                default:
                    break;
            }
        }
    }
    
    
    /**
     * 操作发射声波
     */
    private void operateNext()
    {
        SSID = tv_ssid.getText().toString();
        password = et_pwd.getText().toString();
        // The checks run in order and stop at the first failure, so only one toast shows; for
        // example, "ab'c" fails the length check before the apostrophe check is reached.
        if (Tools.isEmpty(SSID))
        {
            Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
        }
        else if (Tools.isEmpty(password))
        {
            Toast.makeShort(mcontext, getString(R.string.device_pwd_valid));
        }
        else if (password.length() < 8)
        {
            Toast.makeShort(mcontext, getString(R.string.wifi_pwd_length));
        }
        else if (password.contains("'"))
        {
            Toast.makeShort(mcontext, getString(R.string.wifi_format_error));
        }
        else
        {
            // The password is stored per SSID only when no entry exists or the saved one differs,
            // so an unchanged entry is not rewritten.
            WiFiVO vo = DBManager.findWifi(mcontext, new WiFiVO(SSID));
            if (vo != null)
            {
                String pwd = vo.getPwd();
                if (Tools.isEmpty(pwd) || !pwd.equals(password))
                {
                    DBManager.updateWifi(mcontext, new WiFiVO(SSID, password));
                }
            }
            else
            {
                DBManager.addWifi(mcontext, new WiFiVO(SSID, password));
            }
            // The same randomId, SSID and password go both to the player and, as extras, to the
            // loading screen, so both refer to the same attempt.
            SoundWaveManage.getInstance().player(randomId, SSID, password, 20, 3000);
            Intent intent = new Intent(mcontext, DeviceSoundLoadActivity.class);
            intent.putExtra("SSID", SSID);
            intent.putExtra("password", password);
            intent.putExtra("randomId", randomId);
            // Request code 300 pairs with the result check in onActivityResult.
            startActivityForResult(intent, 300);
        }
    }
    
    /**
     * 操作密码按钮
     */
    private void operatePwd()
    {
        if (!isPwdShow)
        {
            iv_pwd_show.setSelected(true);
            et_pwd.setInputType(0x00000090);//文本可见
        }
        else
        {
            iv_pwd_show.setSelected(false);
            et_pwd.setInputType(0x00000081);//文本不可见
        }
        // Changing the input type can move the cursor, so it is put back at the end of the text.
        Editable text = et_pwd.getText();
        Selection.setSelection(text, text.length());
        isPwdShow=!isPwdShow;
    }
    
    
    /**
     * 读取当前Wifi的信息
     */
    private void currentWifiInfo()
    {
        // Clears both fields first, so that disabled Wi-Fi or a missing SSID leaves the form empty
        // rather than showing the previous network.
        tv_ssid.setText("");
        et_pwd.setText("");
        if(wifiAdmin.checkState() != WifiManager.WIFI_STATE_ENABLED)
        {
            Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
        }
        else
        {
            WifiInfo winfo = wifiAdmin.getWifiInfo();
            if (!Tools.isEmpty(winfo) && !Tools.isEmpty(winfo.getSSID()))
            {
                // Only quoted SSIDs fill the form, with every quote stripped; for example,
                // "\"Home\"" becomes Home. An unquoted name leaves the form empty.
                if(winfo.getSSID().startsWith("\"")){
                    SSID = winfo.getSSID().replaceAll("\"", "");
                    tv_ssid.setText(SSID);
                    
                    String pwd = "";
                    WiFiVO vo = DBManager.findWifi(mcontext, new WiFiVO(SSID));
                    if (vo != null)
                    {
                        // Prefills the saved password; the field stays empty when none is stored.
                        pwd = vo.getPwd();
                    }
                    et_pwd.setText(pwd);
                }
            }
        }
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A 302 result from the loading screen is forwarded to this screen's caller and this
        // screen closes; any other result leaves the form open.
        if(requestCode == 300 && resultCode == 302){
            setResult(resultCode);
            finish();
        }else if (301 == requestCode){
            // The refresh is posted to this thread's message queue rather than run inline, so it
            // happens after the current result callback returns.
            new Handler().post(new Runnable() { 
                @Override
                public void run() {
                    wifiAdmin.startScan();
                    if(wifiAdmin.checkState() != WifiManager.WIFI_STATE_ENABLED)
                    {
                        Toast.makeShort(mcontext, getString(R.string.wifi_not_connect));
                    }
                    else
                    {
                        currentWifiInfo();
                    }
                } 
            });
           
        }
    }
}
