/*
 * Converts the 32-byte frame header between its little-endian wire form and fields. setData parses
 * received bytes, and set plus toBytes build a header to send. The static readInt and writeInt
 * helpers are also used by TalkHeader to patch fields inside the serialized bytes. The offsets in
 * setData and toBytes must stay in step, since each one undoes the other.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * 音视频帧头 (32 bytes, little endian):
 * 0 sync_code(int) | 4 codec_id(short) | 6 streamIOType(byte, 1 video 2 audio) | 7 frametype(byte, 1 = I frame)
 * | 8 media_length(int) | 12 frameno(int) | 16 tv_sec(int) | 20 tv_msec(int) | 24 channel(byte) | 25-31 reserved ([0] = position)
 */
public class RealMediaHeader implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int SIZE = 32;

    private int sync_code;
    private int codec_id;
    private int streamIOType;
    private int frametype;
    private int media_length;
    private int frameno;
    private int tv_sec;
    private int tv_msec;
    private int channel;
    /**
     * Holds header bytes 25 to 31. They are sign-extended on parse, so byte 0xF0 becomes -16, and
     * toBytes casts each one back to the same byte.
     */
    private int[] resevered = new int[7];

    /**
     * Needs at least 32 bytes from index 0, or an array index exception is thrown. codec_id takes
     * bytes 4 and 5 low byte first, so 0x89 0x00 gives 137.
     */
    public void setData(byte[] data) {
        sync_code = readInt(data, 0);
        codec_id = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
        streamIOType = data[6] & 0xFF;
        frametype = data[7] & 0xFF;
        media_length = readInt(data, 8);
        frameno = readInt(data, 12);
        tv_sec = readInt(data, 16);
        tv_msec = readInt(data, 20);
        channel = data[24] & 0xFF;
        for (int i = 0; i < resevered.length; i++) {
            resevered[i] = data[25 + i];
        }
    }

    /** 帧头字节 (发送方使用) */
    public byte[] toBytes() {
        byte[] b = new byte[SIZE];
        writeInt(b, 0, sync_code);
        b[4] = (byte) codec_id;
        b[5] = (byte) (codec_id >>> 8);
        b[6] = (byte) streamIOType;
        b[7] = (byte) frametype;
        writeInt(b, 8, media_length);
        writeInt(b, 12, frameno);
        writeInt(b, 16, tv_sec);
        writeInt(b, 20, tv_msec);
        b[24] = (byte) channel;
        for (int i = 0; i < resevered.length; i++) {
            b[25 + i] = (byte) resevered[i];
        }
        return b;
    }

    static int readInt(byte[] b, int off) {
        // Little-endian: bytes 01 02 00 00 at off give 0x0201 = 513. Byte 3 shifted by 24 sets the
        // sign, so FF FF FF FF gives -1.
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }

    public int getSync_code() { return sync_code; }
    public int getCodec_id() { return codec_id; }
    public int getStreamIOType() { return streamIOType; }
    public int getFrametype() { return frametype; }
    public int getMedia_length() { return media_length; }
    public int getFrameno() { return frameno; }
    public int getTv_sec() { return tv_sec; }
    public int getTv_msec() { return tv_msec; }
    public int getChannel() { return channel; }
    public int[] getResevered() { return resevered; }

    /**
     * Leaves frameno, tv_sec, tv_msec and the reserved bytes untouched, so on a new header they
     * serialize as zero unless they are patched afterwards.
     */
    void set(int sync, int codec, int type, int frame, int length, int ch) {
        sync_code = sync;
        codec_id = codec;
        streamIOType = type;
        frametype = frame;
        media_length = length;
        channel = ch;
    }
}
