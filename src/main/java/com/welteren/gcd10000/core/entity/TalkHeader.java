/*
 * Wraps a G.711u buffer in a talk frame. It builds a RealMediaHeader, serializes it, and patches
 * the frame number and current time into those bytes. Then it puts the header in front of the
 * first len audio bytes.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * 对讲音频帧头: the 32-byte RealMediaHeader layout, sync 0xFF0001A5, audio type 2, codec 137 (G.711u).
 */
public class TalkHeader implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Frame counter for this instance; it starts at 0 and rises by one on each getData call.
     */
    private int frameno = 0;

    /** 帧头 + G.711u 数据 */
    public byte[] getData(byte[] g711, int len) {
        RealMediaHeader header = new RealMediaHeader();
        header.set(0xFF0001A5, 137, 2, 0, len, 0);
        byte[] head = header.toBytes();
        long now = System.currentTimeMillis();
        RealMediaHeader.writeInt(head, 12, frameno++);
        RealMediaHeader.writeInt(head, 16, (int) (now / 1000));
        // Current milliseconds are split into seconds and remainder, so 5123 ms gives tv_sec 5 and
        // tv_msec 123.
        RealMediaHeader.writeInt(head, 20, (int) (now % 1000));
        byte[] out = new byte[RealMediaHeader.SIZE + len];
        System.arraycopy(head, 0, out, 0, RealMediaHeader.SIZE);
        // len must not exceed g711.length, or arraycopy throws.
        System.arraycopy(g711, 0, out, RealMediaHeader.SIZE, len);
        return out;
    }
}
