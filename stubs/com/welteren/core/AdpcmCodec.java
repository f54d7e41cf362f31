// Stand-in for the native audio codec binding: G.711 A-law/u-law (ITU-T G.711) between 8-bit codes and
// 16-bit little-endian PCM, computed in Java.
package com.welteren.core;

public class AdpcmCodec {

    static short ulawToLinear(int u) {
        u = ~u & 0xFF;
        int t = ((u & 0x0F) << 3) + 0x84;
        t <<= (u & 0x70) >> 4;
        return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }

    static short alawToLinear(int a) {
        a ^= 0x55;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) t += 8;
        else if (seg == 1) t += 0x108;
        else t = (t + 0x108) << (seg - 1);
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    static byte linearToUlaw(int pcm) {
        int mask = 0xFF;
        if (pcm < 0) {
            pcm = -pcm;
            mask = 0x7F;
        }
        pcm = Math.min(pcm, 32635) + 0x84;
        int seg = 31 - Integer.numberOfLeadingZeros(pcm >> 7);
        int u = (seg << 4) | ((pcm >> (seg + 3)) & 0x0F);
        return (byte) (u ^ mask);
    }

    private static int decode(byte[] out, int[] outLen, byte[] in, int inLen, boolean alaw) {
        for (int i = 0; i < inLen; i++) {
            short s = alaw ? alawToLinear(in[i] & 0xFF) : ulawToLinear(in[i] & 0xFF);
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        outLen[0] = inLen * 2;
        return outLen[0];
    }

    /** A-law codes to PCM16 LE: inLen bytes become 2 * inLen bytes. */
    public static int G711A_AudioDecode(byte[] out, int[] outLen, byte[] in, int inLen) {
        return decode(out, outLen, in, inLen, true);
    }

    /** u-law codes to PCM16 LE: inLen bytes become 2 * inLen bytes. */
    public static int G711U_AudioDecode(byte[] out, int[] outLen, byte[] in, int inLen) {
        return decode(out, outLen, in, inLen, false);
    }

    /** PCM16 LE to u-law codes: inLen bytes become inLen / 2 bytes. */
    public static int G711U_AudioEncode(byte[] out, int[] outLen, byte[] in, int inLen) {
        int n = inLen / 2;
        for (int i = 0; i < n; i++) out[i] = linearToUlaw((short) ((in[2 * i] & 0xFF) | (in[2 * i + 1] << 8)));
        outLen[0] = n;
        return n;
    }
}
