/*
 * Gives the app one static entry point for reading and writing device, file, push, Wi-Fi and
 * session records in a single SQLite database. Every method follows the same sequence: build a
 * DBHelper with the shared name and version, open a writable database, wrap it in a table-specific
 * DAO, make one DAO call, and close the database before returning. All methods are static
 * synchronized, so they lock on the class and no two of them run at once within the process.
 * Device, Wi-Fi and session updates send the non-empty bean fields from SQLHelper.convertMapByBean
 * as new values, with a separate condition object holding only the key fields; push updates pass
 * the object itself.
 */
package com.welteren.gcd10000.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.entity.PageVO;
import com.welteren.gcd10000.entity.PushVO;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.gcd10000.entity.WiFiVO;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DBManager {

    public static final String TAG = "P6SData";

    /**
     * Every DBHelper here gets this name and version, so all methods open the same database file
     * at the same schema version.
     */
    public static final String DataBaseName = "P6SDatabase.db";
    public static final int DataBaseVersion = 30;

    //Device
    public static synchronized long addDevice(Context context, DeviceVO vo) {
        // A new helper and connection are made on each call and nothing is cached between calls,
        // so every call pays the cost of opening the database.
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();

        DeviceDao dao = new DeviceDao(database);
        // The DAO's insert result is handed straight back to the caller.
        long count = dao.insert(vo);
        database.close();
        return count;
    }

    public static synchronized long updateDevice(Context context, DeviceVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();

        DeviceDao dao = new DeviceDao(database);
        // The map holds only fields that are not empty, so only those columns are written by the
        // update.
        Map<String, Object> map = SQLHelper.convertMapByBean(vo);
        // A null or whitespace-only password is forced to the empty string, so the password column
        // is written explicitly instead of depending on what the bean conversion kept.
        if (vo.getPassword() == null || vo.getPassword().trim().length() == 0) {
            map.put("password", "");
        }

        // The condition object is built from just the user id and device id, so the update targets
        // rows matching both.
        DeviceVO cond = new DeviceVO(vo.getUserId(), vo.getDid());

        long count = dao.update(map, cond);
        database.close();
        return count;
    }

    public static synchronized List<DeviceVO> findDevices(Context context, DeviceVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        // Reads also open a writable database, the same as writes.
        SQLiteDatabase database = helper.getWritableDatabase();
        DeviceDao dao = new DeviceDao(database);

        // Reads at most 100 rows from offset 0 with no page object, then reverses them in place.
        // For example, rows A, B, C from the DAO come back as C, B, A.
        List<DeviceVO> list = dao.findBatch(vo, null, 0, 100);
        Collections.reverse(list);
        database.close();
        return list;
    }

    public static synchronized List<DeviceVO> findBatchDevices(Context context, DeviceVO vo, Integer start, Integer size) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        DeviceDao dao = new DeviceDao(database);

        // Start and size go to the DAO unchanged, and unlike findDevices the order is not
        // reversed.
        List<DeviceVO> list = dao.findBatch(vo, null, start, size);

        database.close();
        return list;
    }

    public static synchronized void deleteDevices(Context context, DeviceVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        DeviceDao dao = new DeviceDao(database);

        dao.delete(vo);

        database.close();
        return;
    }

    //FileInfo
    public static synchronized void addFileInfo(Context context, FileVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        FileInfoDao dao = new FileInfoDao(database);
        dao.insert(vo);
        database.close();
    }

    public static synchronized void deleteFileInfo(Context context, FileVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        FileInfoDao dao = new FileInfoDao(database);
        dao.delete(vo);
        database.close();
    }

    public static synchronized List<FileVO> findBatchFileInfo(Context context, FileVO vo, Integer start, Integer size) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        FileInfoDao dao = new FileInfoDao(database);
        List<FileVO> list = dao.findBatch(vo, null, start, size);
        database.close();
        return list;
    }


    /**
     * Overload that passes a list of condition objects to the DAO's list form of findBatch instead
     * of a single object.
     */
    public static synchronized List<FileVO> findBatchFileInfo(Context context, List<FileVO> vos, Integer start, Integer size) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        FileInfoDao dao = new FileInfoDao(database);
        List<FileVO> list = dao.findBatch(vos, null, start, size);
        database.close();
        return list;
    }

    //推送
    public static synchronized long addPush(Context context, PushVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();

        PushDao dao = new PushDao(database);
        long result = dao.insert(vo);
        database.close();
        return result;
    }

    public static synchronized long updatePush(Context context, PushVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();

        PushDao dao = new PushDao(database);
        // The whole object is the update values, and the condition is a new PushVO built from
        // type, device id, channel and time, so those four fields select the row.
        long result = dao.update(vo, new PushVO(vo.getType(), vo.getDid(), vo.getChannel(), vo.getTime()));
        database.close();
        return result;
    }

    public static synchronized long removePush(Context context, List<PushVO> vos) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();

        PushDao dao = new PushDao(database);
        long result = 0;
        // One delete per element, each keyed by the same four fields as updatePush. An empty list
        // deletes nothing, and a null list throws at this loop.
        for (PushVO vo : vos) {
            dao.delete(new PushVO(vo.getType(), vo.getDid(), vo.getChannel(), vo.getTime()));
        }
        database.close();
        return result;
    }

    public static synchronized List<PushVO> findBatchPush(Context context, PushVO push, PageVO vo, Integer start, Integer size) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        PushDao dao = new PushDao(database);
        // This is the only batch read here that passes a PageVO to findBatch; the others pass
        // null.
        List<PushVO> list = dao.findBatch(push, vo, start, size);
        database.close();
        return list;

    }

    public static synchronized int getCountPush(Context context, PushVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        PushDao dao = new PushDao(database);
        // Returns the DAO's count for rows matching vo.
        int result = dao.getCount(vo);
        database.close();
        return result;
    }

    //WIFI
    public static synchronized long addWifi(Context context, WiFiVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();

        WiFiDao dao = new WiFiDao(database);
        long result = dao.insert(vo);

        database.close();
        return result;
    }

    public static synchronized long updateWifi(Context context, WiFiVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();

        WiFiDao dao = new WiFiDao(database);

        // All non-empty fields of vo become the new values, including the SSID itself.
        Map<String, Object> map = SQLHelper.convertMapByBean(vo);

        // The row is chosen by SSID alone.
        WiFiVO cond = new WiFiVO(vo.getSsid());

        long result = dao.update(map, cond);
        database.close();
        return result;
    }

    public static synchronized WiFiVO findWifi(Context context, WiFiVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        WiFiDao dao = new WiFiDao(database);

        // Returns a single object from the DAO's find rather than a list.
        WiFiVO result = dao.find(vo);
        database.close();
        return result;
    }

    public static synchronized List<WiFiVO> findBatchWifi(Context context, WiFiVO vo, Integer start, Integer size) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        WiFiDao dao = new WiFiDao(database);

        List<WiFiVO> list = dao.findBatch(vo, null, start, size);
        database.close();
        return list;

    }

    public static synchronized void deleteWifi(Context context, WiFiVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();

        WiFiDao dao = new WiFiDao(database);

        dao.delete(vo);

        database.close();
        return;
    }

    //Session
    public static synchronized void addSession(Context context, SessionVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        SessionDao dao = new SessionDao(database);
        // The insert result is discarded here, unlike addDevice, addPush and addWifi, which return
        // it.
        dao.insert(vo);
        database.close();
    }

    public static synchronized void deleteSession(Context context, SessionVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();
        SessionDao dao = new SessionDao(database);
        dao.delete(vo);
        database.close();
    }

    public static synchronized SessionVO findSession(Context context, SessionVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();

        SessionDao dao = new SessionDao(database);
        SessionVO result = dao.find(vo);
        database.close();
        return result;
    }

    public static synchronized long updateSession(Context context, SessionVO vo) {
        DBHelper helper = new DBHelper(context, DataBaseName, null, DataBaseVersion);
        SQLiteDatabase database = helper.getWritableDatabase();

        SessionDao dao = new SessionDao(database);
        Map<String, Object> map = SQLHelper.convertMapByBean(vo);
        // The row is chosen by user id alone; every other non-empty field of vo is written.
        SessionVO cond = new SessionVO(vo.getUserId());

        long result = dao.update(map, cond);
        database.close();
        return result;
    }

}
