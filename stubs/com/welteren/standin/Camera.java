// Stand-in camera: the state of one camera (per DID) and its answers to the app's setting commands. Bodies are
// JSON; a set takes the keys that the matching get returns, checks them and stores them, so the next get returns them.
package com.welteren.standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

final class Camera {
    /** Command codes on channel 0 (the app's DevicesManage/DevicesOperate use the same numbers). */
    static final String CODES = "1 auth,2 modify_pwd,3 get_info,4 get_cap,5 get_time,6 set_time,7 get_dst,8 set_dst,"
            + "9 get_ap_list,10 get_wifi,11 set_wifi,12 enter_ap_mode,13 get_netcard,14 get_netcfg,15 set_netcfg,"
            + "16 get_schedule,17 set_schedule,18 get_motion,19 set_motion,20 get_email,21 set_email,22 get_osd,23 set_osd,"
            + "24 get_ircut,25 set_ircut,26 get_mirror,27 set_mirror,28 get_codec,29 set_codec,30 get_sdcard,"
            + "31 format_sdcard,32 format_progress,33 get_venc_prompt,34 set_venc_prompt,35 get_light,36 set_light,"
            + "37 reboot,38 reset,39 get_version,40 set_update,41 get_update_status,"
            + "100 open_stream,101 close_stream,102 open_audio,103 close_audio,104 start_talk,105 speak,106 stop_talk,"
            + "204 get_quality,205 set_quality,300 get_ptz_cap,301 ptz_normal,302 ptz_preset,303 ptz_track,304 ptz_cruise,"
            + "320 ptz_control,400 record_month,401 record_day,402 playback_start,403 playback_speed,405 playback_seek,"
            + "404 playback_manage_channel,406 playback_close,407 playback_pause,990 too_many_clients";
    static final Map<Integer, String> NAMES = new HashMap<Integer, String>();
    static final Map<String, Integer> CODE = new HashMap<String, Integer>();
    /** Values a set accepts per group.key: alternatives "a|b" or a range "min..max". */
    private static final Map<String, String> ALLOWED = new HashMap<String, String>();

    static {
        for (String c : CODES.split(",")) {
            String[] p = c.split(" ");
            NAMES.put(Integer.parseInt(p[0]), p[1]);
            CODE.put(p[1], Integer.parseInt(p[0]));
        }
        String[] allowed = {"motion.sensitivity", "disable|low|middle|high", "mirror.mode", "disable|up-down|left-right|center",
                "ircut.mode", "auto|day|night|time", "codec.only_video", "true|false", "codec.resolution", "720X1280|960X1280",
                "codec.fps", "1..24", "codec.bitrate_type", "VBR|CBR", "codec.bitrate_when_cbr", "128..12288",
                "codec.picture_quality_when_vbr", "lowest|lower|low|middle|higher|highest", "osd.osd_name_show", "yes|no",
                "osd.osd_time_show", "yes|no", "osd.osd_name_x", "0..100", "osd.osd_name_y", "0..100", "osd.osd_time_x", "0..100",
                "osd.osd_time_y", "0..100", "venc_prompt.switch", "on|off", "light.switch", "on|off",
                "dst.adjust_minutes", "60|120", "schedule.switch", "on|off", "schedule.streamformat", "all_day|motion",
                "quality.quality", "1|5|6"};
        for (int i = 0; i < allowed.length; i += 2) ALLOWED.put(allowed[i], allowed[i + 1]);
    }

    static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    final String did;
    final int index;
    /** Video channels: 1 for a camera, more for a recorder. */
    final int channels;
    /** Live video quality per channel: "6" HD, "5" LD, else SD. */
    private final String[] quality;
    final List<CameraSession> sessions = new CopyOnWriteArrayList<CameraSession>();
    final AtomicLong talkBytes = new AtomicLong();
    final Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
    /** Motion records as [start, end] in camera-local milliseconds. */
    final List<long[]> motionRecords = new ArrayList<long[]>();
    String user;
    String password;
    String wifiPassword;
    int sid;
    long clockOffsetMs;
    int tzOffsetSec;
    int updateProgress;
    volatile long rebootUntil;

