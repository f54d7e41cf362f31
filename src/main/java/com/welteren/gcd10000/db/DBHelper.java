/*
 * Builds the five tables from their bean classes when the database is first created. On a version
 * increase it drops all five and creates them again, so every stored row is lost. The dao objects
 * are made only to produce the SQL text.
 */
package com.welteren.gcd10000.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.gcd10000.entity.PushVO;
import com.welteren.gcd10000.entity.SessionVO;
import com.welteren.gcd10000.entity.WiFiVO;

/**
 * Opens the app database. Each table has one column per field of its bean (SQLHelper); a new
 * version drops the tables and makes them again.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * The version passed here is compared with the one stored on the device; a higher one makes
	 * SQLiteOpenHelper call onUpgrade.
	 */
	public DBHelper(Context context, String dataBaseName, SQLiteDatabase.CursorFactory factory, int dataBaseVersion) {
		super(context, dataBaseName, factory, dataBaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(new DeviceDao().getCreateTableString(DeviceVO.class));
		db.execSQL(new FileInfoDao().getCreateTableString(FileVO.class));
		db.execSQL(new PushDao().getCreateTableString(PushVO.class));
		db.execSQL(new SessionDao().getCreateTableString(SessionVO.class));
		db.execSQL(new WiFiDao().getCreateTableString(WiFiVO.class));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped before onCreate runs, so the CREATE statements do not meet
		// existing tables.
		db.execSQL(new DeviceDao().getDeleteTableString());
		db.execSQL(new FileInfoDao().getDeleteTableString());
		db.execSQL(new PushDao().getDeleteTableString());
		db.execSQL(new SessionDao().getDeleteTableString());
		db.execSQL(new WiFiDao().getDeleteTableString());
		onCreate(db);
	}
}
