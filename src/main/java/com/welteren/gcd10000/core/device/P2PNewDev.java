package com.welteren.gcd10000.core.device;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.TalkHeader;
import com.welteren.gcd10000.core.entity.YuvVO;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.utils.Utils;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * P2PNewDev : 用于对接底层提供用于P2P通讯相关接口的类.
 */
public class P2PNewDev {

    private static final String TAG = P2PNewDev.class.getSimpleName();
    /**
     * When true, each Log.e call in this class also receives the exception, so its stack trace is
     * logged; when false, only the message is logged.
     */
    private static final boolean DEBUG = true;

    /**
     * Created on the first getInstance call. The constructor is public, so other instances with
     * their own maps and threads can also exist.
     */
    private static P2PNewDev instance = null;


    /**
     * Media frames are read on channel 1 and IOCtrl messages are written on channel 2; commands
     * use channel 0 and talk audio uses channel 3, both passed as literals.
     */
    public static final byte CHANNEL_DATA = 1;
    public static final byte CHANNEL_IOCTRL = 2;
    /**
     * Starting value of sendCommand's result before the write happens.
     */
    private static final int RESULT_DEFAULT = -1;
    /**
     * Sentinel for "no session or invalid input": returned by several methods, the default
     * P2PVO.handleSession, and the value that makes ThreadReceiveAction stop.
     */
    private static final int RESULT_5000 = -5000;

    /**
     * 最大读取流
     */
    public static final int MAX_SIZE_READ = (int) ConstantsCore.lMaxMemory;
    /**
     * 最大缓存
     */
    public static final int MAX_SIZE_BUF = (int) ConstantsCore.lMaxVideoBuff;

    /**
     * Maps a device ID to its session record; connectDev adds entries and disconnectDev removes
     * them. A missing entry makes that device's ThreadReadStream shut itself down.
     */
    private Map<String, P2PVO> m_didMap = new HashMap<String, P2PVO>();
    /**
     * Device IDs whose media should be read: false means requested but no reader yet, true means
     * ThreadReceiveStream has started a ThreadReadStream. A concurrent map because the watcher
     * thread walks it while commands add to it.
     */
    private Map<String, Boolean> m_didOpenMap = new ConcurrentHashMap<String, Boolean>();
    /**
     * Device IDs whose reader should stop; each ThreadReadStream removes its own ID from here and
     * exits.
     */
    private Set<String> m_didCloseSet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Sixteen slots of "did_channel" keys, with "" marking a free slot. A key's index names its
     * FfmpegIF decoder instance and selects its entries in m_lastTimeMillis and m_dataSizes.
     */
    public ArrayList<String> m_locationList = new ArrayList<String>();//16位

    /**
     * Keyed "did_channel"; ThreadReadStream creates a decoder the first time a video frame arrives
     * for a key.
     */
    public Map<String, FIFODecode> m_fifoMap = new HashMap<String, P2PNewDev.FIFODecode>();

    /**
     * Keyed by device ID alone, so all channels of one device share a single hardware decoder.
     */
    public Map<String, ECMediaCodec> m_mcodecMap = new HashMap<String, ECMediaCodec>();

    /**
     * Snapshot filter: when empty, every decoded frame is delivered; otherwise only frames whose
     * "did_channel" key is listed reach the listeners.
     */
    public List<String> m_readList = new ArrayList<String>();
    private boolean m_playAudio = false;
    private ThreadPlayAudio m_threadPlayAudio = null;

    /**
     * During playback, true makes ThreadPlayAudio discard audio frames. Commands 402 and 406 force
     * it to true, and setPlayControl changes it.
     */
    private boolean m_isPlayControl = false;
    private boolean m_receiveStream = false;
    private ThreadReceiveStream m_receiveStreamThread = null;

    /**
     * m_sendAudio keeps the talk thread's loop alive, while isSendAudio decides whether each pass
     * captures and sends microphone audio.
     */
    private boolean m_sendAudio = false;
    private ThreadSendAudio m_threadSendAudio = null;
    private boolean isSendAudio;

    /**
     * Buffer pool: ThreadReceiveStream adds one MAX_SIZE_BUF array per slot it creates, and
     * allocateMemory/freeMemory move arrays between the two lists.
     */
    public List<byte[]> unusedReadBuffList = new ArrayList<byte[]>();
    public List<byte[]> usedReadBuffList = new ArrayList<byte[]>();

    private boolean m_bInitAudio = false;
    private FIFO m_fifoAudio = new FIFO();
    private AudioTrack m_AudioTrack = null;
    /**
     * Frame timestamp and wall-clock time of the previous paced frame, used by sleepVideoTime to
     * space playback frames.
     */
    private long m_lastFrameTime = 0;
    private long m_updateTime = 0;
    /**
     * Playback is active: set by 402 and 405, cleared by 406. While it is set, the reader accepts
     * frames with any sync code.
     */
    private boolean m_isPlaybackFlag = false;
    /**
     * After 402 or 405, doVideoData treats frames that still carry the old playback position as
     * stale until the position changes.
     */
    private boolean m_isPlaybackSeek = false;
    private boolean m_isPlaybackPause = false;
    /**
     * Live mode: set by 100 and 101, cleared by 402 and 406. ThreadPlayAudio drops audio when
     * neither this nor playback is set.
     */
    private boolean m_isStreamFlag = false;
    /**
     * Set by commands 100, 402 and 205; doVideoData clears it on the first live frame it accepts.
     */
    private boolean m_isCurPostion = true;
    /**
     * Next slot index for addLocation/addChannel; it wraps back to 0 after reaching 16 when no
     * slot is free.
     */
    private int location = 0;
    /**
     * Per-slot bitrate window: start time and bytes counted so far. Both video (in doVideoData)
     * and audio (in ThreadReadStream) add to the byte count.
     */
    long[] m_lastTimeMillis = new long[16];
    int[] m_dataSizes = new int[16];

    /**
     * isMcodec allows hardware decoding only when this is 23 or higher.
     */
    int sdkInt = Build.VERSION.SDK_INT;

    public static P2PNewDev getInstance() {
        if (instance == null) {
            instance = new P2PNewDev();
        }
        return instance;
    }

    public P2PNewDev() {
    }

    /**
     * Only toggles capture inside ThreadSendAudio; the talk loop itself keeps running until
     * command 106.
     */
    public void setSendAudio(boolean isSendAudio) {
        this.isSendAudio = isSendAudio;
    }


    public void setPlayControl(boolean isPlayControl) {
        this.m_isPlayControl = isPlayControl;
    }


    /**
     * Null checks stop repeated calls from starting a second copy of either thread.
     */
    public void init() {
        if (m_receiveStreamThread == null) {
            m_receiveStream = true;
            m_receiveStreamThread = new ThreadReceiveStream();
            m_receiveStreamThread.setName("ThreadReceiveStream");
            m_receiveStreamThread.start();
        }

        if (m_threadPlayAudio == null) {
            m_playAudio = true;
            m_threadPlayAudio = new ThreadPlayAudio();
            m_threadPlayAudio.setName("ThreadPlayAudio");
            m_threadPlayAudio.start();
        }
    }

    /**
     * Clears the loop flags and drops the references without waiting; each thread exits on its
     * next loop check, and ThreadPlayAudio releases the AudioTrack as it leaves.
     */
    public void deinit() {
        if (m_receiveStreamThread != null) {
            m_receiveStream = false;
            m_receiveStreamThread = null;
        }

        if (m_threadPlayAudio != null) {
            m_playAudio = false;
            m_threadPlayAudio = null;
        }
    }

    /**
     * Returns a session handle of 0 or more, a negative PPCS error, or RESULT_5000 for an empty
     * ID. If the device already has a non-negative handle, that handle is returned without
     * reconnecting; otherwise the P2PVO is reused or created and a new session is opened.
     */
    public int connectDev(String m_didConnect) {
        Log.i(TAG, "DID=" + m_didConnect + ",start connect device");
        int r = RESULT_5000;
        if (Utils.isEmpty(m_didConnect)) {
            return r;
        }
        P2PVO p2pvo = null;
        if (!m_didMap.containsKey(m_didConnect)) {
            p2pvo = new P2PVO();
            p2pvo.did = m_didConnect;
            m_didMap.put(m_didConnect, p2pvo);
        } else {
            p2pvo = m_didMap.get(m_didConnect);
        }
        // A handle of 0 or more means the session is already open, so the connect block below is
        // skipped.
        r = p2pvo.handleSession;
        st_PPCS_Session ppcsSession = p2pvo.ppcsSession;
        if (r < 0) {
            String strDID = p2pvo.did;
            // Reports "connecting" (status 1) on channel -1, which reaches only listeners whose
            // key matches -1 or one of the two default channels.
            updateAVListenerInfo(strDID, -1, 1, 0, null);
            // The length check keeps substring(1, 5) in range. For example, "XGLSP1234" yields
            // "GLSP" and connects through PPCS_ConnectByServer with the fixed init string.
            if (strDID != null
                    && strDID.length() > 5
                    && "GLSP".equalsIgnoreCase(strDID.substring(1, 5))) {
                String initString = "EEGDFHBBKBIFGEJJFDHGFDENGFNHHCMEHDFKAJDAAAIIKCKICGBDDIPFHBKDIOKCBFNCKBCFPFNKBJDH";
                r = PPCS_APIs.PPCS_ConnectByServer(strDID, (byte) 1, 0, initString);
            } else {
                r = PPCS_APIs.PPCS_Connect(m_didConnect, (byte) 1, 0);
                // A -1 result re-initialises the PPCS library, but this call still returns -1, so
                // retrying is up to the caller.
                if (r == -1) {
                    byte[] initStrings = "EBGDEKBKKHJKGGJJEIGKFIEEHCMHHJNAGMEFBGCDBIJALHLLDHALCEPMGHLFJLLHAGMEKIDDODMLBBCFJDMH"
                            .getBytes();
                    PPCS_APIs.PPCS_Initialize(initStrings);
                    Log.i("TAG", "new initialize operate");
                }
            }
            if (r < 0) {
                // Failures are reported as status 2 with the PPCS error code as the option.
                updateAVListenerInfo(strDID, -1, 2, r, null);
            } else {
                // The session struct is later filled in by PPCS_Check in checkDevStatus and
                // checkStatus.
                ppcsSession = new st_PPCS_Session();
                p2pvo.handleSession = r;
                p2pvo.ppcsSession = ppcsSession;
                m_didMap.put(strDID, p2pvo);
                // isLoadThread stops a second receive thread from starting for the same record;
                // reconnectDev and disconnectDev clear it, which also ends the old thread's loop.
                if (!p2pvo.isLoadThread) {
                    p2pvo.isLoadThread = true;
                    p2pvo.receiveThread = new ThreadReceiveAction(strDID);
                    p2pvo.receiveThread.setName("ThreadReceiveAction" + strDID);
                    p2pvo.receiveThread.start();
                }
            }
        }
        return r;
    }

