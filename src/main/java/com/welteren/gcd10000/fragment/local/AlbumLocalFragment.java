/*
 * Screen with two tabs, images and videos, each showing a ListView over one shared DevListVO list
 * built from the devices in FList. Lifecycle order matters: initView finds all views, including
 * the video list through initViewVideo. setUpView then creates both adapters, selects the image
 * tab and fills the list. The current tab, kept in type, decides whether a row click opens
 * AlbumActivity or VideoActivity, passing the row's DID and name.
 */
package com.welteren.gcd10000.fragment.local;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.AlbumActivity;
import com.welteren.gcd10000.activity.VideoActivity;
import com.welteren.gcd10000.adapter.AlbumAdapter;
import com.welteren.gcd10000.adapter.VideoAdapter;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.FList;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class AlbumLocalFragment extends BaseFragment  implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = AlbumLocalFragment.class.getSimpleName();
	/**
	 * Tab codes: stored in type by selectedImage and selectedVideo, and switched on in
	 * onItemClick.
	 */
	private static final int ALBUM_TYPE = 0;
	private static final int VIDEO_TYPE = 1;

	private LinearLayout ll_image, ll_video;
	private TextView tv_image_line, tv_image, tv_video_line, tv_video;
	private SharedPreferences session;
	
	private AlbumAdapter albumAdapter;
	private VideoAdapter videoAdapter;
	
	private int type = 0;
	
	private ListView lv_album_device, lv_video_device;
	/**
	 * One list instance backs both adapters. initDeviceList refills it in place, so clicked row
	 * positions index it directly.
	 */
	private List<DevListVO> list = new ArrayList<DevListVO>();
	
	 /**
	  * Changed only by initTaskVideo, which sets start to limit + 1. With limit 10, start becomes
	  * 11.
	  */
	 private Integer start = 0, limit = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_album, container, false);
	}

	@Override
	protected void initView() {
		hideLeftOperate();
		hideRightOperate();
		ll_image = (LinearLayout) getView().findViewById(R.id.ll_image);
		tv_image = (TextView) getView().findViewById(R.id.tv_image);
		tv_image_line = (TextView) getView().findViewById(R.id.tv_image_line);
		ll_video = (LinearLayout) getView().findViewById(R.id.ll_video);
		tv_video = (TextView) getView().findViewById(R.id.tv_video);
		tv_video_line = (TextView) getView().findViewById(R.id.tv_video_line);
		ll_image.setOnClickListener(this);
		ll_video.setOnClickListener(this);
		session = PreferenceManager.getDefaultSharedPreferences(getActivity());
		lv_album_device = (ListView) getView().findViewById(R.id.lv_album_device);
		lv_album_device.setOnItemClickListener(this);
		
		// This must run here because setUpView attaches an adapter to lv_video_device.
		initViewVideo();   // 视频列表
	}

	@Override
	protected void setUpView() {
		// Both adapters must exist before initDeviceList, which calls update on each.
		albumAdapter = new AlbumAdapter(getActivity(), list);
		lv_album_device.setAdapter(albumAdapter);
		
		videoAdapter = new VideoAdapter(getActivity(), list);
		lv_video_device.setAdapter(videoAdapter);
		
		// The image tab is selected first, so type starts as ALBUM_TYPE and the video list starts
		// hidden.
		selectedImage();
		
		initDeviceList();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ll_image) {		// 选择图片
			selectedImage();
		} else if (id == R.id.ll_video) {		// 选择视频
			selectedVideo();
		}
	}
	
	private void selectedImage() {
		// type is set first so that row clicks route to AlbumActivity while this tab is showing.
		type = ALBUM_TYPE;
		tv_image.setSelected(true);
		tv_video.setSelected(false);
		tv_image_line.setBackgroundColor(getResources().getColor(R.color.tab_red));
		tv_video_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
		
		tv_page_title.setText(getString(R.string.album_title));
		lv_album_device.setVisibility(View.VISIBLE);
		lv_video_device.setVisibility(View.GONE);
	}
	
	private void selectedVideo() {
		type = VIDEO_TYPE;
		tv_image.setSelected(false);
		tv_video.setSelected(true);
		tv_image_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
		tv_video_line.setBackgroundColor(getResources().getColor(R.color.tab_red));
		
		tv_page_title.setText(getString(R.string.my_video));
		lv_album_device.setVisibility(View.GONE);
		lv_video_device.setVisibility(View.VISIBLE);
	}
	
	@SuppressLint("DefaultLocale")
	public void initDeviceList() {
		// The list is cleared first, so repeated calls rebuild it instead of appending duplicates.
		list.clear();
		List<DeviceVO> devices = FList.getInstance().list();
		
		for (DeviceVO vo : devices) {
			String did = vo.getDid();
			
			// a DID whose sixth character is "N" marks a multi-channel device
			int type = 0;
			// substring(5, 6) requires a DID of at least six characters. Example: "ABCDEn1234" has
			// 'n' sixth, which uppercases to "N" and gives type 1. This method only ever produces
			// types 0 and 1.
			if (!Tools.isEmpty(did) && did.substring(5, 6).toUpperCase().equals("N")) {
				type = 1;
			}
			DevListVO dev = new DevListVO();
			// id and did both hold the device DID; onItemClick reads the id.
			dev.setId(vo.getDid());
			dev.setDid(vo.getDid());
			dev.setName(vo.getName());
			dev.setType(type);
			list.add(dev);
		}
		albumAdapter.update(list);
		videoAdapter.update(list);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		switch (type) {
		case ALBUM_TYPE:
			// arg2 is the clicked row position. It matches the list index because both adapters
			// show the list in order.
			DevListVO vo =  list.get(arg2);
			String id = vo.getId();
			String name = vo.getName();
			Intent intent = new Intent(getActivity(), AlbumActivity.class);
			intent.putExtra("DID", id);
			intent.putExtra("name", name);
			getActivity().startActivity(intent);
			break;
			
		case VIDEO_TYPE:
			
			// The video tab passes the same extras as the album tab; only the target activity
			// differs.
			DevListVO dev = list.get(arg2);
			String vid = dev.getId();
			String vname = dev.getName();
			Intent vintent = new Intent(getActivity(), VideoActivity.class);
			vintent.putExtra("DID", vid);
			vintent.putExtra("name", vname);
			getActivity().startActivity(vintent);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * 初始化视频布局
	 */
	protected void initViewVideo() {
		lv_video_device = (ListView) getView().findViewById(R.id.lv_video_device);
		lv_video_device.setOnItemClickListener(this);
	}
	
	/**
	 * 初始化视频任务
	 */
	public void initTaskVideo(String targetUrl) {
		
		 // The no-argument Handler posts to the Looper of the calling thread, which must have one.
		 // After 2000 ms it advances start and redraws the video list with the current entries.
		 new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				start = limit + 1;
				videoAdapter.update(list);
			}
		 }, 2000);
	}

}
