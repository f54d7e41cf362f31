package com.welteren.gcd10000.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.AlbumFragment;
import com.welteren.gcd10000.fragment.MyFragment;
import com.welteren.gcd10000.fragment.PlaybackFragment;
import com.welteren.gcd10000.fragment.local.HomeLocalFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;

import java.util.HashMap;

public class MainLocalActivity extends FragmentActivity {
    
    public static final int INDEX_HOME = 0;
    public static final int INDEX_ALBUM = 1;
    public static final int INDEX_PLAYBACK = 2;
    public static final int INDEX_MY = 3;
    
    private int historyTabIndex = 0;   // 记录上一次点击的页面
    public int currentIndex = 0;       // 记录当前点击的页面
  
    private HomeLocalFragment homeFragment; // 首页
    private MyFragment myFragment; // 我的
    private AlbumFragment albumFragment; // 相册
    private PlaybackFragment playbackFragment; // 回看
    
    private ImageView[] iv_tabHosts;
    private TextView[] tv_tabHosts;
    
    private Fragment[] fragments;
    
    private SharedPreferences session;
    
    private FragmentTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        session.edit().putBoolean("isLocal", true).commit();
        initView();
    }

    private void initView() {
        iv_tabHosts = new ImageView[]{
            ((ImageView)findViewById(R.id.iv_tab_home)),
            ((ImageView)findViewById(R.id.iv_tab_album)),
            ((ImageView)findViewById(R.id.iv_tab_video)),
            ((ImageView)findViewById(R.id.iv_tab_my))
        };
        
        tv_tabHosts = new TextView[]{
            ((TextView)findViewById(R.id.tv_tab_home)),
            ((TextView)findViewById(R.id.tv_tab_album)),
            ((TextView)findViewById(R.id.tv_tab_video)),
            ((TextView)findViewById(R.id.tv_tab_my))
        };
        
        iv_tabHosts[historyTabIndex].setSelected(true);
        tv_tabHosts[historyTabIndex].setSelected(true);
        
        initFragment();
    }
    
    private void initFragment(){
        homeFragment = new HomeLocalFragment();
        albumFragment = new AlbumFragment();
        playbackFragment = new PlaybackFragment();
        myFragment = new MyFragment();
        
        fragments = new Fragment[]{
            homeFragment,
            albumFragment,
            playbackFragment,
            myFragment
        };
        Utils.removeFragments(getSupportFragmentManager(), R.id.rl_frag_container);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.rl_frag_container, homeFragment, getString(R.string.home)).show(homeFragment).commit();
        
    }
    
    public void onTabClick(View v){
        switch (v.getId()) {
            case R.id.ll_tab_home: // 首页
                currentIndex = INDEX_HOME;
                break;
            case R.id.ll_tab_album: // 相册
                currentIndex = INDEX_ALBUM;
                break;
            case R.id.ll_tab_video: // 回放
                currentIndex = INDEX_PLAYBACK;
                break;
            case R.id.ll_tab_my: // 我的
                currentIndex = INDEX_MY;
                break;
        }
        
        if (historyTabIndex != currentIndex) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(fragments[historyTabIndex]);
            if(!fragments[currentIndex].isAdded()){
                transaction.add(R.id.rl_frag_container, fragments[currentIndex]);
            }
            transaction.show(fragments[currentIndex]).commit();
            
        }
        iv_tabHosts[historyTabIndex].setSelected(false);
        tv_tabHosts[historyTabIndex].setSelected(false);
        
        iv_tabHosts[currentIndex].setSelected(true);
        tv_tabHosts[currentIndex].setSelected(true);
        historyTabIndex = currentIndex;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            clearData();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(homeFragment != null && currentIndex == MainLocalActivity.INDEX_HOME){
            homeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    public void clearData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, DeviceVO> map = FList.getInstance().map();
                if(map.size() > 0){
                    DevicesManage.getInstance().disconnectDevice(map.keySet().toArray(new String[0]));
                }
                FList.getInstance().clear();
            }
        }).start();
    }
    
}
