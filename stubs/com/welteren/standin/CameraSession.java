// Stand-in camera: one P2P session (a TCP connection from the PPCS stand-in). Channel 0 carries commands and
// JSON replies behind a 16-byte header (LE: 0 sync 0xFF0001A3, 4 code, 12 body length); channel 1 the media
// packets; channel 2 IOCTRL (types 2 and 4 stop the streams); channel 3 talk audio (32-byte header + G.711u).
package com.welteren.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class CameraSession extends Thread {
    static final int SYNC_COMMAND = 0xFF0001A3;
    private static final int TICK_MS = 40;

    private final Socket socket;
    private final DataOutputStream out;
    private final Camera camera;
    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();
    private final ByteArrayOutputStream talk = new ByteArrayOutputStream();
    volatile boolean authed;
    private volatile boolean closed;
    private final Set<Integer> video = ConcurrentHashMap.newKeySet();
    private final Set<Integer> audio = ConcurrentHashMap.newKeySet();
    private volatile boolean talking;
    private int frame;
    private int frameNo;
    // playback: channel (-1 = none), position id, camera-local time and end in ms, speed, pause
    private volatile int pbChannel = -1;
    private int pbPosition;
    private long pbTime;
    private long pbEnd;
    private double pbSpeed = 1;
    private volatile boolean pbPaused;
    /** Start (camera-local ms) of the day last listed; playback times without a date fall on it. */
    private long day;

    CameraSession(Socket socket, Camera camera) throws IOException {
        this.socket = socket;
        this.camera = camera;
        out = new DataOutputStream(socket.getOutputStream());
        setDaemon(true);
        setName("CameraSession-" + camera.did);
    }

    synchronized void send(int ch, byte[] data) {
        try {
            out.writeByte(ch);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void reply(int code, Map<String, Object> body) {
        send(0, frame(code, body));
    }

    /** A command or reply: 16-byte header and the JSON body. */
    static byte[] frame(int code, Map<String, Object> body) {
        byte[] b = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(16 + b.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(SYNC_COMMAND).putShort((short) code).putInt(12, b.length).position(16);
        buf.put(b);
        return buf.array();
    }

    void close() {
        closed = true;
        camera.sessions.remove(this);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        camera.sessions.add(this);
        if (camera.sessions.size() > Integer.parseInt(camera.groups.get("info").get("limit").toString())) {
            reply(Camera.CODE.get("too_many_clients"), Camera.m("error", "too_many_clients"));
            close();
            return;
        }
        Thread media = new Thread(this::mediaLoop, "CameraMedia-" + camera.did);
        media.setDaemon(true);
        media.start();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!closed) {
                int ch = in.readUnsignedByte();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                if (ch == 0) {
                    commands.write(b, 0, b.length);
                    commands();
                } else if (ch == 2 && b.length >= 8 && (b[4] == 2 || b[4] == 4)) {
                    video.clear();
                    audio.clear();
                    pbChannel = -1;
                } else if (ch == 3) {
                    talk.write(b, 0, b.length);
                    talk();
                }
            }
        } catch (IOException e) {
            close();
        }
    }

    /** Cuts whole commands out of the channel-0 stream and answers each. */
    private void commands() {
        while (commands.size() >= 16) {
            ByteBuffer b = ByteBuffer.wrap(commands.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(0) != SYNC_COMMAND) {
                commands.reset();
                return;
            }
            int len = b.getInt(12);
            if (b.limit() < 16 + len) return;
            int code = b.getShort(4) & 0xFFFF;
            String body = new String(b.array(), 16, len, StandardCharsets.UTF_8).trim();
            commands.reset();
            commands.write(b.array(), 16 + len, b.limit() - 16 - len);
            Map<String, Object> reply;
            try {
                reply = command(code, body.isEmpty() ? Camera.m() : (Map<String, Object>) Json.parse(body));
            } catch (RuntimeException e) {
                reply = Camera.m("result", "invalid_parameters");
            }
            if (reply != null) reply(code, reply);
        }
    }

    /** Counts the G.711u bytes of each whole talk packet while a talk is open. */
    private void talk() {
        ByteBuffer b = ByteBuffer.wrap(talk.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 0;
        while (b.limit() - pos >= 32 && b.limit() - pos >= 32 + b.getInt(pos + 8)) {
            int len = b.getInt(pos + 8);
            if (talking && (b.getShort(pos + 4) & 0xFFFF) == CameraMedia.CODEC_G711U) camera.talkBytes.addAndGet(len);
            pos += 32 + len;
        }
        talk.reset();
        talk.write(b.array(), pos, b.limit() - pos);
    }

    private Map<String, Object> command(int code, Map<String, Object> req) {
        String name = Camera.NAMES.get(code);
        if (name == null) return Camera.m("result", "invalid command");
        // Wi-Fi get/set serve provisioning over the camera's hotspot without a log-in (a set needs the camera's random)
        if (!authed && !name.equals("auth") && !name.endsWith("_wifi")) return Camera.m("result", "auth_failure");
        int ch;
        try {
            ch = Camera.channelOf(req);
        } catch (NumberFormatException e) {
            return Camera.m("result", "invalid_channel");
        }
        Map<String, Object> ok = Camera.m("result", "ok", "channel", String.valueOf(ch));
        if ((ch < 0 || ch >= camera.channels) && !name.startsWith("playback") && !name.startsWith("record_")) return Camera.m("result", "invalid_channel", "channel", String.valueOf(ch));
        switch (name) {
            case "open_stream":
                if (req.get("quality") != null) camera.answer(this, "set_quality", req);
                synchronized (this) {
                    frame = 0;
                }
                video.add(ch);
                return ok;
            case "close_stream":
                video.remove(ch);
                return ok;
            case "open_audio":
                if (!video.contains(ch)) return Camera.m("result", "video_notopened", "channel", String.valueOf(ch));
                audio.add(ch);
                return ok;
            case "close_audio":
                audio.remove(ch);
                return ok;
            case "start_talk":
            case "stop_talk":
                talking = name.equals("start_talk");
                return ok;
            case "speak":
                talking = !"stop".equals(req.get("action"));
                return ok;
            case "set_quality":
                Map<String, Object> r = camera.answer(this, name, req);
                synchronized (this) {
                    frame = 0;
                }
                return r;
            case "record_day":
                synchronized (this) {
                    day = Camera.dayStart(Camera.num(req, "year"), Camera.num(req, "month"), Camera.num(req, "day"));
                }
                return camera.answer(this, name, req);
            case "playback_start":
                return playbackStart(ch, req);
            case "playback_speed":
                synchronized (this) {
                    pbSpeed = Double.parseDouble(String.valueOf(req.get("speed")));
                }
                return ok;
            case "playback_seek":
                synchronized (this) {
                    pbTime = Camera.parseTime(req.get("time"), day);
                    pbPosition = pbPosition % 100 + 1;
                    frame = 0;
                }
                return ok;
            case "playback_pause":
                pbPaused = Boolean.parseBoolean(String.valueOf(req.get("pause")));
                return ok;
            case "playback_manage_channel":
                return ok;
            case "playback_close":
                pbChannel = -1;
                return ok;
            default:
                return camera.answer(this, name, req);
        }
    }

    /** The playback as "yyyy-MM-dd HH:mm:ss x<speed>[ paused]" (camera-local time), or null when none runs; no lock, as send() may block. */
    String playback() {
        return pbChannel < 0 ? null : Camera.format().format(pbTime) + " x" + pbSpeed + (pbPaused ? " paused" : "");
    }

    private synchronized Map<String, Object> playbackStart(int ch, Map<String, Object> req) {
        if (day == 0) day = camera.localNow() / 86400000L * 86400000L;
        long start = Camera.parseTime(req.get("start_time"), day);
        long end = req.get("end_time") == null || req.get("end_time").toString().isEmpty() ? Long.MAX_VALUE
                : Camera.parseTime(req.get("end_time"), day);
        Calendar c = Camera.utc(start);
        for (Object[] r : camera.records(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))) {
            if ((Long) r[1] <= start && start < (Long) r[2]) {
                pbTime = start;
                pbEnd = Math.min(end, (Long) r[2]);
                pbPosition = pbPosition % 100 + 1;
                pbSpeed = 1;
                pbPaused = false;
                frame = 0;
                pbChannel = ch;
                return Camera.m("result", "ok", "channel", String.valueOf(ch));
            }
        }
        return Camera.m("result", "invalid_parameters", "channel", String.valueOf(ch));
    }

    private CameraMedia.Clip clip(int ch) {
        int[] size = camera.videoSize(ch);
        return CameraMedia.clip(size[0], size[1]);
    }

    /** Every 40 ms: G.711u tone while listening; every other tick a video frame per open channel and for playback. */
    private void mediaLoop() {
        for (long tick = 0; !closed; tick++) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            for (int ch : video) {
                if (audio.contains(ch)) send(1, CameraMedia.packet(2, CameraMedia.CODEC_G711U, false, ch, 0, now, 0, CameraMedia.TONE));
            }
            if (tick % 2 != 0 || (video.isEmpty() && (pbChannel < 0 || pbPaused))) continue;
            List<byte[]> packets = new ArrayList<byte[]>();
            synchronized (this) {
                int f = frame++ % CameraMedia.FRAMES;
                frameNo++;
                for (int ch : video) {
                    CameraMedia.Clip clip = clip(ch);
                    packets.add(CameraMedia.packet(1, CameraMedia.CODEC_H264, clip.key[f], ch, frameNo, now, 0, clip.frames.get(f)));
                }
                if (pbChannel >= 0 && !pbPaused) {
                    CameraMedia.Clip clip = clip(pbChannel);
                    packets.add(CameraMedia.packet(1, CameraMedia.CODEC_H264, clip.key[f], pbChannel, frameNo, camera.toEpoch(pbTime), pbPosition,
                            clip.frames.get(f)));
                    pbTime += (long) (2 * TICK_MS * pbSpeed);
                    if (pbTime >= pbEnd) pbChannel = -1;
                }
            }
            for (byte[] p : packets) send(1, p);
        }
    }
}
