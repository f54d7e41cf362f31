/*
 * Static helpers used across the app: time and record-slot string formatting, IP and byte packing,
 * input checks (email, digits, password strength, version order), file and recording paths, locale
 * switching, network checks, dialog building, DES encryption and a background statistics upload.
 * Most methods stand alone and take their inputs as arguments. Several reach `MyApplication.app`
 * for resources or system services, so they need the application object set up first. The only
 * mutable shared state is `lastClickTime`, read and written by `isFastDoubleClick`. `statistics`
 * ties many pieces together: it reads the session, encrypts with `desCrypto`, saves to preferences
 * and posts through `HttpUtils` on its own thread.
 */
package com.welteren.gcd10000.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.MyApplication;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.global.NpcCommon;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stateless except for `lastClickTime`; every member is static, so callers use the class directly.
 */
public class Utils {

    /**
     * Log tag used by the dialog builders, `loading`, `connectWifiByReflectMethod` and
     * `statistics`.
     */
    public static final String TAG = Utils.class.getSimpleName();

    /**
     * Window in milliseconds inside which `isFastDoubleClick` treats a second click as a repeat.
     */
    private static final int MIN_CLICK_DELAY_TIME = 500;

    /** Removes the fragments a recreated screen got back in the container, before it adds its own. */
    public static void removeFragments(FragmentManager manager, int containerId) {
        Fragment restored;
        // Each pass removes whatever fragment currently sits on top in the container, so stacked
        // restored fragments are removed one by one until `findFragmentById` returns null.
        while ((restored = manager.findFragmentById(containerId)) != null) {
            manager.beginTransaction().remove(restored).commit();
            // Running the commit at once is what ends the loop: without it the removal stays
            // pending and `findFragmentById` keeps returning the same fragment.
            manager.executePendingTransactions();
        }
    }

    public static boolean hasDigit(String content) {
        boolean flag = false;
        // With `matches()` the whole string must fit, so this is true when at least one digit
        // appears anywhere; "ab3c" gives true, "abc" and "" give false. A null `content` throws.
        Pattern p = Pattern.compile(".*\\d+.*");
        Matcher m = p.matcher(content);
        if (m.matches()) {
            flag = true;
        }
        return flag;
    }