    Camera(String did, int index, int channels) {
        this.did = did;
        this.index = index;
        this.channels = channels;
        quality = new String[channels];
        reset();
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    String mac(int kind) {
        return String.format("00:1A:2B:%02X:%02X:%02X", kind, index >> 8 & 0xFF, index & 0xFF);
    }

    /** Factory defaults, password included. */
    synchronized void reset() {
        user = "admin";
        password = "";
        wifiPassword = "";
        clockOffsetMs = 0;
        tzOffsetSec = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        updateProgress = -1;
        motionRecords.clear();
        groups.clear();
        groups.put("info", m("model", "IPC-S1", "verdor", "stand-in", "serial_no", did, "channel", String.valueOf(channels), "limit", "4", "dev_type", "IPC"));
        groups.put("cap", m("sd", "yes", "hdd", "no", "wifi", "yes", "other", "no", "audio", "yes", "two_way_audio", "yes", "ptz", "yes",
                "alarmin", "no", "alarmout", "no", "push", "yes", "support_mask_for_realstream", "no"));
        groups.put("ptz_cap", m("ptz_support", "true", "home_support", "true", "max_preset_cnt", "8", "max_track_cnt", "4", "max_cruise_cnt", "4"));
        groups.put("ptz", m("cmd", "stop"));
        groups.put("dst", m("adjust_minutes", "60", "begin_month", "3", "begin_week", "last", "begin_week_day", "sunday",
                "begin_hour", "2", "begin_minute", "0", "begin_second", "0", "end_month", "10", "end_week", "last",
                "end_week_day", "sunday", "end_hour", "3", "end_minute", "0", "end_second", "0"));
        groups.put("netcard", m("netcard_type", "wired1", "AP_mode", "STA"));
        List<Object> cards = new ArrayList<Object>();
        cards.add(m("type", "wire", "dhcp", "yes", "ip", "127.0.0.1", "netmask", "255.0.0.0", "gw", "127.0.0.1", "mac", mac(1),
                "dns1", "127.0.0.1", "dns2", "127.0.0.1"));
        cards.add(m("type", "wireless", "dhcp", "yes", "ip", "127.0.0.1", "netmask", "255.0.0.0", "gw", "127.0.0.1", "mac", mac(2),
                "dns1", "127.0.0.1", "dns2", "127.0.0.1"));
        groups.put("netcfg", m("netcard", cards));
        groups.put("wifi", m("mac", mac(2), "ssid", "", "random", String.valueOf(100000 + new Random().nextInt(900000))));
        List<Object> days = new ArrayList<Object>();
        for (int d = 0; d < 7; d++) days.add(m("day", String.valueOf(d), "time", repeat('1', 48)));
        groups.put("schedule", m("channel", "0", "streamtype", "mainstream", "switch", "on", "streamformat", "all_day", "schedule", days));
        groups.put("motion", m("sensitivity", "low"));
        groups.put("email", m("email", m("enable", "false", "host", "", "port", "25", "auth_enable", "false", "security", "none",
                "sender_addr", "", "sender_psw", "", "receiver_1", "", "receiver_2", "", "receiver_3", ""),
                "action", m("attach_snapshot", "false", "interval", "60")));
        groups.put("osd", m("osd_name_show", "yes", "osd_name_text", "IPC", "osd_name_x", "10", "osd_name_y", "10",
                "osd_time_show", "yes", "osd_time_x", "10", "osd_time_y", "90"));
        groups.put("ircut", m("mode", "auto", "start_hour", "18", "start_min", "0", "start_sec", "0", "stop_hour", "6",
                "stop_min", "0", "stop_sec", "0"));
        groups.put("mirror", m("mode", "disable"));
        groups.put("codec", m("only_video", "false", "resolution", "720X1280", "fps", "15", "bitrate_type", "VBR",
                "picture_quality_when_vbr", "middle", "bitrate_when_cbr", "1024", "which_stream", "mainstream"));
        groups.put("sdcard", m("sdcard_token", "sd0", "sdcard_name", "SD", "total", "7782400", "available", "7340032", "status", "rw"));
        groups.put("venc_prompt", m("switch", "on"));
        groups.put("light", m("switch", "off"));
        java.util.Arrays.fill(quality, "1");
        groups.put("quality", m("audio", m("codec", "g711u", "freq", "8000",
                "sample", "16", "channel", "1")));
        groups.put("version", m("boardVersion", "1.0.0", "serverVersion", "1.0.1"));
    }

    static String repeat(char c, int n) {
        char[] a = new char[n];
        java.util.Arrays.fill(a, c);
        return new String(a);
    }

    /** Picture size of channel ch's stream for its quality (a channel past the count: SD). */
    synchronized int[] videoSize(int ch) {
        String q = ch >= 0 && ch < channels ? quality[ch] : "1";
        return "6".equals(q) ? new int[]{640, 480} : "5".equals(q) ? new int[]{176, 144} : new int[]{320, 240};
    }

    /** Camera-local time in milliseconds (read with a UTC calendar). */
    synchronized long localNow() {
        return System.currentTimeMillis() + clockOffsetMs + tzOffsetSec * 1000L;
    }

    /** Epoch milliseconds of a camera-local time. */
    synchronized long toEpoch(long localMs) {
        return localMs - clockOffsetMs - tzOffsetSec * 1000L;
    }

    static Calendar utc(long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(ms);
        return c;
    }

    static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat(DATE_TIME);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** Camera-local ms of "yyyy-MM-dd HH:mm:ss", or of "HH:mm:ss" on the day that starts at dayStart. */
    static long parseTime(Object text, long dayStart) {
        String t = String.valueOf(text).trim();
        if (t.matches("\\d+(:\\d+)*")) {
            long sec = 0;
            for (String p : t.split(":")) sec = sec * 60 + Long.parseLong(p);
            return dayStart + sec * 1000;
        }
        try {
            return format().parse(t).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static long dayStart(int year, int month, int day) {
        Calendar c = utc(0);
        c.set(year, month - 1, day, 0, 0, 0);
        return c.getTimeInMillis();
    }

    static int channelOf(Map<String, Object> req) {
        Object c = req.get("channel");
        return c == null ? 0 : Integer.parseInt(c.toString().trim());
    }

    /** Answers a setting command (the session has checked auth and channel); an unknown name gets "invalid command". */
    synchronized Map<String, Object> answer(CameraSession session, String name, Map<String, Object> req) {
        String group = name.substring(name.indexOf('_') + 1);
        if (name.equals("auth")) {
            session.authed = user.equals(req.get("user")) && password.equals(req.get("password"));
            String r = session.authed ? "ok" : "auth_failure";
            return m("result", r, "auth", r);
        } else if (name.equals("modify_pwd")) {
            if (!user.equals(req.get("user")) || req.get("new_password") == null) return m("result", "usr");
            if (!password.equals(req.get("old_password"))) return m("result", "pwd");
            password = req.get("new_password").toString();
        } else if (name.equals("get_info")) {
            Map<String, Object> r = m("result", "ok");
            r.putAll(groups.get("info"));
            r.put("version", groups.get("version").get("boardVersion"));
            return r;
        } else if (name.equals("get_time")) {
            Calendar c = utc(localNow());
            return m("result", "ok", "year", c.get(Calendar.YEAR), "month", c.get(Calendar.MONTH) + 1, "day", c.get(Calendar.DAY_OF_MONTH),
                    "hour", c.get(Calendar.HOUR_OF_DAY), "minute", c.get(Calendar.MINUTE), "second", c.get(Calendar.SECOND),
                    "tz_offset", tzOffsetSec);
        } else if (name.equals("set_time")) {
            Calendar c = utc(0);
            c.set(num(req, "year"), num(req, "month") - 1, num(req, "day"), num(req, "hour"), num(req, "minute"), num(req, "second"));
            if (req.containsKey("tz_offset")) tzOffsetSec = num(req, "tz_offset");
            clockOffsetMs = c.getTimeInMillis() - tzOffsetSec * 1000L - System.currentTimeMillis();
        } else if (name.equals("get_ap_list")) {
            List<Object> aps = new ArrayList<Object>();
            String[] ssids = {"standin-ap-1", "standin-ap-2", "standin-ap-3"};
            for (int i = 0; i < ssids.length; i++) aps.add(m("ssid", ssids[i], "signal", String.valueOf(90 - 25 * i)));
            return m("result", "ok", "ap_list", aps);
        } else if (name.equals("get_wifi") || name.equals("set_wifi")) {
            return wifi(req);
        } else if (name.equals("enter_ap_mode")) {
            groups.get("netcard").put("AP_mode", "AP");
        } else if (name.equals("set_schedule") && !validSchedule(req.get("schedule"))) {
            return m("result", "invalid_parameters", "channel", "0");
        } else if (name.equals("get_quality")) {
            int ch = channelOf(req);
            return m("result", "ok", "channel", String.valueOf(ch), "video", m("codec", "h264", "quality", quality[ch]),
                    "audio", groups.get("quality").get("audio"));
        } else if (name.equals("set_quality")) {
            Object q = req.get("quality");
            int ch = channelOf(req);
            if (q == null || !allowed("quality.quality", q.toString())) return m("result", "invalid_parameters", "channel", String.valueOf(ch));
            quality[ch] = q.toString();
            return m("result", "ok", "channel", String.valueOf(ch));
        } else if (name.equals("format_sdcard")) {
            groups.get("sdcard").put("status", "formatting");
            new Thread(() -> formatting(session)).start();
        } else if (name.equals("reboot")) {
            reboot(3000);
        } else if (name.equals("reset")) {
            reset();
        } else if (name.equals("get_version")) {
            Map<String, Object> v = groups.get("version");
            return m("result", "ok", "isSTAmode", staMode(),
                    "isUpdate", String.valueOf(v.get("boardVersion").toString().compareTo(v.get("serverVersion").toString()) < 0),
                    "random", groups.get("wifi").get("random"), "boardVersion", v.get("boardVersion"), "serverVersion", v.get("serverVersion"));
        } else if (name.equals("set_update")) {
            boolean ok = groups.get("wifi").get("random").equals(req.get("random"));
            if (ok) updateProgress = 0;
            return m("result", ok ? "ok" : "failed", "isSTAmode", staMode(), "isUpdate", String.valueOf(ok));
        } else if (name.equals("get_update_status")) {
            if (updateProgress >= 0 && updateProgress < 100 && (updateProgress += 25) == 100) {
                Map<String, Object> v = groups.get("version");
                v.put("boardVersion", v.get("serverVersion"));
                reboot(2000);
            }
            return m("result", "ok", "TotalSize", "100", "CurrentSize", String.valueOf(Math.max(updateProgress, 0)));
        } else if (name.startsWith("ptz_")) {
            groups.get("ptz").putAll(req);
        } else if (name.equals("record_month")) {
            return recordMonth(num(req, "year"), num(req, "month"));
        } else if (name.equals("record_day")) {
            List<Object> list = new ArrayList<Object>();
            SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Object type = req.get("type");
            for (Object[] r : records(num(req, "year"), num(req, "month"), num(req, "day"))) {
                if (type == null || !("timing".equals(type) || "motion".equals(type)) || type.equals(r[0])) {
                    list.add(m("type", r[0], "start_time", f.format(r[1]), "end_time", f.format((Long) r[2] - 1)));
                }
            }
            return m("result", "ok", "count", String.valueOf(list.size()), "record_list", list);
        } else if (name.startsWith("get_") && groups.containsKey(group)) {
            Map<String, Object> r = m("result", "ok", "channel", "0");
            r.putAll(groups.get(group));
            return r;
        } else if (name.startsWith("set_") && groups.containsKey(group)) {
            return set(group, req);
        } else {
            return m("result", "invalid command");
        }
        return m("result", "ok", "channel", "0");
    }

    private String staMode() {
        return String.valueOf(!"AP".equals(groups.get("netcard").get("AP_mode")));
    }

    static int num(Map<String, Object> req, String key) {
        return Integer.parseInt(String.valueOf(req.get(key)).trim());
    }

    private static boolean allowed(String key, String value) {
        String rule = ALLOWED.get(key);
        if (rule == null) return true;
        int dots = rule.indexOf("..");
        if (dots < 0) return ("|" + rule + "|").contains("|" + value + "|");
        try {
            int v = Integer.parseInt(value.trim());
            return v >= Integer.parseInt(rule.substring(0, dots)) && v <= Integer.parseInt(rule.substring(dots + 2));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Stores the request's keys that the group holds, all or none. */
    private Map<String, Object> set(String group, Map<String, Object> req) {
        Map<String, Object> g = groups.get(group);
        Map<String, Object> staged = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : req.entrySet()) {
            Object old = g.get(e.getKey());
            if (old == null || e.getKey().equals("channel")) continue;
            Object v = e.getValue();
            if (old instanceof String ? v instanceof Map || v instanceof List || v == null || !allowed(group + "." + e.getKey(), v.toString())
                    : v == null || !old.getClass().isInstance(v)) {
                return m("result", "invalid_parameters", "channel", "0");
            }
            staged.put(e.getKey(), v);
        }
        g.putAll(staged);
        return m("result", "ok", "channel", "0");
    }

    private static boolean validSchedule(Object schedule) {
        if (!(schedule instanceof List)) return false;
        for (Object o : (List<?>) schedule) {
            if (!(o instanceof Map)) return false;
            Object time = ((Map<?, ?>) o).get("time");
            if (time == null || !time.toString().matches("[0-3]{48}")) return false;
        }
        return true;
    }

    /** Wi-Fi get/set, over P2P and over the AP-mode datagrams; a set needs the camera's random and Base64("random:pwd"). */
    synchronized Map<String, Object> wifi(Map<String, Object> req) {
        Map<String, Object> w = groups.get("wifi");
        if (req.containsKey("ssid")) {
            String pwd;
            try {
                pwd = new String(Base64.getMimeDecoder().decode(String.valueOf(req.get("password"))), "UTF-8");
            } catch (Exception e) {
                pwd = "";
            }
            String prefix = w.get("random") + ":";
            if (!w.get("random").equals(req.get("random")) || !pwd.startsWith(prefix)) {
                return m("result", "invalid_parameters", "mac", w.get("mac"), "ssid", w.get("ssid"), "random", w.get("random"));
            }
            joinWifi(req.get("ssid").toString(), pwd.substring(prefix.length()));
        }
        Map<String, Object> r = m("result", "ok");
        r.putAll(w);
        return r;
    }

    synchronized void joinWifi(String ssid, String pwd) {
        groups.get("wifi").put("ssid", ssid);
        wifiPassword = pwd;
        groups.get("netcard").put("netcard_type", "wifi");
        groups.get("netcard").put("AP_mode", "STA");
    }

    /** Replies, then drops the sessions and refuses connections for ms. */
    private void reboot(long ms) {
        rebootUntil = System.currentTimeMillis() + ms;
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            for (CameraSession s : sessions) s.close();
        }).start();
    }

    private void formatting(CameraSession session) {
        for (int p = 0; p <= 100; p += 25) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            session.reply(CODE.get("format_progress"), m("result", "ok", "process", String.valueOf(p)));
        }
        synchronized (this) {
            groups.get("sdcard").put("status", "rw");
            groups.get("sdcard").put("available", groups.get("sdcard").get("total"));
            motionRecords.clear();
        }
    }

    /** Adds a motion record of 10 s from now. */
    synchronized void motion() {
        long now = localNow();
        motionRecords.add(new long[]{now, now + 10000});
    }

    /** Records of one day: the schedule's non-'0' half-hour runs over the last three days (up to now), plus motion records. */
    synchronized List<Object[]> records(int year, int month, int day) {
        List<Object[]> out = new ArrayList<Object[]>();
        long dayStart = dayStart(year, month, day), now = localNow();
        Calendar c = utc(dayStart);
        if ("on".equals(groups.get("schedule").get("switch")) && dayStart <= now && dayStart > now - 3 * 86400000L) {
            String time = "";
            for (Object o : (List<?>) groups.get("schedule").get("schedule")) {
                Map<?, ?> d = (Map<?, ?>) o;
                if (String.valueOf(c.get(Calendar.DAY_OF_WEEK) - 1).equals(String.valueOf(d.get("day")))) time = d.get("time").toString();
            }
            for (int i = 0; i < time.length(); i++) {
                if (time.charAt(i) == '0' || (i > 0 && time.charAt(i - 1) == time.charAt(i))) continue;
                int j = i;
                while (j < time.length() && time.charAt(j) == time.charAt(i)) j++;
                long start = dayStart + i * 1800000L, end = Math.min(dayStart + j * 1800000L, now);
                if (start < end) out.add(new Object[]{time.charAt(i) == '2' ? "motion" : "timing", start, end});
            }
        }
        for (long[] r : motionRecords) {
            if (r[0] >= dayStart && r[0] < dayStart + 86400000L) out.add(new Object[]{"motion", r[0], r[1]});
        }
        return out;
    }

    private Map<String, Object> recordMonth(int year, int month) {
        Calendar c = utc(0);
        c.set(year, month - 1, 1, 0, 0, 0);
        StringBuilder days = new StringBuilder();
        for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++) days.append(records(year, month, d).isEmpty() ? '0' : '1');
        return m("result", "ok", "query_result", days.toString());
    }
}
