/*
 * Holds device-layer settings and protocol tables shared by the whole process. These are mutable
 * static limits and a decoding flag that other code reads and may overwrite, a storage root fixed
 * when the class loads, and a broadcast address looked up on each call. It also holds the command
 * codes DevicesManage sends and the reply key names used with the device.
 */
package com.welteren.gcd10000.core.global;

import android.os.Environment;

/**
 * ConstantsCore : 设备层常量 (buffer sizes, paths, command codes).
 */
public class ConstantsCore {

    /** 单次读取的最大长度 (MyApplication 按内存重新设置) */
    public static long lMaxMemory = 500 * 1024;
    /** 视频缓存的最大长度 */
    public static long lMaxVideoBuff = 1000 * 1024;
    /** 是否使用MediaCodec硬解码 */
    public static boolean isStartMcodec = false;
    /** 截图/录像根目录 */
    public static final String SCREENSHOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/gcd10000/";

    /** 局域网搜索/AP配网广播的地址 (system property welteren.lan.broadcast) */
    public static String lanBroadcastAddress() {
        return System.getProperty("welteren.lan.broadcast", "255.255.255.255");
    }

    /**
     * Command codes on P2P channel 0. The reply carries the request's code at bytes 4-5 of the
     * 16-byte header and a JSON body. Request bodies are JSON whose keys are the reply keys of
     * the same setting (a set request sends the keys that the matching get returns).
     */
    public static final class CMD {
        /**
         * Codes 1 to 41 cover account, info and setting requests. Each SET_ code is its GET_ code
         * plus one, for example GET_MOTION 18 and SET_MOTION 19. All codes in this class are
         * distinct, which matching a reply by its code relies on.
         */
        public static final int AUTH = 1;                  // {user,password} -> {auth}
        public static final int MODIFY_PWD = 2;            // {user,old_password,new_password} -> {result}
        public static final int GET_DEVICE_INFO = 3;
        public static final int GET_DEVICE_CAP = 4;
        public static final int GET_TIME = 5;
        public static final int SET_TIME = 6;              // {year,month,day,hour,minute,second,tz_offset}
        public static final int GET_DST = 7;
        public static final int SET_DST = 8;               // {adjust_minutes,begin_month,begin_week,begin_week_day,begin_hour,begin_minute,begin_second,end_*}
        /**
         * Reboot and factory reset use 37 and 38, between the setting codes, so a new code must be
         * checked against both groups.
         */
        public static final int REBOOT = 37;
        public static final int RESUME_FACTORY = 38;

        /**
         * Codes 100 to 106 open and close live video and audio and run talk. For the open and
         * close codes, DevicesManage also passes the channel to sendCommand as a separate
         * argument.
         */
        public static final int OPEN_VIDEO = 100;          // {channel,quality}
        public static final int CLOSE_VIDEO = 101;         // {channel}
        public static final int OPEN_AUDIO = 102;
        public static final int CLOSE_AUDIO = 103;
        public static final int START_TALK = 104;
        public static final int SPEAK = 105;               // {action:start|stop}
        public static final int STOP_TALK = 106;
        /**
         * Snapshot starts the 200 group; image quality uses 204 and 205.
         */
        public static final int SNAPSHOT = 200;
        public static final int GET_QUALITY = 204;         // {channel}
        public static final int SET_QUALITY = 205;         // {channel,quality}

        /**
         * PTZ codes run 300 to 304, with the generic PTZ_CONTROL at 320. cmd, speed and lasttime
         * are passed through as given.
         */
        public static final int PTZ_CAP = 300;
        public static final int PTZ_NORMAL = 301;          // {channel,cmd,speed,lasttime}
        public static final int PTZ_PRESET = 302;          // {channel,cmd,preset_id}
        public static final int PTZ_TRACK = 303;           // {channel,cmd,track_id}
        public static final int PTZ_CRUISE = 304;          // {channel,cmd,cruise_id,preset_id,speed,lasttime}
        public static final int PTZ_CONTROL = 320;         // {channel,cmd,speed,lasttime,action}

