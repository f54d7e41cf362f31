/*
 * Hosts two tabs, an image fragment and a video fragment, in one container and switches between
 * them by hiding and showing the fragments rather than replacing them. onCreate builds the shared
 * title bar first, then the tab views, then the fragments. onClick swaps the visible fragment and
 * moves the selected styling. currentTabIndex records which tab is shown and indexes the fragment
 * array and both tab-view arrays alike.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.fragment.album.ImageScreenFragment;
import com.welteren.gcd10000.fragment.album.VideoRecodeFragment;
import com.welteren.gcd10000.utils.Utils;

/**
 *类名:AlbumActivity_History
 *功能:剪切照片历史
 */
public class AlbumActivity_History extends BaseActivity implements
		View.OnClickListener {
	private LinearLayout ll_album_image;
	private LinearLayout ll_album_video;
	private TextView[] tv_tabs;
	private TextView[] tv_tabs_line;
	/**
	 * Index into fragments, tv_tabs and tv_tabs_line, where 0 is the image tab and 1 the video
	 * tab; it starts at 0, so a recreated activity shows the image tab again.
	 */
	private int currentTabIndex = 0;
	private ImageScreenFragment imageScreenFragment;
	private VideoRecodeFragment videoRecodeFragment;
	private Fragment[] fragments;
	private FragmentTransaction transaction;
	/**
	 * Target tab of the latest click, kept as a field, so a click from any view other than the two
	 * tab layouts reuses the previous target.
	 */
	private int index;
	/**
	 * Tag the video fragment is added under; it must match the lookup in setUpView so a restored
	 * instance is reused instead of a second copy being added.
	 */
	private static final String TAG_VIDEO_FRAGMENT = "album_video";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		// Must run before initView, which uses the header fields (tv_page_title, left and right
		// buttons) that initTitleView looks up.
		initTitleView();//加载标题框
		initView();//初始化view
		setUpView();//加载fragment
	}
	protected void initView() {
		showLeftOpreate();
		tv_page_title.setText(getString(R.string.album_title));
		// No extra values are passed, so only the right button's background changes.
		modifyRightImage(R.drawable.delete);
		ll_album_image = (LinearLayout) findViewById(R.id.ll_album_image);
		ll_album_video = (LinearLayout) findViewById(R.id.ll_album_video);
		ll_album_image.setOnClickListener(this);
		ll_album_video.setOnClickListener(this);
		tv_tabs = new TextView[2];
		tv_tabs[0] = (TextView)findViewById(R.id.tv_album_image);
		tv_tabs[1] = (TextView)findViewById(R.id.tv_album_video);
		
		tv_tabs_line = new TextView[2];
		tv_tabs_line[0] = (TextView) findViewById(R.id.tv_album_image_line);
		tv_tabs_line[1] = (TextView) findViewById(R.id.tv_album_video_line);
	}

	@SuppressLint("NewApi")
	protected void setUpView() {
		// After recreation the fragment manager brings back fragments added earlier; finding them
		// by tag lets them be reused rather than added a second time.
		Fragment restoredImage = getSupportFragmentManager().findFragmentByTag(getString(R.string.album_cut_photo));
		Fragment restoredVideo = getSupportFragmentManager().findFragmentByTag(TAG_VIDEO_FRAGMENT);
		imageScreenFragment = restoredImage instanceof ImageScreenFragment ? (ImageScreenFragment) restoredImage : new ImageScreenFragment();
		videoRecodeFragment = restoredVideo instanceof VideoRecodeFragment ? (VideoRecodeFragment) restoredVideo : new VideoRecodeFragment();
		fragments = new Fragment[] { imageScreenFragment, videoRecodeFragment };
		transaction = getSupportFragmentManager().beginTransaction();
		if (!imageScreenFragment.isAdded()) {
			transaction.add(R.id.ll_album_frag_container,imageScreenFragment,getString(R.string.album_cut_photo));
		}
		// A restored video fragment would otherwise stay visible over the image fragment, since
		// the tab index always restarts at 0.
		if (videoRecodeFragment.isAdded()) {
			transaction.hide(videoRecodeFragment);
		}
		transaction.show(imageScreenFragment).commit();
		tv_tabs[currentTabIndex].setSelected(true);
		tv_tabs_line[currentTabIndex].setBackground(getResources().getDrawable(R.drawable.title_line));
	}
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
			if(!Utils.isFastDoubleClick()){
			int id = v.getId();
			switch (id){
				case R.id.ll_album_image://图片布局
					index=0;
					break;
				case R.id.ll_album_video://视频布局
					index=1;
					break;
			}
			// Clicking the tab already shown skips the transaction but still refreshes the styling
			// below.
			if ( currentTabIndex != index) {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.hide(fragments[currentTabIndex]);// 隐藏上一个Fragment
				// The video fragment is added on its first visit; later switches only hide and
				// show.
				if (!fragments[index].isAdded()) {
					transaction.add(R.id.ll_album_frag_container, fragments[index],
							index == 1 ? TAG_VIDEO_FRAGMENT : getString(R.string.album_cut_photo));
				}
				transaction.show(fragments[index]).commit();
			}
			// Deselection runs before selection, so when index equals currentTabIndex the same tab
			// still ends up selected.
			tv_tabs[currentTabIndex].setSelected(false);
			tv_tabs_line[currentTabIndex].setBackground(new ColorDrawable(getResources().getColor(R.color.gray_middle)));
			// 把当前tab设为选中状态
			tv_tabs[index].setSelected(true);
			tv_tabs_line[index].setBackground(getResources().getDrawable(R.drawable.title_line));
			currentTabIndex = index;
		}
	}

}
