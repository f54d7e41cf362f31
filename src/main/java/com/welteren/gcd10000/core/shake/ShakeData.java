/*
 * Builds the 8-byte search request, which comes out as 01 00 00 00 00 00 00 00.
 */
package com.welteren.gcd10000.core.shake;

/**
 * 局域网搜索请求: 8 bytes, little endian {int cmd = 1 (search), int length = 0}.
 */
public class ShakeData {
    public static final int CMD_SEARCH = 1;

    private int cmd = CMD_SEARCH;
    private int length = 0;

    public static byte[] getBytes(ShakeData data) {
        byte[] b = new byte[8];
        for (int i = 0; i < 4; i++) {
            // Shifting right by 8*i takes byte i, lowest first, which gives little-endian order.
            b[i] = (byte) (data.cmd >>> (8 * i));
            b[4 + i] = (byte) (data.length >>> (8 * i));
        }
        return b;
    }
}
