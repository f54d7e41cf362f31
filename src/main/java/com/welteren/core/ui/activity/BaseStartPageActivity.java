/*
 * Start page that shows either a three-page welcome pager or a single image, then opens the main
 * page after a delay. A default SharedPreferences flag chooses the branch: missing or true means
 * first launch (pager, 3000 ms), otherwise the image (1000 ms). startMainActivity, doClick and the
 * four picture getters do nothing or return -1 here, so subclasses supply the next screen and the
 * images. A return of -1 keeps the background set in the layout. onDestroy drops the pending
 * delayed call, so no navigation happens after the activity is gone.
 */
package com.welteren.core.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welteren.core.ui.R;

import java.util.ArrayList;

// 欢迎页面
public class BaseStartPageActivity extends Activity
{
	/**
	 * Protected so subclasses can read or write the same default preferences.
	 */
	protected SharedPreferences session;
	private Context mContext;
	/**
	 * Created with the activity on the main thread, so the delayed Runnable runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * A missing key reads as true, so a fresh install counts as the first start.
	 */
	public static final String IS_FIRST_START = "is_first_start";
	
	private RelativeLayout rl_first_install;
	private RelativeLayout rl_sencond_show;
	
	private ViewPager vp_welecome;
	private ImageView iv_welecome;
	private ArrayList<View> listWelcomeView;
	private MyPagerAdapter adapterWelcome;
	private ImageView iv_point1;
	private ImageView iv_point2;
	private ImageView iv_point3;
	
