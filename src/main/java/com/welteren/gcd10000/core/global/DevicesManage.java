/*
 * Turns each device operation into a JSON request and passes it, with a CMD code, to the one
 * shared P2PNewDev transport. Replies are not returned here; they reach whichever listener
 * DevicesOperate holds. Each connection check runs on a new thread, goes through the synchronized
 * connect, records ids that connect into the connected set, and reports 0 or -5000 to the
 * listener. breakConnect and disconnectDevice remove ids from that set and tell the transport to
 * drop them. Talk calls also switch the transport's audio sending on or off before they send their
 * command.
 */
package com.welteren.gcd10000.core.global;

import android.util.Log;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IReceiveSettingListener;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.global.ConstantsCore.CMD;
import com.welteren.gcd10000.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * DevicesManage : 设备操作入口. Each call builds a JSON command and sends it through P2PNewDev; the
 * device's reply comes back through DevicesOperate to the listener. Connecting runs on its own thread
 * and reports the status to the listener.
 */
public class DevicesManage {

    private static final String TAG = DevicesManage.class.getSimpleName();
    /**
     * Created lazily in getInstance, which locks the class, so concurrent first calls get the same
     * instance.
     */
    private static DevicesManage instance = null;

    /**
     * One transport for all devices, fetched once at construction.
     */
    private final P2PNewDev p2p = P2PNewDev.getInstance();
    /**
     * Ids of devices that connect reached. It is guarded by its own monitor, not by the instance
     * lock that connect holds. As a LinkedHashSet it ignores repeats, and breakConnect sees the
     * ids in first-connect order.
     */
    private final Set<String> connected = new LinkedHashSet<String>();

    public static synchronized DevicesManage getInstance() {
        if (instance == null) {
            instance = new DevicesManage();
        }
        return instance;
    }

    private DevicesManage() {
    }

    //////////////////////////////////////////////////////////////////////
    // 连接
    //////////////////////////////////////////////////////////////////////

    public void initAll() {
        p2p.init();
    }

    public void deinitAll() {
        // Disconnects first, while the transport is still initialized.
        breakConnect();
        p2p.deinit();
    }

    /** 断开所有设备 */
    public void breakConnect() {
        String[] dids;
        synchronized (connected) {
            // Snapshot and clear under the lock, then disconnect outside it, so a slow disconnect
            // never holds up a connect that is adding an id.
            dids = connected.toArray(new String[0]);
            connected.clear();
        }
        // If nothing is connected, the transport is not called at all.
        if (dids.length > 0) {
            p2p.disconnectDev(dids);
        }
    }

    /**
     * Ids are removed from the set even when absent. Every given id is passed to the transport,
     * whether it was connected or not. A null array returns without doing anything.
     */
    public void disconnectDevice(String... dids) {
        if (dids == null) {
            return;
        }
        synchronized (connected) {
            for (String did : dids) {
                connected.remove(did);
            }
        }
        p2p.disconnectDev(dids);
    }

    /** 连接设备, 结果经 vRetGetDeviceStatus 通知 (0 在线) */
    public void checkStatus(final String did) {
        // Each call starts its own thread. The listener is fetched only after connect finishes,
        // and the status is dropped when no listener is set.
        new Thread("checkStatus_" + did) {
            public void run() {
                int status = connect(did);
                IReceiveSettingListener l = DevicesOperate.getCallBack();
                if (l != null) {
                    l.vRetGetDeviceStatus(did, status);
                }
            }
        }.start();
    }

    /** 检查当前连接, 断开则重连, 结果经 getDeviceStatus 通知 */
    public void checkNowStatus(final String did) {
        new Thread("checkNowStatus_" + did) {
            public void run() {
                // A negative status means not connected, so connect runs. Any non-negative status
                // is reported as 0; for example, 2 becomes 0.
                int status = p2p.checkDevStatus(did);
                if (status < 0) {
                    status = connect(did);
                } else {
                    status = 0;
                }
                IReceiveSettingListener l = DevicesOperate.getCallBack();
                if (l != null) {
                    // Reports through getDeviceStatus, not the vRetGetDeviceStatus that
                    // checkStatus uses.
                    l.getDeviceStatus(did, status);
                }
            }
        }.start();
    }