    /**
     * 重连
     */
    public void reconnectDev(String... m_dids) {
        // Force-closes each listed device's open session and resets its handle to RESULT_5000, but
        // keeps the P2PVO and its listeners so the next connectDev reuses them. It does not
        // reconnect by itself, and devices without an open handle are skipped.
        if (null == m_dids || 0 >= m_dids.length) {
            return;
        }
        Log.i(TAG, "DID=" + m_dids[0] + ",Start off connect device");
        for (String did : m_dids) {
            if (m_didMap.containsKey(did)) {
                P2PVO p2pvo = m_didMap.get(did);
                int handleSession = p2pvo.handleSession;
                if (handleSession >= 0) {
                    Log.e(TAG, "disconnect device reconnectDev, DID=" + did);
                    PPCS_APIs.PPCS_ForceClose(handleSession);
                    p2pvo.clearData();
                }
            }
        }
    }


    public void disconnectDev(String... m_dids) {
        // Unlike reconnectDev, this sends IOCtrl types 2 and 4, closes the session, clears the
        // listeners and removes the record. The removal makes that device's ThreadReadStream stop
        // on its next pass.
        if (null == m_dids || 0 >= m_dids.length) {
            return;
        }
        Log.i(TAG, "DID=" + m_dids[0] + ",Start off connect device");
        for (String did : m_dids) {
            if (m_didMap.containsKey(did)) {
                P2PVO p2pvo = m_didMap.get(did);
                int handleSession = p2pvo.handleSession;
                if (handleSession >= 0) {
                    sendIOCtrl(handleSession, 2, null, 0);
                    sendIOCtrl(handleSession, 4, null, 0);
                    Log.e(TAG, "disconnect device disconnectDev, DID=" + did);
                    PPCS_APIs.PPCS_ForceClose(handleSession);
                    p2pvo.clear();
                    m_didMap.remove(did);
                }
            }
        }
    }


    /**
     * Builds an 8-byte header followed by the body and writes it on CHANNEL_IOCTRL. It returns the
     * PPCS_Write result, or RESULT_5000 when the type or size is negative.
     */
    public int sendIOCtrl(int in_iSessionHandle, int in_nIOCtrlType, byte[] in_bIOCtrlBuf, int in_nIOCtrlBufSize) {
        final int SIZE_ST_HdrL = 8;
        int iWriteResult = RESULT_5000;
        if (in_nIOCtrlBufSize >= 0 && in_nIOCtrlType >= 0) {
            byte[] mWriteBuff = new byte[SIZE_ST_HdrL + in_nIOCtrlBufSize];
            Arrays.fill(mWriteBuff, (byte) 0);
            // Example: type 2 with no body gives a length of 4, so bytes 0 to 3 become 04 00 00
            // 00; byte 3 is then set to 3, followed by 02 00 00 00, for an 8-byte write.
            int no_av_header = in_nIOCtrlBufSize + 4;
            byte[] bNo_av_headerB = Utils.intToByteArrayLittle(no_av_header);
            System.arraycopy(bNo_av_headerB, 0, mWriteBuff, 0, 4);
            bNo_av_headerB = null;
            // Overwrites the top byte of the little-endian length written above.
            mWriteBuff[3] = 3;  // 0x03表示为无av_header的数据
            mWriteBuff[4] = (byte) in_nIOCtrlType;
            mWriteBuff[5] = (byte) (in_nIOCtrlType >>> 8);
            if (in_bIOCtrlBuf != null) {
                // Bytes 6 and 7 hold only the low 16 bits of the body size, and they stay zero
                // when there is no body.
                mWriteBuff[6] = (byte) in_nIOCtrlBufSize;
                mWriteBuff[7] = (byte) (in_nIOCtrlBufSize >>> 8);
                System.arraycopy(in_bIOCtrlBuf, 0, mWriteBuff, 8, in_nIOCtrlBufSize);
            }
            iWriteResult = PPCS_APIs.PPCS_Write(in_iSessionHandle, CHANNEL_IOCTRL, mWriteBuff, mWriteBuff.length);
        }
        return iWriteResult;
    }

    /**
     * 发送指令
     */
    public synchronized int sendCommand(String did, int in_nCommandCode, byte[] in_pCommandBuf, int in_nCommandBufSize, String... channels) {
        // Frames a command as a 16-byte header plus body and writes it on channel 0;
        // ThreadReceiveAction reads replies in the same layout, with the body length at byte 12.
        // Returns RESULT_5000 for an unknown device or negative arguments. For stream commands,
        // channels[0] is a channel number or a "mask" string; for 407 it is "true"/"false"; for
        // 205 it is channel, mode and switch flag.
        int iWriteResult = RESULT_DEFAULT;
        P2PVO p2pvo = m_didMap.get(did);
        if (null == p2pvo) {
            return RESULT_5000;
        }
        if (in_nCommandBufSize >= 0 && in_nCommandCode >= 0) {
            byte[] commandHead = new byte[16 + in_nCommandBufSize];
            Arrays.fill(commandHead, (byte) 0);
            // 命令头的标识
            int iSyncCode = 0xFF0001A3;
            byte[] bSyncCodeB = Utils.intToByteArrayLittle(iSyncCode);
            System.arraycopy(bSyncCodeB, 0, commandHead, 0, 4);
            bSyncCodeB = null;
            commandHead[4] = (byte) in_nCommandCode;
            commandHead[5] = (byte) (in_nCommandCode >>> 8);
            if (in_pCommandBuf != null) {
                byte[] bCrc_sizeB = Utils.intToByteArrayLittle(in_nCommandBufSize);
                System.arraycopy(bCrc_sizeB, 0, commandHead, 12, 4);
                bCrc_sizeB = null;
                System.arraycopy(in_pCommandBuf, 0, commandHead, 16, in_nCommandBufSize);
            }
            iWriteResult = PPCS_APIs.PPCS_Write(p2pvo.handleSession, (byte) 0, commandHead, commandHead.length);
            if (iWriteResult < 0) {
                // Write failures are reported to the device's listeners with channel 0, the
                // command code as status and the error code as option.
                updateAVListenerInfo(did, 0, in_nCommandCode, iWriteResult, "send command failed,did=" + did);
                Log.e(TAG, "send command failed,did=" + did + ",ret=" + iWriteResult);
            } else {
                // The flag changes below run only after a successful write, so a failed command
                // leaves the shared state untouched.
                if (100 == in_nCommandCode) {//开始推流

                    if (!m_readList.isEmpty()) {
                        m_readList.clear();
                    }
                    m_isStreamFlag = true;
                    m_isCurPostion = true;
                    m_isPlaybackPause = false;
                    // Registers the channel key(s) in a slot and, if needed, asks
                    // ThreadReceiveStream to start a reader for the device.
                    addLocation(did, channels);
                } else if (101 == in_nCommandCode) {//关闭推流

                    if (!m_readList.isEmpty()) {
                        m_readList.clear();
                    }
                    m_isStreamFlag = true;
                    m_isPlaybackPause = false;
                    // Frees the slot(s); when no slot still mentions the device, its reader is
                    // told to stop.
                    deleteLocation(did, channels);
                } else if (402 == in_nCommandCode) {//开始回放

                    if (!m_readList.isEmpty()) {
                        m_readList.clear();
                    }
                    m_isStreamFlag = false;
                    m_isPlaybackFlag = true;
                    m_isPlayControl = true;
                    m_isPlaybackPause = false;
                    m_isPlaybackSeek = true;
                    m_isCurPostion = true;
                    // Lowering backPosition by one makes it differ from the last seen position, so
                    // doVideoData accepts the next frame, even one carrying that same position,
                    // and ends the seek state.
                    p2pvo.backPosition = p2pvo.backPosition - 1;
                    addLocation(did, channels);
                } else if (406 == in_nCommandCode) {//结束回放
                    if (!m_readList.isEmpty()) {
                        m_readList.clear();
                    }
                    m_isStreamFlag = false;
                    m_isPlaybackFlag = false;
                    m_isPlayControl = true;
                    m_isPlaybackPause = false;
                    m_isPlaybackSeek = false;
                    deleteLocation(did, channels);
                } else if (405 == in_nCommandCode) {//回放拖动进度条
                    m_isPlaybackFlag = true;
                    m_isPlaybackSeek = true;
                } else if (407 == in_nCommandCode) {//回放暂停播放
                    if (channels != null && channels.length > 0) {
                        // Boolean.parseBoolean gives true only for "true" in any case; any other
                        // text resumes playback.
                        m_isPlaybackPause = Boolean.parseBoolean(channels[0]);
                    }
                } else if (205 == in_nCommandCode) {//开始抓图命令 检查STREAM START
                    m_isCurPostion = true;
                    //TODO 判断是否需要清除

                    if (!m_readList.isEmpty()) {
                        m_readList.clear();
                    }
                    if (channels != null && channels.length > 0) {
                        // Resetting the decoder's first-frame flag makes it drop frames until the
                        // next I-frame arrives.
                        String key = did + "_" + channels[0];

                        if (m_fifoMap.containsKey(key)) {
                            m_fifoMap.get(key).resetIFrame(true);
                        }
                        // All three of channel, mode and switch flag are needed; mode 6 with
                        // switch "true" limits delivery to this key through m_readList.
                        if (channels.length > 2) {
                            int mode = Integer.parseInt(channels[1]);
                            if (mode == 6) {//抓图模式
                                boolean switchStream = Boolean.parseBoolean(channels[2]);
                                if (switchStream) {
                                    m_readList.add(key);
                                }
                            }
                        }
                    }
                }
                // Checked apart from the chain above. Each 104 starts a new talk thread and
                // replaces the field ThreadSendAudio reads its name from; 106 only clears the loop
                // flag.
                if (104 == in_nCommandCode) {
                    m_sendAudio = true;
                    m_threadSendAudio = new ThreadSendAudio();
                    m_threadSendAudio.setName("ThreadSendAudio_" + did);
                    m_threadSendAudio.start();
                } else if (106 == in_nCommandCode) {
                    m_sendAudio = false;
                }
            }
        } else {
            iWriteResult = RESULT_5000;
        }
        return iWriteResult;
    }

