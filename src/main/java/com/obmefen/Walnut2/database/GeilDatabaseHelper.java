/*
 * Opens the app's SQLite database; onCreate runs three SQL statements from GeilDatabaseConstans
 * when the file is first created, and onUpgrade leaves an existing database untouched.
 */
package com.obmefen.Walnut2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建GeilDatabaseConstans中定义的数据表
 */
public class GeilDatabaseHelper extends SQLiteOpenHelper {

	public GeilDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(GeilDatabaseConstans.CREATE_TABLE_DIMENSIONINFO_KEYINFO1);
		db.execSQL(GeilDatabaseConstans.CREATE_TABLE_DIMENSIONINFO_KEYINFO);
		db.execSQL(GeilDatabaseConstans.CREATE_TABLE_DIMENSIONINFO_KEYINFO3);
	}

	/**
	 * Raising the version only calls this empty method; onCreate does not run again, so the
	 * existing tables stay as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
