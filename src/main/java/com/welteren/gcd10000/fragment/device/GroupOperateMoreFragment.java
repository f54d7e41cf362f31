/*
 * Shows and drives the quality, snapshot and recording buttons for whichever channel window
 * GroupMoreActivity has selected, reading and writing that activity's per-window arrays (quality,
 * isOpenVideo) at index locationCurSelected. Button clicks pass through onClick, which acts only
 * when the selected channel's stream is marked open. A quality choice from the popup is written
 * into activity.quality and sent to DevicesManage, and the device's reply arrives as a broadcast
 * that refreshes the label and restarts video. The receiver and popup are built in
 * onActivityCreated, so updateQuality needs that to have run first.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.GroupMoreActivity;
import com.welteren.gcd10000.activity.PlaybackActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.ChannelVO;
import com.welteren.gcd10000.entity.PopupMenuVO;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.PopupMenuOperate;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 中控设备详情页更多操作（监听、清晰度、抓拍、相册、视频）
 * 
 */
@SuppressLint("ShowToast")
public class GroupOperateMoreFragment extends Fragment implements View.OnClickListener {
	/**
	 * Quality codes: SD is 1, HD is 6 and LD is 5. These are the values stored in activity.quality
	 * and used as the popup item tags.
	 */
	private static final int QUALITY_SD = 1;
	private static final int QUALITY_HD = 6;// 高清
	private static final int QUALITY_LD = 5;



	private GroupMoreActivity activity;
	private PopupMenuOperate popupMenuOperate;
	private TextView tv_image_quality;
	private ImageView iv_image_quality, iv_cut_photo, iv_album_video;
	/**
	 * Starts at 0, so the first start-recording click always passes the 5000 ms gap check in
	 * onClick.
	 */
	private long timeLastOperate;// 上次点击该操作按钮的时间（用于限制时间间隔）

	/**
	 * The handler dismisses this dialog, if it is set, before it handles any message.
	 */
	ProgressDialog loading;

