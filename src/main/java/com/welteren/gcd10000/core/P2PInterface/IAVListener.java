/*
 * Declares the callbacks that hand audio, video, frame and timing data for a device channel to a
 * receiver, each keyed by device id and channel number.
 */
package com.welteren.gcd10000.core.P2PInterface;

import android.graphics.Bitmap;

public interface IAVListener {
    public static final int DEFAULT_CHANNEL_ONE = 10000;
    public static final int DEFAULT_CHANNEL_TWO = 10001;

    void updateAVInfo(String deviceId, int channel, int code, int value, String info);

    void updateMoreAudio(String deviceId, int channel, byte[] data, int length);

    /**
     * Delivers one media buffer with its frame type, frame size and frame rate.
     */
    void updateMoreDataAVInfo(String deviceId, int channel, byte[] data, int length, int frameType, int width, int height, int fps);

    void updateMoreDataAVInfoDate(String deviceId, int channel, int time, byte flag, int value);

    void updateMoreVFrame(String deviceId, int channel, Bitmap bitmap);

    /**
     * Delivers a raw YUV frame with its dimensions, next to the decoded-Bitmap form in
     * updateMoreVFrame.
     */
    void updateMoreYUVFrame(String deviceId, int channel, byte[] data, int width, int height);
}
