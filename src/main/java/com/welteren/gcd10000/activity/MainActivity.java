package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.PageVO;
import com.welteren.gcd10000.entity.PushVO;
import com.welteren.gcd10000.fragment.AlbumFragment;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.fragment.MyFragment;
import com.welteren.gcd10000.fragment.PlaybackFragment;
import com.welteren.gcd10000.utils.Utils;

import java.util.List;

public class MainActivity extends FragmentActivity {
    
    public static final int INDEX_HOME = 0;
    public static final int INDEX_ALBUM = 1;
    public static final int INDEX_PLAYBACK = 2;
    public static final int INDEX_MY = 3;
    
    private int historyTabIndex = 0;   // 记录上一次点击的页面
    public int currentIndex = 0;       // 记录当前点击的页面
  
    private HomeFragment homeFragment; // 首页
    private MyFragment myFragment; // 我的
    private AlbumFragment albumFragment; // 相册
    private PlaybackFragment playbackFragment; // 回看
    
    private ImageView[] iv_tabHosts;
    private TextView[] tv_tabHosts;
    public TextView tv_push_msg;
    
    private Fragment[] fragments;
    
    private SharedPreferences session;
    
    private FragmentTransaction transaction;
    private Context mcontext;
    private volatile boolean isRun = true;
    private int badgeCount = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mcontext = this;
        session = PreferenceManager.getDefaultSharedPreferences(this);
        session.edit().putBoolean("isLocal", false).commit();
        initView();
        initbadge();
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
        
        tv_push_msg = (TextView)findViewById(R.id.tv_push_msg);
        
        initFragment();
    }
    
    private void initbadge(){
    	isRun = true;
    	new Thread(new Runnable(){
			public void run() {
				while (isRun) {
					try {
						
						Thread.sleep(500);
						List<PushVO> lists = DBManager.findBatchPush(mcontext, new PushVO(), new PageVO("time","desc"), 0, 1);
						int count = 0;
						if(!lists.isEmpty()){
							count = Integer.parseInt(lists.get(0).getCount());
						}
						if(badgeCount != count){
							badgeCount = count;
						}
						m_handler.sendEmptyMessage(0);
					
					} catch (Exception e) {
					}
				}
			}
		}).start();
    	
    }
    
    @Override
    protected void onResume() {   
    	super.onResume();
    	if(!isRun){
    		initbadge();
    	}
    }
    
    @SuppressLint("HandlerLeak")
	private Handler m_handler = new Handler() {  
		public void handleMessage(Message msg) {  
			if(tv_push_msg != null){
				tv_push_msg.setText(String.valueOf(badgeCount));
				tv_push_msg.setVisibility(badgeCount==0 ?View.GONE : View.VISIBLE);
			}
			if(myFragment!=null && myFragment.tv_push_msg!=null){ 
				myFragment.tv_push_msg.setText(String.valueOf(badgeCount));
				myFragment.tv_push_msg.setVisibility(badgeCount>0 ? View.VISIBLE : View.GONE);
			}
		}  
	};  
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        isRun = false;
    }
    
    private void initFragment(){
        homeFragment = new HomeFragment();
        albumFragment = new AlbumFragment();
        myFragment = new MyFragment();
        playbackFragment = new PlaybackFragment();
        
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(homeFragment != null && currentIndex == MainActivity.INDEX_HOME){
            homeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    
}
