/*
 * Declares the callbacks through which replies and events from a device reach the app, one method
 * per command or event. Each callback takes the device id as its first argument. Most carry their
 * payload as a String, two carry an int status, and one carries raw bytes. The interface does not
 * fix the payload's format, so each implementation must parse data itself.
 */
package com.welteren.gcd10000.core.P2PInterface;

public interface ISettingListener {

    /**
     * Reports an int status instead of a text payload, as vRetGetDeviceStatus does too.
     */
    void getDeviceStatus(String deviceId, int status);

    /**
     * Get and set callbacks come in pairs with the same (deviceId, String) shape, so an
     * implementation has to tell a read reply from a write reply by which method was called, not
     * by the payload type.
     */
    void getEmailSetting(String deviceId, String data);

    void setEmailSetting(String deviceId, String data);

    void stopTalk(String deviceId, String data);

    void remoteReboot(String deviceId, String data);

    void getDeviceUpdateStatus(String deviceId, String data);

    void setDeviceUpdate(String deviceId, String data);

    void retCloseStream(String deviceId, String data);

    void retPTZNormal(String deviceId, String data);

    void retPTZPreset(String deviceId, String data);

    void retPTZTrack(String deviceId, String data);

    void retPTZCruise(String deviceId, String data);

    void retPTZCap(String deviceId, String data);

    void retSetRecordSchedule(String deviceId, String data);

    void retGetRecordSchedule(String deviceId, String data);

    void retSetDeviceTime(String deviceId, String data);

    void retGetDeviceTime(String deviceId, String data);

    void retGetFirewareDescList(String deviceId, String data);

    void retDeviceInfo(String deviceId, String data);

    void enterAPMode(String deviceId, String data);

    void setWifiInfo(String deviceId, String data);

    void getWifiInfo(String deviceId, String data);

    void getAPList(String deviceId, String data);

    void retGetIRcutSetting(String deviceId, String data);

    void retSetIRcutSetting(String deviceId, String data);

    void retModifyPwd(String deviceId, String data);

    void startTalk(String deviceId, String data);

    void getDeviceVersion(String deviceId, String data);

    void retAuth(String deviceId, String data);

    void retOpenStream(String deviceId, String data);

    void retPlaybackStart(String deviceId, String data);

    void retPlaybackSpeed(String deviceId, String data);

    void retPlaybackManageChannel(String deviceId, String data);

    void retPlaybackPause(String deviceId, String data);

    void retPlaybackClose(String deviceId, String data);

    void retPlaybackSeek(String deviceId, String data);

    void retGetRecordInfoByMonth(String deviceId, String data);

    void retGetRecordinfoByDay(String deviceId, String data);

    void retDeviceCap(String deviceId, String data);

    void retSetDeviceQuality(String deviceId, String data);

    void retGetDeviceQuality(String deviceId, String data);

    /**
     * The only callback whose payload is a byte array instead of a String, so it cannot share
     * String-parsing code with the others.
     */
    void retSnapshot(String deviceId, byte[] data);

    void retAudioStart(String deviceId, String data);

    void retAudioStop(String deviceId, String data);

    void speak(String deviceId, String data);

    void vRetGetDeviceStatus(String deviceId, int status);

    void getMotion(String deviceId, String data);

    void setMotion(String deviceId, String data);

    void getLight(String deviceId, String data);

    void setLight(String deviceId, String data);

    void getMirrorMode(String deviceId, String data);

    void setMirrorMode(String deviceId, String data);

    void getDST(String deviceId, String data);

    void setDST(String deviceId, String data);

    void getNetcardInfo(String deviceId, String data);

    void setNetcfg(String deviceId, String data);

    void getNetcfg(String deviceId, String data);

    void getOSD(String deviceId, String data);

    void setOSD(String deviceId, String data);

    void getVencPrompt(String deviceId, String data);

    void setVencPrompt(String deviceId, String data);

    void getCodecCfg(String deviceId, String data);

    void setCodecCfg(String deviceId, String data);

    void resumeFactory(String deviceId, String data);

    void retTooManyClient(String deviceId, String data);

    void retGetSDcardInfo(String deviceId, String data);

    void retFormatSDcard(String deviceId, String data);

    void retGetSDcardFormattingProcess(String deviceId, String data);

    void getUpgradeStatus(String deviceId, String data);

    void startUpgrade(String deviceId, String data);

    void stopUpgrade(String deviceId, String data);

    /**
     * Takes a String payload like most callbacks, with no command name attached to it.
     */
    void message(String deviceId, String data);
}
