/*
 * Shows extra controls for the channel selected in the host DeviceMoreActivity: picture quality,
 * snapshot, recording, an audio toggle and a switch to remote playback. Once the host exists, it
 * binds the views, registers a receiver for quality and audio result broadcasts, reads the device
 * id and login from its arguments, builds the quality popup and asks the device for the current
 * quality. Requests go out through the DevicesManage singleton, and answers come back as
 * broadcasts. Those answers update the host's quality array and this fragment's icon, label and
 * popup. The fragment reads and writes the host's channelCurSelected, quality, isOpenVideo and
 * openStreamMap.
 */
package com.welteren.gcd10000.fragment.device.more;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceMoreActivity;
import com.welteren.gcd10000.activity.PlaybackActivity;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.PopupMenuVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.PopupMenuOperate;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ShowToast")
public class DeviceOperateMoreFragment extends Fragment implements View.OnClickListener{
	/**
	 * Device id and login come from the fragment arguments in setUpView and are passed on
	 * unchanged to PlaybackActivity.
	 */
	private String DID;
	private String strName;
	private String strUsername;
	private String strPassword;
	
	private ImageView iv_image_quality;
	private ImageView iv_cut_photo;
	private ImageView iv_album_video;
	private LinearLayout ll_remote_playback;
	private TextView tv_image_quality;
	
	private DeviceMoreActivity activity;
	/**
	 * Recording starts and the playback polling loop share this timestamp, and both use a 5000 ms
	 * gap.
	 */
	private long timeLastOperate;
	
	/**
	 * These codes are stored in activity.quality, sent to the device as strings and used as popup
	 * item tags.
	 */
	private final static int QUALITY_SD = 1;// 标清
	private final static int QUALITY_HD = 6;// 高清
	private final static int QUALITY_LD = 5;// 低清

	/**
	 * This flag makes onDestroy unregister the receiver only if it was registered, and only once.
	 */
	private boolean isRegFilter = false;
	
