/*
 * Turns a byte string into a string of letters and back, keyed by 16 key bytes. Encoding writes a
 * random seed byte, then each source byte XORed with a key byte and with the previous output byte,
 * so every byte depends on the one before it. Each byte is written as two letters: 'A' plus the
 * high nibble, then 'a' plus the low nibble. Decoding reads the same chain from the seed onward.
 * The two methods share no state.
 */
package com.torbemex.ppcs_api.wipn;

import java.security.SecureRandom;
import java.util.Arrays;

public class WiPN_StringEncDec {
    /********************************************************************
     *
     * 函数名： iPN_StringEnc
     *
     * 描述 ： WIFI精灵工具专用 身份码分组编码
     *
     * 参数 ： keystr : 密钥字符, 固定长度为 16 字节
     *         src:   分组字符串
     *         dest:  用于存放加密后的分组字符串
     *         maxsize:  dest 空间的大小
     *
     * 返回值：
     *            -1: dest 长度不够
     *            0: 成功
     *
     ********************************************************************/
    public int iPN_StringEnc(byte[] keystr, byte[] src, byte[] dest, int maxsize) {
        String strInputTemp = new String(src);
        int IPN_StringEnc = 0;
        int randcode, randmsg, i;
        int[] Key = new int[17];
        long s;
        // Needs two letters per source byte, two for the seed and one spare byte that stays zero
        // after the fill; for 5 source bytes maxsize must be at least 13.
        if (maxsize < src.length * 2 + 3) {
            return -1;
        }

        for (i = 0; i < 16; i++) {
            Key[i] = keystr[i];
        }
        SecureRandom crandom = new SecureRandom();
        // The seed is a value from 0 to 255, so a new ciphertext comes out on each call for the
        // same input.
        randcode = ((crandom.nextInt() & 0x7FFFFFFF) % 256);
        Arrays.fill(dest, (byte) 0);
        dest[0] = (byte) (((randcode & 0xF0) >> 4) + (byte) 'A');
        dest[1] = (byte) ((randcode & 0xF) + (byte) 'a');
        for (i = 0; i < src.length; i++) {
            s = randcode;
            // The key index depends on the previous output byte and the position; for randcode 100
            // at i 0: 100 % 23 = 8, 8 * 100 + 0 = 800, 800 % 16 = 0, so Key[0] is used.
            s = (s % 23 * s + i) % 16;
            randmsg = Key[(int) s] ^ randcode ^ src[i];
            dest[2 + i * 2] = (byte) (((randmsg & 0xF0) >> 4) + (byte) 'A');
            dest[2 + i * 2 + 1] = (byte) ((randmsg & 0xF) + (byte) 'a');
            // The decoder rebuilds this chain from the letters alone, because every output byte is
            // the next step's randcode.
            randcode = randmsg;
        }
        String strInputTemp1 = new String(dest);
        return IPN_StringEnc;
    }

    /********************************************************************
     *
     * 函数名： iPN_StringDnc
     *
     * 描述 ： WIFI精灵工具专用 身份码分组解码
     *
     * 参数 ： keystr : 密钥字符, 固定长度为 16 字节
     *         src: 分组字符串。
     *         dest:  用于存放解密后的分组字符串
     *         maxsize:  dest 空间的大小
     *
     * 返回值：-1: 解码出来的字符串不正确, 或 dest 长度不够, 或 src 长度为奇数.
     *         0: 成功.
     *
     ********************************************************************/
    public int iPN_StringDnc(byte[] keystr, byte[] src, byte[] dest, int maxsize) {
        String strInputTemp = new String(src);
        int i, randcode, randmsg, s, srclen = 0;
        int[] Key = new int[17];

        // The length stops at the first zero byte, so a zero-padded buffer from the encoder can be
        // passed as is.
        for (i = 0; i < src.length; i++) {
            if (src[i] == 0) break;
            srclen++;
        }
        if (maxsize < srclen / 2) return -1;
        if (srclen % 2 == 1) return -1;
        for (i = 0; i < 16; i++) {
            Key[i] = keystr[i];
        }
        Arrays.fill(dest, (byte) 0);
        // The first letter pair holds the seed, which is the first randcode.
        randcode = ((src[0] - (byte) 'A') << 4) + (src[1] - (byte) 'a');
        // The pairs after the seed each give one output byte, so 2n + 2 letters give n bytes.
        for (i = 0; i < srclen / 2 - 1; i++) {
            s = randcode;
            // Same index formula as the encoder; randcode here is the encoder's previous output
            // byte, so both pick the same key byte.
            s = (s % 23 * s + i) % 16;
            randmsg = ((src[2 * i + 2] - (byte) 'A') << 4)
                    + (src[2 * i + 3] - (byte) 'a');
            dest[i] = (byte) (Key[(int) s] ^ randmsg ^ randcode);
            // Any result below 32 fails, which includes every byte with its high bit set because a
            // Java byte is then negative; bytes already written stay in dest.
            if (dest[i] > 127 || dest[i] < 32) return -1;
            randcode = randmsg;
        }

        String dest1 = new String(dest);
        return 0;

    }
}
