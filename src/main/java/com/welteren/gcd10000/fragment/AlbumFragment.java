/*
 * Shows a list of devices that have stored picture or video files, with two tabs choosing the file
 * type. Selecting a tab, showing the fragment or resuming it while visible leads to
 * initDeviceList. It reads devices from FList, looks up their file records in DBManager, deletes
 * records whose file is gone, builds one DevListVO per device, sorts by date and hands the list to
 * the adapter. Tapping a row opens AlbumActivity or VideoActivity for that device, chosen by the
 * current tab in type.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.AlbumActivity;
import com.welteren.gcd10000.activity.VideoActivity;
import com.welteren.gcd10000.adapter.AlbumAdapter;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.DateConvertUtils;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlbumFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener{
	private static final String TAG = AlbumFragment.class.getSimpleName();
	/**
	 * Tab values for type; type is also passed to FileVO as the kind of file to query.
	 */
	private static final int ALBUM_TYPE = 0;
	private static final int VIDEO_TYPE = 1;
	private int type = ALBUM_TYPE; // 目前选中的tab页
	private LinearLayout ll_nothing_album;
	// 图片和视频
	private TextView tv_list_explain, tv_image, tv_video, tv_image_line, tv_video_line;
	private ImageView iv_list_explain;
	private LinearLayout ll_image, ll_video;
	private ListView lv_album_device;
	/**
	 * The same list instance is given to AlbumAdapter and refilled in place by initDeviceList, so
	 * onItemClick positions index into what the adapter shows.
	 */
	private List<DevListVO> list = new ArrayList<DevListVO>();
	private AlbumAdapter albumAdapter;
	private Integer start = 0;
	private Integer limit = 10;
	private ProgressDialog pd;
	/**
	 * True while the loading dialog from initDeviceList is showing, so pd is dismissed only once.
	 */
	private boolean progressShow = false;
	/**
	 * onResume reloads only while this is false.
	 */
	private boolean isHidden = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_album, container, false);
	}

	@Override
	protected void initView() {
		hideLeftOperate();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.album));

		ll_nothing_album = (LinearLayout) getView().findViewById(R.id.ll_nothing_album);
		tv_list_explain = (TextView) getView().findViewById(R.id.tv_list_explain);
		iv_list_explain = (ImageView) getView().findViewById(R.id.iv_list_explain);
		//图片
		ll_image = (LinearLayout) getView().findViewById(R.id.ll_image);
		tv_image = (TextView) getView().findViewById(R.id.tv_image);
		tv_image_line = (TextView) getView().findViewById(R.id.tv_image_line);
		//视频
		ll_video = (LinearLayout) getView().findViewById(R.id.ll_video);
		tv_video = (TextView) getView().findViewById(R.id.tv_video);
		tv_video_line = (TextView) getView().findViewById(R.id.tv_video_line);

		ll_image.setOnClickListener(this);
		ll_video.setOnClickListener(this);

		lv_album_device = (ListView) getView().findViewById(R.id.lv_album_device);
		lv_album_device.setOnItemClickListener(this);

		Log.i(TAG, "initView");
	}

	@Override
	public void onClick(View v) {
		// Rapid repeated taps are filtered out by Utils.isFastDoubleClick.
		if (!Utils.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.ll_image: {
					selectedImage();
					initDeviceList();
				}
				break;
				case R.id.ll_video: {
					selectedVideo();
					initDeviceList();
				}
				break;
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		isHidden = hidden;
		// Becoming visible reloads the device list.
		if (!hidden) loadDevInfo(0, 0x7fffffff);
		super.onHiddenChanged(hidden);
	}

	/**
	 * Only switches the tab state and look; it does not load data, so onClick follows it with
	 * initDeviceList.
	 */
	private void selectedImage(){
		type = ALBUM_TYPE;
		tv_image.setSelected(true);
		tv_video.setSelected(false);
		tv_image_line.setBackgroundColor(getResources().getColor(R.color.title_color));
		tv_video_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
		iv_list_explain.setImageDrawable(getResources().getDrawable(R.drawable.album_explain));
		tv_list_explain.setText(getString(R.string.device_album_explain));
	}
	private void selectedVideo(){
		type = VIDEO_TYPE;
		tv_image.setSelected(false);
		tv_video.setSelected(true);
		tv_image_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
		tv_video_line.setBackgroundColor(getResources().getColor(R.color.title_color));
		iv_list_explain.setImageDrawable(getResources().getDrawable(R.drawable.playback_explain));
		tv_list_explain.setText(getString(R.string.device_video_explain));
	}

	@Override
	protected void setUpView() {
		isHidden = false;
		albumAdapter = new AlbumAdapter(getActivity(), list);
		lv_album_device.setAdapter(albumAdapter);

		selectedImage();
	}

	@SuppressLint("DefaultLocale")
	public void initDeviceList() {
		progressShow = true;
		pd = Utils.loading(getActivity(), getString(R.string.data_loading));
		list.clear();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				List<DeviceVO> devices = FList.getInstance().list();
				List<FileVO> lists = new ArrayList<FileVO>();
				Map<String, String> nameMap = new HashMap<String, String>();
				for (DeviceVO vo : devices) {
					nameMap.put(vo.getDid(), vo.getName());
					// One query key per device, carrying the current tab's type.
					lists.add(new FileVO(vo.getDid(), type));
				}

				// 设备文件信息
				List<FileVO> infos = DBManager.findBatchFileInfo(getActivity(), lists, 0, Integer.MAX_VALUE);
				// With no records, the dialog is dismissed, the empty view shown, and the already
				// cleared list pushed to the adapter.
				if (null == infos || infos.isEmpty()) {
					if (progressShow) {
						progressShow = false;
						pd.dismiss();
					}
					if (null != ll_nothing_album) {
						ll_nothing_album.setVisibility(View.VISIBLE);
					}
					if (null != albumAdapter) albumAdapter.update(list);
					return;
				}

				// Keyed by did, so a device with several records appears once, holding the last of
				// its records in infos.
				Map<String, FileVO> fileMap = new HashMap<String, FileVO>();
				for (FileVO vo : infos) {
					String path = vo.getPath();
					File file = new File(path);
					// A record is kept only when its path exists and is a regular file; otherwise
					// its database entry is deleted by path.
					if (file.exists() && (!file.exists() || file.isFile())) {
						fileMap.put(vo.getDid(), vo);
					} else {
						FileVO fvo = new FileVO();
						fvo.setPath(path);
						DBManager.deleteFileInfo(getActivity(), fvo);
					}
				}

				Set<Map.Entry<String, FileVO>> entrySet = fileMap.entrySet();
				for (Map.Entry<String, FileVO> entry : entrySet) {
					FileVO vo = entry.getValue();
					String date = vo.getDate();
					// A missing date falls back to the current time, so that device sorts as
					// today.
					if (Tools.isEmpty(date)) date = DateConvertUtils.convertDate(new Date(), "yyyy-MM-dd HH:mm:ss");
					String did = vo.getDid();
					// This local type shadows the tab field and holds the device kind: 1 when
					// isChannelType matches "N", 3 for "Q", else 0.
					int type = 0;
					if (Utils.isChannelType(did, "N")) {
						type = 1;
					} else if (Utils.isChannelType(did, "Q")) {
						type = 3;
					}
					DevListVO dev = new DevListVO();
					dev.setId(vo.getDid());
					dev.setDid(vo.getDid());
					dev.setName(nameMap.get(vo.getDid()));
					dev.setLastTime(date);
					dev.setType(type);
					list.add(dev);
				}

				// 设备图片列表按照时间排序
				Collections.sort(list, new Comparator<DevListVO>() {
					public int compare(DevListVO lhs, DevListVO rhs) {
						if (!Tools.isEmpty(lhs.getLastTime()) && !Tools.isEmpty(rhs.getLastTime())) {
							Date one = DateConvertUtils.convertStrByDate(lhs.getLastTime(), "yyyy-MM-dd");
							Date two = DateConvertUtils.convertStrByDate(rhs.getLastTime(), "yyyy-MM-dd");
							if (one.getTime() > two.getTime()) return -1;
							if (one.getTime() < two.getTime()) return 1;
						}
						return 0;
					}
				});

				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				// The empty view is hidden, then shown again if no device had a valid file.
				if (null != ll_nothing_album) {
					ll_nothing_album.setVisibility(View.GONE);
					if (list.isEmpty()) ll_nothing_album.setVisibility(View.VISIBLE);
				}

				if (null != albumAdapter) albumAdapter.update(list);
			}
		});
	}

	/**
	 * After 2 seconds, reloads the device list through loadDevInfo.
	 */
	public void initTask(final String text) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				start = limit + 1;
				loadDevInfo(start, limit);
			}
		}, 2 * 1000);
	}

	@SuppressLint("DefaultLocale")
	public void loadDevInfo(int start, int limit) {
		initDeviceList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		if (!Utils.isFastDoubleClick()) {
			// The current tab chooses the activity; both pass the device id as "DID" and its name
			// as "name".
			switch (type) {
				case ALBUM_TYPE: {
					DevListVO vo = list.get(position);
					String id = vo.getId();
					String name = vo.getName();
					Intent intent = new Intent(getActivity(), AlbumActivity.class);
					intent.putExtra("DID", id);
					intent.putExtra("name", name);
					getActivity().startActivity(intent);
				}
				break;
				case VIDEO_TYPE: {
					DevListVO dev = list.get(position);
					String vid = dev.getId();
					String vname = dev.getName();
					Intent vintent = new Intent(getActivity(), VideoActivity.class);
					vintent.putExtra("DID", vid);
					vintent.putExtra("name", vname);
					getActivity().startActivity(vintent);
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only once setUpView has created the adapter and while the fragment is visible.
		if (null != albumAdapter && !isHidden) loadDevInfo(0, 10);
	}

}
