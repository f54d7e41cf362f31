// Stand-in for the native MP4 recorder binding: writes the H.264 frames it is given (Annex-B) into an MP4 file
// at the path with jcodec's MP4Muxer; audio frames are accepted but not stored.
package com.seuic.jni;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.nio.ByteBuffer;

public class AppCameraShooting {

    private static SeekableByteChannel channel;
    private static MP4Muxer muxer;
    private static MuxerTrack track;
    private static int timescale;
    private static int frameDuration;
    private static long frameNo;

    public static synchronized int mp4init(String path, int videoTracks, int width, int height, int timeScale, int fps) {
        mp4close();
        try {
            channel = NIOUtils.writableChannel(new File(path));
            muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
            timescale = timeScale;
            frameDuration = timeScale / Math.max(fps, 1);
            frameNo = 0;
            return 0;
        } catch (Exception e) {
            mp4close();
            return -1;
        }
    }

    public static synchronized int mp4packVideo(byte[] frame, int len, int keyFrame) {
        if (track == null) return -1;
        try {
            ByteBuffer data = ByteBuffer.wrap(frame.clone(), 0, len);
            track.addFrame(Packet.createPacket(data, frameNo * frameDuration, timescale, frameDuration, frameNo,
                    keyFrame == 1 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            frameNo++;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int mp4packAudio(byte[] data, int len) {
        return track == null ? -1 : 0;
    }

    public static synchronized int mp4close() {
        int r = 0;
        try {
            if (muxer != null) muxer.finish();
        } catch (Exception e) {
            r = -1;
        }
        NIOUtils.closeQuietly(channel);
        channel = null;
        muxer = null;
        track = null;
        return r;
    }
}
