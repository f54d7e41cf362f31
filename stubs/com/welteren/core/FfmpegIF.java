// Stand-in for the native FFmpeg binding: decodes H.264 (Annex-B) with jcodec's pure-Java H264Decoder, one decoder
// per key, into I420 planar bytes, and converts I420 to RGB565 (BT.601, little-endian shorts) for Bitmap.copyPixelsFromBuffer.
package com.welteren.core;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class FfmpegIF {

    private static final Map<String, H264Decoder> decoders = new HashMap<String, H264Decoder>();
    private static final Map<String, int[]> sizes = new HashMap<String, int[]>();

    /**
     * Reads the picture size from the frame's SPS (else the last size of this key) without decoding:
     * info[0] = width, info[1] = height, info[2] = 1 when the size changed.
     */
    public static synchronized int DecodingSizeWithStringChannel(String key, int[] info, byte[] frame, int len, int frameType) {
        int[] last = sizes.get(key);
        int w = last == null ? 0 : last[0];
        int h = last == null ? 0 : last[1];
        try {
            VideoCodecMeta meta = hasSps(frame, len) ? new H264Decoder().getCodecMeta(ByteBuffer.wrap(frame, 0, len)) : null;
            if (meta != null && meta.getSize() != null) {
                w = meta.getSize().getWidth();
                h = meta.getSize().getHeight();
            }
        } catch (RuntimeException ignored) {
            // unreadable SPS: keep the last size
        }
        info[2] = last != null && (last[0] != w || last[1] != h) ? 1 : 0;
        if (w > 0 && h > 0) sizes.put(key, new int[]{w, h});
        info[0] = w;
        info[1] = h;
        return w > 0 && h > 0 ? 0 : -1;
    }

    /** True when an Annex-B NAL unit of type 7 (sequence parameter set) is in the frame. */
    private static boolean hasSps(byte[] f, int len) {
        for (int i = 2; i + 1 < len; i++) {
            if (f[i] == 1 && f[i - 1] == 0 && f[i - 2] == 0 && (f[i + 1] & 0x1F) == 7) return true;
        }
        return false;
    }

    /** Decodes one frame into out as I420 (w*h luma, then U and V quarter planes); returns the bytes written or -1. */
    public static synchronized int DecodingNewYUVWithStringChannel(String key, byte[] out, int outSize, byte[] frame, int len, int[] info) {
        int[] size = sizes.get(key);
        if (size == null) return -1;
        H264Decoder dec = decoders.get(key);
        if (dec == null) {
            dec = new H264Decoder();
            decoders.put(key, dec);
        }
        int w = size[0], h = size[1];
        Picture pic;
        try {
            Picture buf = Picture.create((w + 15) & ~15, (h + 15) & ~15, ColorSpace.YUV420J);
            pic = dec.decodeFrame(ByteBuffer.wrap(frame, 0, len), buf.getData());
        } catch (RuntimeException e) {
            return -1;
        }
        if (pic == null || outSize < w * h * 3 / 2) return -1;
        int pos = 0;
        for (int p = 0; p < 3; p++) {
            int pw = p == 0 ? w : w / 2, ph = p == 0 ? h : h / 2;
            byte[] plane = pic.getPlaneData(p);
            int stride = pic.getPlaneWidth(p);
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) out[pos++] = (byte) (plane[y * stride + x] + 128);
            }
        }
        info[0] = w;
        info[1] = h;
        return pos;
    }

    /** I420 (w x h) to RGB565, two bytes per pixel, low byte first. */
    public static void changeYUV2RGB565(byte[] yuv, byte[] out, int w, int h) {
        int uBase = w * h, vBase = uBase + (w / 2) * (h / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (yuv[y * w + x] & 0xFF) - 16;
                int ci = (y / 2) * (w / 2) + x / 2;
                int d = (yuv[uBase + ci] & 0xFF) - 128;
                int e = (yuv[vBase + ci] & 0xFF) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                int px = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                int o = 2 * (y * w + x);
                out[o] = (byte) px;
                out[o + 1] = (byte) (px >> 8);
            }
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