	@SuppressLint("HandlerLeak")
	Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (loading != null) {
				loading.dismiss();
			}
			switch (msg.what) {
			case 1:// 打开录像回放
				ChannelVO vo = activity.channelList.get(activity.locationCurSelected);
				Intent intent = new Intent(getActivity(), PlaybackActivity.class);
				intent.putExtra("DID", vo.getDid());
				intent.putExtra("name", vo.getName());
				intent.putExtra("channel", vo.getChannel());
				startActivityForResult(intent, 1);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		return inflater.inflate(R.layout.fragment_group_operate_more, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host must be a GroupMoreActivity, or this cast throws. The field is set before
		// initView and setUpView because initPopupMenu reads activity.quality.
		activity = (GroupMoreActivity) getActivity();
		initView();
		setUpView();

	}

	/**
	 * 初始化界面UI
	 */
	protected void initView() {

		// getView is the layout returned by onCreateView, which is already inflated by the time
		// onActivityCreated runs.
		iv_cut_photo = (ImageView) getView().findViewById(R.id.iv_cut_photo);
		iv_album_video = (ImageView) getView().findViewById(R.id.iv_album_video);
		iv_image_quality = (ImageView) getView().findViewById(R.id.iv_image_quality);
		tv_image_quality = (TextView) getView().findViewById(R.id.tv_image_quality);

		iv_image_quality.setOnClickListener(this);
		iv_cut_photo.setOnClickListener(this);
		iv_album_video.setOnClickListener(this);


	}

	/**
	 * 初始化参数及相关设置
	 */
	private void setUpView() {
		regFilter();// 注册广播接收器
		initQualityDefault();// 初始化清晰度控制
	}


	/**
	 * 更新画质（Fragment活动类调用）
	 */
	public void updateQuality() {
		// Maps the stored code to an icon and label: 1 gives SD, 5 gives LD and anything else
		// gives HD. For example, 6 fails both equality tests and shows HD. It then rebuilds the
		// popup items so the tick follows the stored value.
		int quality = activity.quality[activity.locationCurSelected];
		int quaImg;
		String quaText;
		if (Tools.isEmpty(quality) || quality != QUALITY_SD) {// 非标清
			if (Tools.isEmpty(quality) || quality != QUALITY_LD) {// 非流畅
				quaImg = R.drawable.hd_gray;
				quaText = getString(R.string.quality_hd);
			} else {// 流畅
				quaImg = R.drawable.ld_gray;
				quaText = getString(R.string.quality_ld);
			}
		} else {// 标清
			quaImg = R.drawable.sd_gray;
			quaText = getString(R.string.quality_sd);
		}
		iv_image_quality.setImageDrawable(getResources().getDrawable(quaImg));
		tv_image_quality.setText(quaText);
		// 更新视频模式文本
		activity.updateVideoModeText();
		// 更新弹出选单
		popupMenuOperate.updateData(initPopupMenu());
	}



	@Override
	public void onClick(View v) {
		// Drops rapid repeat taps before any lookup is done.
		if (Utils.isFastDoubleClick()) {
			return;
		}
		int size = activity.channelList.size();
		// Guards the index. With two channels, locationCurSelected 2 shows a not-exist toast
		// instead of reading past the list.
		if (size <= activity.locationCurSelected) {
			Toast.makeShort(getActivity(), getString(R.string.device_not_exsit));
			return;
		}
		ChannelVO vo = activity.channelList.get(activity.locationCurSelected);
		String did = vo.getDid();
		String channel = String.valueOf(vo.getChannel());
		// Stream state is keyed as DID + "_" + channel, for example "X_3". Every button is refused
		// with a no-video toast unless that entry is true.
		if (activity.openStreamMap != null && activity.openStreamMap.size() > 0 && activity.openStreamMap.get(did + "_" + channel)) {
			int id = v.getId();
			if (id == R.id.iv_image_quality) {
				// Quality cannot change while this window is recording, so the popup is not shown.
				if (activity.isOpenVideo[activity.locationCurSelected]) {
					Toast.makeShort(activity, getString(R.string.videoing_no_quality));
				} else {
					popupMenuOperate.showLocation(iv_image_quality);
				}
			} else if (id == R.id.iv_monitor) {
				audioOperate();
			} else if (id == R.id.iv_cut_photo) {
				activity.cutPhoto();
			} else if (id == R.id.iv_album_video) {
				// Starting a recording is limited to once every 5000 ms. Stopping is not limited.
				if (!activity.isOpenVideo[activity.locationCurSelected]) {
					// 5秒点击一次
					if ((System.currentTimeMillis() - timeLastOperate) >= 5000) {
						timeLastOperate = System.currentTimeMillis();
						activity.startVideoImage();
					}
				} else {
					activity.stopVideoImage();
				}
			}
		} else {
			Toast.makeShort(getActivity(), R.string.no_video);
		}
	}

	/**
	 * True means the next monitor action opens audio. The result handlers put it back when the
	 * device reports a failure.
	 */
	private boolean isOpenAudio = true;

	/**
	 * 打开或关闭用于监听的实时音频流
	 */
	private void audioOperate() {
		ChannelVO vo = activity.channelList.get(activity.locationCurSelected);
		if (isOpenAudio) {
			isOpenAudio = false;
			// Audio is always requested on channel "0", whatever channel is selected.
			DevicesManage.getInstance().openAudioStream(vo.getDid(), "0");
		} else {
			isOpenAudio = true;
			DevicesManage.getInstance().closeAudioStream(vo.getDid(), "0");
		}
	}


	/**
	 * 设置影像清晰度
	 */
	private void setImageQuality() {
		// 获取当前Fragment对应设备的信息
		ChannelVO vo = activity.channelList.get(activity.locationCurSelected);
		// 判断是否开启了相关影像
		if (activity.isOpenVideo[activity.locationCurSelected]) {
			// The same recording check as in onClick, because this method is reached from the
			// popup.
			Toast.makeShort(activity, getString(R.string.videoing_no_quality));
		} else {
			int quality = activity.quality[activity.locationCurSelected];
			// The code is sent as its decimal string, so LD goes out as "5".
			String json = String.valueOf(quality);
			// 调用清晰度设置接口
			DevicesManage.getInstance().setDeviceImageQuality(vo.getDid(), vo.getChannel(), json);
		}
	}

	/**
	 * Set only by regFilter. onDestroy unregisters only when this is true.
	 */
	private boolean isRegFilter = false;

	/**
	 * 注册广播接收器
	 */
	public void regFilter() {
		// Listens for four device replies: quality get, quality set, audio start and audio stop.
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
		filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
		getActivity().registerReceiver(receiver, filter);
	}

	/**
	 * 广播接收器
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Sends each action to its handler. Any other action is ignored.
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)) {// 获取设备影像质量
				getImageQualityResult(intent);
			} else if ("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {// 设置设备影像质量
				setImageQualityResult(intent);
			} else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {// 设备音频流（开启）
				openAudioResult(intent);
			} else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {// 设备音频流（关闭）
				closeAudioResult(intent);
			}
		}

	};

	private void openAudioResult(Intent intent) {
		String result = intent.getStringExtra("result");
		// On success the flag stays false, so the next tap closes the audio. On failure it goes
		// back to true, so the next tap tries to open it again.
		if ("ok".equals(result)) {
			Toast.makeShort(getActivity(), getString(R.string.open_audio_success));
		} else {// fail
			isOpenAudio = true;
			Toast.makeShort(getActivity(), getString(R.string.open_audio_fail));
		}
	}

	private void closeAudioResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			Toast.makeShort(getActivity(), getString(R.string.close_audio_success));
		} else {// fail
			// A failed close sets the flag back to false, so the next tap tries to close the audio
			// again.
			isOpenAudio = false;
			Toast.makeShort(getActivity(), getString(R.string.close_audio_fail));
		}
	}

	/**
	 * 查询当前实时影像质量的返回结果
	 */
	private void getImageQualityResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			String qualityStr = intent.getStringExtra("quality");
			// Nothing changes unless the result is "ok" and a quality value is present.
			if (!Tools.isEmpty(qualityStr)) {
				int quality = Integer.parseInt(qualityStr);
				// 1 shows the SD label, 5 shows the LD label and every other value shows HD.
				// A non-numeric value makes parseInt throw.
				if (quality == QUALITY_SD) {// 标清
					iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.sd_gray));
					tv_image_quality.setText(getString(R.string.quality_sd));
				} else if (quality == QUALITY_LD) {// 流畅
					iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.ld_gray));
					tv_image_quality.setText(getString(R.string.quality_ld));
				} else {// 高清
					iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.hd_gray));
					tv_image_quality.setText(getString(R.string.quality_hd));
				}
				// The reply names only its DID, so the value is stored for that device's windows.
				for (ChannelVO vo : activity.channelList) {
					if (vo.getDid().equals(intent.getStringExtra("DID"))) {
						activity.quality[vo.getLocation()] = quality;
					}
				}
			}
		}
	}

	/**
	 * 设置影像清晰度返回结果
	 */
	private void setImageQualityResult(Intent intent) {
		String imgQua = "";
		String result = intent.getStringExtra("result");
		// A reply that is not "ok" is handled in the else branch below.
		if ("ok".equals(result)) {
			// 获取已设定的清晰度值
			String did = intent.getStringExtra("DID");
			String channel = intent.getStringExtra("channel");
			// Finds the window by the reply's DID and channel and moves the selection to it. If no
			// window matches, the reply is ignored without a toast.
			ChannelVO vo = activity.channelMap.get(did + "_" + channel);
			if (vo != null) {
				int location = vo.getLocation();
				activity.locationCurSelected = location;
				// The label comes from the value the popup already stored in activity.quality, not
				// from the reply.
				int quality = activity.quality[activity.locationCurSelected];

				int imgId = 0;
				if (Tools.isEmpty(quality) || quality != QUALITY_SD) {// 非标清
					if (Tools.isEmpty(quality) || quality != QUALITY_LD) {// 非流畅
						imgId = R.drawable.hd_gray;// 高清
						imgQua = getString(R.string.quality_hd);// "高清";
					} else {// 流畅
						imgId = R.drawable.ld_gray;
						imgQua = getString(R.string.quality_ld);// "流畅";
						tv_image_quality.setText(imgQua);
					}
				} else {// 标清
					imgId = R.drawable.sd_gray;
					imgQua = getString(R.string.quality_sd);// "标清";
				}
				iv_image_quality.setImageDrawable(getResources().getDrawable(imgId));
				tv_image_quality.setText(imgQua);

				// 更新视频模式文本
				activity.updateVideoModeText();
				// 重启视频
				activity.restartVideo();
				Toast.makeShort(getActivity(), getString(R.string.imagequality_success, imgQua));
			}

		} else {// fail
			// The failure toast names the code in activity.quality for the selected window. The
			// popup wrote this value before it sent the request.
			int quality = activity.quality[activity.locationCurSelected];
			imgQua = getString(quality == QUALITY_SD ? R.string.quality_sd : quality == QUALITY_LD ? R.string.quality_ld : R.string.quality_hd);
			Toast.makeShort(getActivity(), getString(R.string.imagequality_fail, imgQua));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flag keeps unregisterReceiver from running when regFilter never ran.
		if (isRegFilter) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	/**
	 * 初始化弹出框
	 */
	private List<PopupMenuVO> initPopupMenu() {
		// 初始化弹出框
		int hd = 0; // 0未选中; 1选中
		int sd = 0;
		int ld = 0;
		// Marks at most one item as selected (type 1). A stored code other than 6, 1 or 5 leaves
		// all three unmarked.
		if (activity.quality[activity.locationCurSelected] == QUALITY_HD) {
			hd = 1;
		} else if (activity.quality[activity.locationCurSelected] == QUALITY_SD) {
			sd = 1;
		} else if (activity.quality[activity.locationCurSelected] == QUALITY_LD) {
			ld = 1;
		}
		List<PopupMenuVO> menuList = new ArrayList<PopupMenuVO>();
		// The order is always HD, SD, LD. The popup listener indexes menuList by position, so the
		// items must keep this order.
		menuList.add(new PopupMenuVO(QUALITY_HD, getString(R.string.quality_hd), null, hd));

		menuList.add(new PopupMenuVO(QUALITY_SD, getString(R.string.quality_sd), null, sd));
		menuList.add(new PopupMenuVO(QUALITY_LD, getString(R.string.quality_ld), null, ld));

		return menuList;
	}

	/**
	 * 初始化影像清晰度默认值
	 */
	private void initQualityDefault() {
		// 清晰度选择弹出框
		final List<PopupMenuVO> menuList = initPopupMenu();
		// The listener holds the menuList built here, even after updateQuality gives the popup new
		// items. This stays correct because both lists use the same order.
		popupMenuOperate = new PopupMenuOperate(getActivity(), menuList, Gravity.BOTTOM, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				if (Utils.isFastDoubleClick()) {
					return;
				}
				PopupMenuVO menuVO = menuList.get(position);
				List<PopupMenuVO> list = new ArrayList<PopupMenuVO>();
				// Clears every item's mark, then marks only the chosen one. The list holds the
				// same objects as menuList, so menuList changes too.
				for (PopupMenuVO vo : menuList) {
					vo.setType(0);
					list.add(vo);
				}
				menuVO.setType(1);// 1选中
				list.set(position, menuVO);

				// The chosen tag is stored for the selected window before setImageQuality runs,
				// because setImageQuality reads it from activity.quality.
				Integer tag = menuVO.getTag();
				switch (tag) {
				case QUALITY_HD:
					activity.quality[activity.locationCurSelected] = QUALITY_HD;
					break;
				case QUALITY_SD:
					activity.quality[activity.locationCurSelected] = QUALITY_SD;
					break;
				case QUALITY_LD:
					activity.quality[activity.locationCurSelected] = QUALITY_LD;
					break;
				default:
					break;
				}
				// 设置设备画质
				setImageQuality();
				// 停止显示选择PopupWindow
				popupMenuOperate.hideLocation();
				// 修改数据适配器的数据
				popupMenuOperate.updateData(list);
			}
		});

	}
}