    /**
     * Synchronized on the instance, so connects from the status threads run one at a time. Trace:
     * connectDev gives -1 and the retry gives 3, but checkDevStatus is -2, so reconnectDev runs,
     * the thread sleeps 200 ms and a third connectDev decides. Any non-negative result adds the id
     * and returns 0.
     */
    private synchronized int connect(String did) {
        int r = p2p.connectDev(did);
        if (r == -1) {
            // 首次连接时底层才初始化, 再连一次
            r = p2p.connectDev(did);
        }
        // A non-negative connect is not accepted until checkDevStatus agrees. The last connectDev
        // result is then taken without a further check.
        if (r >= 0 && p2p.checkDevStatus(did) < 0) {
            p2p.reconnectDev(did);
            Utils.sleepThread(200);
            r = p2p.connectDev(did);
        }
        if (r >= 0) {
            synchronized (connected) {
                connected.add(did);
            }
            return 0;
        }
        Log.e(TAG, "connect failed,did=" + did + ",ret=" + r);
        return -5000; // 不在线: the listeners map -5000 to offline
    }

    /** 发送鉴权, 结果经 retAuth 通知; false = 未连接 */
    public boolean verification(String did, String username, String password) {
        // True only means the request went out; a negative send result gives false.
        return send(did, CMD.AUTH, json("user", username, "password", password)) >= 0;
    }

    public void modifyPwd(String did, String username, String oldPwd, String newPwd) {
        // Unlike verification, the send result is not returned here; success shows only in the
        // reply.
        send(did, CMD.MODIFY_PWD, json("user", username, "old_password", oldPwd, "new_password", newPwd));
    }

    //////////////////////////////////////////////////////////////////////
    // 设备信息与设置
    //////////////////////////////////////////////////////////////////////

    public void getDeviceInfo(String did) {
        // Requests without parameters send an empty JSON object, {}.
        send(did, CMD.GET_DEVICE_INFO, json());
    }

    public void getDeviceCap(String did) {
        send(did, CMD.GET_DEVICE_CAP, json());
    }

    public void getDeviceSysTime(String did) {
        send(did, CMD.GET_TIME, json());
    }

    public void setDeviceSysTime(String did, Calendar c) {
        // Offset in seconds east of UTC at that instant, daylight saving included, so UTC+8 gives
        // 28800000 ms / 1000 = 28800. Month gets 1 added because Calendar counts January as 0.
        int tz = c.getTimeZone().getOffset(c.getTimeInMillis()) / 1000;
        send(did, CMD.SET_TIME, json("year", c.get(Calendar.YEAR), "month", c.get(Calendar.MONTH) + 1,
                "day", c.get(Calendar.DAY_OF_MONTH), "hour", c.get(Calendar.HOUR_OF_DAY),
                "minute", c.get(Calendar.MINUTE), "second", c.get(Calendar.SECOND), "tz_offset", tz));
    }

    public void getDST(String did) {
        send(did, CMD.GET_DST, json());
    }

    public void setDST(String did, String bMonth, String bWeek, String bWeekDay, String bHour, String bMinute,
                       String bSecond, String eMonth, String eWeek, String eWeekDay, String eHour, String eMinute,
                       String eSecond, String adjust) {
        // All fields go as strings, and json sends a null argument as an empty string.
        send(did, CMD.SET_DST, json("adjust_minutes", adjust,
                "begin_month", bMonth, "begin_week", bWeek, "begin_week_day", bWeekDay,
                "begin_hour", bHour, "begin_minute", bMinute, "begin_second", bSecond,
                "end_month", eMonth, "end_week", eWeek, "end_week_day", eWeekDay,
                "end_hour", eHour, "end_minute", eMinute, "end_second", eSecond));
    }

    public void remoteReboot(String did) {
        send(did, CMD.REBOOT, json());
    }

    public void resumeFactory(String did) {
        send(did, CMD.RESUME_FACTORY, json());
    }

    public void getRecordSchedule(String did, String channel) {
        send(did, CMD.GET_RECORD_SCHEDULE, json("channel", channel));
    }

    public void setRecordSchedule(String did, String channel, String streamtype, String schedule) {
        // schedule is JSON array text. Null or unparsable text is sent as an empty array instead
        // of failing.
        send(did, CMD.SET_RECORD_SCHEDULE, json("channel", channel, "streamtype", streamtype,
                "schedule", array(schedule)));
    }

