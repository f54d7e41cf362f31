/*
 * Binds the generic BasicDao to the t_file_info table for FileVO records. initInstance lazily
 * keeps one shared instance built without a database, while DBManager creates a new instance
 * around each database it opens.
 */
package com.welteren.gcd10000.db;

import android.database.sqlite.SQLiteDatabase;

import com.welteren.gcd10000.entity.FileVO;

public class FileInfoDao extends BasicDao<FileVO> {
    public static final String TABLE_NAME = "t_file_info";
    private static FileInfoDao fileInfoDao;

    public static FileInfoDao initInstance() {
        if (fileInfoDao == null) {
            fileInfoDao = new FileInfoDao();
        }
        return fileInfoDao;
    }


    public FileInfoDao() {
        super(TABLE_NAME); 
    }

    public FileInfoDao(SQLiteDatabase sqlite) {
        super(sqlite, TABLE_NAME);
        this.sqlite = sqlite;
    }

}