    @SuppressLint("SimpleDateFormat")
    public static String ConvertTimeByString(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(time);
            // The same formatter is switched to the output pattern only after parsing succeeded,
            // so the format call below uses the shorter pattern.
            sdf.applyPattern("yyyy-MM-dd HH:mm");
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
        return sdf.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String ConvertTimeByLong(long time) {
        // Formats epoch milliseconds in the device's default time zone, down to minutes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(time);
        return sdf.format(date);
    }

    public static void hindKeyBoard(View btnKey) {
        // Uses the application context, so it works from any caller that has a view attached to a
        // window.
        InputMethodManager imm = (InputMethodManager) MyApplication.app
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(btnKey.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static boolean isEmial(String email) {
        Pattern pattern = Pattern
                .compile(
                        "^[A-Za-z0-9][\\w\\._]*[a-zA-Z0-9]+@[A-Za-z0-9-_]+\\.([A-Za-z]{2,4})",
                        Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static Bitmap montageBitmap(Bitmap frame, Bitmap src, int x, int y) {
        // The result has the size of `src`; `frame` is stretched to that size and drawn second, so
        // its opaque pixels cover `src`.
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap sizeFrame = Bitmap.createScaledBitmap(frame, w, h, true);
        Bitmap newBM = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBM);
        canvas.drawBitmap(src, 0, 0, null);
        canvas.drawBitmap(sizeFrame, 0, 0, null);
        return newBM;
    }

    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Compares only the language code of the current configuration, so any Chinese region
        // counts.
        return locale.getLanguage().endsWith("zh");
    }

    public static boolean isEn(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage().endsWith("en");
    }

    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Parses "k1:v1,k2:v2" into a map; a later duplicate key replaces the earlier value, and
     * "a:b:c" stores a→b. An item without ':' or a null input throws inside the try, and the
     * method then returns null instead of a partial map.
     */
    public static HashMap<String, String> getHash(String string) {
        HashMap<String, String> map;
        try {
            map = new HashMap<String, String>();
            String[] item = string.split(",");
            for (int i = 0, len = item.length; i < len; i++) {
                String[] info = item[i].split(":");
                map.put(info[0], info[1]);
            }
            return map;
        } catch (Exception e) {
            map = null;
        }
        return map;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getFormatTellDate(Context context, String time) {
        String year = context.getString(R.string.year);
        String month = context.getString(R.string.month);
        String day = context.getString(R.string.day);
        SimpleDateFormat sd = new SimpleDateFormat("yyyy" + year + "MM" + month
                + "dd" + day + " HH:mm");
        Date dt = null;
        try {
            // A value that does not parse leaves `dt` null, so the method returns an empty string.
            dt = new Date(Long.parseLong(time));
        } catch (Exception e) {
        }
        String s = "";
        if (dt != null) {
            s = sd.format(dt);
        }
        return s;
    }

    /**
     * 线程暂停
     *
     * @param time
     */
    public static void sleepThread(long time) {
        try {
            // An interrupt ends the wait early; the exception is only printed, and the caller is
            // not told.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * int转4字节数组(低位在前)
     */
    public static byte[] intToByteArrayLittle(int value) {
        // Little-endian: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. The byte casts keep only the
        // low 8 bits, so `>>>` and `>>` would give the same bytes.
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    /**
     * 字符串是否为空
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only text counts as empty, and so does null.
        return str == null || str.trim().length() == 0;
    }

    /**
     * 获取删除后id数组
     *
     * @param data
     * @param position
     * @return
     */
    public static String[] getDeleteAlarmIdArray(String[] data, int position) {
        String[] array;
        // With one element the result is {"0"} and not an empty array. Otherwise every element
        // except `position` is copied in order: {"3","5","9"} with position 1 gives {"3","9"}.
        // With two or more elements, a position outside the array fills the shorter array and
        // throws ArrayIndexOutOfBoundsException.
        if (data.length == 1) {
            array = new String[]{"0"};
        } else {
            array = new String[data.length - 1];
            int count = 0;
            for (int i = 0; i < data.length; i++) {
                if (position != i) {
                    array[count] = data[i];
                    count++;
                }
            }
        }

        return array;
    }

    /**
     * 设备时间转换为 yyyy-MM-dd HH:mm，年份为设备值加 2000
     *
     * @return 格式化后的时间字符串
     */
    public static String convertDeviceTime(int iYear, int iMonth, int iDay,
                                           int iHour, int iMinute) {

        // The device sends the year as an offset from 2000. No field is range-checked, so a
        // negative month gets the "0" prefix too.
        int year = iYear + 2000;
        int month = iMonth;
        int day = iDay;
        int hour = iHour;
        int minute = iMinute;

        StringBuilder data = new StringBuilder();
        data.append(String.valueOf(year) + "-");

        // 添加月份
        if (month < 10) {
            data.append("0" + month + "-");
        } else {
            data.append(String.valueOf(month) + "-");
        }

        // 添加日期
        if (day < 10) {
            data.append("0" + day + " ");
        } else {
            data.append(String.valueOf(day) + " ");
        }

        // 添加小时
        if (hour < 10) {
            data.append("0" + hour + ":");
        } else {
            data.append(String.valueOf(hour) + ":");
        }

        // 添加分钟
        if (minute < 10) {
            data.append("0" + minute);
        } else {
            data.append("" + minute);
        }

        return data.toString();
    }

    /**
     * 检测传入的String是否为数字
     *
     * @param text
     * @return
     */
    public static boolean isNumeric(String text) {
        if (text != null && !"".equals(text)) {
            // Together with the non-empty check this accepts only ASCII digits: "007" is true,
            // while "-1", "1.5" and "12a" are false.
            Pattern pattern = Pattern.compile("[0-9]*");
            return pattern.matcher(text).matches();
        } else {
            return false;
        }
    }

    /**
     * 删除文件
     *
     * @param file
     */
    public static void deleteFile(File file) {
        // Deletes depth-first, because a directory can only be removed once it is empty. The
        // return values of `delete` are ignored, so a child that cannot be deleted leaves its
        // parents in place without any error. A path that does not exist matches neither branch
        // and nothing happens.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File childFile[] = file.listFiles();

            // `listFiles` returns null when the directory cannot be read; the method then only
            // tries to delete the directory itself.
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }

            for (File f : childFile) {
                deleteFile(f);
            }
            file.delete();
        }
    }

    public static int dip2px(Context context, int dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 整形转化为数组
     *
     * @param value
     * @return 高位在前的四个字节值
     */
    public static int[] intToBytes2(int value) {
        // Big-endian into an int array, each entry 0..255: 0x12345678 gives {18, 52, 86, 120}.
        int[] src = new int[4];
        src[3] = (int) ((value) & 0xFF);
        src[2] = (int) ((value >> 8) & 0xFF);
        src[1] = (int) ((value >> 16) & 0xFF);
        src[0] = (int) ((value >> 24) & 0xFF);
        return src;
    }

    /**
     * Check if it's a head of I frame.
     *
     * @param VideoBuffer
     * @return 1/0
     */
    public static synchronized int isIFrame(byte[] VideoBuffer) {
        byte x = VideoBuffer[4];
        long ones = bytesToInt(VideoBuffer, 0);
        final int s = logs(ones, x);
        Log.i("dxsdxs", "ones:" + ones + "---x:" + x);
        return s;
    }

    private static int logs(final long s, final byte x) {
        int i;
        // Returns 1 only when the 32-bit value equals that fixed constant and the low five bits of
        // `x` are 7 or 5; every other case returns 0. Both branches write a log line for each
        // frame checked.
        if (s == 16777216 && ((x & 0x1f) == 0x07 || (x & 0x1f) == 0x05)) {
            i = 1;
            Log.i("dxsdxs", "--------ones---true----");
        } else {
            i = 0;
            Log.i("dxsdxs", "--------ones---false----");
        }

        return i;
    }

    // 四个8位合成一个32位
    private static long bytesToInt(byte[] src, int offset) {
        // The shifts are done in int, so when byte 3 has its top bit set the result is negative
        // before it is widened: bytes {0,0,0,0x80} give -2147483648 as a long.
        long value;
        value = ((src[offset] & 0xFF) | ((src[offset + 1] & 0xFF) << 8)
                | ((src[offset + 2] & 0xFF) << 16) | ((src[offset + 3] & 0xFF) << 24));
        return value;
    }

    /**
     * Ip转化为字符串
     *
     * @param intIp
     * @return
     */
    public static String intipToStringIp(final int intIp) {

        byte[] bytes = int2byte(intIp);

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < 4; i++) {

            // The `& 0xFF` turns the signed byte back into 0..255, so 0xC0 prints as 192 and not
            // -64.
            sb.append(bytes[i] & 0xFF);

            if (i < 3) {
                sb.append(".");
            }
        }
        return sb.toString();
    }

    private static byte[] int2byte(final int i) {

        byte[] bytes = new byte[4];

        bytes[3] = (byte) (0xff & i);
        bytes[2] = (byte) ((0xff00 & i) >> 8);
        bytes[1] = (byte) ((0xff0000 & i) >> 16);
        // The mask is a negative int literal and `>>` copies the sign in, but the byte cast keeps
        // only the low 8 bits, so the top octet still comes out right.
        bytes[0] = (byte) ((0xff000000 & i) >> 24);

        return bytes;
    }

    // int2ip
    public static String longToIP(long longIP) {
        StringBuffer sb = new StringBuffer("");
        // 直接右移24位
        sb.append(String.valueOf((longIP >>> 24)));
        sb.append(".");
        // 将高8位置0，然后右移16位
        sb.append(String.valueOf((longIP & 0x00FFFFFF) >>> 16));
        sb.append(".");
        // 将高16位置0，然后右移8位
        sb.append(String.valueOf((longIP & 0x0000FFFF) >>> 8));
        sb.append(".");
        // 将高24位置0
        sb.append(String.valueOf((longIP & 0x000000FF)));
        return sb.toString();
    }

    @SuppressLint("TrulyRandom")
    public static byte[] desCrypto(byte[] datasource, String password) {
        byte bs[] = null;
        try {
            SecureRandom random = new SecureRandom();
            DESKeySpec desKey = new DESKeySpec(password.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            Cipher cipher = Cipher.getInstance("DES");
            // 加密模式
            cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
            bs = cipher.doFinal(datasource);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bs;
    }

    /**
     * Builds the key the same way as `desCrypto`, so data encrypted there with the same password
     * decrypts here. Unlike `desCrypto`, errors reach the caller, and the plaintext is decoded
     * with the default charset.
     */
    public static String decrypt(byte[] src, String password) throws Exception {
        SecureRandom random = new SecureRandom();
        DESKeySpec desKey = new DESKeySpec(password.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(desKey);
        Cipher cipher = Cipher.getInstance("DES");
        // 用密匙初始化Cipher对象,DECRYPT_MODE用于将 Cipher 初始化为解密模式的常量
        cipher.init(Cipher.DECRYPT_MODE, securekey, random);
        return new String(cipher.doFinal(src));
    }

    /*
     * 时间转换
     */
    public static String convertPlanTime(int hour_from, int minute_from,
                                         int hour_to, int minute_to) {
        StringBuilder sb = new StringBuilder();

        // 添加开始时间
        if (hour_from < 10) {
            sb.append("0" + hour_from + ":");
        } else {
            sb.append(hour_from + ":");
        }

        if (minute_from < 10) {
            sb.append("0" + minute_from + "-");
        } else {
            sb.append(minute_from + "-");
        }

        // 添加结束时间
        if (hour_to < 10) {
            sb.append("0" + hour_to + ":");
        } else {
            sb.append(hour_to + ":");
        }

        if (minute_to < 10) {
            sb.append("0" + minute_to);
        } else {
            sb.append(minute_to + "");
        }

        return sb.toString();
    }

    /**
     * 设置应用语言："en" 为英文，其它为中文
     *
     * @param context
     * @param language
     */
    public static void setLanguage(Context context, String language) {
        // Edits the context's live configuration and applies it. Only "en" selects English; any
        // other code, "fr" included, selects Chinese (China). A null `language` throws, and views
        // already inflated keep their old text.
        Configuration config = context.getResources().getConfiguration();
        if (language.equals("en")) {
            config.locale = Locale.ENGLISH;
        } else {
            config.locale = Locale.CHINA;
        }
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
    }

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Returns only the language code, such as "en" or "zh", without the region.
        return locale.getLanguage();
    }

    public static void PhoneVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 200 ms; this needs the VIBRATE permission in the manifest.
        vibrator.vibrate(200);
    }

    /**
     * 从应用的Resource获取字符串
     *
     * @param StringId
     * @return
     */

    public static String getStringForId(int StringId) {
        // Uses the application's resources, so the text follows the locale last applied to them,
        // for example by `setLanguage` with the application context.
        Log.i("dxslanguage", MyApplication.app.getResources().getString(StringId));
        return MyApplication.app.getResources().getString(StringId);
    }
    /**
     * Returns a separate Resources object for one lookup language and leaves `res` unchanged,
     * because the configuration is copied first. Only "zh" selects Chinese (China); every other
     * name selects English.
     */
    public static Resources getResourcesByLocale(Resources res, String localeName) {
        Configuration conf = new Configuration(res.getConfiguration());
        conf.locale = new Locale(localeName);
        if (localeName.equals("zh")) {
            conf.locale = Locale.CHINA;
        }else{
            conf.locale = Locale.ENGLISH;
        }
        Resources newRes = new Resources(res.getAssets(), res.getDisplayMetrics(), conf);
        newRes.updateConfiguration(conf,res.getDisplayMetrics());
        return newRes;
    }
    public static void resetLocale(Resources res){
        Configuration conf = new Configuration(res.getConfiguration());
        conf.locale = res.getConfiguration().locale;
        new Resources(res.getAssets(), res.getDisplayMetrics(), conf);
    }
    /**
     * 从应用的Resource获取颜色
     *
     * @param colorId
     * @return
     */

    @SuppressWarnings("deprecation")
    public static int getColorByResouce(int colorId) {
        // Resolves a color resource id to its ARGB value through the application's resources,
        // using the pre-API-23 `getColor`.
        return MyApplication.app.getResources().getColor(colorId);
    }

    /**
     * `color` is a resource id, not a color value. Characters from `star` up to `end` take that
     * color; indices outside the text throw IndexOutOfBoundsException.
     */
    public static SpannableString getColorText(String text, int star, int end,
                                               int color) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(getColorByResouce(color)), star,
                end, 33);
        return ss;
    }

    public static SpannableString getTimeText(int stringid, String time) {
        // Colors only the part after the colon: label "Start" and time "08:00" give "Start:08:00"
        // with the span from 6 to 11.
        String str = getStringForId(stringid) + ":" + time;
        SpannableString sss = getColorText(str, getStringForId(stringid)
                .length() + 1, str.length(), R.color.radar_blue);
        return sss;
    }

    public static void deleteScreenShotImage(String path) {
        File file = new File(path);
        deleteScreenShotImage(file);
    }

    public static void deleteScreenShotImage(File f) {
        try {
            // A nonexistent file only makes `delete` return false, which is ignored; only a thrown
            // exception, such as a SecurityException, reaches the log.
            f.delete();
        } catch (Exception e) {
            Log.e("my", "delete file error->ImageBrowserAdapter.java");
        }
    }

    /**
     * @param context
     * @param strType 文件类型目录
     * @param DID
     * @return
     */
    public static String getImageOrVideoPath(Context context, String strType,
                                             String DID) {

        // Path layout is SCREENSHOT_DIR + [userId/] + strType/ + DID/, and the user segment is
        // left out when there is no user id. For example user "u1", type "video" and DID "d9" give
        // DIR + "u1/video/d9/". Nothing is created on disk.
        String userId = "";
        if (!Tools.isEmpty(NpcCommon.getUserID(context))) {
            userId = NpcCommon.getUserID(context) + "/";
        }

        String path = ConstantsCore.SCREENSHOT_DIR + userId + strType + "/"
                + DID + "/";
        return path;
    }

    /**
     * 按最后修改时间排序返回文件路径
     *
     * @param type 1 使用 FileComparatorUp，其它使用 FileComparatorDown
     * @param strEndsWith：指定文件类型
     */
    public static List<String> getImageOrVideoPath(String path, int type,
                                                   final String strEndsWith) {
        // 保存时间/路径对象
        ArrayList<FileInfo> fileList = new ArrayList<Utils.FileInfo>();
        // 临时保存路径对象
        List<String> tempPathList = new ArrayList<String>();
        File file = new File(path);
        Log.i("data.le", "file.length():" + file.length());
        // 按文件后缀过滤
        FileFilter filter = new FileFilter() {
            public boolean accept(File pathname) {

                return pathname.getName().endsWith(strEndsWith);
            }
        };
        File[] data = file.listFiles(filter);

        if (data != null) {
            int count = data.length;
            for (int index = 0; index < count; index++) {
                FileInfo info = new FileInfo();
                File f = data[index];
                info.path = f.getPath();
                // The time is read once per file here, so the comparators never touch the disk
                // while sorting.
                info.LastModified = f.lastModified();
                fileList.add(info);
            }
            if (type == 1) {
                Collections.sort(fileList, new FileComparatorUp());
            } else {
                Collections.sort(fileList, new FileComparatorDown());
            }

            for (FileInfo info : fileList) {
                tempPathList.add(info.path);
            }
            return tempPathList;
        } else {
            return tempPathList;
        }
    }

    /**
     * Holds a path with the modification time read for it when the list was built.
     */
    public static class FileInfo {
        String path;
        long LastModified;
    }

    /**
     * Sorts by ascending last-modified time, oldest first; equal times compare as 0, so
     * `Collections.sort` keeps their listed order.
     */
    public static class FileComparatorDown implements Comparator<FileInfo> {
        public int compare(FileInfo file1, FileInfo file2) {
            return file1.LastModified < file2.LastModified ? -1
                    : (file1.LastModified == file2.LastModified ? 0 : 1);
        }
    }

    /**
     * Sorts by descending last-modified time, newest first.
     */
    public static class FileComparatorUp implements Comparator<FileInfo> {
        public int compare(FileInfo file1, FileInfo file2) {
            return file1.LastModified < file2.LastModified ? 1
                    : (file1.LastModified == file2.LastModified ? 0 : -1);
        }
    }

    public static void hideKeyBoard(Context context, EditText et) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft input first, then explicitly hides it for the window that `et` belongs
        // to.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    public static void showKeyBoard(Context context, EditText et) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The request works only when `et` is attached to a window and can take focus.
        imm.showSoftInput(et, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static boolean isSD() {
        // True only when external storage is mounted read-write; a read-only mount gives false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null when storage is not mounted. `mkdir` creates only the last directory and its
     * result is ignored, so the returned File may not exist.
     */
    public static File createRecodeFile() {
        File file = null;
        if (!isSD()) {
            return file;
        }
        File sd = Environment.getExternalStorageDirectory();
        String path = sd.getPath() + "/videorecode";
        file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getVideoRecodeName(String callId) {
        String s;
        if (!isSD()) {
            return s = "noSD";
        }
        long time = System.currentTimeMillis();
        File sd = Environment.getExternalStorageDirectory();
        String path = sd.getPath() + "/videorecode/" + callId;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String name = callId + "_" + sdf.format(new Date(time));
        s = file.getPath() + "/" + name + ".MP4";
        return s;
    }

    /**
     * Replaces the file's contents with `write_str` in the default charset plus a trailing
     * newline. IOExceptions are printed and rethrown; any other failure, such as a null
     * `write_str`, is only printed. The second close in `finally` is harmless because closing an
     * already closed FileOutputStream does nothing.
     */
    public static void writeFileSdcardFile(String fileName, String write_str)
            throws IOException {
        FileOutputStream fout = null;
        try {

            fout = new FileOutputStream(fileName);
            byte[] bytes = write_str.getBytes();

            fout.write(bytes);
            fout.write("\n".getBytes());
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static InetAddress getBroadcastAddress() throws UnknownHostException {
        WifiManager wifi = (WifiManager) MyApplication.app
                .getSystemService(Context.WIFI_SERVICE);
        // 获得DHCP信息
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // dhcp.ipAddress ;dhcp.netmask这两个是二进制整数

        int broadcast = dhcp.ipAddress & dhcp.netmask | ~dhcp.netmask;// 计算广播地址
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);// 将二进制整数拆为四个字节
        }
        return InetAddress.getByAddress(quads);// 将字节转成广播地址
    }



    // 传感器工作模式：取最高位

    public static Boolean getSensorWorkMode(byte bData)
    {
        int iData = (int)(bData & 0xFF);

        if(iData<0)
        {
            iData+=256;
        }
        if(1==iData >> 7)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Same lookup as `getColorByResouce`.
     */
    public static int getColorByResouse(
            int resouse) {
        return MyApplication.app.getResources()
                .getColor(resouse);
    }

    /**
     * Levels -1, 0 and 1 all count as weak: "abcdef" gives 1, so it is weak, while "abc123" gives
     * 2, so it is not.
     */
    public static boolean isWeakPassword(String passWord) {
        return (Utils.getPassWordStatus(passWord)) < 2;
    }

    /**
     * Weak means one of: digits with no leading zero, only capital letters, only small letters, or
     * one character repeated, such as "aaaaaa".
     */
    private static String WEAK = "^[1-9]\\d*$|^[A-Z]+$|^[a-z]+$|^(.)\\1+$";
    /**
     * Medium means no whitespace and not made of one class alone: not all capitals, all small
     * letters, all digits or all symbols.
     */
    private static String MID = "^(?![A-Z]+$)(?![a-z]+$)(?!\\d+$)(?![\\W_]+$)\\S+$";
    /**
     * Strong needs at least one digit, one capital and one small letter, with a length of 6 to
     * 100.
     */
    private static String STRONG = "^(?=.*[0-9].*)(?=.*[A-Z].*)(?=.*[a-z].*).{6,100}$";

    /**
     * 返回密码强度: -1－不符合; 0 －空; 1－ 弱密码; 2－ 中级密码; 3－强密码
     *
     * @param password
     * @return 密码强度等级
     */
    public static int getPassWordStatus(String password) {
        if (password != null) {
            if (password.length() == 0) {
                return 0;
            } else if (password.length() < 6) {
                return 1;
            } else if (isWeak(password)) {
                return 1;
            } else if (password.matches(MID)) {
                if (password.matches(STRONG)) {
                    return 3;
                }
                return 2;
            }
        }
        return -1;
    }

    private static boolean isWeak(String password) {
        return password.matches(WEAK);
    }

    /**
     * Looks only at the type of the active network and not at whether it is connected yet.
     */
    public static boolean isWifi(Context mContext) {
        boolean ret = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public static boolean isMobile(Context mContext) {
        boolean ret = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Requires both `isConnected()` and the CONNECTED state before it reports true.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no connection it shows a toast and stops. On Wi-Fi it refreshes every device without a
     * message; on mobile data it refreshes and then warns with a toast. Any other network type
     * does nothing.
     */
    public static void operateDeviceStatus(Context context) {
        boolean network = isConnected(context);
        if (!network) {
            Toast.makeShort(context, R.string.network_exp);
            return;
        }
        boolean wifi = isWifi(context);
        if (wifi) {
            initDeviceStatus();
        } else {
            boolean mobile = isMobile(context);
            if (mobile) {
                initDeviceStatus();
                Toast.makeShort(context, R.string.network_mobile);
            }
        }
    }

    /**
     * Asks DevicesManage to check the status of each device key held in FList's map.
     */
    private static void initDeviceStatus() {
        FList fList = FList.getInstance();
        HashMap<String, DeviceVO> map = fList.map();
        Set<Map.Entry<String, DeviceVO>> entrySet = map.entrySet();
        for (Map.Entry<String, DeviceVO> entry : entrySet) {
            DevicesManage.getInstance().checkStatus(entry.getKey());
        }
    }

    /**
     * 显示加载对话框
     *
     * @param context
     * @param text
     * @return
     */
    public static ProgressDialog loading(Context context, String text) {
        ProgressDialog dialog = new ProgressDialog(context);
        try {
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            View view = View.inflate(context, R.layout.layout_progress_dialog,
                    null);
            TextView tv_loading = (TextView) view.findViewById(R.id.tv_loading);
            tv_loading.setText((text == null || "".equals(text)) ? context
                    .getResources().getString(R.string.loading) : text);

            // The attributes object is changed in place, read back with the dim amount added, and
            // applied with `setAttributes` so the window picks up both changes.
            dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.2f;
            dialog.getWindow().setAttributes(lp);
            dialog.setContentView(view);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return dialog;
    }

    /**
     * 显示对话框
     *
     * @param text  对话框中间内容
     * @param click 确定按钮和取消按钮事件
     * @param texts 确定按钮和取消按钮文字内容
     */
    @SuppressLint({"InflateParams", "NewApi"})
    public static AlertDialog dialog(Context context, String title,
                                     String text, boolean isSingle,
                                     View.OnClickListener click, String... texts) {
        AlertDialog create = new AlertDialog.Builder(context).create();
        try {
            // The title feature must be requested before `show()` installs the window content,
            // otherwise the window throws.
            create.requestWindowFeature(Window.FEATURE_NO_TITLE);
            create.show();

            View view = LayoutInflater.from(context).inflate(
                    R.layout.layout_operate_dialog, null, false);

            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setText(Tools.isEmpty(title) ? context
                    .getString(R.string.alert_info) : title);

            TextView tv_content = (TextView) view
                    .findViewById(R.id.tv_content);
            if (!Tools.isEmpty(text)) {
                tv_content.setText(text);
            }

            Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(click);

            if (texts != null && texts.length > 0) {
                if (texts[0] != null) {
                    btn_ok.setText(texts[0]);
                }
            }

            Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
            if (texts != null && texts.length > 1) {
                if (texts[1] != null) {
                    btn_cancel.setText(texts[1]);
                }
            }

            btn_cancel.setOnClickListener(click);
            btn_cancel.setVisibility(View.VISIBLE);
            if (isSingle) {
                btn_cancel.setVisibility(View.GONE);
                btn_ok.setBackground(context.getResources().getDrawable(
                        R.drawable.btn_single_ok));
            }
            create.setContentView(view);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return create;
    }

    /**
     * 显示对话框
     *
     * @param text  对话框中间内容
     * @param click 确定按钮和取消按钮事件
     * @param texts 确定按钮和取消按钮文字内容
     */
    @SuppressLint({"InflateParams", "NewApi"})
    public static AlertDialog dialogUpgrade(Context context, String title,
                                            String text, View.OnClickListener click, String... texts) {
        AlertDialog create = new AlertDialog.Builder(context).create();
        try {
            create.requestWindowFeature(Window.FEATURE_NO_TITLE);
            create.show();

            View view = LayoutInflater.from(context).inflate(
                    R.layout.layout_app_upgrade_dialog, null, false);

            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setText(Tools.isEmpty(title) ? context
                    .getString(R.string.alert_info) : title);

            TextView tv_content = (TextView) view
                    .findViewById(R.id.tv_content);
            if (!Tools.isEmpty(text)) {
                tv_content.setText(text);
            }

            Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(click);

            if (texts != null && texts.length > 0) {
                if (texts[0] != null) {
                    btn_ok.setText(texts[0]);
                }
            }

            Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(click);
            if (texts != null && texts.length > 1) {
                if (texts[1] != null) {
                    btn_cancel.setText(texts[1]);
                }
            }
            create.setContentView(view);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return create;
    }

    /**
     * 添加设备方式对话框
     *
     * @param context
     * @param click
     * @return
     */
    @SuppressLint("InflateParams")
    public static AlertDialog dialogAdd(Context context,
                                        View.OnClickListener click) {
        AlertDialog create = new AlertDialog.Builder(context).create();
        try {
            create.requestWindowFeature(Window.FEATURE_NO_TITLE);
            create.show();
            View view = LayoutInflater.from(context).inflate(
                    R.layout.layout_add_device_dialog, null, false);
            LinearLayout add_device = (LinearLayout) view
                    .findViewById(R.id.ll_add_device);
            add_device.setOnClickListener(click);
            LinearLayout lan_scan = (LinearLayout) view
                    .findViewById(R.id.ll_lan_scan);
            lan_scan.setOnClickListener(click);
            LinearLayout sound_wave = (LinearLayout) view
                    .findViewById(R.id.ll_sound_wave);
            sound_wave.setOnClickListener(click);
            // value为"CAY"、"ddmall"或"ifabooa"时不显示该功能
            String objectKey = SessionManager.getInstance().getStringValue(
                    context, "object_logo");
            if (!Tools.isEmpty(objectKey)
                    && ("CAY".equals(objectKey) || "ddmall".equals(objectKey) || "ifabooa"
                    .equals(objectKey))) {
                sound_wave.setVisibility(View.GONE);
            }
            ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
            iv_close.setOnClickListener(click);
            create.setContentView(view);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return create;
    }

    /**
     * 设备升级
     *
     * @param original 当前版本
     * @param latest   最新版本
     */
    @SuppressLint("InflateParams")
    public static AlertDialog dialogUpgrade(Context context, String original,
                                            String latest, View.OnClickListener click) {
        AlertDialog create = new AlertDialog.Builder(context).create();
        try {
            create.requestWindowFeature(Window.FEATURE_NO_TITLE);
            create.show();

            View view = LayoutInflater.from(context).inflate(
                    R.layout.layout_device_upgrade_dialog, null, false);

            TextView tv_original_version = (TextView) view
                    .findViewById(R.id.tv_original_version);
            tv_original_version.setText(original);

            TextView tv_latest_version = (TextView) view
                    .findViewById(R.id.tv_latest_version);
            tv_latest_version.setText(latest);

            Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(click);

            Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(click);
            create.setContentView(view);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return create;
    }

    /**
     * 响应错误信息
     *
     * @param context
     * @param key     错误关键信息
     */
    public static void errorMessage(Context context, String key) {
        if ("auth_failure".equals(key)) {
            Toast.makeShort(context, context.getString(R.string.auth_failure));
        } else if ("invalid_channel".equals(key)) {
            Toast.makeShort(context,
                    context.getString(R.string.invalid_channel));
        } else if ("invalid_codec_type".equals(key)) {
            Toast.makeShort(context,
                    context.getString(R.string.invalid_codec_type));
        } else if ("invalid_parameters".equals(key)) {
            Toast.makeShort(context,
                    context.getString(R.string.invalid_parameters));
        } else if ("video_notopened".equals(key)) {
            Toast.makeShort(context,
                    context.getString(R.string.video_notopened));
        } else if ("other error".equals(key)) {
            Toast.makeShort(context, context.getString(R.string.other_error));
        } else if ("invalid command".equals(key)) {
            Toast.makeShort(context,
                    context.getString(R.string.device_unsupport));
        } else if ("notallowed".equals(key)) {
            Toast.makeShort(context,
                    context.getString(R.string.notallowed_format));
        } else if ("unsupport".equals(key)) {
            Toast.makeShort(context,
                    context.getString(R.string.device_unsupport));
        }
    }

    /**
     * 录像时间显示部分转换
     *
     * @param i
     * @return
     */
    public static String convertRecordTime(int i) {
        int hour = i;
        int minute = 0;
        StringBuffer sb = new StringBuffer();
        sb.append(hour > 9 ? hour : ("0" + hour));
        sb.append(":");
        sb.append(minute > 9 ? minute : ("0" + minute));

        return sb.toString();
    }

    /**
     * Keeps the second character of each two-character pair, so "aabb" gives "ab" and undoes
     * `convertMinuteTime`. An odd trailing character is dropped.
     */
    public static String convertHourTime(String time) {
        int length = time.length() / 2;
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < length; i++) {
            String value = time.substring(i * 2, (i + 1) * 2).substring(1);
            result.append(value);
        }
        return result.toString();
    }

    /**
     * Doubles every character: "10" gives "1100".
     */
    public static String convertMinuteTime(String time) {
        int length = time.length();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < length; i++) {
            String value = time.substring(i, i + 1);
            result.append(value + value);
        }
        return result.toString();
    }

    /**
     * Turns "HH:mm" into a half-hour slot index, hour × 2 + minute / 30: "07:45" gives 14 + 1 =
     * 15. Null or empty gives -1; text without ':' or with non-numbers throws.
     */
    public static int convertRecordNo(String time) {
        int i = -1;
        if (time != null && !"".equals(time)) {
            String[] split = time.split(":");
            i = Integer.parseInt(split[0]) * 2 + Integer.parseInt(split[1])
                    / 30;
        }

        return i;
    }

    /**
     * 录像时间格式转换
     *
     * @param format
     * @param startTime
     * @param endTime
     * @param type
     * @return
     */
    public static String convertRecordTime(String format, String startTime,
                                           String endTime, String type) {
        String[] splitStart = startTime.split(":");
        int start = Integer.parseInt(splitStart[0]) * 2
                + Integer.parseInt(splitStart[1]) / 30;
        String[] splitEnd = endTime.split(":");
        int end = Integer.parseInt(splitEnd[0]) * 2
                + Integer.parseInt(splitEnd[1]) / 30;

        int length = format.length();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < length; i++) {
            if (i >= start && i < end) {
                result.append(type);
            } else {
                result.append(format.substring(i, i + 1));
            }
        }

        return result.toString();
    }

    /**
     * 录像数据处理：将连续相同的字符分段，键为段的起始位置
     *
     * @param day
     * @param time 录像标志数据
     * @return
     */
    public static Map<Integer, String> recordHandler(String day, String time) {
        int length = time.length();
        Map<Integer, String> map = new TreeMap<Integer, String>();
        int position = 0;
        for (int i = 0; i < length; i++) {
            // 遇定位隔断
            if (i != 0) {
                String one = time.substring(i - 1, i);
                String two = time.substring(i, i + 1);
                // A run closes only when the character changes, so the run that reaches the end is
                // still open after the loop.
                if (!one.equals(two)) {
                    int end = i;
                    map.put(position, time.substring(position, end));
                    position = end;
                }
            }
        }
        // Adds that last open run.
        if (position < length) {
            map.put(position, time.substring(position, length));
        }
        return map;
    }

    /**
     * 通过反射调用隐藏android wifi api 来连接指定WifiConfiguration,只管尝试链接
     *
     * @param netId
     * @return
     */
    public static Method connectWifiByReflectMethod(WifiManager wifiMgr,
                                                    int netId) {
        Method connectMethod = null;
        if (Build.VERSION.SDK_INT >= 17) {
            android.util.Log.i(TAG, "connectWifiByReflectMethod road 1");
            for (Method methodSub : wifiMgr.getClass().getDeclaredMethods()) {
                if ("connect".equalsIgnoreCase(methodSub.getName())) {
                    Class<?>[] types = methodSub.getParameterTypes();
                    if (types != null
                            && types.length > 0
                            && "int".equalsIgnoreCase(types[0].getName())) {
                        connectMethod = methodSub;
                    }
                }
            }
            if (connectMethod != null) {
                try {
                    // If the matched overload takes a different number of parameters, `invoke`
                    // throws, and the catch returns null.
                    connectMethod.invoke(wifiMgr, netId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    android.util.Log.i(TAG,
                            "connectWifiByReflectMethod Android "
                                    + Build.VERSION.SDK_INT + " error!");
                    return null;
                }
            }
        } else if (Build.VERSION.SDK_INT == 16) {
            android.util.Log.i(TAG, "connectWifiByReflectMethod road 2");
        } else if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 16) {
            android.util.Log.i(TAG, "connectWifiByReflectMethod road 3");
            for (Method methodSub : wifiMgr.getClass().getDeclaredMethods()) {
                if ("connectNetwork".equalsIgnoreCase(methodSub.getName())) {
                    Class<?>[] types = methodSub.getParameterTypes();
                    if (types != null
                            && types.length > 0
                            && "int".equalsIgnoreCase(types[0].getName())) {
                        connectMethod = methodSub;
                    }
                }
            }
            if (connectMethod != null) {
                try {
                    connectMethod.invoke(wifiMgr, netId);
                } catch (Exception e) {
                    e.printStackTrace();
                    android.util.Log.i(TAG,
                            "connectWifiByReflectMethod Android "
                                    + Build.VERSION.SDK_INT + " error!");
                    return null;
                }
            }
        }

        return connectMethod;
    }

    @SuppressLint("HandlerLeak")
    public static void statistics(final Context context, final String url, final String key,
                                  final String statusTime, final List<DeviceVO> vos) {

        new Thread(new Runnable() {

            // Fields of the anonymous Runnable, used only inside `run`.
            HashMap<String, String> params;
            String result;

            @Override
            public void run() {
                try {
                    params = new HashMap<String, String>();
                    params.put("Action", "AddSystemStatistics");
                    params.put("Lan", MyApplication.mLanguage);
                    params.put("UserID", key);
                    params.put("SystemName", android.os.Build.MODEL);
                    params.put("SystemVer", Build.VERSION.RELEASE);
                    params.put("AppVer", AppManage.getAppVerName());

                    // 本机设备
                    String format = "{\"UUID\":\"%s\",\"DeviceVer\":\"%s\",\"DevID\":\"%s\",\"StartTime\":\"%s\"," +
                            "\"EndTime\":\"%s\",\"ConnectType\":true,\"OnlineType\":true}";
                    SessionManager manager = SessionManager.getInstance();
                    String loginName = manager.getStringValue(context, ContextValues.KEY.USER_NAME);
                    String password = manager.getStringValue(context, ContextValues.KEY.USER_PASSWORD);
                    // The stored user name is DES-encrypted with the stored password as key,
                    // hex-encoded, saved to the config preferences and also sent. `desCrypto`
                    // returns null when the password is under 8 bytes.
                    byte[] data = Utils
                            .desCrypto(loginName.getBytes(), password);
                    String AppLoginAccount = "";
                    try {
                        AppLoginAccount = Tools.parseBytesToHex(data);
                    } catch (AppException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "关于页面:启动应用的时候传递登录账号");
                    SharedPreferences.Editor config = MyApplication
                            .getConfig(context).edit();
                    config.putString(ContextValues.KEY.APPLOGINACCOUNT,
                            AppLoginAccount);
                    // `commit` writes to disk synchronously; here that happens on the worker
                    // thread, not the UI thread.
                    config.commit();
                    params.put("AppLoginAccount", AppLoginAccount);
                    params.put("DataInfo", "[" + String.format(format,
                            Build.SERIAL, Build.VERSION.RELEASE,
                            NpcCommon.mThis.getUUID(), statusTime,
                            System.currentTimeMillis()) + "]");

                    // 其它设备
                    List<DeviceVO> temps = new ArrayList<DeviceVO>();
                    for (int i = 0; i < vos.size(); i++) {
                        DeviceVO vo = vos.get(i);
                        List<RecordInfo> recordList = vo.getRecordList();
                        for (int j = 0; j < recordList.size(); j++) {
                            RecordInfo info = recordList.get(j);
                            DeviceVO dvo = new DeviceVO();
                            dvo.setId(vo.getId());
                            dvo.setLocalIp(info.getLocalIp());
                            dvo.setCaddr(info.getRemoteIp());
                            dvo.setStatusTime(info.getStartTime());
                            dvo.setCurrentTime(info.getEndTime());
                            dvo.setVer(vo.getVer());
                            dvo.setType(vo.getType());
                            temps.add(dvo);
                        }
                    }

                    JSONArray array = new JSONArray();
                    for (int i = 0; i < temps.size(); i++) {
                        DeviceVO vo = temps.get(i);
                        JSONObject object = new JSONObject();
                        // UUID and DevID both receive `getId()`, since the flattened objects carry
                        // only the id.
                        object.put(ConstantsCore.RESPONSE.OTHERS_UUID,
                                vo.getId());
                        object.put(ConstantsCore.RESPONSE.OTHERS_CONN_TYPE,
                                vo.getType());
                        object.put(ConstantsCore.RESPONSE.OTHERS_DEV_VER,
                                vo.getVer());
                        object.put(ConstantsCore.RESPONSE.OTHERS_DEV_ID,
                                vo.getId());

                        object.put(ConstantsCore.RESPONSE.OTHERS_START_TIME,
                                vo.getStatusTime());
                        object.put(ConstantsCore.RESPONSE.OTHERS_END_TIME,
                                vo.getCurrentTime());
                        object.put(ConstantsCore.RESPONSE.OTHERS_LOCAL_IP,
                                vo.getLocalIp());
                        Log.i(TAG, "local_ip:" + vo.getLocalIp()
                                + " remote_ip:" + vo.getCaddr());
                        if (!vo.getCaddr().equals("0.0.0.0")) {
                            object.put("OnlineType", true);
                        } else {
                            object.put("OnlineType", false);
                        }
                        object.put(ConstantsCore.RESPONSE.OTHERS_REMOTE_IP,
                                vo.getCaddr());

                        if ("onLoan".equals(vo.getType())) {
                            object.put(ConstantsCore.RESPONSE.OTHERS_CONNECT,
                                    true);
                        } else {
                            object.put(ConstantsCore.RESPONSE.OTHERS_CONNECT,
                                    true);
                        }

                        array.put(object);
                    }

                    params.put("DeviceInfo", array.toString());
                    Log.i(TAG, "statistic:params-url=" + url);
                    result = HttpUtils.postUrl(url, params);
                    Log.i(TAG, "statistic:notice-url=" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "sync server exception, record failure");
                }
            }
        }).start();
    }

    /**
     * 解决按钮重复点击问题
     */
    private static long lastClickTime = 0;

    /**
     * A click less than 500 ms after the last accepted one returns true and does not move the
     * timestamp, so the window counts from the last accepted click. Clicks at 1000, 1300 and 1600
     * ms return false, true, false. A gap of exactly 0 ms is not treated as fast.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 判断是否为摄像机通道设备
     *
     * @param did
     * @return
     */
    public static boolean isChannelType(String did, String type) {
        if (Tools.isEmpty(did) || did.length() < 6) {
            return false;
        } else {
            return type.equals(did.substring(5, 6));
        }
    }

    /**
     * 判断是否为AP设备
     *
     * @param ssid
     * @return
     */
    public static boolean isAPDevice(String ssid) {
        if (Tools.isEmpty(ssid)) {
            return false;
        }

        if (ssid.startsWith("\"")) {
            return (ssid.startsWith("\"ECAP_") || ssid.startsWith("\"ZWAP_"));
        } else {
            return (ssid.startsWith("ECAP_") || ssid.startsWith("ZWAP_"));
        }
    }

    /**
     * 比较版本号versionOne是否大于versionTwo
     * @param versionOne
     * @param versionTwo
     * @return
     */
    public static boolean isVersionSize(String versionOne, String versionTwo){
        boolean versionSize = false;
        if (Tools.isEmpty(versionOne) || Tools.isEmpty(versionTwo)) {
            return versionSize;
        }

        try {
            String verOne[] = versionOne.split("\\.");
            String verTwo[] = versionTwo.split("\\.");

            // `split` drops trailing empty strings, so an input of "." gives zero parts; if both
            // sides do, count is 0 and nothing is compared.
            int count = Math.min(3, Math.max(verOne.length, verTwo.length));
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    int valOne = i < verOne.length ? Integer.parseInt(verOne[i]) : 0;
                    int valTwo = i < verTwo.length ? Integer.parseInt(verTwo[i]) : 0;

                    if (valOne > valTwo) {
                        versionSize = true;
                        break;
                    } else if (valOne < valTwo) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionSize;
    }

    /**
     * 判断服务是否开启
     *
     * @param serviceName
     * @return
     */
    public static boolean isServiceWorked(Context mContext, String serviceName) {
        ActivityManager myManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(100);
        if(runningService.size()>0){
            String mName;
            boolean isWork = false;
            for (int i = 0; i < runningService.size(); i++) {
                mName = runningService.get(i).service.getClassName().toString();
                if (mName.equals(serviceName)) {
                    isWork = true;
                    break;
                }
            }
            return isWork;
        }else{
            return false;
        }
    }
}