    public void setRecordSchedule(String did, String channel, String streamtype, String schedule,
                                  String onOff, String streamformat) {
        // Same as the four-argument form, plus the switch and streamformat keys.
        send(did, CMD.SET_RECORD_SCHEDULE, json("channel", channel, "streamtype", streamtype,
                "schedule", array(schedule), "switch", onOff, "streamformat", streamformat));
    }

    public void getMotion(String did, String channel) {
        send(did, CMD.GET_MOTION, json("channel", channel));
    }

    public void setMotion(String did, String channel, String sensitivity) {
        send(did, CMD.SET_MOTION, json("channel", channel, "sensitivity", sensitivity));
    }

    public void getIRcutSetting(String did, String channel) {
        send(did, CMD.GET_IRCUT, json("channel", channel));
    }

    /** startTime/endTime 格式 H:m */
    public void setIRcutSetting(String did, String channel, String mode, String startTime, String endTime) {
        // Hours and minutes come from hourMinute and seconds are always "0", so "7:30" becomes
        // start_hour 7, start_min 30, start_sec 0.
        String[] s = hourMinute(startTime);
        String[] e = hourMinute(endTime);
        send(did, CMD.SET_IRCUT, json("channel", channel, "mode", mode,
                "start_hour", s[0], "start_min", s[1], "start_sec", "0",
                "stop_hour", e[0], "stop_min", e[1], "stop_sec", "0"));
    }

    public void getMirrorMode(String did, String channel) {
        send(did, CMD.GET_MIRROR, json("channel", channel));
    }

    public void setMirrorMode(String did, String channel, String mode) {
        send(did, CMD.SET_MIRROR, json("channel", channel, "mode", mode));
    }

    public void getOSD(String did, String channel) {
        send(did, CMD.GET_OSD, json("channel", channel));
    }

    public void setOSD(String did, String channel, String nameShow, String nameText, String nameX, String nameY,
                       String timeShow, String timeX, String timeY) {
        send(did, CMD.SET_OSD, json("channel", channel, "osd_name_show", nameShow, "osd_name_text", nameText,
                "osd_name_x", nameX, "osd_name_y", nameY, "osd_time_show", timeShow,
                "osd_time_x", timeX, "osd_time_y", timeY));
    }

    public void getCodecCfg(String did, String channel, String whichStream) {
        send(did, CMD.GET_CODEC, json("channel", channel, "which_stream", whichStream));
    }

    public void setCodecCfg(String did, String channel, String whichStream, String algorithm, String onlyVideo,
                            String resolution, String fps, String bitrateType, String quality, String bitrate) {
        send(did, CMD.SET_CODEC, json("channel", channel, "which_stream", whichStream, "algorithm", algorithm,
                "only_video", onlyVideo, "resolution", resolution, "fps", fps, "bitrate_type", bitrateType,
                "picture_quality_when_vbr", quality, "bitrate_when_cbr", bitrate));
    }

    public void getVencPrompt(String did) {
        send(did, CMD.GET_VENC_PROMPT, json());
    }

    public void setVencPrompt(String did, String onOff) {
        send(did, CMD.SET_VENC_PROMPT, json("switch", onOff));
    }

    public void getLight(String did) {
        send(did, CMD.GET_LIGHT, json());
    }

    public void setLight(String did, String onOff) {
        send(did, CMD.SET_LIGHT, json("switch", onOff));
    }

    public void getSDcardInfo(String did) {
        send(did, CMD.GET_SDCARD, json());
    }

    public void formatSDcard(String did) {
        send(did, CMD.FORMAT_SDCARD, json());
    }

    public void getNetcardInfo(String did) {
        send(did, CMD.GET_NETCARD_INFO, json());
    }

    public void getNetcfg(String did) {
        send(did, CMD.GET_NETCFG, json());
    }

    public void setNetcfg(String did, String netcards) {
        // netcards is JSON array text parsed by array, so bad text sends an empty netcard list.
        send(did, CMD.SET_NETCFG, json("netcard", array(netcards)));
    }

    public void enterAPMode(String did) {
        send(did, CMD.ENTER_AP_MODE, json());
    }

    public void getAPList(String did) {
        send(did, CMD.GET_AP_LIST, json());
    }

    public void getWifiInfo(String did, String mac) {
        send(did, CMD.GET_WIFI_INFO, json("mac", mac));
    }

