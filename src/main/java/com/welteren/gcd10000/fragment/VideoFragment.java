/*
 * Shows the FList devices as a tappable list and opens VideoActivity for the chosen one. setUpView
 * and onResume fill the shared list through loadDevInfo, which only appends, so each caller clears
 * the list first to avoid duplicate rows. The adapter is built over that same list instance, so
 * refilling the list and calling update is enough to redraw it.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.VideoActivity;
import com.welteren.gcd10000.adapter.PlaybackAdapter;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView lv_video_device;
	private PlaybackAdapter videoAdapter;
	private List<DevListVO> list = new ArrayList<DevListVO>();
	private Integer start = 0;
	private Integer limit = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video, container, false);
	}

	@Override
	protected void initView() {
		hideLeftOperate();
		tv_page_title.setText(getString(R.string.my_video));
		hideRightOperate();

		lv_video_device = (ListView) getView().findViewById(R.id.lv_video_device);
		lv_video_device.setOnItemClickListener(this);
	}

	@Override
	protected void setUpView() {
		list.clear();

		loadDevInfo(start, limit);
		videoAdapter = new PlaybackAdapter(getActivity(), list);
		lv_video_device.setAdapter(videoAdapter);
	}

	@Override
	public void onClick(View v) {

	}


	@Override
	public void onResume() {
		super.onResume();
		// Skipped until setUpView has created videoAdapter; after that, each resume rebuilds the
		// list from FList and refreshes the adapter.
		if (null != videoAdapter) {
			list.clear();
			loadDevInfo(0, 10);
			videoAdapter.update(list);
		}
	}
	
	public void initTask(String arg1) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// With limit 10, start becomes 11, and the adapter is refreshed with the current
				// list after a 2000 ms delay.
				start = limit+1;
				videoAdapter.update(list);
			}
		}, 2000);
	}

	@SuppressLint("DefaultLocale")
	private void loadDevInfo(int start, int limit) {
		// start and limit are not applied; every FList device is added. substring(5, 6) is only
		// taken when the did is present and at least 6 characters long.
		List<DeviceVO> flist = FList.getInstance().list();
		for(DeviceVO vo: flist) {
			String did = vo.getDid();
			if(did != null && did.length() >= 6 && "N".equals(did.substring(5, 6).toUpperCase())){
				int test = (int) (Math.random()*4);
				did += "_"+test;
			}
			// Each entry stores only the device's did as its id and the device name; no type or
			// status flags are set, unlike the playback list.
			DevListVO videoVO = new DevListVO();
			videoVO.setId(vo.getDid());
			videoVO.setName(vo.getName());
			list.add(videoVO);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if(Utils.isFastDoubleClick()) {
			return;
		}
		// The entry's id, which holds the device did, goes to VideoActivity as the DID extra
		// together with the name.
		DevListVO videoVo = list.get(position);
		String did = videoVo.getId();
		String name = videoVo.getName();
		Intent i = new Intent(getActivity(), VideoActivity.class);
		i.putExtra("DID", did);
		i.putExtra("name", name);
		getActivity().startActivity(i);
	}
}
