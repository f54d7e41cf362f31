/*
 * Lists the devices held in FList for remote playback and opens a playback screen for the tapped
 * one. setUpView creates the adapter over the shared list and loads it, and onHiddenChanged
 * reloads the list each time the fragment is shown again. loadPlaybackInfo rebuilds the list from
 * FList, turns each DeviceVO into a DevListVO with a type and status flags, asks mhandler to
 * toggle the empty-state view, then refreshes the adapter. onItemClick reads those flags to refuse
 * playback or open it.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.Playback3DActivity;
import com.welteren.gcd10000.activity.PlaybackActivity;
import com.welteren.gcd10000.adapter.PlaybackAdapter;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class PlaybackFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	private LinearLayout ll_nothing_playback;
	private ListView lv_playback_device;
	private PlaybackAdapter playbackAdapter;
	/**
	 * PlaybackAdapter shares this list by reference; loadPlaybackInfo clears and refills this same
	 * instance, and onItemClick indexes into it by list position.
	 */
	private List<DevListVO> list = new ArrayList<DevListVO>();
	private Integer start = 0;
	private Integer limit = 10;
	private Context mcontext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_playback, container,false);
	}
	
	@Override
	protected void initView() {
		mcontext = getActivity();
		hideLeftOperate();
		tv_page_title.setText(getString(R.string.remote_playback));
		hideRightOperate();
		
		ll_nothing_playback=(LinearLayout) getView().findViewById(R.id.ll_nothing_playback);
		lv_playback_device = (ListView) getView().findViewById(R.id.lv_playback_device);
		lv_playback_device.setOnItemClickListener(this);
	}
	
	@Override
	protected void setUpView() {
		// The adapter must exist before loadPlaybackInfo is called, because that method does
		// nothing while playbackAdapter is null.
		playbackAdapter = new PlaybackAdapter(getActivity(), list);
		
		loadPlaybackInfo(start, limit);
		lv_playback_device.setAdapter(playbackAdapter);
	}
	
	@Override
	public void onClick(View arg0) {
		
	}
	boolean isRegFilter = false;
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden){
			loadPlaybackInfo(0, Integer.MAX_VALUE);
		}
		super.onHiddenChanged(hidden);
	}

	@SuppressLint("HandlerLeak")
	Handler mhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			ll_nothing_playback.setVisibility(View.GONE);
			if(list.isEmpty()){
				ll_nothing_playback.setVisibility(View.VISIBLE);
			}
		}
	};
	
	public void initTask(String arg1) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// With limit 10 this sets start to 11; the list is not reloaded, only pushed to
				// the adapter again after 2000 ms.
				start = limit + 1;
				playbackAdapter.update(list);
			}
		}, 2000);
	}
	
	@SuppressLint("DefaultLocale")
	public void loadPlaybackInfo(int start, int limit) {
		if(null != playbackAdapter){
			list.clear();
			List<DeviceVO> flist = FList.getInstance().list();

			for(DeviceVO vo: flist) {
				String did = vo.getDid();
				// The type comes from the sixth character (index 5), compared case-insensitively:
				// N or D gives 1, Q gives 3, and anything else or a did shorter than 6 characters
				// gives 0. For example, "abcdeq01" has 'q' at index 5, which uppercases to Q and
				// gives type 3.
				int type = 0;
				if(!Tools.isEmpty(did) && did.length() >= 6
						&& ("N".equals(did.substring(5, 6).toUpperCase()) || "D".equals(did.substring(5, 6).toUpperCase()))) {
					type = 1;
				} else if(!Tools.isEmpty(did) && did.length() >= 6
						&& "Q".equals(did.substring(5, 6).toUpperCase())) {
					type = 3;
				}


				DevListVO dev = new DevListVO();
				// validPwd is true only for a stored value of 1, and onItemClick then shows
				// pwd_error instead of opening playback.
				boolean validPwd = !Tools.isEmpty(vo.getValidPwd()) && (1 == vo.getValidPwd());
				dev.setValidPwd(validPwd);
				dev.setId(vo.getDid());
				dev.setDid(vo.getDid());
				dev.setName(vo.getName());
				dev.setType(type);
				// A missing online value counts as 0; line is set to true whenever isOnline is not
				// 1, and onItemClick treats a true line as offline.
				int isOnline = Tools.isEmpty(vo.getIsOnline()) ? 0 : vo.getIsOnline();
				boolean bool = !(1 == isOnline);
				dev.setLine(bool);
				boolean tooMany = !Tools.isEmpty(vo.isTooMany()) && vo.isTooMany();
				dev.setTooMany(tooMany);
				list.add(dev);

			}

			mhandler.sendEmptyMessage(0);
			playbackAdapter.update(list);			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if(Utils.isFastDoubleClick()) {
			return;
		}

		DevListVO videoVo = list.get(position);

		// The checks run in order: offline, then the pwd flag, then too many clients. Only a
		// device that passes all three is opened, and a non-Wi-Fi connection only adds a traffic
		// warning toast.
		if(videoVo.isLine() ) {
			Toast.makeShort(getActivity(), getString(R.string.device_offline));
		} else if(videoVo.isValidPwd()){
			Toast.makeShort(getActivity(), getString(R.string.pwd_error));
		}else if(videoVo.isTooMany()){
			Toast.makeShort(getActivity(), getString(R.string.too_many_client));			
		} else {
			if(!Utils.isWifi(mcontext)){
				Toast.makeShort(mcontext, getString(R.string.used_fraffic));
			}
			this.operate(videoVo);
		}
	}
	
	private void operate(DevListVO videoVo) {
		String did = videoVo.getId();
		String name = videoVo.getName();
		Intent i= new Intent(mcontext, PlaybackActivity.class);
		// A did that Utils.isChannelType reports as type Q opens Playback3DActivity instead; both
		// screens receive the DID and name extras.
		if(Utils.isChannelType(did, "Q")) {
			i = new Intent(mcontext, Playback3DActivity.class);
		}
		i.putExtra("DID", did);
		i.putExtra("name", name);
		this.getActivity().startActivity(i);
	}
	private AlertDialog dialog;
}
