/*
 * Shows a two-tab screen that lists devices for photo albums and for video playback. initView
 * binds the views, then setUpView builds both adapters over one shared list and starts
 * GroupDeviceTask, and onResume starts the task again. Each task result clears the list, refills
 * it with the devices held by FList, appends the groups returned by the server and refreshes both
 * adapters. The type field is switched by the two tab handlers and decides whether a tapped row
 * opens AlbumActivity or VideoActivity, passing that entry's id and name.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.AlbumActivity;
import com.welteren.gcd10000.activity.VideoActivity;
import com.welteren.gcd10000.adapter.AlbumAdapter;
import com.welteren.gcd10000.adapter.PlaybackAdapter;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumFragment_bak extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private final static String TAG = AlbumFragment_bak.class.getSimpleName();

	private SharedPreferences session;

	private ListView lv_album_device;
	private ListView lv_video_device;
	private TextView tv_image;
	private TextView tv_image_line;
	private TextView tv_video;
	private TextView tv_video_line;
	private LinearLayout ll_image;
	private LinearLayout ll_video;
	
	private ProgressDialog pd;
	/**
	 * Values of type: ALBUM_TYPE sends row taps to AlbumActivity, VIDEO_TYPE sends them to
	 * VideoActivity.
	 */
	private final static int ALBUM_TYPE = 0x00;
	private final static int VIDEO_TYPE = 0x01;
	private int type = ALBUM_TYPE;
	/**
	 * Both adapters share this backing list, so a row position points to the same entry whichever
	 * tab is visible; every task result rebuilds it.
	 */
	private List<DevListVO> list = new ArrayList<DevListVO>();
	private Integer start = 0;
	private Integer limit = 10;
	/**
	 * When true, the task result dismisses pd; initView sets it just before it creates the dialog.
	 */
	private boolean progressShow = false;
	private AlbumAdapter albumAdapter;
	private PlaybackAdapter videoAdapter;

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
		this.progressShow = true;
		pd = Utils.loading(getActivity(), getString(R.string.data_loading));
		// lv_video_device has to be bound here because selectedImage changes its visibility on the
		// next line.
		initViewVideo();
		selectedImage();
	}
	
	/**
	 * 相册和视频点击事件
	 */
	@Override
	public void onClick(View v) {
		// Taps that Utils.isFastDoubleClick judges too quick are dropped.
		if (!Utils.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.ll_image:
					selectedImage();
					break;
				case R.id.ll_video:
					selectedVideo();
					break;
			}
		}
	}
	/**
	 * 选择相册
	 */
	private void selectedImage(){
		// Gives the image tab the red underline and grays the video one, sets the album title and
		// shows only the album list; selectedVideo does the mirror image of this.
		type = ALBUM_TYPE;
		tv_image.setSelected(true);
		tv_video.setSelected(false);
		tv_image_line.setBackgroundColor(getResources().getColor(R.color.tab_red));
		tv_video_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
		tv_page_title.setText(getString(R.string.album_title));
		lv_album_device.setVisibility(View.VISIBLE);
		lv_video_device.setVisibility(View.GONE);
	}

	/**
	 * 选择视频
	 */
	private void selectedVideo(){
		type = VIDEO_TYPE;
		tv_image.setSelected(false);
		tv_video.setSelected(true);
		tv_image_line.setBackgroundColor(getResources().getColor(R.color.gray_middle));
		tv_video_line.setBackgroundColor(getResources().getColor(R.color.tab_red));
		tv_page_title.setText(getString(R.string.my_video));
		lv_album_device.setVisibility(View.GONE);
		lv_video_device.setVisibility(View.VISIBLE);
	}
	@Override
	protected void setUpView() {
		// Both adapters get the same list instance, which GroupDeviceTask refills.
		albumAdapter = new AlbumAdapter(getActivity(), list);
		lv_album_device.setAdapter(albumAdapter);

		videoAdapter = new PlaybackAdapter(getActivity(), list);
		lv_video_device.setAdapter(videoAdapter);

		loadDevInfo(this.start,this.limit);

		// Selecting the image tab again means the screen opens on albums once setup ends.
		selectedImage();
	}

	/**
	 * Appends one entry for each device held by FList, using its did for both id and did; type is
	 * 1 when the sixth character of the did (index 5) is N in either case, otherwise 0, so a
	 * non-empty did needs at least six characters.
	 */
	@SuppressLint("DefaultLocale") 
	private void initDeviceList() {
		List<DeviceVO> devices = FList.getInstance().list();
		for (DeviceVO vo : devices) {
			String did = vo.getDid();
			int type = 0;
			if(!Tools.isEmpty(did)){
				String sub = did.substring(5,6);
				if(sub.toUpperCase().equals("N")){
					type = 1;
				}
			}
			DevListVO dev = new DevListVO();
			dev.setId(vo.getDid());
			dev.setDid(vo.getDid());
			dev.setName(vo.getName());
			dev.setType(type);
			list.add(dev);
		}
	}

	public void initTask(final String text) {
		// 延迟
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Two seconds after the call, start moves to limit + 1, which is 11 with the
				// default limit of 10.
				AlbumFragment_bak.this.start = limit + 1;
				loadDevInfo(start,limit);
			}
		}, 2000);
	}

	@SuppressLint("DefaultLocale") 
	public void loadDevInfo(final int start, final int limit) {
		// Each call runs a fresh GroupDeviceTask, because an AsyncTask instance can execute only
		// once.
		new GroupDeviceTask().execute();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!Utils.isFastDoubleClick()) {
			// type follows the visible tab, so the same position opens either the album or the
			// video screen for the same entry.
			switch (type) {
				case ALBUM_TYPE:
					DevListVO vo = list.get(position);
					String id1 = vo.getId();
					String name = vo.getName();
					Intent intent = new Intent(getActivity(), AlbumActivity.class);
					intent.putExtra("DID", id1);
					intent.putExtra("name", name);
					getActivity().startActivity(intent);
					break;
				case VIDEO_TYPE:
					DevListVO dev = list.get(position);
					String vid = dev.getId();
					String vname = dev.getName();
					Intent vintent = new Intent(getActivity(), VideoActivity.class);
					vintent.putExtra("DID", vid);
					vintent.putExtra("name", vname);
					getActivity().startActivity(vintent);
					break;
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Skips the reload while setUpView has not yet created the adapters.
		if (albumAdapter != null) {
			loadDevInfo(0, 10);
		}
	}

	protected void initViewVideo() {
		lv_video_device = (ListView) getView().findViewById(R.id.lv_video_device);
		lv_video_device.setOnItemClickListener(this);
	}

	public void initTaskVideo(final String text){
		// 延迟
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AlbumFragment_bak.this.start = limit + 1;

				// After the two-second delay, refreshes the video list with whatever list holds at
				// that moment; start changes here the same way as in initTask.
				videoAdapter.update(AlbumFragment_bak.this.list);
			}
		}, 2000);
	}

	class GroupDeviceTask extends AsyncTask {

		public GroupDeviceTask(){

		}

		@Override
		protected Object doInBackground(Object...params) {
			StringBuffer url = new StringBuffer();
			url.append("http://erp.service.example:8080/p6s/api/mgr/group/findGroup");
			JSONObject json = new JSONObject();
			try {
				// An account that was never stored becomes an empty string; JSON errors are only
				// logged, so the request still goes out with whatever fields were added.
				String account = session.getString("account","");
				json.accumulate("account", account);
				json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			} catch (Exception e) {
				Log.e(TAG, e.toString(),e);
			}
			// The response text, which may be null, is passed to onPostExecute on the main thread.
			String requestPost = HttpOperate.requestGet(url.toString(), json.toString());
			return requestPost;
		}

		@Override
		protected void onPostExecute(Object object){
			if(progressShow){
				pd.dismiss();
			}
			// The list is cleared and refilled with FList devices before the response is checked,
			// so it holds the local devices even when the response is null or rejected.
			list.clear();
			initDeviceList();
			if(object == null){
				Toast.makeShort(getActivity(), getString(R.string.server_data_exception));
			}else{
				try {
					JSONObject json = new JSONObject(object.toString());
					String code = json.getString("code");
					// Only a code of "0" is accepted; data holds groups, and each group has a
					// name, an id and a devices array whose entries carry gid, alias, channel and
					// did.
					if("0".equals(code)){
						JSONArray array = json.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							DevListVO dev = new DevListVO();
							JSONObject grp = array.getJSONObject(i);
							String name = grp.getString("name");
							int id = grp.getInt("id");

							List<DevListVO> gdlist = new ArrayList<DevListVO>();
							JSONArray jdevices = grp.getJSONArray("devices");
							for (int j = 0; j < jdevices.length(); j++) {
								DevListVO listVO = new DevListVO();
								JSONObject obj = jdevices.getJSONObject(j);
									int gid = obj.getInt("gid");//所属群 ID
									String alias = obj.getString("alias");//设备别名
									String channel = obj.getString("channel");//设备通道号
									String did = obj.getString("did");//设备唯一 ID

									listVO.setName(alias);
									listVO.setDid(did);
									listVO.setChannel(channel);
									listVO.setId(String.valueOf(gid));
									gdlist.add(listVO);
							}
							dev.setName(name);
							dev.setId(String.valueOf(id));
							dev.setDid(String.valueOf(id));
							dev.setList(gdlist);
							// Groups get type 2, next to 0 and 1 for FList devices; the group id
							// fills both id and did, and each member keeps its gid as its id.
							dev.setType(2);
							list.add(dev);
						}
						// The adapters refresh only after every group has parsed; a missing key
						// throws into the catch below, which leaves the groups added so far in
						// list but does not refresh the adapters.
						albumAdapter.update(list);
						videoAdapter.update(list);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString(),e);
				}
			}
		}
	}

}
