package com.welteren.gcd10000.core.wifi;

/**
 * AP 模式配网数据报: the 16-byte command header of the P2P commands (sync 0xFF0001A3, code at 4-5,
 * body length at 12-15, little endian) followed by the JSON body.
 */
public class WifiData {
    private int cmd;
    private byte[] data;
    private int length;

    public WifiData(int cmd, byte[] data, int length) {
        this.cmd = cmd;
        this.data = data;
        this.length = length;
    }

    public byte[] getByte() {
        byte[] b = new byte[16 + length];
        int sync = 0xFF0001A3;
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (sync >>> (8 * i));
            b[12 + i] = (byte) (length >>> (8 * i));
        }
        b[4] = (byte) cmd;
        b[5] = (byte) (cmd >>> 8);
        System.arraycopy(data, 0, b, 16, length);
        return b;
    }
}