	ProgressDialog loading;
	@SuppressLint("HandlerLeak")
	Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (loading != null) {
				loading.dismiss();
			}
			switch (msg.what) {
			case 1:
				Intent intent = new Intent(getActivity(), PlaybackActivity.class);
				intent.putExtra("DID", DID);
				intent.putExtra("name", strName);
				intent.putExtra("username", strUsername);
				intent.putExtra("password", strPassword);
				intent.putExtra("isFromTime", true);
				startActivity(intent);
				activity.finish();
				break;
			default:
				break;
			}
		}
	};
	//音频
	private boolean isOpenAudio = true;
	public PopupMenuOperate popupMenuOperate;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device_operate_more, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a DeviceMoreActivity, or this cast throws.
		activity = (DeviceMoreActivity) getActivity();
		initView();
		setUpView();
	}
	
	protected void initView() {
		iv_cut_photo = (ImageView) getView().findViewById(R.id.iv_cut_photo);
		iv_album_video = (ImageView) getView().findViewById(R.id.iv_album_video);
		iv_image_quality = (ImageView) getView().findViewById(R.id.iv_image_quality);
		tv_image_quality = (TextView) getView().findViewById(R.id.tv_image_quality);
		ll_remote_playback = (LinearLayout) getView().findViewById(R.id.ll_remote_playback);
		
		iv_image_quality.setOnClickListener(this);
		iv_cut_photo.setOnClickListener(this);
		iv_album_video.setOnClickListener(this);
		ll_remote_playback.setOnClickListener(this);
	}

	private void setUpView() {
		regFilter();
		// Arguments must be set before this runs, or getArguments() returns null and the calls
		// here throw.
		DID = getArguments().getString("DID");
		strName = getArguments().getString("name");
		strUsername = getArguments().getString("username");
		strPassword = getArguments().getString("password");
		initQualityDefault();
	}

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		// Every action needs an open stream on the selected channel, and that channel needs an
		// entry in openStreamMap, because a null Boolean cannot be unboxed.
		if (activity.openStreamMap != null && activity.openStreamMap.size() > 0 && activity.openStreamMap.get(activity.channelCurSelected)) {
			int id = v.getId();
			if (id == R.id.iv_image_quality) {
				// Quality cannot be changed while the channel is recording.
				if (activity.isOpenVideo[activity.channelCurSelected]) {
					Toast.makeShort(activity, getString(R.string.videoing_no_quality));
				} else {
					popupMenuOperate.showLocation(iv_image_quality);
				}
			} else if (id == R.id.iv_monitor) {
				audioOperate();
			} else if (id == R.id.iv_cut_photo) {
				activity.cutPhoto();
			} else if (id == R.id.iv_album_video) {
				if (!activity.isOpenVideo[activity.channelCurSelected]) {
					//间隔5秒以上才能做一次操作
					if(System.currentTimeMillis() - timeLastOperate >= 5000L){
						timeLastOperate = System.currentTimeMillis();
						activity.startVideoImage();
					}
				} else {
					activity.stopVideoImage();
				}
			} else if (id == R.id.ll_remote_playback) {
				//回放时需要先将正在播放的视频关闭
				loading = Utils.loading(getActivity(), getString(R.string.loading_wait));
				// Closing streams and waiting on them happens off the UI thread, so the loading
				// dialog stays responsive.
				new Thread(new Runnable() {
					@Override
					public void run() {
						activity.closeAllStream();
						boolean flag;
						boolean isRun = true;
						try{
							//间隔5秒以上才能做一次检查，所有流关闭后即结束
							long end = System.currentTimeMillis() + 15000L;
							while(isRun && System.currentTimeMillis() < end){
								if(System.currentTimeMillis() - timeLastOperate >= 5000L){
									timeLastOperate = System.currentTimeMillis();
									flag = true;
									for (Boolean b : activity.openStreamMap.values()) {
										if(b){
											flag = false;
										}
									}
									if(flag){
										break;
									}
								}
								Thread.sleep(1000);
							}
						}catch(Exception e){
							isRun=false;
						}
						
						// Each channel's monitor stops receiving AV data and is cleared, so
						// monitors must hold channelTotal entries.
						for(int i=0; i<activity.channelTotal; i++){
							Monitor monitor = activity.monitors.get(i);
							DevicesManage.getInstance().unregAVListener(DID, i, monitor);
							monitor.clearDraw();
						}
						
						// The host's own receiver is released here too, because the host finishes
						// once playback opens.
						if (activity.isRegFilter) {
							activity.isRegFilter = false;
							activity.unregisterReceiver(activity.receiver);
						}
						// The UI steps are handed back to mhandler instead of running on this
						// worker thread.
						mhandler.sendEmptyMessage(1);
					}
				}).start();
			}
		} else {
			Toast.makeShort(getActivity(), R.string.no_video);
		}
	}

	/**
	 * This always targets channel "0". The flag flips at once, and the result handlers flip it
	 * back if the device reports failure.
	 */
	private void audioOperate() {
		if (isOpenAudio) {
			isOpenAudio = false;
			DevicesManage.getInstance().openAudioStream(DID, "0");
		} else {
			isOpenAudio = true;
			DevicesManage.getInstance().closeAudioStream(DID, "0");
		}
	}

	/**
	 * The optional argument picks a channel, and without it the selected channel is used. The
	 * value already stored in activity.quality for that channel is sent as text, so HD is sent as
	 * "6". Callers must store the new value first.
	 */
	private void setImageQuality(int... channels) {
		int deviceChannel = activity.channelCurSelected;
		if(channels.length > 0){
			deviceChannel = channels[0];
		}
		if (activity.isOpenVideo[deviceChannel]) {
			Toast.makeShort(activity, getString(R.string.videoing_no_quality));
		} else {
			int quality = activity.quality[deviceChannel];
			String json =  String.valueOf(quality);
			activity.currentProgressShow();
			DevicesManage.getInstance().setDeviceImageQuality(DID, deviceChannel, json);
		}
	}
	
	public void regFilter(){
		isRegFilter = true;
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
		filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
		// The receiver is registered on the host activity, which is why onDestroy unregisters it
		// there.
		getActivity().registerReceiver(receiver, filter);			
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)) {
				getImageQualityResult(intent);
			} else if("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {
				setImageQualityResult(intent);
			} else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
				openAudioResult(intent);
			} else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {
				closeAudioResult(intent);
			}
		}
	};

	private void openAudioResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			Toast.makeShort(getActivity(), getString(R.string.open_audio_success));
		} else {
			// The open failed, so the toggle is reset to let the next tap try opening again.
			isOpenAudio = true;
			Toast.makeShort(getActivity(), getString(R.string.open_audio_fail));
		}
	}

	private void closeAudioResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			Toast.makeShort(getActivity(), getString(R.string.close_audio_success));
		} else {
			// The close failed, so the toggle is reset to let the next tap try closing again.
			isOpenAudio = false;
			Toast.makeShort(getActivity(), getString(R.string.close_audio_fail));
		}
	}

	private void getImageQualityResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			String qualityStr = intent.getStringExtra("quality");
			if(!Tools.isEmpty(qualityStr)){
				// A non-numeric value throws NumberFormatException. The value is stored for the
				// selected channel, not for a channel named in the intent.
				int quality = Integer.parseInt(qualityStr);
				activity.quality[activity.channelCurSelected]= quality;
				String imgQua = "";
				Integer drawable = 0;
				if(!Tools.isEmpty(quality) && quality == QUALITY_SD){
					drawable = R.drawable.sd_gray;
					imgQua = getString(R.string.quality_sd);
				}else if(!Tools.isEmpty(quality) && quality == QUALITY_HD){
					drawable = R.drawable.hd_gray;
					imgQua = getString(R.string.quality_hd);
				}else{
					drawable = R.drawable.ld_gray;
					imgQua = getString(R.string.quality_ld);
				}
				iv_image_quality.setImageDrawable(getResources().getDrawable(drawable));
				tv_image_quality.setText(imgQua);
				activity.updateVideoModeText();
				popupMenuOperate.updateData(initPopupMenu());
			}
		}
	}
	
	/**
	 * Redraws the icon, label and popup from the stored value, using the same mapping as the
	 * broadcast handlers.
	 */
	public void updateQuality(){
		String quaText = "";
		int quaImg = 0;
		int quality = activity.quality[activity.channelCurSelected];
		if(!Tools.isEmpty(quality) && quality == QUALITY_SD){
			quaText = getString(R.string.quality_sd);
			quaImg = R.drawable.sd_gray;
		} else if(!Tools.isEmpty(quality) && quality == QUALITY_HD) {
			quaImg = R.drawable.hd_gray;
			quaText = getString(R.string.quality_hd);
		} else {
			quaImg = R.drawable.ld_gray;
			quaText = getString(R.string.quality_ld);
		}
		iv_image_quality.setImageDrawable(getResources().getDrawable(quaImg));
		tv_image_quality.setText(quaText);
		activity.updateVideoModeText();
		popupMenuOperate.updateData(initPopupMenu());
	}

	private void setImageQualityResult(Intent intent) {
		// The view defaults to low quality and is replaced only for SD or HD.
		String imgQua = getString(R.string.quality_ld);
		Drawable imgQuality = getResources().getDrawable(R.drawable.ld_gray);
		
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			String channelStr = intent.getStringExtra("channel");
			int channel = Integer.parseInt(channelStr);
			// The channel named in the reply becomes the selected channel before its quality is
			// read.
			activity.channelCurSelected = channel;
			int quality = activity.quality[activity.channelCurSelected];
			if (!Tools.isEmpty(quality) && quality == QUALITY_SD) {
				imgQuality = getResources().getDrawable(R.drawable.sd_gray);
				imgQua = getString(R.string.quality_sd);
			} else if (!Tools.isEmpty(quality) && quality == QUALITY_HD) {
				imgQuality = getResources().getDrawable(R.drawable.hd_gray);
				imgQua = getString(R.string.quality_hd);
			}
			iv_image_quality.setImageDrawable(imgQuality);
			tv_image_quality.setText(imgQua);
			activity.updateVideoModeText();
			popupMenuOperate.updateData(initPopupMenu());
			Toast.makeShort(getActivity(),  getString(R.string.imagequality_success, imgQua));
		} else {
			// The failure message names the value already written to activity.quality when the
			// request was sent. That value is not put back here.
			int quality = activity.quality[activity.channelCurSelected];
			imgQua = getString(quality == QUALITY_SD ? R.string.quality_sd : quality == QUALITY_HD ? R.string.quality_hd : R.string.quality_ld);
			Toast.makeShort(getActivity(), getString(R.string.imagequality_fail, imgQua));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			isRegFilter = false;
			activity.unregisterReceiver(receiver);
		}
	}
	
	/**
	 * Items are listed as HD, SD, LD, and type 1 marks the current one. A stored value outside
	 * these three leaves every item at type 0.
	 */
	public List<PopupMenuVO> initPopupMenu(){
		int hd = 0;
		int sd = 0;
		int ld = 0;
		if (activity.quality[activity.channelCurSelected] == QUALITY_HD) {
			hd = 1;
		} else if(activity.quality[activity.channelCurSelected] == QUALITY_SD) {
			sd = 1;
		} else if(activity.quality[activity.channelCurSelected] == QUALITY_LD) {
			ld = 1;
		}
		
		List<PopupMenuVO> menuList = new ArrayList<PopupMenuVO>();
		menuList.add(new PopupMenuVO(QUALITY_HD, getString(R.string.quality_hd), null, hd));
		menuList.add(new PopupMenuVO(QUALITY_SD, getString(R.string.quality_sd), null, sd));
		menuList.add(new PopupMenuVO(QUALITY_LD, getString(R.string.quality_ld), null, ld));
		return menuList;
	}
	
	private void initQualityDefault(){
		final List<PopupMenuVO> menuList = initPopupMenu();
		
		popupMenuOperate = new PopupMenuOperate(getActivity(), menuList,80, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (Utils.isFastDoubleClick()) {
					return;
				}
				// Every item is reset to type 0, and the chosen one is then marked 1 in the list
				// shown after the click.
				PopupMenuVO menuVO = menuList.get(position);
				
				List<PopupMenuVO> list = new ArrayList<PopupMenuVO>();
				for (PopupMenuVO vo : menuList) {
					vo.setType(0);
					list.add(vo);
				}
				
				menuVO.setType(1);
				list.set(position, menuVO);
				Integer tag = menuVO.getTag();
				switch (tag) {
				case QUALITY_SD:
					activity.quality[activity.channelCurSelected] = QUALITY_SD;
					break;
				case QUALITY_HD:
					//将其他通道中的高清改为标清，只保留当前通道为高清
					int page = activity.channelCurSelected / 4;
					for(int i = 0; i < (page + 1) * 4; i ++){
						if(i != activity.channelCurSelected){
							if(activity.quality[i] == QUALITY_HD){
								activity.quality[i] = QUALITY_SD;
								setImageQuality(i);
							}
						}
					}
					activity.quality[activity.channelCurSelected] = QUALITY_HD;
					break;
				case QUALITY_LD:
					activity.quality[activity.channelCurSelected] = QUALITY_LD;
					break;
				default:
					break;
				}
				// The selected channel's request goes out after any demotions, and the popup then
				// closes and shows the new marks.
				setImageQuality();
				popupMenuOperate.hideLocation();
				popupMenuOperate.updateData(list);
			}
		});
		// The first query runs after the popup exists, because the reply handler refreshes it.
		getQualityInfo();
	}

	/**
	 * The reply arrives as a RET_GET_DEVICEQUALITY broadcast and is handled by
	 * getImageQualityResult.
	 */
	public void getQualityInfo() {
		DevicesManage.getInstance().getDeviceImageQuality(DID, String.valueOf(activity.channelCurSelected));
	}
	
}
