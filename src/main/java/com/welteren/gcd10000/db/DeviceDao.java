/*
 * Binds the generic BasicDao to the t_device table for DeviceVO records. initInstance lazily keeps
 * one shared instance built without a database, while DBManager creates a fresh instance on each
 * database it opens.
 */
package com.welteren.gcd10000.db;

import android.database.sqlite.SQLiteDatabase;

import com.welteren.gcd10000.entity.DeviceVO;

public class DeviceDao extends BasicDao<DeviceVO> {
    public static final String TABLE_NAME = "t_device";
    private static DeviceDao deviceDao;

    public static DeviceDao initInstance() {
        if (deviceDao == null) {
            deviceDao = new DeviceDao();
        }
        return deviceDao;
    }

    public DeviceDao() {
        super(TABLE_NAME);
    }

    public DeviceDao(SQLiteDatabase sqlite) {
        super(sqlite, TABLE_NAME);
        this.sqlite = sqlite;
    }

}
