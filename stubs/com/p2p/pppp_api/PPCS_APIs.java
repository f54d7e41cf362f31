// Stand-in for the P2P library's Java binding (native PPCS): one TCP connection to the camera stand-in on
// 127.0.0.1 (port from system property welteren.p2p.port) per session. Frames both ways: [u8 channel][u32 BE length][payload];
// channel 0xFF carries the DID at connect and the camera's answer (0 or a negative code). Channels 0-3 are byte streams.
package com.p2p.pppp_api;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_ID = -4;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;

    /** Bytes a channel may hold unread; data beyond that is dropped (a stream nobody reads). */
    static final int MAX_UNREAD = 8 * 1024 * 1024;

    private static volatile boolean initialized;
    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();

    static class Session extends Thread {
        final Socket socket;
        final DataOutputStream out;
        final ByteArrayOutputStream[] in = new ByteArrayOutputStream[4];
        volatile boolean closed;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
            for (int c = 0; c < in.length; c++) in[c] = new ByteArrayOutputStream();
            setDaemon(true);
        }

        synchronized void send(int ch, byte[] b, int off, int n) throws IOException {
            out.writeByte(ch);
            out.writeInt(n);
            out.write(b, off, n);
            out.flush();
        }

        @Override
        public void run() {
            try {
                DataInputStream din = new DataInputStream(socket.getInputStream());
                while (true) {
                    int ch = din.readUnsignedByte();
                    byte[] b = new byte[din.readInt()];
                    din.readFully(b);
                    if (ch >= in.length) continue;
                    synchronized (in[ch]) {
                        if (in[ch].size() + b.length <= MAX_UNREAD) in[ch].write(b, 0, b.length);
                        in[ch].notifyAll();
                    }
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            for (ByteArrayOutputStream b : in) {
                synchronized (b) {
                    b.notifyAll();
                }
            }
        }
    }

    /**
     * The init string is ignored here and any call succeeds, while the PPCS library checks it and
     * fails on an invalid one.
     */
    public static int PPCS_Initialize(byte[] initString) {
        initialized = true;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_DeInitialize() {
        initialized = false;
        for (Integer h : sessions.keySet()) PPCS_ForceClose(h);
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Connect(String did, byte enableLanSearch, int udpPort) {
        if (!initialized) return ERROR_PPCS_NOT_INITIALIZED;
        if (did == null || did.isEmpty()) return ERROR_PPCS_INVALID_ID;
        String port = System.getProperty("welteren.p2p.port");
        if (port == null) return ERROR_PPCS_DEVICE_NOT_ONLINE;
        Session s = null;
        try {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
            socket.setSoTimeout(5000);
            s = new Session(socket);
            byte[] d = did.getBytes("UTF-8");
            s.send(0xFF, d, 0, d.length);
            DataInputStream din = new DataInputStream(socket.getInputStream());
            din.readUnsignedByte();
            byte[] answer = new byte[din.readInt()];
            din.readFully(answer);
            socket.setSoTimeout(0);
            if (answer[0] != 0) {
                s.close();
                return answer[0];
            }
        } catch (IOException e) {
            if (s != null) s.close();
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        int h = nextHandle.getAndIncrement();
        sessions.put(h, s);
        s.start();
        return h;
    }

    public static int PPCS_ConnectByServer(String did, byte enableLanSearch, int udpPort, String server) {
        // The server string is ignored in this stub, unlike the library, which uses it to reach
        // the device.
        return PPCS_Connect(did, enableLanSearch, udpPort);
    }

    public static int PPCS_ForceClose(int handle) {
        Session s = sessions.remove(handle);
        if (s == null) return ERROR_PPCS_INVALID_SESSION_HANDLE;
        s.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Check(int handle, st_PPCS_Session info) {
        Session s = sessions.get(handle);
        if (s == null) return ERROR_PPCS_INVALID_SESSION_HANDLE;
        return s.closed ? ERROR_PPCS_SESSION_CLOSED_REMOTE : ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
        int r = PPCS_Check(handle, null);
        if (r != 0) return r;
        // Pending write bytes are always reported as 0 here, since sends are flushed at once; the
        // library reports the bytes still waiting in its send buffer.
        if (writeSize != null && writeSize.length > 0) writeSize[0] = 0;
        if (readSize != null && readSize.length > 0) {
            ByteArrayOutputStream b = sessions.get(handle).in[channel];
            synchronized (b) {
                readSize[0] = b.size();
            }
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Write(int handle, byte channel, byte[] data, int size) {
        Session s = sessions.get(handle);
        if (s == null) return ERROR_PPCS_INVALID_SESSION_HANDLE;
        if (s.closed) return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        try {
            s.send(channel, data, 0, size);
            return size;
        } catch (IOException e) {
            s.close();
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
    }

    /** Reads up to size[0] bytes; 0 when all came, else size[0] = bytes got and -3 (they stay read). */
    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session s = sessions.get(handle);
        if (s == null) return ERROR_PPCS_INVALID_SESSION_HANDLE;
        ByteArrayOutputStream b = s.in[channel];
        int want = size[0];
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (b) {
            long left;
            // Waits until enough bytes arrive, the session closes or the time runs out.
            while (b.size() < want && !s.closed && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    b.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (b.size() == 0 && s.closed) {
                size[0] = 0;
                return ERROR_PPCS_SESSION_CLOSED_REMOTE;
            }
            byte[] all = b.toByteArray();
            int got = Math.min(want, all.length);
            System.arraycopy(all, 0, buf, 0, got);
            b.reset();
            b.write(all, got, all.length - got);
            size[0] = got;
            return got == want ? ERROR_PPCS_SUCCESSFUL : ERROR_PPCS_TIME_OUT;
        }
    }
}
