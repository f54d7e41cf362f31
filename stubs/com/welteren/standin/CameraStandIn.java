// Stand-in for the IP camera(s) the app talks to: a TCP server on 127.0.0.1 that the PPCS stand-in connects to
// (one connection per session; frames [u8 channel][u32 BE length][payload], channel 0xFF = DID at connect, answered
// with one byte 0 or a negative P2P code), plus LAN search (UDP 5555) and AP-mode Wi-Fi (UDP 7777, 700 get / 701 set in
// the command framing, answered the same way to 127.0.0.1:7778) on loopback.
// Cameras: system property welteren.camera.dids (comma list, default EZWYZP-000001-ABCDE; a DID of type N or D is a
// recorder of 4 or 2 channels) or addCamera/addRecorder.
// start() sets welteren.p2p.port (and welteren.lan.broadcast=127.0.0.1 if unset).
package com.welteren.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class CameraStandIn {
    public static final String DEFAULT_DID = "EZWYZP-000001-ABCDE";
    public static final int LAN_SEARCH_PORT = 5555;
    public static final int WIFI_PORT = 7777;
    public static final int WIFI_REPLY_PORT = 7778;
    /** Called with (DID, alarm type "motion") when a camera raises an alarm; the push link hooks in here. */
    public static volatile BiConsumer<String, String> onAlarm;

    private static final Map<String, Camera> cameras = new ConcurrentHashMap<String, Camera>();
    private static ServerSocket server;
    private static final List<DatagramSocket> udpSockets = new ArrayList<DatagramSocket>();

    private CameraStandIn() {
    }

    /** Starts the stand-in once (later calls return the same port) and returns its TCP port. */
    public static synchronized int start() {
        InetAddress lo = InetAddress.getLoopbackAddress();
        if (server != null) {
            System.setProperty("welteren.p2p.port", String.valueOf(server.getLocalPort()));
            return server.getLocalPort();
        }
        try {
            try {
                server = new ServerSocket(Integer.getInteger("welteren.p2p.port", 0), 50, lo);
            } catch (java.net.BindException e) { // held by this class loaded in another Robolectric sandbox
                server = new ServerSocket(0, 50, lo);
            }
            for (String did : System.getProperty("welteren.camera.dids", DEFAULT_DID).split(",")) {
                did = did.trim();
                // the type letter (sixth character) as the app reads it: N a recorder of 4 channels, D of 2
                String type = did.length() > 5 ? did.substring(5, 6) : "";
                addRecorder(did, type.equals("N") ? 4 : type.equals("D") ? 2 : 1);
            }
            daemon(CameraStandIn::accept, "CameraStandIn-accept");
        } catch (IOException e) {
            throw new IllegalStateException("camera stand-in cannot listen on 127.0.0.1", e);
        }
        for (int port : new int[]{LAN_SEARCH_PORT, WIFI_PORT}) {
            try {
                DatagramSocket udp = new DatagramSocket(port, lo);
                udpSockets.add(udp);
                daemon(() -> udp(udp, port == WIFI_PORT), "CameraStandIn-udp" + port);
            } catch (IOException e) {
                System.err.println("camera stand-in: UDP 127.0.0.1:" + port + " busy, no answers from this instance: " + e);
            }
        }
        System.setProperty("welteren.p2p.port", String.valueOf(server.getLocalPort()));
        if (System.getProperty("welteren.lan.broadcast") == null) System.setProperty("welteren.lan.broadcast", "127.0.0.1");
        return server.getLocalPort();
    }

    /**
     * Closes the sockets (cameras keep their state; start() opens them again), freeing the fixed UDP ports for
     * this class as loaded in another Robolectric sandbox of the same JVM.
     */
    public static synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (DatagramSocket s : udpSockets) s.close();
        udpSockets.clear();
        server = null;
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("camera stand-in on 127.0.0.1:" + start());
        Thread.currentThread().join();
    }

    /** Adds a camera with factory settings (no effect if the DID exists). */
    public static void addCamera(String did) {
        addRecorder(did, 1);
    }

    /** Adds a recorder (NVR/DVR) that streams the given number of channels (no effect if the DID exists). */
    public static void addRecorder(String did, int channels) {
        cameras.computeIfAbsent(did, d -> new Camera(d, cameras.size() + 1, channels));
    }

    /** The camera "hears" a sound-wave configuration: it joins the Wi-Fi and answers LAN search with sid = id. */
    public static void hearSoundWave(int id, String ssid, String password) {
        Camera c = cameras.get(System.getProperty("welteren.camera.dids", DEFAULT_DID).split(",")[0].trim());
        if (c == null) return;
        synchronized (c) {
            c.sid = id;
            c.joinWifi(ssid, password);
        }
    }

    /** Raises a motion alarm: the camera records a motion segment and reports it to onAlarm. */
    public static void raiseMotionAlarm(String did) {
        Camera c = cameras.get(did);
        if (c == null) return;
        c.motion();
        BiConsumer<String, String> hook = onAlarm;
        if (hook != null) hook.accept(did, "motion");
    }

    /** The camera's playback to any session ("yyyy-MM-dd HH:mm:ss x<speed>[ paused]"), or null when none runs. */
    public static String playback(String did) {
        Camera c = cameras.get(did);
        if (c == null) return null;
        for (CameraSession s : c.sessions) {
            String p = s.playback();
            if (p != null) return p;
        }
        return null;
    }

    /** The last PTZ command ("cmd") the camera got: "stop" before any. */
    public static String ptzCommand(String did) {
        Camera c = cameras.get(did);
        if (c == null) return null;
        synchronized (c) {
            return String.valueOf(c.groups.get("ptz").get("cmd"));
        }
    }

    /** Bytes of talk audio (G.711u) the camera has received while a talk was open. */
    public static long talkBytes(String did) {
        Camera c = cameras.get(did);
        return c == null ? 0 : c.talkBytes.get();
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void accept() {
        while (true) {
            try {
                Socket s = server.accept();
                daemon(() -> hello(s), "CameraStandIn-hello");
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the DID of a new session and answers 0 (then serves it) or -6 (unknown or rebooting). */
    private static void hello(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            in.readUnsignedByte();
            byte[] did = new byte[in.readInt()];
            in.readFully(did);
            Camera c = cameras.get(new String(did, StandardCharsets.UTF_8));
            boolean online = c != null && System.currentTimeMillis() >= c.rebootUntil;
            CameraSession session = online ? new CameraSession(s, c) : null;
            s.getOutputStream().write(new byte[]{(byte) 0xFF, 0, 0, 0, 1, (byte) (online ? 0 : -6)});
            if (session != null) session.start();
            else s.close();
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** LAN search: each camera answers the sender with its record; AP-mode Wi-Fi: the camera with that MAC answers on 7778. */
    private static void udp(DatagramSocket socket, boolean wifi) {
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                if (!wifi) {
                    for (Camera c : cameras.values()) {
                        if (System.currentTimeMillis() < c.rebootUntil) continue;
                        byte[] r = searchReply(c);
                        socket.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
                    }
                    continue;
                }
                ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                if (p.getLength() < 16 || b.getInt(0) != CameraSession.SYNC_COMMAND || 16 + b.getInt(12) > p.getLength()) continue;
                int cmd = b.getShort(4) & 0xFFFF;
                Map<String, Object> req = (Map<String, Object>) Json.parse(new String(buf, 16, b.getInt(12), StandardCharsets.UTF_8));
                for (Camera c : cameras.values()) {
                    Object mac = req.get("mac");
                    if (mac != null && !mac.toString().equalsIgnoreCase(String.valueOf(c.groups.get("wifi").get("mac")))) continue;
                    byte[] r = CameraSession.frame(cmd, c.wifi(req));
                    socket.send(new DatagramPacket(r, r.length, InetAddress.getLoopbackAddress(), WIFI_REPLY_PORT));
                    break;
                }
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                // not a request this camera understands: no answer
            }
        }
    }

    /** 168 bytes: MAC at 17, IP text at 24, sid (int LE) at 99, DID text at 136. */
    private static byte[] searchReply(Camera c) {
        ByteBuffer b = ByteBuffer.allocate(168).order(ByteOrder.LITTLE_ENDIAN);
        String mac;
        synchronized (c) {
            mac = String.valueOf(c.groups.get("wifi").get("mac"));
            b.putInt(99, c.sid);
        }
        String[] hex = mac.split(":");
        for (int i = 0; i < 6; i++) b.put(17 + i, (byte) Integer.parseInt(hex[i], 16));
        b.position(24);
        b.put("127.0.0.1".getBytes(StandardCharsets.US_ASCII));
        b.position(136);
        b.put(c.did.getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }
}