    /**
     * Reads exactly io_DataSize[0] bytes into out_DataBuf at in_iDestStartPos, pulling chunks of
     * at most MAX_SIZE_READ through the in_ReadBuff scratch buffer. It returns 0 with
     * io_DataSize[0] set to the bytes read, or a PPCS error with the partial count. A request for
     * 0 bytes returns 0 at once.
     */
    int readP2PData(int in_iSessionHandle, byte in_bChannel,
                    byte[] out_DataBuf,
                    int in_iDestStartPos, byte[] in_ReadBuff,
                    int[] io_DataSize, int in_iTimeOut_ms) {

        int tmp_iTotalLength = io_DataSize[0];
        int[] tmp_iReadLength = new int[]{io_DataSize[0]};
        int tmp_iReadSum = 0;
        int nRet = 0;
        int tmp_iTimeOutCount = 0;

        while (tmp_iReadSum < tmp_iTotalLength) // 正好读齐数据
        {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each PPCS_Read asks for at most MAX_SIZE_READ bytes, so in_ReadBuff must be at least
            // that large.
            if (tmp_iReadLength[0] > MAX_SIZE_READ)
                tmp_iReadLength[0] = MAX_SIZE_READ;
            nRet = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, tmp_iReadLength, in_iTimeOut_ms);


            // -3 means the read timed out and is retried; any other negative code ends the read
            // with the partial count recorded.
            if ((nRet < 0) && (nRet != -3)) // 读失败
            {
                io_DataSize[0] = tmp_iReadSum;
                return nRet;
            }

            // More than 1000 empty timed-out reads for one request give up and return -3.
            if ((tmp_iReadLength[0] == 0) && (-3 == nRet)) // 长时间读不到数据
            {
                tmp_iTimeOutCount++;
                if (tmp_iTimeOutCount > 1000) {
                    io_DataSize[0] = tmp_iReadSum;
                    return nRet;
                }
            }

            if (tmp_iReadLength[0] > 0) {
                // Keeps the copy inside a MAX_SIZE_BUF destination. On overflow, RESULT_5000 is
                // returned and io_DataSize is left as the caller set it.
                if (in_iDestStartPos + tmp_iReadSum + tmp_iReadLength[0] > MAX_SIZE_BUF) {
                    Log.i(TAG, "====nRecvSize>1024000");
                    nRet = RESULT_5000;
                    return nRet;
                }

                System.arraycopy(in_ReadBuff, 0, out_DataBuf, in_iDestStartPos + tmp_iReadSum, tmp_iReadLength[0]);
                tmp_iReadSum += tmp_iReadLength[0];
                // The next request asks only for what is still missing, so the total ends exactly
                // at the requested length.
                tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
            } else {
                tmp_iReadLength[0] = tmp_iTotalLength - tmp_iReadSum;
            }
        }
        io_DataSize[0] = tmp_iReadSum;
        return 0;

    }

    /**
     * Moves the head of the unused pool to the used list and returns it, or returns null when the
     * pool is empty.
     */
    public synchronized byte[] allocateMemory() {
        synchronized (unusedReadBuffList) {
            byte[] mBuff = null;
            if (!unusedReadBuffList.isEmpty()) {
                usedReadBuffList.add(unusedReadBuffList.get(0));
                mBuff = unusedReadBuffList.remove(0);
            }
            return mBuff;
        }
    }

    /**
     * Only arrays handed out by allocateMemory go back to the pool. Arrays compare by identity, so
     * any other array is ignored.
     */
    public synchronized void freeMemory(byte[] arryReadBuff) {
        if (usedReadBuffList.contains(arryReadBuff)) {
            unusedReadBuffList.add(arryReadBuff);
            usedReadBuffList.remove(arryReadBuff);
        }
    }

    public void clearAudioData() {
        if (m_fifoAudio != null)
            m_fifoAudio.removeAll();
    }

    /**
     * Places the key "did_channel" (channel "0" when none is given) in a slot; a "mask" key is
     * expanded by addChannel instead. It then marks the device false in m_didOpenMap if it is
     * absent, so ThreadReceiveStream starts one reader. If the 16 slots do not exist yet, set()
     * throws and the exception is only logged.
     */
    private void addLocation(String did, String... channels) {
        try {
            String channel = "0";
            if (null != channels && 0 < channels.length) {
                channel = channels[0];
            }
            String key = did + "_" + channel;
            if (addChannel(did, key)) {
                if (!m_locationList.contains(key)) {
                    // The first free slot wins. For example, with slots 0 to 2 filled and slot 1
                    // freed, the key goes to slot 1 and location becomes 2. With no free slot,
                    // writing continues at location and overwrites whatever key is there.
                    int free = m_locationList.indexOf("");
                    if (free > -1) {
                        location = free;
                    } else if (location == 16) {
                        location = 0;
                    }
                    Log.i(TAG, "addChannel location=" + location + ",key=" + key);
                    m_locationList.set(location++, key);
                }
            }
            if (!m_didOpenMap.containsKey(did)) {
                //添加的时候先关闭
                m_didOpenMap.put(did, false);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), (DEBUG ? e : null));
        }

    }

    /**
     * Blanks the key's slot (or each masked channel's slot), then scans the slots for any
     * remaining key that contains the device ID as a substring. If none is found, the device
     * leaves m_didOpenMap and joins m_didCloseSet so its reader stops.
     */
    private void deleteLocation(String did, String... channels) {
        try {
            String channel = "0";
            if (null != channels && 0 < channels.length) {
                channel = channels[0];
            }
            String key = did + "_" + channel;
            if (deleteChannel(did, key)) {
                int index = m_locationList.indexOf(key);
                if (index > -1) {
                    m_locationList.set(index, "");
                }
            }
            //判断是否需要停止解码
            boolean isOpen = false;
            for (String location : m_locationList) {
                // A substring test, so another device ID that contains this one also keeps it
                // open.
                if (location.contains(did)) {
                    isOpen = true;
                }
            }
            if (!isOpen) {
                if (m_didOpenMap.containsKey(did)) {
                    m_didOpenMap.remove(did);
                    m_didCloseSet.add(did);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), (DEBUG ? e : null));
        }
    }

    /**
     * Handles keys of the form did + "_mask" + digits, where a '1' at index i enables channel i.
     * For example, "D_mask0101" adds "D_1" and "D_3" using the same slot rule as addLocation. It
     * returns false for mask keys so the caller skips adding the mask key itself, and true
     * otherwise.
     */
    private boolean addChannel(String did, String key) {
        boolean isChannel = true;
        if (key != null && !"".equals(key) && key.contains("mask")) {
            String val = key.replace(did + "_mask", "");
            for (int i = 0; i < val.length(); i++) {
                String channel = val.substring(i, i + 1);

                if ("1".equals(channel)) {
                    String key_str = did + "_" + i;
                    if (!m_locationList.contains(key_str)) {
                        int free = m_locationList.indexOf("");
                        if (free > -1) {
                            location = free;
                        } else if (location == 16) {
                            location = 0;
                        }
                        Log.i(TAG, "addChannel location=" + location + ",key=" + key_str);
                        m_locationList.set(location++, key_str);

                    }
                }
            }
            isChannel = false;
        }
        return isChannel;
    }

    /**
     * Mirror of addChannel: each '1' at index i blanks the slot of "did_i". It returns false for
     * mask keys so the caller does not look up the mask key itself.
     */
    private boolean deleteChannel(String did, String key) {
        boolean isChannel = true;
        if (key != null && !"".equals(key) && key.contains("mask")) {
            String val = key.replace(did + "_mask", "");
            for (int i = 0; i < val.length(); i++) {
                String channel = val.substring(i, i + 1);

                if ("1".equals(channel)) {
                    String key_str = did + "_" + i;
                    int index = m_locationList.indexOf(key_str);
                    if (index > -1) {
                        m_locationList.set(index, "");
                    }
                }
            }
            isChannel = false;
        }
        return isChannel;
    }

    //////////////////////////////////////////////////////////////////////
    // 播放
    //////////////////////////////////////////////////////////////////////
    class ThreadReceiveStream extends Thread {
        /**
         * Holds the IDs to start on this pass; they are collected first so that m_didOpenMap is
         * not written while its key set is being walked.
         */
        List<String> paramList = new ArrayList<String>();

        public void run() {
            for (int index = 0; index < 16; index++) {
                // Adds slots and pool buffers only up to 16 in total, so a restarted thread adds
                // no duplicates; the bitrate counters are reset every time.
                if (m_locationList.size() <= index) {
                    unusedReadBuffList.add(new byte[MAX_SIZE_BUF]);
                    m_locationList.add("");
                }
                m_lastTimeMillis[index] = 0;
                m_dataSizes[index] = 0;
            }
            while (m_receiveStream) {
                try {
                    sleep(10);
                    if (!m_didOpenMap.isEmpty()) {
                        paramList.clear();
                        Set<String> keySet = m_didOpenMap.keySet();
                        for (String key : keySet) {
                            //未开启过的开启一份流解码
                            if (!m_didOpenMap.get(key)) {
                                // Only entries still marked false are picked, and they are set to
                                // true below, so each request starts a single reader.
                                paramList.add(key);
                            }
                        }

                        for (String key : paramList) {
                            m_didOpenMap.put(key, true);
                            Log.i(TAG, "ThreadReadStream data decode start,0005,DID=" + key);

                            // The hardware decoder is shared by the whole device and
                            // re-initialised each time a reader starts.
                            if (isMcodec(key)) {
                                ECMediaCodec ecCodec = m_mcodecMap.get(key);
                                if (null == ecCodec) {
                                    ecCodec = new ECMediaCodec();
                                    m_mcodecMap.put(key, ecCodec);
                                }
                                ecCodec.initMcodec();
                            }

                            // The device ID travels in the thread name; ThreadReadStream strips
                            // this prefix to recover it, so the two strings must match.
                            ThreadReadStream stream = new ThreadReadStream();
                            stream.setName("ThreadReadStream" + key);
                            stream.start();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "streamData," + e.toString(), (DEBUG ? e : null));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Per-device media reader: reads a 32-byte RealMediaHeader followed by the payload on
     * CHANNEL_DATA. Audio goes to the listeners and m_fifoAudio; video is decoded on this thread
     * through the key's FIFODecode. It stops when its ID appears in m_didCloseSet or its P2PVO
     * disappears, closing that device's decoders.
     */
    @SuppressLint("NewApi")
    class ThreadReadStream extends Thread {
        // 接收缓冲区
        private boolean isReadRun = true;
        byte[] mReadBuff = new byte[MAX_SIZE_READ];
        RealMediaHeader m_realHeader = new RealMediaHeader();

        public void run() {
            String did = getName().replace("ThreadReadStream", "");
            int[] tmp_iReadLength = new int[1];
            while (isReadRun) {
                try {
                    sleep(1);

                    //关闭流
                    if (m_didCloseSet.remove(did)) {
                        // Set.remove returns true only if this ID was waiting to close, which also
                        // consumes the request.
                        isReadRun = false;
                        Log.i(TAG, "ThreadReadStream close stream,DID=" + did);
                        removeAllFIFO(did);
                        continue;
                    }

                    P2PVO p2pvo = m_didMap.get(did);
                    if (p2pvo != null) {
                        System.gc();
                        int handleSession = p2pvo.handleSession;
                        // A fresh buffer each pass; the payload is written after the 32-byte
                        // header so the audio path can queue header and payload together.
                        byte[] mDestBuff = new byte[MAX_SIZE_BUF];
                        tmp_iReadLength[0] = 32;
                        // The header read uses a 10 ms timeout, while the payload read below
                        // allows 1000 ms, since a header announces a payload that should follow.
                        int ret = readP2PData(handleSession, CHANNEL_DATA, mDestBuff, 0, mReadBuff, tmp_iReadLength, 10);
                        if (ret == 0) {
                            m_realHeader.setData(mDestBuff);
                            int nCurStreamIOType = m_realHeader.getStreamIOType();
                            tmp_iReadLength[0] = m_realHeader.getMedia_length();
                            ret = readP2PData(handleSession, CHANNEL_DATA, mDestBuff, 32, mReadBuff, tmp_iReadLength, 1000);
                            int channel = m_realHeader.getChannel();
                            String key = p2pvo.did + "_" + channel;
                            int location = m_locationList.indexOf(key);
                            // A frame is dropped unless its key holds a slot, the payload read
                            // succeeded and its length is between 1 and MAX_SIZE_BUF - 1.
                            if ((location != -1) && (ret == 0) && tmp_iReadLength[0] > 0 && tmp_iReadLength[0] < MAX_SIZE_BUF) {
                                int sync_code = m_realHeader.getSync_code();
                                // Live data must carry sync code 0xFF0001A5; during playback any
                                // sync code is accepted.
                                if (sync_code == 0xFF0001A5 || m_isPlaybackFlag) {
                                    if (nCurStreamIOType == 2) {// 音频流

                                        int indexOf = m_locationList.indexOf(key);
                                        if (indexOf > -1) {
                                            m_dataSizes[indexOf] += tmp_iReadLength[0];
                                        }
                                        updateAVListenerAudio(did, channel, mDestBuff, tmp_iReadLength[0]);
                                        // Queues header plus payload (32 + payload length bytes)
                                        // because ThreadPlayAudio reads the codec ID from the
                                        // header.
                                        int audioDataSize = tmp_iReadLength[0] + 32;
                                        m_fifoAudio.addLast(mDestBuff, audioDataSize);
                                        continue;
                                    } else if (nCurStreamIOType == 1) {// 视频流

                                        FIFODecode decode = m_fifoMap.get(key);
                                        if (null == decode) {
                                            decode = new FIFODecode();
                                            m_fifoMap.put(key, decode);
                                        }

                                        // Moves the payload to offset 0, since doVideoData and the
                                        // decoders read from the start of the array.
                                        System.arraycopy(mDestBuff, 32, mDestBuff, 0, tmp_iReadLength[0]);
                                        decode.doVideoData(p2pvo, m_realHeader, mDestBuff, tmp_iReadLength[0]);
                                    }
                                } else {
                                    Log.i(TAG, "ThreadReadStream,no play back data,sync_code=" + sync_code);
                                }
                            }
                        }
                    } else {
                        // A missing P2PVO means disconnectDev removed the device, so this reader
                        // closes its decoders, leaves m_didOpenMap and exits.
                        isReadRun = false;
                        Log.i(TAG, "ThreadReadStream P2PVO is null,0006,DID=" + did);
                        removeAllFIFO(did);
                        m_didOpenMap.remove(did);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), (DEBUG ? e : null));
                }
            }
        }
    }

    /**
     * Paces playback to the frame timestamps: when the timestamp gap is larger than the time since
     * the previous call, it sleeps the difference, capped at 1000 ms. For example, timestamps
     * 10000 and 10040 with 15 ms elapsed give a 25 ms sleep. Live frames and the first frame are
     * not delayed, and both markers are updated in every case.
     */
    private void sleepVideoTime(long lFrameTime) {
        long lTick = System.currentTimeMillis();
        long lTimespan = lTick - m_updateTime;
        long lShowFramespan = lFrameTime - m_lastFrameTime;

        if ((m_isPlaybackFlag) && (0 != m_lastFrameTime) && (lTimespan < lShowFramespan)) {
            long sleepTime = lShowFramespan - lTimespan;
            if (sleepTime > 1000) {
                sleepTime = 1000;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        m_updateTime = lTick;
        m_lastFrameTime = lFrameTime;
    }

    /**
     * Returns false if the track is already set up, if the minimum buffer size is invalid, or if
     * the AudioTrack constructor rejects the arguments. channel_type 1 selects stereo and anything
     * else mono; save_bits 1 selects 16-bit PCM and anything else 8-bit. On success the track is
     * already playing.
     */
    public synchronized boolean initAudioDev(int sampleRateInHz, int channel_type, int save_bits) {
        if (m_bInitAudio) {
            return false;
        }
        int channelConfig = channel_type == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = (save_bits == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
        int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);//计算最小缓冲区
        Log.e(TAG, "--audio, mMinBufSize=" + mMinBufSize);
        if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR)//判断是否为有效值
        {
            return false;
        }

        try {
            m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig, audioFormat, mMinBufSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            return false;
        }
        m_AudioTrack.play();//开始播放
        m_bInitAudio = true;
        return true;
    }

    /**
     * Stops and releases the track and clears the flag, so a later initAudioDev can build a new
     * one.
     */
    public synchronized void deinitAudioDev() {
        if (m_bInitAudio) {
            if (m_AudioTrack != null) {
                m_AudioTrack.stop();//停止播放
                m_AudioTrack.release();//释放底层资源。
                m_AudioTrack = null;
            }
            m_bInitAudio = false;
        }
    }

    /**
     * Closes and removes every decoder whose key contains the device ID, collecting keys first so
     * the HashMap is not changed while its key set is being walked. It then closes the device's
     * hardware decoder if one exists.
     */
    private void removeAllFIFO(String did) {
        List<String> keyList = new ArrayList<String>();
        for (String key : m_fifoMap.keySet()) {
            if (key.contains(did)) {
                keyList.add(key);
                FIFODecode decode = m_fifoMap.get(key);
                decode.close();
            }
        }
        for (String key : keyList) {
            m_fifoMap.remove(key);
        }
        if (isMcodec(did) && m_mcodecMap.containsKey(did)) {
            ECMediaCodec codec = m_mcodecMap.remove(did);
            codec.closeMcodec();
        }
    }

    // 是否使用MediaCodec硬解码
    private boolean isMcodec(String did) {
        // Hardware decoding needs the global switch, API 23 or later, and 'P' or 'Q' as the sixth
        // character of the ID; IDs shorter than six characters make substring throw.
        return ConstantsCore.isStartMcodec && sdkInt >= 23
                && ("P".equals(did.substring(5, 6)) || "Q".equals(did.substring(5, 6)));
    }

    /**
     * Audio player: takes queued frames from m_fifoAudio, decodes G.711 in 320-byte blocks into
     * 640 bytes of 16-bit PCM each, and writes them to an AudioTrack it creates lazily. It runs
     * until m_playAudio or bPlaying is cleared.
     */
    class ThreadPlayAudio extends Thread {

        /**
         * pRaw holds up to 5120 bytes, which is 8 decoded blocks of 640 bytes, so one frame can
         * hold at most 8 full 320-byte blocks.
         */
        public static final int MAX_AUDIOBUF = 5120;
        public static final int ADPCM_DECODE_BYTE_SIZE = 640;
        public static final int ADPCM_ENCODE_BYTE_SIZE = 320;
        byte[] pRaw;// MAX_AUDIOBUF 原始数据
        byte[] bufTmp;// 临时原始数据


        RealMediaHeader stFrameHead = new RealMediaHeader();// 音频头

        boolean bPlaying = false;

        public ThreadPlayAudio() {
            pRaw = new byte[MAX_AUDIOBUF];
            bufTmp = new byte[ADPCM_ENCODE_BYTE_SIZE * 2];
        }

        public void run() {
            byte[] buff = new byte[1];
            boolean bFirstPlay;
            bPlaying = true;
            bFirstPlay = true;
            // Discards anything queued before this thread started.
            m_fifoAudio.removeAll();
            buff[0] = 0;

            while (m_playAudio && bPlaying) {
                try {
                    Utils.sleepThread(1);
                    if (!m_fifoAudio.isEmpty()) {
                        byte[] audioData = m_fifoAudio.removeHead();
                        if (audioData != null) {
                            //TODO 判断播放标记
                            if ((m_isPlaybackFlag && m_isPlayControl) || (!m_isPlaybackFlag && !m_isStreamFlag)) {
                                // Frames are dropped during playback while m_isPlayControl is set,
                                // and when neither playback nor live streaming is active.
                                continue;
                            }
                            if (bFirstPlay) {
                                // 8000 Hz, mono, 16-bit PCM. If setup fails, bFirstPlay stays true
                                // and setup is retried on the next frame.
                                boolean bRet = initAudioDev(8000, 0, 1);
                                if (bRet) {
                                    bFirstPlay = false;
                                    m_AudioTrack.play();//开始播放
                                }

                                Log.e(TAG, "--initAudioDev(.)=" + bRet);
                            }
                            stFrameHead.setData(audioData);//解析音频帧头

                            //免得被底层给修改
                            int nAudioDataSize = audioData.length - 32;
                            byte[] reAudioData = new byte[nAudioDataSize];
                            System.arraycopy(audioData, 32, reAudioData, 0, nAudioDataSize);
                            doAudioPlayer(stFrameHead.getCodec_id(), reAudioData, nAudioDataSize);
                            reAudioData = null;
                            audioData = null;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), (DEBUG ? e : null));
                }
            }
            // Releases the AudioTrack when the loop exits, so a restarted player creates a new
            // one.
            deinitAudioDev();
            Log.e(TAG, "---ThreadPlayAudio is exit.");
        }

        List<byte[]> outList = new ArrayList<byte[]>();

        /**
         * During playback, a payload longer than 320 bytes is treated as records of 348 bytes (320
         * + 28), and the first 320 bytes of each are joined. For example, 696 bytes gives records
         * at 0 and 348, which yields 640 bytes. Live payloads are returned unchanged.
         */
        private byte[] handlerAudioData(byte[] in_datas, int nAudioDataSize) {
            if (m_isPlaybackFlag && nAudioDataSize > ADPCM_ENCODE_BYTE_SIZE) {
                int frameLength = 320 + 28;
                outList.clear();
                for (int rlength = 0; rlength < nAudioDataSize; rlength += frameLength) {
                    byte[] outs = new byte[ADPCM_ENCODE_BYTE_SIZE];
                    System.arraycopy(in_datas, rlength, outs, 0, ADPCM_ENCODE_BYTE_SIZE);
                    outList.add(outs);
                }
                int size = outList.size();
                byte[] bs = new byte[size * ADPCM_ENCODE_BYTE_SIZE];
                for (int i = 0; i < size; i++) {
                    byte[] bs1 = outList.get(i);
                    System.arraycopy(bs1, 0, bs, i * ADPCM_ENCODE_BYTE_SIZE, ADPCM_ENCODE_BYTE_SIZE);
                }
                return bs;
            }
            return in_datas;
        }

        /**
         * Clears the loop flag and blocks until run() finishes, which includes releasing the
         * AudioTrack.
         */
        public void stopPlay() {
            bPlaying = false;
            if (isAlive()) {
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 解码并播放音频数据
         */
        private void doAudioPlayer(int nCodecID, byte[] bytAudioData, int nAudioDataSize) {
            // 137: G711U, 138: G711A
            switch (nCodecID) {
                // Only whole 320-byte blocks are decoded; a shorter tail is dropped. For example,
                // 960 bytes decode to 3 blocks, which is 1920 bytes of PCM. Other codec IDs are
                // ignored.
                case 137:
                case 138: {
                    byte[] origin = handlerAudioData(bytAudioData, nAudioDataSize);

                    int nSrcSize = origin.length;
                    int nSize = 0;
                    int[] pOutLen = new int[1];
                    for (int nSrc = 0; nSrc < nSrcSize / ADPCM_ENCODE_BYTE_SIZE; nSrc++) {

                        // Reuses the front of the origin array as the decoder input, moving block
                        // n there before it is decoded.
                        System.arraycopy(origin, nSrc * ADPCM_ENCODE_BYTE_SIZE, origin, 0, ADPCM_ENCODE_BYTE_SIZE);
                        if (nCodecID == 138) {
                            AdpcmCodec.G711A_AudioDecode(bufTmp, pOutLen, origin, ADPCM_ENCODE_BYTE_SIZE);
                        } else if (nCodecID == 137) {
                            AdpcmCodec.G711U_AudioDecode(bufTmp, pOutLen, origin, ADPCM_ENCODE_BYTE_SIZE);
                        }
                        System.arraycopy(bufTmp, 0, pRaw, nSize, ADPCM_DECODE_BYTE_SIZE);
                        nSize += ADPCM_DECODE_BYTE_SIZE;
                    }
                    m_AudioTrack.write(pRaw, 0, nSize);
                    break;
                }
                default:
                    break;
            }
        }


    }


    /**
     * Video decoding state for one "did_channel" key: waits for the first I-frame, measures
     * bitrate, filters stale live or playback frames, and hands frames to FfmpegIF or
     * ECMediaCodec. It can also run as a thread that decodes frames passed in through addData.
     */
    @SuppressLint("NewApi")
    class FIFODecode extends Thread {
        private P2PVO m_p2p;
        private int m_dataSize;
        private byte[] m_datas = new byte[MAX_SIZE_BUF];
        private int m_width;
        private int m_height;
        int iMaxMainWidth = 1920;
        int iMaxMainHeight = 1080;
        RealMediaHeader m_header = new RealMediaHeader();
        boolean isRunning = false;
        /**
         * Frame number of the last accepted frame; it is set to one less than the current frame
         * while non-I-frames are being skipped.
         */
        int iCurrentFrameno = -1;
        /**
         * True until an I-frame (frametype 1) arrives; open() and resetIFrame(true) set it again.
         */
        boolean m_firstFrame = true;
        private int cutCount = 0;
        private int backCount = 0;

        public FIFODecode() {
            m_firstFrame = true;
            open();
        }

        /**
         * Stores references to the caller's frame for run(); run() clears them afterwards, so each
         * frame given here is decoded at most once.
         */
        public void addData(P2PVO p2pvo, RealMediaHeader header, byte[] datas, int dataSize) {
            m_p2p = p2pvo;
            m_header = header;
            m_dataSize = dataSize;
            m_datas = datas;
        }

        public void clear() {
            m_header = new RealMediaHeader();
            m_datas = null;
            m_dataSize = 0;
            m_p2p = null;
        }

        void clear_recv_data(byte[] bufs) {
            for (int i = 0; i < bufs.length; i++) {
                bufs[i] = 0;
            }
        }

        /**
         * Polls every 1 ms and does nothing while m_datas is null; close() ends the loop.
         */
        @Override
        public void run() {
            while (isRunning) {
                try {
                    sleep(1);

                    if (null == m_datas) {
                        Log.i(TAG,
                                "decode,c_location=" + location + ",0002");
                        continue;
                    }
                    doVideoData(m_p2p, m_header, m_datas, m_dataSize);
                    clear();

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), (DEBUG ? e : null));
                }

            }
        }

        /**
         * Called by the constructor, so every new decoder starts by waiting for an I-frame.
         */
        public void open() {
            m_firstFrame = true;
            isRunning = true;
        }

        public void resetIFrame(boolean iframe) {
            m_firstFrame = iframe;
        }

        public void close() {

            isRunning = false;
            clear();
        }

        /**
         * 处理视频帧数据
         */
        private void doVideoData(P2PVO p2p, RealMediaHeader m_header, byte[] in_pAVData, int nAVDataSize) throws Exception {

            // The key must already hold a slot, since m_location indexes the bitrate arrays;
            // ThreadReadStream checks this before calling.
            String did = p2p.did;
            int channel = m_header.getChannel();
            int position = Math.abs(m_header.getResevered()[0]);
            String key = did + "_" + channel;
            int m_location = m_locationList.indexOf(key);
            int frametype = m_header.getFrametype();
            int frameno = m_header.getFrameno();
            int codeRate = 0;
            // The first frame in a window stores the start time and size; later frames add their
            // size until 1000 ms or more have passed. Then codeRate = bytes * 1000 / 1024 / ms, in
            // KB per second, and the window resets. For example, 256000 bytes over 1000 ms gives
            // 250. On all other frames codeRate stays 0.
            if (m_lastTimeMillis[m_location] > 0) {
                long time = System.currentTimeMillis() - m_lastTimeMillis[m_location];
                if (time >= 1000) {
                    codeRate = (int) (m_dataSizes[m_location] * 1000 / 1024 / time);
                    m_lastTimeMillis[m_location] = 0;
                    m_dataSizes[m_location] = 0;
                } else {
                    m_dataSizes[m_location] += nAVDataSize;
                }
            } else {
                m_lastTimeMillis[m_location] = System.currentTimeMillis();
                m_dataSizes[m_location] = nAVDataSize;
            }

            //清除停留数据
            if (m_isStreamFlag && !m_isPlaybackFlag) {
                int curPosition = p2p.curPosition;
                //控制单通道滚动
                if (m_isCurPostion && curPosition != 0 && position == curPosition && cutCount != 0 && cutCount <= 10) {
                    Log.i(TAG, "data for last operation Postion=" + position + ",curPosition=" + curPosition);
                    cutCount++;
                    return;
                }
                cutCount = 0;
                m_isCurPostion = false;
                p2p.curPosition = position;
            }
            // While playback is paused, nothing below runs and the frame is dropped.
            if (!m_isPlaybackFlag || !m_isPlaybackPause) {
                int m_backPosition = p2p.backPosition;

                if (m_isPlaybackFlag) {
                    // While seeking, a frame with the stored position returns early only while
                    // backCount is between 1 and 10 or so (1 to 20); a frame with a new position
                    // stores it, ends the seek state and resets backCount.
                    if (m_isPlaybackSeek && m_backPosition == position) {
                        if (backCount != 0 && backCount <= 20) {//收取的数据应该与上次不一致
                            Log.e(TAG, "playback data for last operation Postion=" + position + ",m_backPosition=" + m_backPosition);
                            backCount++;
                            return;
                        }
                    } else {
                        if (m_backPosition != position) {
                            p2p.backPosition = position;
                            m_isPlaybackSeek = false;
                            backCount = 0;
                        }
                    }
                }
                int fps = 0;
                int nFrameSize, codec_id = m_header.getCodec_id();

                // Only codec IDs 0 and 78 are decoded; frames with other IDs are dropped.
                switch (codec_id) {
                    case 0:
                    case 78:

                        // Skips frames until the first I-frame, so the decoder never starts on a
                        // frame that depends on earlier ones.
                        if (m_firstFrame && (frametype != 1)) {
                            Log.i(TAG, "clear not I frame data key=" + key + ",framteType=" + frametype);
                            iCurrentFrameno = frameno - 1;
                            return;
                        }
                        m_firstFrame = false;
                        iCurrentFrameno = frameno;
                        nFrameSize = m_header.getMedia_length();
                        if (nFrameSize > 0) {
                            if (isMcodec(did)) {//mcodec解码
                                mediacodec(p2p, m_header, in_pAVData, nFrameSize, frametype, codeRate, fps);
                            } else {//ffmpeg解码
                                ffmpeg(p2p, m_header, in_pAVData, nFrameSize, frametype, codeRate, fps);
                            }
                            in_pAVData = null;
                            System.gc();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Decodes with the FfmpegIF instance named after the key's slot index. It first reads the
         * frame size, then decodes into an I420 buffer of width * height * 3 / 2 bytes (for
         * example, 1920x1080 gives 3110400 bytes), paces playback, and notifies the listeners in
         * order: frame info, time/position/bitrate, then the YUV frame.
         */
        private void ffmpeg(P2PVO p2p, RealMediaHeader m_header, byte[] in_pAVData, int nFrameSize, int frametype, int codeRate, int fps) {
            try {
                String did = p2p.did;
                int channel = m_header.getChannel();
                // Unlike doVideoData, this position is used without Math.abs.
                int position = m_header.getResevered()[0];
                int tv_sec = m_header.getTv_sec();
                int tv_msec = m_header.getTv_msec();
                String key = did + "_" + channel;

                int m_location = m_locationList.indexOf(key);
                int[] arrDataSize = new int[4];
                FfmpegIF.DecodingSizeWithStringChannel(String.valueOf(m_location), arrDataSize, in_pAVData, nFrameSize, frametype);
                if (arrDataSize[0] > 0 && arrDataSize[1] > 0) {

                    if (arrDataSize.length > 2 && arrDataSize[2] > 0) {
                        Log.i(TAG, "is I frame data,change=" + arrDataSize[2]);
                    }
                    m_width = arrDataSize[0];
                    m_height = arrDataSize[1];
                    int out_datasSize = m_width * m_height * 3 / 2;
                    byte[] out_datas = new byte[out_datasSize];

                    // Live only: a channel's first frame with a new position just records it and
                    // returns. For example, with a stored 0, a frame at position 5 is dropped, and
                    // the next frame at 5 is delivered.
                    if (!m_isPlaybackFlag) {
                        Integer positionId = p2p.curPositionMap.get(channel);
                        if (null == positionId) {
                            positionId = 0;
                            p2p.curPositionMap.put(channel, positionId);
                        }
                        if (position != positionId) {
                            p2p.curPositionMap.put(channel, position);
                            return;
                        }
                    }
                    // Decoding happens only when no snapshot filter is set or this key is in it.
                    if (m_readList.isEmpty() || m_readList.contains(key)) {//判断是否正在抓图
                        if (FfmpegIF.DecodingNewYUVWithStringChannel(String.valueOf(m_location),
                                out_datas, out_datasSize, in_pAVData, nFrameSize, arrDataSize) <= 0) {
                            Log.e(TAG, "no decode data");
                            return;
                        }

                        if (arrDataSize[0] > 0 && (m_width != arrDataSize[0] || m_height != arrDataSize[1])) {
                            Log.i(TAG, "bmp width and height,change=" + arrDataSize[2]);
                        }

                        sleepVideoTime(tv_msec + ((long) tv_sec) * 1000);
                        updateAVListenerMoreVAInfo(did, channel, in_pAVData, nFrameSize, frametype, m_width, m_height, fps);
                        // The position is cast to a byte for the listener.
                        updateMoreDataAVInfoDate(did, channel, m_header.getTv_sec(), (byte) position, codeRate);
                        updateAVListenerMoreYUVFrame(did, channel, out_datas, m_width, m_height);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), (DEBUG ? e : null));
            }
        }

        /**
         * Same flow as ffmpeg, but uses the device's shared ECMediaCodec. A null result means no
         * decoded frame is ready yet, so nothing is delivered for this input.
         */
        private void mediacodec(P2PVO p2p, RealMediaHeader m_header, byte[] in_pAVData, int nFrameSize, int frametype, int codeRate, int fps) {
            try {
                String did = p2p.did;
                int channel = m_header.getChannel();
                int position = m_header.getResevered()[0];
                int tv_sec = m_header.getTv_sec();
                int tv_msec = m_header.getTv_msec();
                String key = did + "_" + channel;

                ECMediaCodec ecMCodec = m_mcodecMap.get(did);
                YuvVO yuvVO = ecMCodec.decodeOperate(in_pAVData, nFrameSize);
                if (null != yuvVO) {
                    m_width = yuvVO.getWidth();
                    m_height = yuvVO.getHeight();
                    byte[] out_datas = yuvVO.getYuvDatas();

                    if (!m_isPlaybackFlag) {
                        Integer positionId = p2p.curPositionMap.get(channel);
                        if (null == positionId) {
                            positionId = 0;
                            p2p.curPositionMap.put(channel, positionId);
                        }
                        if (position != positionId) {
                            p2p.curPositionMap.put(channel, position);
                            return;
                        }
                    }
                    //TODO 判断是否正在抓图
                    if (m_readList.isEmpty() || m_readList.contains(key)) {

                        sleepVideoTime(tv_msec + ((long) tv_sec) * 1000);
                        updateAVListenerMoreVAInfo(did, channel, in_pAVData, nFrameSize, frametype, m_width, m_height, fps);
                        updateMoreDataAVInfoDate(did, channel, m_header.getTv_sec(), (byte) position, codeRate);
                        updateAVListenerMoreYUVFrame(did, channel, out_datas, m_width, m_height);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), (DEBUG ? e : null));
            }
        }


    }


    /**
     * 数据接收线程
     */
    class ThreadReceiveAction extends Thread {

        /**
         * Command reply reader for one device, started by connectDev: reads a 16-byte header on
         * channel 0, takes the body length from byte 12, reads the body and passes header plus
         * body to receiveCommand. It stops when the record's handle becomes RESULT_5000 or
         * isLoadThread is cleared.
         */
        private static final int ZWP2P_MAX_RECV_BUFFER_LENGTH = 256000;
        private boolean isRun = true;
        int m_head_len;
        int m_body_len;
        int[] nRecvSize = new int[1];
        byte[] mBodyBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];
        byte[] mDestBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];
        byte[] mReadBuff = new byte[ZWP2P_MAX_RECV_BUFFER_LENGTH];//接收缓冲区

        private String did;

        public ThreadReceiveAction(String did) {
            this.did = did;
        }

        public void run() {
            // The record is looked up once; reconnectDev and disconnectDev end this loop by
            // changing that same object's fields.
            P2PVO p2pvo = m_didMap.get(did);
            if (p2pvo != null) {
                int[] tmp_iReadLength = new int[1];//实际读取长度
                while (isRun && p2pvo.isLoadThread) {
                    try {
                        sleep(5);
                        int handleSession = p2pvo.handleSession;
                        if (handleSession != RESULT_5000) {

                            clear_recv_data();//清除接收数据
                            tmp_iReadLength[0] = 16;

                            int ret = readP2PData(handleSession, (byte) 0, mDestBuff, 0, mReadBuff, tmp_iReadLength, 10);
                            if (ret == 0) {
                                // 命令头第12字节起为数据体长度
                                int bodyLength = PublicFunction.byteToInt(mDestBuff, 12);
                                // Keeps header plus body within the 256000-byte buffers, so the
                                // largest accepted body is 255984 bytes; negative or larger
                                // lengths skip the message.
                                if (bodyLength < 0 || bodyLength > ZWP2P_MAX_RECV_BUFFER_LENGTH - 16) {
                                    Log.e(TAG, "ThreadReceive invalid body length=" + bodyLength + ",did=" + did);
                                    continue;
                                }
                                tmp_iReadLength[0] = bodyLength;
                                ret = readP2PData(handleSession, (byte) 0, mBodyBuff, 0, mReadBuff, tmp_iReadLength, 10);
                                if (ret == 0) {
                                    // Puts the body after the 16-byte header, so the receiver gets
                                    // the whole message in one array.
                                    System.arraycopy(mBodyBuff, 0, mDestBuff, 16, tmp_iReadLength[0]);
                                    receiveCommand(p2pvo.did, mDestBuff);

                                    // The array given to receiveCommand is zeroed after the call
                                    // returns, so the receiver must copy any bytes it keeps.
                                    clear_recv_data();
                                }
                            }
                        } else {
                            // 会话已失效, 结束接收
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "---ThreadReceive is exit.");
                    }
                }
                Log.e(TAG, "---ThreadReceive is exit.");
            }

        }

        /**
         * Zeroes all three 256000-byte buffers; this runs before every header read and after every
         * dispatched message.
         */
        void clear_recv_data() {
            m_head_len = 0;
            m_body_len = 0;

            for (int i = 0; i < ZWP2P_MAX_RECV_BUFFER_LENGTH; i++) {
                mBodyBuff[i] = 0;
                mDestBuff[i] = 0;
                mReadBuff[i] = 0;
            }
        }

        /**
         * Looks up DevicesOperate.receiveCommand(String, byte[]) by name on every message and
         * calls it with the Class object as receiver; any reflection failure is only printed.
         */
        protected void receiveCommand(String in_strDID, byte[] in_pData) {
            Class<?> clazz;
            try {
                clazz = Class.forName("com.welteren.gcd10000.core.global.DevicesOperate");
                Method method = clazz.getMethod("receiveCommand", String.class, byte[].class);
                method.invoke(clazz, in_strDID, in_pData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 获取设备状态
     */
    public int checkDevStatus(String did) {
        // Returns PPCS_Check's result for a known device, or RESULT_5000 if the device has no
        // record.
        int nStatus = RESULT_5000;
        if (m_didMap.containsKey(did)) {
            P2PVO p2pvo = m_didMap.get(did);
            int sessionId = p2pvo.handleSession;
            st_PPCS_Session ppcsSession = p2pvo.ppcsSession;
            nStatus = PPCS_APIs.PPCS_Check(sessionId, ppcsSession);
        }
        return nStatus;
    }

    /**
     * Without an open session, the device is probed with a temporary connection through
     * getCheckStatus; otherwise PPCS_Check runs on the existing session.
     */
    public int checkStatus(String m_did) {
        int nStatus = RESULT_5000;
        P2PVO p2pvo = m_didMap.get(m_did);
        Log.e(TAG, "check status result1=" + nStatus + ",did=" + m_did);
        if (p2pvo == null || p2pvo.handleSession < 0) {
            nStatus = getCheckStatus(m_did);
        } else {
            int sessionId = p2pvo.handleSession;
            st_PPCS_Session ppcsSession = p2pvo.ppcsSession;
            nStatus = PPCS_APIs.PPCS_Check(sessionId, ppcsSession);
            Log.e(TAG, "check status result2=" + nStatus + ",did=" + m_did);
        }
        Log.e(TAG, "check status result3=" + nStatus + ",did=" + m_did);
        return nStatus;
    }

    /**
     * Opens a temporary connection with PPCS_Connect and, if that fails, with
     * PPCS_ConnectByServer, closing whichever session opens straight away. Returns 0 if either
     * succeeds, otherwise the second call's error.
     */
    private int getCheckStatus(String m_did) {
        int nStatus = 0;
        int ret = PPCS_APIs.PPCS_Connect(m_did, (byte) 39, 0);
        if (ret >= 0) {
            PPCS_APIs.PPCS_ForceClose(ret);
        } else {
            ret = PPCS_APIs.PPCS_ConnectByServer(m_did, (byte) 127, 0,
                    "EBGDEKBKKHJKGGJJEIGKFIEEHCMHHJNAGMEFBGCDBIJALHLLDHALCEPMGHLFJLLHAGMEKIDDODMLBBCFJDMH");
            if (ret >= 0) {
                PPCS_APIs.PPCS_ForceClose(ret);
            } else {
                nStatus = ret;
            }
        }
        return nStatus;
    }

    /**
     * Talk sender started by command 104: creates an 8 kHz mono 16-bit recorder on its first pass;
     * then, while isSendAudio is set, each pass reads one buffer, encodes it as G.711 u-law, wraps
     * it with a TalkHeader and sends it on channel 3. It releases the recorder when command 106
     * clears m_sendAudio.
     */
    class ThreadSendAudio extends Thread {

        private AudioRecord mAudioRecord;
        private byte[] buffer;

        public void run() {
            int[] out_pOutLen = new int[1];
            boolean first = true;

            // Takes the device ID from the thread currently held in m_threadSendAudio, so it
            // depends on that field still pointing to this thread when run starts.
            String did = m_threadSendAudio.getName().replace("ThreadSendAudio_", "");
            P2PVO p2pvo = m_didMap.get(did);
            while (m_sendAudio) {
                try {
                    sleep(10);
                    if (first) {
                        int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                        buffer = new byte[bufferSize];
                        first = false;
                    }
                    if (isSendAudio) {
                        mAudioRecord.startRecording();
                        mAudioRecord.read(buffer, 0, buffer.length);
                        // Sized to the PCM input; the real encoded length comes back in
                        // out_pOutLen.
                        byte[] out_pOutput = new byte[buffer.length];
                        AdpcmCodec.G711U_AudioEncode(out_pOutput, out_pOutLen, buffer, buffer.length);
                        TalkHeader talkHeader = new TalkHeader();
                        byte[] data = talkHeader.getData(out_pOutput, out_pOutLen[0]);
                        sendVoiceMediaStream(p2pvo.handleSession, data, data.length);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ThreadSendAudio," + e.toString());
                }
            }
            releaseAudio();
        }

        /**
         * Sends the whole buffer on channel 3. While 102400 bytes or more are still queued, it
         * waits 40 ms, giving up with -15 after 20 waits in total for the call (about 800 ms). A
         * write returning -15 is retried after 10 ms, and any other negative write result is
         * returned. It returns 0 once everything is written, or the PPCS_Check_Buffer error if
         * that check fails.
         */
        int sendVoiceMediaStream(int handlerSession, byte[] buffer, int buffer_len) throws Exception {
            int n_total_size = 0;// 写入的数据
            int n_write_size;// 实际写入的数据
            int n_write_buf_size = 0;// 写入的缓冲区大小
            int n_ret;// 操作返回值
            int nCount = 20;
            int[] n_write_buf = new int[1];
            while (0 == (n_ret = PPCS_APIs.PPCS_Check_Buffer(handlerSession, (byte) 3, n_write_buf, null))) {
                n_write_buf_size = n_write_buf[0];
                if (n_write_buf_size >= 102400) {
                    sleep(40);// 等待缓冲区数据发送
                    if (--nCount == 0) {
                        return -15;//缓冲不足
                    }
                    continue;
                }
                // Writes only what is still unsent, since a write can accept fewer bytes than
                // offered.
                byte[] out_buffer = new byte[buffer_len - n_total_size];
                System.arraycopy(buffer, n_total_size, out_buffer, 0, out_buffer.length);
                n_write_size = PPCS_APIs.PPCS_Write(handlerSession, (byte) 3, out_buffer, out_buffer.length);

                if (n_write_size == -15) {//缓冲不足
                    sleep(10);//稍后重试
                    continue;
                } else if (n_write_size < 0)//发生错误
                {
                    return n_write_size;
                }

                n_total_size += n_write_size;
                if (n_total_size >= buffer_len) {
                    break;
                }
            }
            if (n_ret < 0) //失败时返回错误码
            {
                return n_ret;
            } else {
                return 0;
            }
        }

        /**
         * Null check, so it is a no-op if the loop ended before the recorder was created.
         */
        private void releaseAudio() {
            if (mAudioRecord != null) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }
    }


    /**
     * Session record for one device: the PPCS handle (RESULT_5000 when there is no session), the
     * check struct, listeners keyed "did_channel", the last live position per channel, and the
     * live and playback positions used to filter stale frames.
     */
    class P2PVO implements Serializable {
        private static final long serialVersionUID = -4742548729710406686L;
        public int handleSession = RESULT_5000;
        public String did;
        public st_PPCS_Session ppcsSession;
        public Map<String, IAVListener> avListeners = new HashMap<String, IAVListener>();
        public boolean isStream = false;
        @SuppressLint("UseSparseArrays")
        public Map<Integer, Integer> curPositionMap = new HashMap<Integer, Integer>();
        public int backPosition = 0;//回放位置
        public int curPosition = 0; //监控位置
        public int quality = 0;
        /**
         * Volatile because the receive thread reads it in its loop condition while other threads
         * clear it.
         */
        public volatile boolean isLoadThread = false;
        public Thread receiveThread = null;

        public P2PVO() {
        }

        public P2PVO(String did, int handleSession, st_PPCS_Session ppcsSession) {
            this.did = did;
            this.handleSession = handleSession;
            this.ppcsSession = ppcsSession;
        }

        /**
         * Ends the session state but keeps the listeners, which suits reconnectDev; clear() below
         * also removes the listeners.
         */
        public void clearData() {
            handleSession = RESULT_5000;
            ppcsSession = null;
            isLoadThread = false;
        }

        public void clear() {
            handleSession = RESULT_5000;
            ppcsSession = null;
            isLoadThread = false;
            avListeners.clear();
        }

        @Override
        public String toString() {
            return "P2PVO [did=" + did + ", handleSession=" + handleSession
                    + ", ppcsSession=" + ppcsSession + ", avListeners=" + avListeners
                    + "]";
        }


        /**
         * Two records are equal when their did strings match; the argument is cast to P2PVO
         * without a type check.
         */
        @Override
        public boolean equals(Object o) {
            if (did != null && o != null) {
                P2PVO p2p = (P2PVO) o;
                if (did.equals(p2p.did)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Stores the listener under "did_channel" when the key is new. For an existing key, it
     * replaces the entry only if this listener is not already registered under any key of the
     * device. Nothing happens when the device has no record.
     */
    public void regAVListener(String m_did, int channel, IAVListener listener) {
        P2PVO p2pvo = m_didMap.get(m_did);
        if (null != p2pvo) {
            String key = m_did + "_" + channel;
            Map<String, IAVListener> avListeners = p2pvo.avListeners;
            synchronized (avListeners) {
                if (!avListeners.containsKey(key)) {
                    avListeners.put(key, listener);
                } else {
                    if (!avListeners.containsValue(listener)) {
                        avListeners.put(key, listener);
                    }
                }
            }
        }
    }

    /**
     * Removes the key's entry when this listener is registered under any key of the device, not
     * necessarily under this key.
     */
    public void unregAVListener(String m_did, int channel, IAVListener listener) {
        P2PVO p2pvo = m_didMap.get(m_did);
        if (null != p2pvo) {
            String key = m_did + "_" + channel;
            Map<String, IAVListener> avListeners = p2pvo.avListeners;
            synchronized (avListeners) {
                if (avListeners.containsKey(key) && avListeners.containsValue(listener)) {
                    avListeners.remove(key);
                }
            }
        }
    }

    /**
     * @param strDID      DID
     * @param nPlayStatus 播放回调类型
     * @param nOption     错误返回码
     */
    public void updateAVListenerInfo(String strDID, int channel, int nPlayStatus,
                                     int nOption, String strInfo) {
        // Sends the status to every listener whose key contains "did_channel" or one of the two
        // default-channel keys. Because the match is a substring test, "D_1" also matches "D_10".
        P2PVO p2pvo = m_didMap.get(strDID);
        if (null != p2pvo) {
            Map<String, IAVListener> avListeners = p2pvo.avListeners;
            synchronized (avListeners) {
                try {
                    Set<Map.Entry<String, IAVListener>> entrySet = avListeners.entrySet();
                    for (Map.Entry<String, IAVListener> entry : entrySet) {
                        String key = entry.getKey();
                        IAVListener listener = entry.getValue();
                        if (key.contains(strDID + "_" + channel)
                                || key.contains(strDID + "_" + IAVListener.DEFAULT_CHANNEL_ONE)
                                || key.contains(strDID + "_" + IAVListener.DEFAULT_CHANNEL_TWO)) {
                            listener.updateAVInfo(strDID, channel, nPlayStatus, nOption, strInfo);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), (DEBUG ? e : null));
                }
            }
        }
    }


    /**
     * Copies the payload after the 32-byte header once, and all matching listeners receive the
     * same copy.
     */
    public void updateAVListenerAudio(String strDID, int channel, byte[] audioBuff, int audioSize) {
        byte[] reAudioData = new byte[audioSize];
        System.arraycopy(audioBuff, 32, reAudioData, 0, audioSize);
        P2PVO p2pvo = m_didMap.get(strDID);
        if (null != p2pvo) {
            Map<String, IAVListener> avListeners = p2pvo.avListeners;
            synchronized (avListeners) {
                try {
                    Set<Map.Entry<String, IAVListener>> entrySet = avListeners.entrySet();
                    for (Map.Entry<String, IAVListener> entry : entrySet) {
                        String key = entry.getKey();
                        IAVListener listener = entry.getValue();
                        if (key.contains(strDID + "_" + channel)
                                || key.contains(strDID + "_" + IAVListener.DEFAULT_CHANNEL_ONE)
                                || key.contains(strDID + "_" + IAVListener.DEFAULT_CHANNEL_TWO)) {
                            listener.updateMoreAudio(strDID, channel, reAudioData, audioSize);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), (DEBUG ? e : null));
                }
            }
        }
    }

    /**
     * Passes a decoded Bitmap to the listeners matched by the same key rules as
     * updateAVListenerInfo.
     */
    public void updateAVListenerMoreVFrame(String did, int channel, Bitmap bmp) {
        P2PVO p2pvo = m_didMap.get(did);
        if (null != p2pvo) {
            Map<String, IAVListener> avListeners = p2pvo.avListeners;
            synchronized (avListeners) {
                try {
                    Set<Map.Entry<String, IAVListener>> entrySet = avListeners.entrySet();
                    for (Map.Entry<String, IAVListener> entry : entrySet) {
                        String key = entry.getKey();
                        IAVListener listener = entry.getValue();
                        if (key.contains(did + "_" + channel)
                                || key.contains(did + "_" + IAVListener.DEFAULT_CHANNEL_ONE)
                                || key.contains(did + "_" + IAVListener.DEFAULT_CHANNEL_TWO)) {
                            listener.updateMoreVFrame(did, channel, bmp);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), (DEBUG ? e : null));
                }
            }
        }
    }

    /**
     * Passes I420 data with its width and height. The array is the one the decoder filled, and all
     * matching listeners receive it.
     */
    public void updateAVListenerMoreYUVFrame(String did, int channel, byte[] yuvDatas, int width, int height) {
        P2PVO p2pvo = m_didMap.get(did);
        if (null != p2pvo) {
            Map<String, IAVListener> avListeners = p2pvo.avListeners;
            synchronized (avListeners) {
                try {
                    Set<Map.Entry<String, IAVListener>> entrySet = avListeners.entrySet();
                    for (Map.Entry<String, IAVListener> entry : entrySet) {
                        String key = entry.getKey();
                        IAVListener listener = entry.getValue();
                        if (key.contains(did + "_" + channel)
                                || key.contains(did + "_" + IAVListener.DEFAULT_CHANNEL_ONE)
                                || key.contains(did + "_" + IAVListener.DEFAULT_CHANNEL_TWO)) {
                            listener.updateMoreYUVFrame(did, channel, yuvDatas, width, height);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), (DEBUG ? e : null));
                }
            }
        }
    }

    /**
     * Passes the encoded frame with its size, frame type, decoded size and fps; callers in this
     * class pass 0 for fps.
     */
    public void updateAVListenerMoreVAInfo(String did, int channel, byte[] datas, int nAVDataSize, int iAVFlag, int bmpWidth, int bmpHeight, int fps) {
        P2PVO p2pvo = m_didMap.get(did);
        if (null != p2pvo) {
            Map<String, IAVListener> avListeners = p2pvo.avListeners;
            synchronized (avListeners) {
                try {
                    Set<Map.Entry<String, IAVListener>> entrySet = avListeners.entrySet();
                    for (Map.Entry<String, IAVListener> entry : entrySet) {
                        String key = entry.getKey();
                        IAVListener listener = entry.getValue();
                        if (key.contains(did + "_" + channel)
                                || key.contains(did + "_" + IAVListener.DEFAULT_CHANNEL_ONE)
                                || key.contains(did + "_" + IAVListener.DEFAULT_CHANNEL_TWO)) {
                            listener.updateMoreDataAVInfo(did, channel, datas,
                                    nAVDataSize, iAVFlag, bmpWidth, bmpHeight, fps);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), (DEBUG ? e : null));
                }
            }
        }
    }

    /**
     * Passes the frame's seconds timestamp, the byte-cast position and the KB per second rate,
     * which is 0 except on frames that close a one-second window.
     */
    public void updateMoreDataAVInfoDate(String did, int channel, int in_iMsec, byte cPositionId, int codeRate) {
        P2PVO p2pvo = m_didMap.get(did);
        if (null != p2pvo) {
            Map<String, IAVListener> avListeners = p2pvo.avListeners;
            synchronized (avListeners) {
                try {
                    Set<Map.Entry<String, IAVListener>> entrySet = avListeners.entrySet();
                    for (Map.Entry<String, IAVListener> entry : entrySet) {
                        String key = entry.getKey();
                        IAVListener listener = entry.getValue();
                        if (key.contains(did + "_" + channel)
                                || key.contains(did + "_" + IAVListener.DEFAULT_CHANNEL_ONE)
                                || key.contains(did + "_" + IAVListener.DEFAULT_CHANNEL_TWO)) {
                            listener.updateMoreDataAVInfoDate(did, channel, in_iMsec, cPositionId, codeRate);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), (DEBUG ? e : null));
                }
            }
        }
    }

}
