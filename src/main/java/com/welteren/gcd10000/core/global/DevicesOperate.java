/*
 * Splits each device reply into a command code and a UTF-8 JSON text, then calls the listener
 * method that matches that code. One listener is kept in a static field shared by every caller.
 * setCallBack on the singleton replaces it, and receiveCommand reads it once per reply. A reply is
 * dropped if it is shorter than the header, if its declared body runs past the buffer, or if no
 * listener is set; only the last case is logged. Codes that no case matches go to message, and
 * exceptions from a listener are caught and logged so the receiving thread goes on.
 */
package com.welteren.gcd10000.core.global;

import android.util.Log;

import com.welteren.gcd10000.core.P2PInterface.IReceiveSettingListener;
import com.welteren.gcd10000.core.global.ConstantsCore.CMD;

import java.nio.charset.Charset;

/**
 * DevicesOperate : 解析设备应答 (16-byte header, code at bytes 4-5, body length at 12-15, JSON body)
 * and hands each reply to the listener method of its command code.
 */
public class DevicesOperate {

    private static final String TAG = DevicesOperate.class.getSimpleName();
    private static DevicesOperate instance = null;
    /**
     * Static, so every reference to DevicesOperate shares the same listener; it stays null until
     * setCallBack runs, and until then each reply is only logged.
     */
    private static IReceiveSettingListener callBack = null;

    /**
     * Lazy creation under the class lock, so two threads calling it at once still get the same
     * instance.
     */
    public static synchronized DevicesOperate getInstance() {
        if (instance == null) {
            instance = new DevicesOperate();
        }
        return instance;
    }

    private DevicesOperate() {
    }

    public void setCallBack(IReceiveSettingListener listener) {
        callBack = listener;
    }

    static IReceiveSettingListener getCallBack() {
        return callBack;
    }

    /**
     * 接收设备应答 (called by P2PNewDev's receive thread; the buffer is reused after return)
     */
    public static void receiveCommand(String did, byte[] data) {
        // Without the full 16-byte header the code and length fields can't be read, so null and
        // short buffers return silently.
        if (data == null || data.length < 16) {
            return;
        }
        // Bytes 4 and 5 form a little-endian 16-bit code; for example 0x34, 0x12 gives 0x1234. The
        // 0xFF mask stops a byte of 0x80 or more from sign-extending into the upper bits.
        int code = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
        // Same little-endian read over four bytes; for example 05 00 00 00 gives 5. If byte 15 is
        // 0x80 or more the int comes out negative, and the check below turns that away.
        int length = (data[12] & 0xFF) | ((data[13] & 0xFF) << 8) | ((data[14] & 0xFF) << 16) | ((data[15] & 0xFF) << 24);
        // The body must fit after the header. A 100-byte buffer allows a length from 0 to 84, and
        // anything larger returns before a read past the end.
        if (length < 0 || length > data.length - 16) {
            return;
        }
        // The body ends at its first zero byte or at the declared length, whichever comes first.
        // With length 10 and a zero at offset 23, the text is the 7 bytes from 16 to 22.
        int end = 16;
        while (end < 16 + length && data[end] != 0) {
            end++;
        }
        // Decoding yields its own String, so later reuse of the buffer does not change the text
        // passed on. An empty body gives an empty string.
        String json = new String(data, 16, end - 16, Charset.forName("UTF-8"));
        Log.i(TAG, "receive command=" + code + ",did=" + did + ",data=" + json);
        // The static is read once into a local, so a setCallBack call on another thread can't turn
        // it null between the check and the call.
        IReceiveSettingListener l = callBack;
        if (l == null) {
            return;
        }
        // Catches whatever the listener throws, so one bad reply can't end the thread that called
        // receiveCommand.
        try {
            dispatch(l, did, code, json);
        } catch (Exception e) {
            Log.e(TAG, "command=" + code + "," + e.toString(), e);
        }
    }