    /** password = Base64("random:pwd") */
    public void setWifiInfo(String did, String mac, String ssid, String random, String password) {
        // password is sent exactly as given, so the caller must already have encoded it.
        send(did, CMD.SET_WIFI_INFO, json("mac", mac, "ssid", ssid, "random", random,
                "password", password));
    }

    public void getEmailSetting(String did) {
        send(did, CMD.GET_EMAIL, json());
    }

    public void setEmailSetting(String did, String email, String action) {
        // Both strings are parsed as JSON objects; null or unparsable text becomes an empty
        // object.
        send(did, CMD.SET_EMAIL, json("email", object(email), "action", object(action)));
    }

    public void getDeviceVersion(String did) {
        send(did, CMD.GET_DEVICE_VERSION, json());
    }

    public void setDeviceUpdate(String did, String random) {
        send(did, CMD.SET_DEVICE_UPDATE, json("random", random));
    }

    public void getDeviceUpdateStatus(String did) {
        send(did, CMD.GET_UPDATE_STATUS, json());
    }

    //////////////////////////////////////////////////////////////////////
    // 实时流, 对讲
    //////////////////////////////////////////////////////////////////////

    public void openVideoStream(String did, String channel, String quality) {
        // Stream calls pass the channel a second time as an extra argument to sendCommand;
        // settings calls pass none.
        send(did, CMD.OPEN_VIDEO, json("channel", channel, "quality", quality), channel);
    }

    public void closeVideoStream(String did, String channel) {
        send(did, CMD.CLOSE_VIDEO, json("channel", channel), channel);
    }

    public void openAudioStream(String did, String channel) {
        send(did, CMD.OPEN_AUDIO, json("channel", channel), channel);
    }

    public void closeAudioStream(String did, String channel) {
        send(did, CMD.CLOSE_AUDIO, json("channel", channel), channel);
    }

    public void getDeviceImageQuality(String did, String channel) {
        send(did, CMD.GET_QUALITY, json("channel", channel));
    }

    public void setDeviceImageQuality(String did, int channel, String quality) {
        // channel is an int here, so the JSON carries it as a number, while getDeviceImageQuality
        // sends the channel as a string.
        send(did, CMD.SET_QUALITY, json("channel", channel, "quality", quality), String.valueOf(channel));
    }

    /** 切换画质并只显示该通道 (抓图模式) */
    public void setHDQuality(String did, int channel, String quality) {
        // Same request as setDeviceImageQuality, but the extra arguments are channel, quality and
        // "true".
        send(did, CMD.SET_QUALITY, json("channel", channel, "quality", quality),
                String.valueOf(channel), quality, "true");
    }

    public void startTalk(String did) {
        // Audio sending stays off when a talk session starts; only speak turns it on.
        p2p.setSendAudio(false);
        send(did, CMD.START_TALK, json());
    }

    /** action: start / stop 向设备发送声音 */
    public void speak(String did, String action) {
        // Only "start" or "true" turn sending on. Any other action, null included, turns it off,
        // and a null action goes out as an empty string.
        p2p.setSendAudio("start".equals(action) || "true".equals(action));
        send(did, CMD.SPEAK, json("action", action));
    }

    public void stopTalk(String did) {
        // Sending is turned off before the stop command goes out.
        p2p.setSendAudio(false);
        send(did, CMD.STOP_TALK, json());
    }

    public void regAVListener(String did, int channel, IAVListener listener) {
        // AV listeners are registered on the transport per device and channel; this class keeps no
        // record of them.
        p2p.regAVListener(did, channel, listener);
    }

    public void unregAVListener(String did, int channel, IAVListener listener) {
        p2p.unregAVListener(did, channel, listener);
    }

    //////////////////////////////////////////////////////////////////////
    // 云台
    //////////////////////////////////////////////////////////////////////

    public void ptzCap(String did, String channel) {
        send(did, CMD.PTZ_CAP, json("channel", channel));
    }

    public void ptzNormal(String did, String channel, String cmd, String speed, String lasttime) {
        send(did, CMD.PTZ_NORMAL, json("channel", channel, "cmd", cmd, "speed", speed, "lasttime", lasttime));
    }

    public void ptzPreset(String did, String channel, String cmd, String presetId) {
        send(did, CMD.PTZ_PRESET, json("channel", channel, "cmd", cmd, "preset_id", presetId));
    }