	private ImageView welcome_pic1;
	private ImageView welcome_pic2;
	private ImageView welcome_pic3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start_page);
		
		// 初始化启动页的一些基本设置
		mContext = this;
		session = PreferenceManager.getDefaultSharedPreferences(this);
		// Must run before the branch below, because that branch uses the two layout fields that
		// initView looks up.
		initView();
		
		int iSleepTime = 1000;
		// 首次启动
		if ( session.getBoolean(IS_FIRST_START, true) )
		{
			// 记录已经不是第一次启动, 下次启动将走第二次显示应用logo流程
			session.edit().putBoolean(IS_FIRST_START, false).commit();
			rl_sencond_show.setVisibility(View.GONE);
			rl_first_install.setVisibility(View.VISIBLE);
			// The first launch waits longer, giving time to look at or swipe the welcome pages
			// before startMainActivity runs.
			iSleepTime = 3000;
		}
		// 第二次启动
		else
		{
			rl_sencond_show.setVisibility(View.VISIBLE);
			rl_first_install.setVisibility(View.GONE);
			iSleepTime = 1000;
		}
		
		// 延时后自动进入 应用主页面
        mHandler.postDelayed( new Runnable()
        {
            @Override
			public void run()
            {
            	startMainActivity();
            }
        }, iSleepTime );
	}
	
	@Override
	protected void onDestroy()
	{
		// A null token removes every pending callback, including the delayed startMainActivity
		// Runnable.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * 加载欢迎页用到的View
	 */
	@SuppressLint("InflateParams")
	private void initView()
	{
		rl_first_install = (RelativeLayout) findViewById(R.id.rl_first_install);
		rl_sencond_show = (RelativeLayout) findViewById(R.id.rl_sencond_show);
		
		vp_welecome = (ViewPager)findViewById(R.id.vp_welecome);
		iv_welecome = (ImageView)findViewById(R.id.iv_welecome);
		
		// Inflated with no parent; the pager attaches each page later in instantiateItem.
		View page1View = getLayoutInflater().inflate(R.layout.layout_welcome_page1, null);
		View page2View = getLayoutInflater().inflate(R.layout.layout_welcome_page2, null);
		View page3View = getLayoutInflater().inflate(R.layout.layout_clicktouse, null);
		
		welcome_pic1 = (ImageView)page1View.findViewById(R.id.welcome_pic1);
		welcome_pic2 = (ImageView)page2View.findViewById(R.id.welcome_pic2);
		welcome_pic3 = (ImageView)page3View.findViewById(R.id.welcome_pic3);
		
		// -1 means keep the background from layout_welcome_page1; any other value is used as a
		// drawable resource id.
		int iResid = getWelecomPicFirst1();
		if (-1 != iResid) {
			welcome_pic1.setBackgroundResource(iResid);
		}
		
		iResid = getWelecomPicFirst2();
		if (-1 != iResid) {
			welcome_pic2.setBackgroundResource(iResid);
		}
		
		iResid = getWelecomPicFirst3();
		if (-1 != iResid) {
			welcome_pic3.setBackgroundResource(iResid);
		}
		
		iResid = getWelecomPicSecond();
		if (-1 != iResid) {
			iv_welecome.setBackgroundResource(iResid);
		}
		
		// Three indicator dots; point_pic2 marks the current page and point_pic1 the others.
		iv_point1 = (ImageView)findViewById(R.id.iv_point1);
		iv_point2 = (ImageView)findViewById(R.id.iv_point2);
		iv_point3 = (ImageView)findViewById(R.id.iv_point3);
		
		listWelcomeView = new ArrayList<View>();
		
		listWelcomeView.add(page1View);
		listWelcomeView.add(page2View);
		listWelcomeView.add(page3View);
		
		adapterWelcome = new MyPagerAdapter(listWelcomeView, this);
		vp_welecome.setAdapter( adapterWelcome );
		
		vp_welecome.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int arg0)
			{
				// Only pages 0 to 2 exist, so any other index leaves the dots as they are.
				switch (arg0)
				{
					case 0:
					{
						iv_point1.setImageResource(R.drawable.point_pic2);
						iv_point2.setImageResource(R.drawable.point_pic1);
						iv_point3.setImageResource(R.drawable.point_pic1);
						break;
					}
					
					case 1:
					{
						iv_point1.setImageResource(R.drawable.point_pic1);
						iv_point2.setImageResource(R.drawable.point_pic2);
						iv_point3.setImageResource(R.drawable.point_pic1);
						break;
					}
					
					case 2:
					{
						iv_point1.setImageResource(R.drawable.point_pic1);
						iv_point2.setImageResource(R.drawable.point_pic1);
						iv_point3.setImageResource(R.drawable.point_pic2);
						break;
					}
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{}
			
			@Override
			public void onPageScrollStateChanged(int arg0)
			{}
		});
	}
	
	/**
	 * 跳到主页面
	 */
	public void startMainActivity() {}
	
	/**
	 * 获取第一次打开APP显示的第一幅图图片
	 * <br>如果返回值为 -1, 那么就不覆盖原来的背景图片
	 */
	public int getWelecomPicFirst1() {
		// The default keeps the layout's own picture; override to return a drawable id.
		return -1;
	}
	
	/**
	 * 获取第一次打开APP显示的第二幅图图片
	 * <br>如果返回值为 -1, 那么就不覆盖原来的背景图片
	 */
	public int getWelecomPicFirst2() {
		return -1;
	}
	
	/**
	 * 获取第一次打开APP显示的第三幅图图片
	 * <br>如果返回值为 -1, 那么就不覆盖原来的背景图片
	 */
	public int getWelecomPicFirst3() {
		return -1;
	}
	
	/**
	 * 获取第二次打开APP显示的图片
	 * <br>如果返回值为 -1, 那么就不覆盖原来的背景图片
	 */
	public int getWelecomPicSecond() {
		return -1;
	}
	
	/**
	 * 按钮点击回调, 由子类实现
	 */
	public void doClick(View view)
	{
	}
	
	/**
	 * Serves a fixed list of prebuilt views; each page's key object is the view itself.
	 */
	public class MyPagerAdapter extends PagerAdapter
	{
		ArrayList<View> viewList;
		Activity activity;
		
		public MyPagerAdapter(ArrayList<View> list, Activity act)
		{
			viewList = list;
			activity = act;
		}
		
		@Override
		public void finishUpdate(View arg0)
		{}
		
		public void updatePager(ArrayList<View> list)
		{
			this.viewList = list;
			// Replaces the list and tells the pager to refresh its count.
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return viewList.size();
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			// Matches because instantiateItem returns the view itself as the key.
			return arg0 == arg1;
		}
		
		@Override
		public void destroyItem(View container, int arg1, Object arg2)
		{
			((ViewPager) container).removeView(viewList.get(arg1));
		}
		
		@Override
		public Object instantiateItem(View container, int arg1)
		{
			View view = viewList.get(arg1);
			((ViewPager) container).addView(view);
			// Returns the same view that was added, which isViewFromObject then compares by
			// identity.
			return viewList.get(arg1);
		}
		
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{}
		
		@Override
		public Parcelable saveState()
		{
			// No pager state is saved, so restoreState has nothing to restore.
			return null;
		}
		
		@Override
		public void startUpdate(View arg0)
		{}
	}
}
