package com.welteren.gcd10000.core.P2PInterface;

import android.graphics.Bitmap;

/**
 * Callbacks that deliver audio and video results per device and channel.
 */
public interface IAVListener {
    public static final int DEFAULT_CHANNEL_ONE = 10000;
    public static final int DEFAULT_CHANNEL_TWO = 10001;

    void updateAVInfo(String deviceId, int code, int channel, int value, String info);

    void updateMoreAudio(String deviceId, int channel, byte[] data, int length);

    /**
     * Delivers one video buffer with its frame size, frame type and timestamp.
     */
    void updateMoreDataAVInfo(String deviceId, int channel, byte[] data, int length, int width, int height, int frameType, int timestamp);

    void updateMoreDataAVInfoDate(String deviceId, int channel, int time, byte flag, int value);

    void updateMoreVFrame(String deviceId, int channel, Bitmap bitmap);

    /**
     * Delivers raw YUV bytes with the frame's width and height.
     */
    void updateMoreYUVFrame(String deviceId, int channel, byte[] data, int width, int height);
}
