/*
 * Surface view for a live camera that forwards user commands to the DevicesManage singleton,
 * listens for device replies and records incoming packets into an MP4 file. player and playback
 * turn an integer event code and an ECEntity argument object into one DevicesManage call for the
 * DID, and they ignore unknown codes. Recording runs on isStartRecord: recordStart opens the file
 * on the first packet with flag 1, recordStart and recordAudio then append packets, and recordStop
 * closes the file. setMode uses isModeFirst in the same way to bracket talk sessions.
 */
package com.welteren.gcd10000.core.device.custom;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;

import com.welteren.core.utils.PublicFunction;
import com.welteren.egl.ECGLPlaneSurfaceView;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.utils.Utils;
import com.seuic.jni.AppCameraShooting;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ECPlayer extends ECGLPlaneSurfaceView {
	private Context context;
	private BroadcastReceiver receiver;
	/**
	 * True while the receiver is registered, which lets unregister act once and ignore repeated
	 * calls.
	 */
	private boolean isRegFilter = false;
	/**
	 * True from the moment recordStart opens an MP4 file until recordStop closes it. Audio outside
	 * that span is dropped, and so is video outside it that does not have flag 1.
	 */
	private boolean isStartRecord = false;
	/**
	 * True from the point startTalk is sent until stopTalk is sent, so startTalk goes out only
	 * once per talk session.
	 */
	boolean isModeFirst = false;

	public ECPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public ECPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ECPlayer(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * 注册广播
	 * 
	 * @param r
	 */
	public void setReceiver(BroadcastReceiver r) {
		// The receiver is registered at once, so it receives the actions listed in regFilter from
		// this call on.
		this.receiver = r;
		regFilter();
	}

	protected void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
		filter.addAction("com.welteren.gcd10000.RET_AUTH");

		filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
		filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
		filter.addAction("com.welteren.gcd10000.RET_CLOSESTREAM");

		filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
		filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");

		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");

		filter.addAction("com.welteren.gcd10000.RET_PTZ_CAP");
		filter.addAction("com.welteren.gcd10000.RET_PTZ_CRUISE");
		filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
		filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
		filter.addAction("com.welteren.gcd10000.RET_PTZ_TRACK");

		filter.addAction("com.welteren.gcd10000.RET_START_TALK");
		filter.addAction("com.welteren.gcd10000.RET_SPEAK");
		filter.addAction("com.welteren.gcd10000.RET_STOP_TALK");

		filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
		filter.addAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
		filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_PAUSE");
		filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
		filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL");
		filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
		filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SPEED");
		filter.addAction("com.welteren.gcd10000.RET_PLAYBACK_START");

		context.registerReceiver(receiver, filter);
	}

	/** 注销广播 */
	public void unregister() {
		// The null checks and the flag make this a no-op when nothing is registered, so any
		// teardown path can call it.
		if (context != null && receiver != null && isRegFilter) {
			isRegFilter = false;
			context.unregisterReceiver(receiver);
		}
	}

	public void player(int eventCode, ECEntity.Player event) {
		DevicesManage manage =  DevicesManage.getInstance();
		switch (eventCode) {
		case 100:
			manage.openVideoStream(DID, event.getChannel(),
					event.getQuality());
			break;
		case 101:
			manage.closeVideoStream(DID, event.getChannel());
			break;
		case 102:
			manage.openAudioStream(DID, event.getChannel());
			break;
		case 103:
			manage.closeAudioStream(DID, event.getChannel());
			break;
		case 204:
			manage.getDeviceImageQuality(DID,
					event.getChannel());
			break;
		// Integer.parseInt throws NumberFormatException when the channel text is null or not a
		// decimal number. Code 20105 has the same requirement.
		case 205:
			manage.setDeviceImageQuality(DID,
					Integer.parseInt(event.getChannel()), event.getQuality());
			break;
		case 300:
			manage.ptzCap(DID, event.getChannel());
			break;
		case 301:
			manage.ptzNormal(DID, event.getChannel(), event.getCmd(), event.getSpeed(), event.getLasttime());
			break;
		case 302:
			manage.ptzPreset(DID, event.getChannel(), event.getCmd(), event.getId());
			break;
		case 303:
			manage.ptzTrack(DID, event.getChannel(), event.getCmd(), event.getId());
			break;
		case 304:
			manage.ptzCruise(DID, event.getChannel(), event.getCmd(), event.getCruiseId(), event.getPresetId(), event.getSpeed(), event.getLasttime());
			break;
		case 320:
			manage.ptzControl(DID, event.getChannel(), event.getCmd(), event.getSpeed(), event.getLasttime(), event.getAction());
			break;
		case 20105:
			manage.setHDQuality(DID, Integer.parseInt(event.getChannel()), event.getQuality());
			break;
		default:
			break;
		}
	}
	public void playback(int eventCode, ECEntity.Playback event) {
		DevicesManage manage =  DevicesManage.getInstance();
		switch (eventCode) {
		case 400:
			manage.getRecordinfoByMonth(DID, event.getChannel(), event.getRecordType(), event.getYear(), event.getMonth());
			break;
		case 401:
			manage.getRecordInfoByDay(DID, event.getChannel(), event.getRecordType(), event.getYear(), event.getMonth(), event.getDay());
			break;
		case 402:
			manage.playbackStart(DID, event.getChannel(), event.getRecordType(), event.getStartTime(), event.getEndTime(), event.getIchannel());
			break;
		case 403:
			manage.playbackSpeed(DID, event.getSpeed());
			break;
		case 405:
			// String.valueOf turns a null time into the text null rather than throwing.
			manage.playbackSeek(DID, String.valueOf(event.getTime()));
			break;
		case 406:
			manage.playbackClose(DID, event.getIchannel());
			break;
		case 407:
			// A Boolean pause is sent as true or false, or as null if it was never set.
			manage.playbackPause(DID, String.valueOf(event.getPause()));
			break;
		case 20103:
			manage.playAudioClose(false);
			break;
		case 20104:
			manage.playAudioClose(true);
			break;
		default:
			break;
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String createFile() {
		// The timestamp goes down to milliseconds, so files started in different milliseconds get
		// distinct names.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
		String date = dateFormat.format(new Date());
		String path = Utils.getImageOrVideoPath(context, "Video", DID);
		PublicFunction.createPath(path);
		// The name is appended to the directory path with no separator added.
		String fullname = path + "mov_" + date + ".mp4";
		File file = new File(fullname);
		// A leftover file with the same name is deleted, so the new recording starts from an empty
		// file.
		if (file.exists()) {
			file.delete();
		}
		return fullname;
	}

	public void recordStart(ECEntity.Record record) {
		//视频流才开启录屏
		int flag = record.getiAVflag() == 1 ? 1 : 0;
		// Recording can begin only on a packet whose iAVflag is 1. Once it has started, every
		// packet is packed, with flag 1 for those packets and 0 for the rest.
		if(isStartRecord || record.getiAVflag() == 1){
			if(!isStartRecord){
				String path = createFile();
				record.setPath(path);
				int time = 10;
				// Frames over 1048576 pixels get 20 instead of 10. For example, 1920x1080 is
				// 2073600 pixels and gets 20, while 1280x720 is 921600 pixels and keeps 10.
				if( (record.getWidth() * record.getHeight()) > (1024 * 1024)){
					time = 20;
				}
				AppCameraShooting.mp4init(record.getPath(), 1, record.getWidth(), record.getHeight(),
						90000, time);
			}
			// Set after mp4init, so later packets skip the file setup and are only appended.
			isStartRecord = true;
			AppCameraShooting.mp4packVideo(record.getData(), record.getDataSize(), flag);
		}
	}
	public void recordAudio(ECEntity.Record record) {
		// Audio that arrives before the first packet with flag 1, or after recordStop, is
		// discarded.
		if(isStartRecord)
		AppCameraShooting.mp4packAudio(record.getData(), record.getDataSize());
	}
	public void recordStop(){
		// Guarded so that a second stop, or a stop with no recording running, does not call
		// mp4close.
		if(isStartRecord){
			Log.i("ECPlayer", "record stop");
			isStartRecord = false;
			AppCameraShooting.mp4close();
		}
	}

	public void setMode(boolean mode) {
		// A true call sends speak start every time, but sends startTalk only on the first true
		// after a stop. A false call sends speak stop, then sends stopTalk only if a talk session
		// was started.
		if (mode) {
			if (!isModeFirst) {
				isModeFirst = true;
				DevicesManage.getInstance().startTalk(DID);
			}
			DevicesManage.getInstance().speak(DID, "start");
		} else {
			DevicesManage.getInstance().speak(DID, "stop");
			if(isModeFirst){
				isModeFirst =false;
				DevicesManage.getInstance().stopTalk(DID);
			}
		}
	}
}
