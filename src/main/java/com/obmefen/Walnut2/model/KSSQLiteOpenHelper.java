/*
 * Defines the SQLite schema for locally stored keys and hands it to SQLiteOpenHelper, which calls
 * onCreate when the database file is first created and onUpgrade when the stored version is lower
 * than DATABASE_VERSION. KSSQLiteOpenTool builds one of these helpers and does all of its reads
 * and writes against TABLE_NAME.
 */
package com.obmefen.Walnut2.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class KSSQLiteOpenHelper extends SQLiteOpenHelper{
    public static final String DATABASE_NAME = "Walnut.db";
    public static final int DATABASE_VERSION = 5;
    public static final String TABLE_NAME = "LocalKeyModel";
    
    /**
     * Id is the autoincrement row key that getKey, update and delete match on. SQLite gives
     * INTEGER affinity to any declared type containing "INT", so the INTERGER columns still hold
     * integers.
     */
    public static final String CREATE_TABLE_MOBKEY = "CREATE TABLE " + TABLE_NAME + " ( "
        + "Id INTEGER PRIMARY KEY AUTOINCREMENT," + "keyId INTERGER, keyType INTERGER,"
        + "lockData TEXT," +"PeripheralName TEXT,"+ "personalData TEXT," + "personalKey TEXT," + 
        "deviceAddress TEXT," + "codeVer TEXT," + "isConnected INTERGER,"+ "keyName TEXT,"+
        "isAutoUnlock INTERGER,"+"ShareKeyCount INTERGER,"+"ShareCount INTERGER,"+
        "AutoUnlockDistance INTERGER,"+"UnlockDate TEXT,"+"isPreparationeKey INTERGER,"+
        "KeyListCount INTERGER,"+"Battery INTERGER,"+"passWord TEXT,"+
        "isRemeberPsw INTERGER,"+"isVoiceSwitch INTERGER,"+"isShareKey INTERGER,"+
        "uTimes INTERGER,"+"startDate TEXT,"+"endDate TEXT,"+
        "ShareKeyPsw TEXT,"+"isRemeberShareKeyPsw INTERGER,"+"isPwdkb INTERGER,"+
        "PwdkbNum INTERGER,"+"newIDforPwd INTERGER,"+
        "isNfc INTERGER,"+"NfcNum INTERGER,"+"newIDforNfc INTERGER,"+"isAdmin TEXT,"+
        "stmVersion TEXT" +
        ")";
    
    public KSSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public KSSQLiteOpenHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_MOBKEY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change only writes a debug log; the existing table and its rows are kept
        // unchanged.
        if(oldVersion!=newVersion){
            Log.d("db", "need update !");
        }else{
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