    /**
     * Each case label must be a distinct compile-time constant of CMD; if two of them had the same
     * value, this switch would not compile.
     */
    private static void dispatch(IReceiveSettingListener l, String did, int code, String json) {
        switch (code) {
            case CMD.AUTH: l.retAuth(did, json); break;
            case CMD.MODIFY_PWD: l.retModifyPwd(did, json); break;
            case CMD.GET_DEVICE_INFO: l.retDeviceInfo(did, json); break;
            case CMD.GET_DEVICE_CAP: l.retDeviceCap(did, json); break;
            case CMD.GET_TIME: l.retGetDeviceTime(did, json); break;
            case CMD.SET_TIME: l.retSetDeviceTime(did, json); break;
            case CMD.GET_DST: l.getDST(did, json); break;
            case CMD.SET_DST: l.setDST(did, json); break;
            case CMD.REBOOT: l.remoteReboot(did, json); break;
            case CMD.RESUME_FACTORY: l.resumeFactory(did, json); break;
            case CMD.OPEN_VIDEO: l.retOpenStream(did, json); break;
            case CMD.CLOSE_VIDEO: l.retCloseStream(did, json); break;
            case CMD.OPEN_AUDIO: l.retAudioStart(did, json); break;
            case CMD.CLOSE_AUDIO: l.retAudioStop(did, json); break;
            case CMD.START_TALK: l.startTalk(did, json); break;
            case CMD.SPEAK: l.speak(did, json); break;
            case CMD.STOP_TALK: l.stopTalk(did, json); break;
            // The snapshot listener gets the UTF-8 bytes of the decoded text, not the raw body, so
            // anything after a zero byte is not included.
            case CMD.SNAPSHOT: l.retSnapshot(did, json.getBytes(Charset.forName("UTF-8"))); break;
            case CMD.GET_QUALITY: l.retGetDeviceQuality(did, json); break;
            case CMD.SET_QUALITY: l.retSetDeviceQuality(did, json); break;
            case CMD.PTZ_CAP: l.retPTZCap(did, json); break;
            // Both codes fall through to the same listener method.
            case CMD.PTZ_NORMAL:
            case CMD.PTZ_CONTROL: l.retPTZNormal(did, json); break;
            case CMD.PTZ_PRESET: l.retPTZPreset(did, json); break;
            case CMD.PTZ_TRACK: l.retPTZTrack(did, json); break;
            case CMD.PTZ_CRUISE: l.retPTZCruise(did, json); break;
            case CMD.RECORD_BY_MONTH: l.retGetRecordInfoByMonth(did, json); break;
            case CMD.RECORD_BY_DAY: l.retGetRecordinfoByDay(did, json); break;
            case CMD.PLAYBACK_START: l.retPlaybackStart(did, json); break;
            case CMD.PLAYBACK_SPEED: l.retPlaybackSpeed(did, json); break;
            case CMD.PLAYBACK_MANAGE_CHANNEL: l.retPlaybackManageChannel(did, json); break;
            case CMD.PLAYBACK_SEEK: l.retPlaybackSeek(did, json); break;
            case CMD.PLAYBACK_CLOSE: l.retPlaybackClose(did, json); break;
            case CMD.PLAYBACK_PAUSE: l.retPlaybackPause(did, json); break;
            case CMD.GET_RECORD_SCHEDULE: l.retGetRecordSchedule(did, json); break;
            case CMD.SET_RECORD_SCHEDULE: l.retSetRecordSchedule(did, json); break;
            case CMD.GET_MOTION: l.getMotion(did, json); break;
            case CMD.SET_MOTION: l.setMotion(did, json); break;
            case CMD.GET_IRCUT: l.retGetIRcutSetting(did, json); break;
            case CMD.SET_IRCUT: l.retSetIRcutSetting(did, json); break;
            case CMD.GET_MIRROR: l.getMirrorMode(did, json); break;
            case CMD.SET_MIRROR: l.setMirrorMode(did, json); break;
            case CMD.GET_OSD: l.getOSD(did, json); break;
            case CMD.SET_OSD: l.setOSD(did, json); break;
            case CMD.GET_CODEC: l.getCodecCfg(did, json); break;
            case CMD.SET_CODEC: l.setCodecCfg(did, json); break;
            case CMD.GET_VENC_PROMPT: l.getVencPrompt(did, json); break;
            case CMD.SET_VENC_PROMPT: l.setVencPrompt(did, json); break;
            case CMD.GET_LIGHT: l.getLight(did, json); break;
            case CMD.SET_LIGHT: l.setLight(did, json); break;
            case CMD.GET_SDCARD: l.retGetSDcardInfo(did, json); break;
            case CMD.FORMAT_SDCARD: l.retFormatSDcard(did, json); break;
            case CMD.SDCARD_FORMAT_PROCESS: l.retGetSDcardFormattingProcess(did, json); break;
            case CMD.GET_NETCARD_INFO: l.getNetcardInfo(did, json); break;
            case CMD.GET_NETCFG: l.getNetcfg(did, json); break;
            case CMD.SET_NETCFG: l.setNetcfg(did, json); break;
            case CMD.ENTER_AP_MODE: l.enterAPMode(did, json); break;
            case CMD.GET_AP_LIST: l.getAPList(did, json); break;
            case CMD.GET_WIFI_INFO: l.getWifiInfo(did, json); break;
            case CMD.SET_WIFI_INFO: l.setWifiInfo(did, json); break;
            case CMD.GET_EMAIL: l.getEmailSetting(did, json); break;
            case CMD.SET_EMAIL: l.setEmailSetting(did, json); break;
            case CMD.GET_DEVICE_VERSION: l.getDeviceVersion(did, json); break;
            case CMD.SET_DEVICE_UPDATE: l.setDeviceUpdate(did, json); break;
            case CMD.GET_UPDATE_STATUS: l.getDeviceUpdateStatus(did, json); break;
            case CMD.TOO_MANY_CLIENT: l.retTooManyClient(did, json); break;
            // Any code not listed above still reaches the listener, as plain text through message.
            default: l.message(did, json); break;
        }
    }
}
