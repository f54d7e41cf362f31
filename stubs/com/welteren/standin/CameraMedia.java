// Stand-in camera helper: H.264 frames encoded once per size with jcodec's H264Encoder (a moving bar on a
// coloured ground, an IDR every 10 frames), a G.711 u-law 400 Hz tone, and the 32-byte media header
// (LE: 0 sync, 4 codec, 6 stream type, 7 frame type, 8 length, 12 frame no, 16 tv_sec, 20 tv_msec, 24 channel, 25 position).
package com.welteren.standin;

import com.welteren.core.AdpcmCodec;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CameraMedia {
    static final int SYNC_MEDIA = 0xFF0001A5;
    static final int CODEC_H264 = 78;
    static final int CODEC_G711U = 137;
    static final int FRAMES = 20;

    private static final Map<String, Clip> clips = new HashMap<String, Clip>();
    static final byte[] TONE = tone();

    /** FRAMES encoded frames of one size; key[i] tells an IDR frame (with SPS and PPS). */
    static final class Clip {
        final List<byte[]> frames = new ArrayList<byte[]>();
        final boolean[] key = new boolean[FRAMES];
    }

    private CameraMedia() {
    }

    /** The clip of one size, encoded on first use. */
    static synchronized Clip clip(int w, int h) {
        String k = w + "x" + h;
        Clip clip = clips.get(k);
        if (clip == null) {
            clip = new Clip();
            H264Encoder enc = H264Encoder.createH264Encoder();
            enc.setKeyInterval(10);
            Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
            ByteBuffer buf = ByteBuffer.allocate(enc.estimateBufferSize(pic));
            Arrays.fill(pic.getPlaneData(1), (byte) 40);
            Arrays.fill(pic.getPlaneData(2), (byte) -30);
            byte[] y = pic.getPlaneData(0);
            for (int f = 0; f < FRAMES; f++) {
                int bar = f * w / FRAMES;
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        y[row * w + col] = (byte) (Math.abs(col - bar) < w / 16 ? 100 : (row * 128 / h) - 96);
                    }
                }
                buf.clear();
                VideoEncoder.EncodedFrame ef = enc.encodeFrame(pic, buf);
                ByteBuffer data = ef.getData();
                byte[] b = new byte[data.remaining()];
                data.get(b);
                clip.frames.add(b);
                clip.key[f] = ef.isKeyFrame();
            }
            clips.put(k, clip);
        }
        return clip;
    }

    private static byte[] tone() {
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        byte[] out = new byte[320];
        AdpcmCodec.G711U_AudioEncode(out, new int[1], pcm, pcm.length);
        return out;
    }

    /** One media packet: the 32-byte header followed by the payload. */
    static byte[] packet(int streamType, int codec, boolean key, int channel, int frameNo, long timeMs, int position, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(32 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(SYNC_MEDIA).putShort((short) codec).put((byte) streamType).put((byte) (key ? 1 : 0));
        b.putInt(payload.length).putInt(frameNo).putInt((int) (timeMs / 1000)).putInt((int) (timeMs % 1000));
        b.put((byte) channel).put((byte) position);
        b.position(32);
        b.put(payload);
        return b.array();
    }
}
