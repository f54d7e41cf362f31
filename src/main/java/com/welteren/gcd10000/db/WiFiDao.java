/*
 * Binds the generic BasicDao to the t_wifi table for WiFiVO records. initInstance lazily keeps one
 * shared instance built without a database, while DBManager creates a new instance per opened
 * database.
 */
package com.welteren.gcd10000.db;

import android.database.sqlite.SQLiteDatabase;

import com.welteren.gcd10000.entity.WiFiVO;

public class WiFiDao extends BasicDao<WiFiVO> {
    public static final String TABLE_NAME = "t_wifi";
    private static WiFiDao wifiDao;

    public static WiFiDao initInstance() {
        if (wifiDao == null) {
            wifiDao = new WiFiDao();
        }
        return wifiDao;
    }

    public WiFiDao() {
        super(TABLE_NAME);
    }

    public WiFiDao(SQLiteDatabase sqlite) {
        super(sqlite, TABLE_NAME);
        this.sqlite = sqlite;
    }

}
