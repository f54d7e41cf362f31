/*
 * An abstract GL surface view that forwards video, audio, pan-tilt, playback, talk and recording
 * requests for one device to the DevicesManage singleton, each keyed by the DID value. Callers
 * pass an integer type code plus an entity holding the arguments. Codes outside the handled cases
 * do nothing. Device replies come back as broadcasts, which reach the receiver the caller
 * registers through setReceiver and later releases through unregister. Local MP4 recording is
 * driven frame by frame: the isStartRecord flag stays set from the first accepted key frame until
 * recordStop closes the file.
 */
package com.welteren.gcd10000.core.device.custom;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.welteren.core.utils.PublicFunction;
import com.welteren.egl.ECGLSurfaceView;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.utils.Utils;
import com.seuic.jni.AppCameraShooting;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ECPlayer3D extends ECGLSurfaceView {
    /**
     * Receiver that handles the device reply broadcasts; it must be set before regFilter runs,
     * because that method registers this field.
     */
    private BroadcastReceiver receiver;

    /**
     * True while the receiver is registered, so that unregister releases it only once.
     */
    private boolean isRegFilter = false;
    /**
     * True between the first packed key frame and recordStop; while it is set, recordStart packs
     * every frame into the open file.
     */
    private boolean isStartRecord = false;

    /**
     * Context kept for registering receivers and for resolving the video output directory.
     */
    private Context context;

    public ECPlayer3D(Context context) {
        super(context);
        this.context = context;
    }

    public ECPlayer3D(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setReceiver(BroadcastReceiver receiver) {
        // The field is assigned first because regFilter registers whatever is stored here.
        this.receiver = receiver;
        regFilter();
    }

    protected void regFilter() {
        // The flag is raised before registration; if registerReceiver throws, the flag is still
        // set.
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

    public void unregister() {
        // Calling unregisterReceiver for a receiver that is not registered throws
        // IllegalArgumentException, so this call is guarded by the flag and by both references.
        if (context != null && receiver != null && isRegFilter) {
            // The flag is cleared first, so a second call returns without unregistering.
            isRegFilter = false;
            context.unregisterReceiver(receiver);
        }
    }

    public void player(int type, ECEntity.Player entity) {
        switch (type) {
            case 100:                        // 打开视频
                DevicesManage.getInstance().openVideoStream(DID, entity.getChannel(), entity.getQuality());
                break;
            case 101:                       // 关闭视频
                DevicesManage.getInstance().closeVideoStream(DID, entity.getChannel());
                break;
            case 102:                        // 打开声音
                DevicesManage.getInstance().openAudioStream(DID, entity.getChannel());
                break;
            case 103:                       // 关闭声音
                DevicesManage.getInstance().closeAudioStream(DID, entity.getChannel());
                break;
            case 204:                  // 获取图像质量
                DevicesManage.getInstance().getDeviceImageQuality(DID, entity.getChannel());
                break;
            case 205:                      // 设置图像质量
                // The channel string is parsed to an int for this call, so a non-numeric channel
                // throws NumberFormatException here.
                DevicesManage.getInstance().setDeviceImageQuality(DID, Integer.parseInt(entity.getChannel()), entity.getQuality());
                break;
            case 300:                            // 云台能力集
                DevicesManage.getInstance().ptzCap(DID, entity.getChannel());
                break;
            case 301:                 // 云台常规控制
                DevicesManage.getInstance().ptzNormal(DID, entity.getChannel(), entity.getCmd(), entity.getSpeed(), entity.getLasttime());
                break;
            case 320:
                DevicesManage.getInstance().ptzControl(DID, entity.getChannel(), entity.getCmd(), entity.getSpeed(), entity.getLasttime(), entity.getAction());
                break;
            case 302:                 // 云台预置位控制
                DevicesManage.getInstance().ptzPreset(DID, entity.getChannel(), entity.getCmd(), entity.getId());
                break;
            case 303:                  // 云台轨迹控制
                DevicesManage.getInstance().ptzTrack(DID, entity.getChannel(), entity.getCmd(), entity.getId());
                break;
            case 304:                 // 云台巡航控制
                DevicesManage.getInstance().ptzCruise(DID, entity.getChannel(), entity.getCmd(), entity.getCruiseId(), entity.getPresetId(), entity.getSpeed(), entity.getLasttime());
                break;
            case 20105:                  // 设置HD图像质量
                // As in case 205, the channel must be a numeric string or parsing fails.
                DevicesManage.getInstance().setHDQuality(DID, Integer.parseInt(entity.getChannel()), entity.getQuality());
                break;

        }
    }

    public void playback(int type, ECEntity.Playback entity) {
        switch (type) {
            case 400:               // 获取月份录像信息
                DevicesManage.getInstance().getRecordinfoByMonth(DID, entity.getChannel(), entity.getRecordType(), entity.getYear(), entity.getMonth());
                break;
            case 401:                 // 获取天的录像信息
                DevicesManage.getInstance().getRecordInfoByDay(DID, entity.getChannel(), entity.getRecordType(), entity.getYear(), entity.getMonth(), entity.getDay());
                break;
            case 402:                            // 回放开始
                DevicesManage.getInstance().playbackStart(DID, entity.getChannel(), entity.getRecordType(), entity.getStartTime(), entity.getEndTime(),
                        entity.getIchannel());
                break;
            case 403:                           // 回放设置速度
                // Speed and seek apply to the device's playback session as a whole and take no
                // channel.
                DevicesManage.getInstance().playbackSpeed(DID, entity.getSpeed());
                break;
            case 405:                               // 回放位置拖放
                DevicesManage.getInstance().playbackSeek(DID, String.valueOf(entity.getTime()));
                break;
            case 406:                              // 回放关闭某一路的回放
                DevicesManage.getInstance().playbackClose(DID, entity.getIchannel());
                break;
            case 407:                               // 回放暂停
                DevicesManage.getInstance().playbackPause(DID, String.valueOf(entity.getPause()));
                break;
            case 20103:                         // 关闭所有回放音频
                // The boolean carries the direction: false for 20103 closes playback audio, and
                // true for 20104 opens it.
                DevicesManage.getInstance().playAudioClose(false);
                break;
            case 20104:                          // 打开所有回放音频
                DevicesManage.getInstance().playAudioClose(true);
                break;
        }
    }
    /**
     * Tracks whether startTalk has been sent, so that the talk session is opened and closed once
     * around any number of speak calls.
     */
    boolean isModeFirst = false;

    public void setMode(boolean mode) {
        // Example: setMode(true), setMode(true), setMode(false) sends startTalk once, speak
        // "start" twice, then speak "stop" and stopTalk once.
        if (mode) {
            if (!isModeFirst) {
                isModeFirst = true;
                DevicesManage.getInstance().startTalk(DID);
            }
            DevicesManage.getInstance().speak(DID, "start");
        } else {
            // "stop" is sent even if no talk session was started; only stopTalk depends on the
            // flag.
            DevicesManage.getInstance().speak(DID, "stop");
            if (isModeFirst) {
                isModeFirst = false;
                DevicesManage.getInstance().stopTalk(DID);
            }
        }
    }

    /**
     * 录像开始
     */
    @SuppressLint("SimpleDateFormat")
    public void recordStart(ECEntity.Record entity) {

        // a flag of 1 marks a key frame; recording only begins on one
        int isKeyFrame = 0;
        if (entity.getiAVflag() == 1) {
            isKeyFrame = 1;
        }
        // Frames that arrive before recording has started are dropped unless the flag is 1, so the
        // file always opens on a key frame.
        if (isStartRecord || entity.getiAVflag() == 1) {
            if (!isStartRecord) {
                // The new path is stored in the entity and read back from it for mp4init.
                entity.setPath(createFile());
                int fps = 10;
                // The frame rate depends on pixel count: 1280×720 = 921600 is at most 1048576 and
                // keeps 10, while 1920×1080 = 2073600 exceeds it and gives 20.
                if (entity.getWidth() * entity.getHeight() > (1024 * 1024)) {
                    fps = 20;
                }
                AppCameraShooting.mp4init(entity.getPath(), 1, entity.getWidth(), entity.getHeight(), 90000, fps);

            }
            isStartRecord = true;
            // After the first frame, every frame is packed with its own key-frame flag, not only
            // key frames.
            AppCameraShooting.mp4packVideo(entity.getData(), entity.getDataSize(), isKeyFrame);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String createFile() {
        // Millisecond precision keeps the names distinct for recordings started in different
        // milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
        String format = sdf.format(new Date());
        String path = Utils.getImageOrVideoPath(context, "Video", DID);
        // The directory is created before the file path is built, so mp4init can write into it.
        PublicFunction.createPath(path);
        String outFilepath = path + "mov_" + format + ".mp4";
        File file = new File(outFilepath);
        // A file already at the same path is deleted, so the recorder starts from an empty file
        // rather than appending.
        if (file.exists()) {
            file.delete();
        }
        return outFilepath;
    }

    /**
     * 录像停止
     */
    public void recordStop() {
        // The flag guards against closing when nothing is open; clearing it means the next
        // recordStart waits for a key frame and creates a new file.
        if (isStartRecord) {
            AppCameraShooting.mp4close();
            isStartRecord = false;
        }
    }


}