        /**
         * Record search and playback use 400 to 407. The record queries take year, month and day
         * as separate keys.
         */
        public static final int RECORD_BY_MONTH = 400;     // {channel,type,year,month}
        public static final int RECORD_BY_DAY = 401;       // {channel,type,year,month,day}
        public static final int PLAYBACK_START = 402;      // {channel,type,start_time,end_time}
        public static final int PLAYBACK_SPEED = 403;      // {speed}
        public static final int PLAYBACK_MANAGE_CHANNEL = 404;
        public static final int PLAYBACK_SEEK = 405;       // {time}
        public static final int PLAYBACK_CLOSE = 406;      // {channel}
        public static final int PLAYBACK_PAUSE = 407;      // {pause:true|false}

        /**
         * These per-channel settings send a channel key in both the get and the set body.
         */
        public static final int GET_RECORD_SCHEDULE = 16; // {channel}
        public static final int SET_RECORD_SCHEDULE = 17; // {channel,streamtype,schedule[,switch,streamformat]}
        public static final int GET_MOTION = 18;         // {channel}
        public static final int SET_MOTION = 19;         // {channel,sensitivity}
        public static final int GET_IRCUT = 24;          // {channel}
        public static final int SET_IRCUT = 25;          // {channel,mode,start_hour,start_min,start_sec,stop_hour,stop_min,stop_sec}
        public static final int GET_MIRROR = 26;         // {channel}
        public static final int SET_MIRROR = 27;         // {channel,mode}
        public static final int GET_OSD = 22;            // {channel}
        public static final int SET_OSD = 23;            // {channel,osd_name_show,osd_name_text,osd_name_x,osd_name_y,osd_time_show,osd_time_x,osd_time_y}
        public static final int GET_CODEC = 28;          // {channel,which_stream}
        public static final int SET_CODEC = 29;          // {channel,which_stream,algorithm,only_video,resolution,fps,bitrate_type,picture_quality_when_vbr,bitrate_when_cbr}
        public static final int GET_VENC_PROMPT = 33;
        public static final int SET_VENC_PROMPT = 34;    // {switch}
        public static final int GET_LIGHT = 35;
        public static final int SET_LIGHT = 36;          // {switch}

        public static final int GET_SDCARD = 30;
        public static final int FORMAT_SDCARD = 31;
        public static final int SDCARD_FORMAT_PROCESS = 32; // pushed by the device

        /**
         * Network and Wi-Fi codes are 9 to 15, plus email at 20 and 21. SET_NETCFG carries an
         * array whose entries use the NetworkVO keys.
         */
        public static final int GET_NETCARD_INFO = 13;
        public static final int GET_NETCFG = 14;
        public static final int SET_NETCFG = 15;         // {netcard:[...]}
        public static final int ENTER_AP_MODE = 12;
        public static final int GET_AP_LIST = 9;
        public static final int GET_WIFI_INFO = 10;      // {mac}
        public static final int SET_WIFI_INFO = 11;      // {mac,ssid,random,password(Base64 "random:pwd")}
        public static final int GET_EMAIL = 20;
        public static final int SET_EMAIL = 21;          // {email:{..},action:{..}}

        /**
         * Firmware codes are 39 to 41; SET_DEVICE_UPDATE sends only a random value.
         */
        public static final int GET_DEVICE_VERSION = 39;
        public static final int SET_DEVICE_UPDATE = 40;  // {random}
        public static final int GET_UPDATE_STATUS = 41;

        /**
         * 990 lies outside every request range, and DevicesManage never sends it.
         */
        public static final int TOO_MANY_CLIENT = 990;    // pushed by the device {error}
    }

    /**
     * Reply key names as string constants. OTHERS_START_TIME and OTHERS_END_TIME equal the
     * RecordListVO field names.
     */
    public static final class RESPONSE {
        public static final String OTHERS_UUID = "uuid";
        public static final String OTHERS_CONN_TYPE = "conn_type";
        public static final String OTHERS_DEV_VER = "dev_ver";
        public static final String OTHERS_DEV_ID = "dev_id";
        public static final String OTHERS_START_TIME = "start_time";
        public static final String OTHERS_END_TIME = "end_time";
        public static final String OTHERS_LOCAL_IP = "local_ip";
        public static final String OTHERS_REMOTE_IP = "remote_ip";
        public static final String OTHERS_CONNECT = "connect";
    }
}
