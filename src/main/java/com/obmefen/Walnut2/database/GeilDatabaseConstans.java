/*
 * Collects the database file name and version, the three table names, their column names and the
 * CREATE TABLE statements. The adapter builds every ContentValues key, projection and WHERE clause
 * from these strings, so changing a value here changes the SQL column it addresses.
 */
package com.obmefen.Walnut2.database;

/**
 * 数据库的定义常量，都定义在这里
 */
public class GeilDatabaseConstans 
{

	//数据库的版本号
	public static final int DATABASE_VERSION = 1;
	//数据库名
	public static final String DATABASE_NAME = "geildatabase.db";
	//数据表，密钥加密
	public static final String TABLE_NAME = "btelock";
	//数据表，钥匙的状态信息
	public static final String TABLE_NAME2 = "btelock2";
	//数据表，遥控器的存储
	public static final String TABLE_KEYFOB = "btelock3";
	
	/**
	 * Integer primary key present in all three tables; queryAll returns it, but the adapter's
	 * WHERE clauses never use it.
	 */
	public static final String TABLE_ID = "table_id";
	/**
	 * Key id stored in btelock and btelock2; every update and delete that targets a single key
	 * matches on this column.
	 */
	public static final String KEY_ID = "keyid";
	public static final String KEYTYPE = "keyType";
	public static final String LOCKDATA = "lockData";
	public static final String PAIRKEY = "pairKey";
	public static final String PERIPHERALNAME = "peripheralName";
	public static final String PersonalData = "personalData";
	/**
	 * Holds the remember-password flag; the adapter writes 0 or 2 to it directly and otherwise
	 * copies the bean's value.
	 */
	public static final String REMEMBERPASSWORD = "rememberpassword";
	public static final String SPW = "spw";
	public static final String SHAREID = "shareid";
	
	public static final String SPWSAVEDATE = "spwsavedate";
	public static final String PERSONALKEY = "personalkey";
	public static final String IsAutoUnlock = "isAutoUnlock";
	public static final String Localprotectedpsw = "localprotectedpsw";
	public static final String IsPower = "isPower";
	public static final String ISAUTOUNLOCK_DISTANCE = "isautounlock_distance";
	/**
	 * Present in all three tables; the pack helpers and insert_keyfob_data store it DES-encrypted.
	 */
	public static final String IMEI_PHONE = "imei_phone";
	public static final String KEYFOB_DATA = "keyfob_data";
	
	//创建数据表，钥匙的状态信息
	public static final String CREATE_TABLE_DIMENSIONINFO_KEYINFO = 
	"CREATE TABLE " + TABLE_NAME2 + " ( " 
	+ TABLE_ID + " INTEGER PRIMARY KEY,"
	+ KEY_ID + " INTERGER, "
	+ REMEMBERPASSWORD + " INTERGER,"
	+ SPW + " TEXT,"
	+ SPWSAVEDATE + " TEXT,"
	+ PersonalData + " TEXT,"
	+ IMEI_PHONE + " TEXT,"
	+ PERSONALKEY + " TEXT,"
	+ IsAutoUnlock + " INTEGER,"
	+ Localprotectedpsw + " TEXT,"
	+ "test_new_field" + " TEXT,"
	+ ISAUTOUNLOCK_DISTANCE + " INTEGER,"
	+ IsPower + " TEXT)";

	//创建数据库-（密钥加密）
	public static final String CREATE_TABLE_DIMENSIONINFO_KEYINFO1 = 
		"CREATE TABLE " + TABLE_NAME + " ( " 
		+ TABLE_ID + " INTEGER PRIMARY KEY,"
		+ KEY_ID + " INTERGER, "
		+ KEYTYPE + " INTERGER,"
		+ LOCKDATA + " TEXT,"
		+ PERIPHERALNAME + " TEXT,"
		+ PersonalData + " TEXT,"
		+ PERSONALKEY + " TEXT,"
		+ IMEI_PHONE + " TEXT,"
		+ SHAREID + " INGERGER)";

	// 创建数据库表，保存keyfob遥控器的数据
	public static final String CREATE_TABLE_DIMENSIONINFO_KEYINFO3 =
	"CREATE TABLE " + TABLE_KEYFOB + " ( "
	+ TABLE_ID + " INTEGER PRIMARY KEY,"
	+ IMEI_PHONE + " TEXT,"
	+ KEYFOB_DATA + " TEXT)";
}
