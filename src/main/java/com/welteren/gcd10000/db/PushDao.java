/*
 * Binds the generic BasicDao to the t_push table for PushVO records. initInstance lazily keeps one
 * shared instance with no database, while DBManager builds one per opened database.
 */
package com.welteren.gcd10000.db;

import android.database.sqlite.SQLiteDatabase;

import com.welteren.gcd10000.entity.PushVO;

public class PushDao extends BasicDao<PushVO> {
    public static final String TABLE_NAME = "t_push";
    private static PushDao pushDao;

    public static PushDao initInstance() {
        if (pushDao == null) {
            pushDao = new PushDao();
        }
        return pushDao;
    }

    public PushDao() {
        super(TABLE_NAME);
    }

    public PushDao(SQLiteDatabase sqlite) {
        super(sqlite, TABLE_NAME);
    }

}
