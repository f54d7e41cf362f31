/*
 * Binds the generic BasicDao to the t_account table for SessionVO records. initInstance lazily
 * keeps one shared instance built without a database, while DBManager creates a new instance on
 * each database it opens.
 */
package com.welteren.gcd10000.db;

import android.database.sqlite.SQLiteDatabase;

import com.welteren.gcd10000.entity.SessionVO;

public class SessionDao extends BasicDao<SessionVO> {
    public static final String TABLE_NAME = "t_account";
    private static SessionDao userDao;

    public static SessionDao initInstance() {
        if (userDao == null) {
            userDao = new SessionDao();
        }
        return userDao;
    }

    public SessionDao() {
        super(TABLE_NAME);
    }

    public SessionDao(SQLiteDatabase sqlite) {
        super(sqlite, TABLE_NAME);
        this.sqlite = sqlite;
    }

}