    public void ptzTrack(String did, String channel, String cmd, String trackId) {
        send(did, CMD.PTZ_TRACK, json("channel", channel, "cmd", cmd, "track_id", trackId));
    }

    public void ptzCruise(String did, String channel, String cmd, String cruiseId, String presetId, String speed,
                          String lasttime) {
        send(did, CMD.PTZ_CRUISE, json("channel", channel, "cmd", cmd, "cruise_id", cruiseId,
                "preset_id", presetId, "speed", speed, "lasttime", lasttime));
    }

    public void ptzControl(String did, String channel, String cmd, String speed, String lasttime, String action) {
        send(did, CMD.PTZ_CONTROL, json("channel", channel, "cmd", cmd, "speed", speed,
                "lasttime", lasttime, "action", action));
    }

    //////////////////////////////////////////////////////////////////////
    // 录像, 回放
    //////////////////////////////////////////////////////////////////////

    public void getRecordinfoByMonth(String did, String channel, String recordType, String year, String month) {
        send(did, CMD.RECORD_BY_MONTH, json("channel", channel, "type", recordType, "year", year,
                "month", month));
    }

    public void getRecordInfoByDay(String did, String channel, String recordType, String year, String month,
                                   String day) {
        send(did, CMD.RECORD_BY_DAY, json("channel", channel, "type", recordType, "year", year,
                "month", month, "day", day));
    }

    public void playbackStart(String did, String channel, String recordType, String startTime, String endTime,
                              Integer ichannel) {
        // A null ichannel becomes the extra argument "null" through String.valueOf.
        send(did, CMD.PLAYBACK_START, json("channel", channel, "type", recordType,
                "start_time", startTime, "end_time", endTime), String.valueOf(ichannel));
    }

    public void playbackSpeed(String did, String speed) {
        send(did, CMD.PLAYBACK_SPEED, json("speed", speed));
    }

    public void playbackSeek(String did, String time) {
        send(did, CMD.PLAYBACK_SEEK, json("time", time));
    }

    public void playbackPause(String did, String pause) {
        // The pause string is also passed as the extra argument.
        send(did, CMD.PLAYBACK_PAUSE, json("pause", pause), pause);
    }

    public void playbackClose(String did, Integer ichannel) {
        // A null ichannel is sent as an empty channel value and as the extra argument "null".
        send(did, CMD.PLAYBACK_CLOSE, json("channel", ichannel), String.valueOf(ichannel));
    }

    /** true: 回放时不播放声音 */
    public void playAudioClose(boolean close) {
        // Only sets a transport flag; no command is sent to the device.
        p2p.setPlayControl(close);
    }

    //////////////////////////////////////////////////////////////////////

    private int send(String did, int code, JSONObject body, String... channels) {
        // The body is encoded as UTF-8 and its byte length is passed alongside. A negative
        // transport result is logged and returned, and every caller except verification ignores
        // it.
        byte[] data = body.toString().getBytes(Charset.forName("UTF-8"));
        int ret = p2p.sendCommand(did, code, data, data.length, channels);
        if (ret < 0) {
            Log.e(TAG, "send command " + code + " failed,did=" + did + ",ret=" + ret);
        }
        return ret;
    }

    private static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            // Reads key-value pairs; an unpaired last key is dropped, so json("a", 1, "b") gives
            // {"a":1}.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                // Null values become "" because org.json put with a null value removes the key
                // instead of storing it. Keys must be Strings.
                o.put((String) keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // On failure, the pairs already put are kept and the rest are skipped.
            Log.e(TAG, e.toString(), e);
        }
        return o;
    }

    private static Object array(String text) {
        try {
            // Any parse failure, null text included, yields an empty array.
            return new JSONArray(text);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static Object object(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Splits on ':' and keeps the first two trimmed parts, with "0" as the default. Null gives
     * {"0","0"}, "8" gives {"8","0"}, "7:30:15" gives {"7","30"}, and an empty string gives
     * {"","0"}.
     */
    private static String[] hourMinute(String time) {
        String[] out = {"0", "0"};
        if (time != null) {
            String[] parts = time.trim().split(":");
            for (int i = 0; i < parts.length && i < 2; i++) {
                out[i] = parts[i].trim();
            }
        }
        return out;
    }
}
