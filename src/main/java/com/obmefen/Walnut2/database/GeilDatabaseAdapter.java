/*
 * Stores lock key records, key state and password settings, and remote-control data in three
 * SQLite tables, encrypting most text fields with DES before they are written. The one-argument
 * constructor reads an IMEI from shared preferences and uses its last 8 characters as the DES key.
 * Every method that encrypts first checks that this key is exactly 8 bytes long. The insert
 * methods and the password methods open and close the database themselves. The other update,
 * delete and query methods use the db field as it stands and need open() first. The two pack
 * helpers build the ContentValues that insert and update pass to SQLite.
 */
package com.obmefen.Walnut2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.security.DES;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;

public class GeilDatabaseAdapter {

	/**
	 * Owns the connection: open() takes the writable database from it and close() closes it, so db
	 * must be refreshed by open() after any close().
	 */
	private GeilDatabaseHelper databasehelper;	// 数据库操作的引用
	/**
	 * Set only by open(); methods that do not call open() themselves rely on an earlier open()
	 * that no self-closing method, such as insert, has closed since.
	 */
	private SQLiteDatabase db;
	private String TAG = "GeilDatabaseAdapter";
	private String TAG_KEY = "GeilDatabaseAdapter_key";

	/**
	 * Stays null with the three-argument constructor or when no IMEI is stored, and then every
	 * key-length check in this class fails.
	 */
	private String key = null;		// 加密解密的key
	private String phoneimei = null;
	/**
	 * Scratch buffer for the latest DES output, shared by every encrypt step in this object; each
	 * step nulls it, encrypts, and reads it before the next step overwrites it.
	 */
	private byte[] databaseadapterdata = null;

	private SharePreferenceUtilforapp util = null;	// 从SharePreferences中读取手机IMEI
	private GeilPrintlnLogInfo printinfo = null;	

	/**
	 * 打开默认的数据库，加密解密的key取自手机IMEI的后8位
	 * @param c
	 */
	public GeilDatabaseAdapter(Context c) {
		// Both constructors create the helper with a null cursor factory; this one uses the
		// default file name and version from GeilDatabaseConstans.
		databasehelper = new GeilDatabaseHelper(c, GeilDatabaseConstans.DATABASE_NAME, null,
				GeilDatabaseConstans.DATABASE_VERSION);

		util = new SharePreferenceUtilforapp(c, "btelock_saveaboutapp");
		printinfo = new GeilPrintlnLogInfo(c);

		// 获取加密、解密的Key
		phoneimei = util.getIMEI();
		if(phoneimei != null)
		{
			// For a 15-digit IMEI this is substring(15 - 8, 15) = substring(7, 15), the last 8
			// digits; an IMEI shorter than 8 gives a negative start index and substring throws
			// StringIndexOutOfBoundsException.
			key = phoneimei.substring(phoneimei.getBytes().length - 8, phoneimei.length());
		}
	}

	

	/**
	 * Does not read the IMEI, so key and phoneimei stay null and all encrypting methods fail their
	 * key check, while unencrypted paths such as insert_key, update_shareId, delete and the
	 * queries still run.
	 */
	public GeilDatabaseAdapter(Context c, String databasename, int databaseversion) {

		databasehelper = new GeilDatabaseHelper(c,databasename, null,
				databaseversion);
		printinfo = new GeilPrintlnLogInfo(c);
	}

	/**
	 * 打开数据库
	 * @return
	 */
	public GeilDatabaseAdapter open() {
		// getWritableDatabase creates or upgrades the file through the helper on first use;
		// returning this allows new GeilDatabaseAdapter(c).open() in one expression.
		db = databasehelper.getWritableDatabase();
		return this;
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		// The db field keeps the closed reference, so open() must run again before any method that
		// uses db directly.
		databasehelper.close();
	}

	/**
	 * 数据的更新
	 * @param database 要更新的实体类
	 * @param id 更新的数据的id值， 通过该id修改相应的属性值
	 * @return
	 */
	public boolean update(KSDatabaseBean database, int id) {
		// packData returns null when the bean is null or the key or IMEI is unusable, and that
		// case returns false without touching the table.
		ContentValues values = packData(database);
		if(values == null)
		{
			return false;
		}
		// The id is concatenated into the WHERE clause, so the row matched is keyid = id; true
		// means at least one row was changed.
		return db.update(GeilDatabaseConstans.TABLE_NAME, values,
				GeilDatabaseConstans.KEY_ID + " = " + id, null) > 0;

	}



	/**
	 * 更新密钥
	 * @param newPersonalkey  新的key
	 * @param id	更新的数据的id值， 通过该id修改相应的属性值
	 * @return
	 */
	public boolean update_perdonalkey(String newPersonalkey,int id) {
		boolean updatePersonalData;
		ContentValues args = new ContentValues();

		// Only an 8-byte key is used with DES; any other length, or a null key, logs and returns
		// false.
		if(key != null && key.getBytes().length == 8)
		{
			if(newPersonalkey != null)
			{
				databaseadapterdata = null;
				// The encrypted bytes are turned into a String with the platform default charset,
				// which is how every encrypted column in this class is written.
				databaseadapterdata = DES.encryptdatabase(newPersonalkey.getBytes(), key.getBytes());
				if(databaseadapterdata != null)
				{
					newPersonalkey = new String(databaseadapterdata);
					args.put(GeilDatabaseConstans.PERSONALKEY, newPersonalkey);
					args.put(GeilDatabaseConstans.SHAREID, 0);// 将共享id设置初始值0
					printinfo.setPrintLogInfo("TAG", "i", "更新密钥成功...");
				}
				else
				{
					return false;
				}
			}
			updatePersonalData = db.update(GeilDatabaseConstans.TABLE_NAME,
					args, GeilDatabaseConstans.KEY_ID + " = " + id, null) > 0;
		}
		else
		{
			printinfo.setPrintLogInfo("TAG_KEY", "i", "key is null or key length less 8! for update_perdonalkey:"+ key);
			return false;
		}
		return updatePersonalData;
	}
	
	/**
	 * 更新 共享id
	 * @param id ： 共享id在数据库中的id值
	 * @param shareid : 共享id的值
	 * @return
	 */
	public boolean update_shareId(int id,int shareid) 
	{
		// Writes the share id unencrypted to every btelock row whose keyid equals id; needs open()
		// first.
		ContentValues args = new ContentValues();
		args.put(GeilDatabaseConstans.SHAREID, shareid);
		return db.update(GeilDatabaseConstans.TABLE_NAME, args,
                GeilDatabaseConstans.KEY_ID + " = " + id, null) > 0;
	}

	/**
	 * 数据的插入
	 * @param database 要插入的实体类
	 */
	public void insert(KSDatabaseBean database) 
	{
		try
		{
			// Opens its own connection and closes it in finally, so a connection the caller opened
			// earlier is also closed when this returns.
			open();
			db.insert(GeilDatabaseConstans.TABLE_NAME, null, packData(database));
		}
		catch(Exception e)
		{
			printinfo.setPrintSystemInfo("数据插入异常");
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * 数据的插入（插入btelock）
	 * @param databaseBean 要插入的实体类
	 */
	public void insert_key(KSDatabaseBean databaseBean) {

		try
		{
			// Copies the bean fields into the row as they are, without the DES step packData
			// applies, so the stored values are exactly what the bean holds.
			ContentValues cv = new ContentValues();
			cv.put(GeilDatabaseConstans.KEY_ID, databaseBean.getKeyid());
			cv.put(GeilDatabaseConstans.KEYTYPE, databaseBean.getKeytype());
			cv.put(GeilDatabaseConstans.LOCKDATA, databaseBean.getLockdata());
			cv.put(GeilDatabaseConstans.PERIPHERALNAME, databaseBean.getPeripheralName());
			cv.put(GeilDatabaseConstans.PersonalData, databaseBean.getPersonaldata());
			cv.put(GeilDatabaseConstans.PERSONALKEY, databaseBean.getPersonalkey());
			cv.put(GeilDatabaseConstans.IMEI_PHONE, databaseBean.getPhoneimei());
			cv.put(GeilDatabaseConstans.SHAREID, databaseBean.getShareId());

			open();
			db.insert(GeilDatabaseConstans.TABLE_NAME, null, cv);
	    }
		catch(Exception e)
		{
			printinfo.setPrintSystemInfo("数据插入异常1");
		}
		finally
		{
			close();
		}
	}
	
	
		/**
		 * 数据的插入（插入KeyFob数据）
		 * @param keyfob_data 要操作的数据
		 */
		public void insert_keyfob_data(String keyfob_data) {

			try{
				// Opens before validation; close() runs after the insert or in the catch, and the
				// two logging branches return with the database still open.
				open();

				databaseadapterdata = null;
				ContentValues cv = new ContentValues();
				if(key != null && key.getBytes().length == 8)
				{
					// Both the data and the IMEI are required because the row stores an encrypted
					// copy of each.
					if(keyfob_data != null && phoneimei != null)
					{
						databaseadapterdata = DES.encryptdatabase(keyfob_data.getBytes(), key.getBytes());
						// If the data fails to encrypt, the row is still inserted with only the
						// IMEI column.
						if(databaseadapterdata != null)
						{
							keyfob_data = new String(databaseadapterdata);
							try
							{
								cv.put(GeilDatabaseConstans.KEYFOB_DATA, keyfob_data);
							}
							catch(Exception e)
							{
								// Returns without inserting anything.
								return;
							}
						}

						databaseadapterdata = null;
						databaseadapterdata = DES.encryptdatabase(phoneimei.getBytes(), key.getBytes());
						if(databaseadapterdata != null)
						{
							String imei = new String(databaseadapterdata);
							cv.put(GeilDatabaseConstans.IMEI_PHONE, imei);
						}
						db.insert(GeilDatabaseConstans.TABLE_KEYFOB, null, cv);
						close();
					}
					else
					{
						printinfo.setPrintLogInfo(TAG, "e", "data is null or phoneimei is null...for insert keyfob data... keyfob_data:" + keyfob_data + "  phoneimei:" + phoneimei);
					}
				}
				else
				{
					printinfo.setPrintLogInfo("TAG_KEY", "i", "key is null or key length less 8! for insert_keyfob_data:"+ key);
				}
			}
			catch(Exception e)
			{
				printinfo.setPrintSystemInfo("数据插入异常2");
				close();

			}
		}

		/**
		 * 查询KeyFob数据
		 * @return
		 */
		public Cursor query_keyfob_data() {
			// Returns a cursor over every btelock3 row, positioned on the first row, with
			// keyfob_data and imei_phone still DES-encrypted; any exception, including an unopened
			// db, is swallowed and gives null.
			Cursor cursor = null;
			try
			{
				cursor = db.query(GeilDatabaseConstans.TABLE_KEYFOB, new String[] {
						GeilDatabaseConstans.KEYFOB_DATA,
						GeilDatabaseConstans.IMEI_PHONE}, null, null, null, null, null);

				if (cursor != null) {
					cursor.moveToFirst();
				}
			}
			catch(Exception e)
			{

			}
			return cursor;
		}
		
		/**
		 * 数据库的删除操作（可以根据主键进行来删除想要删除的数据）
		 * @param keyid
		 */
		public void delete(int keyid) {
			// Removes every btelock row whose keyid equals keyid; btelock2 rows for the same key
			// are left in place.
			db.delete(GeilDatabaseConstans.TABLE_NAME, GeilDatabaseConstans.KEY_ID + " = "
					+ keyid, null);
		}
		
		/**
		 * 清空配对key（删除数据库原来的数据）
		 */
		public void delete_TABLE_KEYFOB() {
			// A null WHERE clause matches and deletes every btelock3 row.
			db.delete(GeilDatabaseConstans.TABLE_KEYFOB, null, null);
		}

		/**
		 * 查询指定钥匙id的数据
		 * @param id
		 * @return
		 */
		public Cursor query(int id) {
			Cursor cursor = null;
			try
			{
				// Exceptions are swallowed and leave the cursor null, so callers must check for
				// null as well as for an empty cursor.
				cursor = db.query(GeilDatabaseConstans.TABLE_NAME, new String[] {
						GeilDatabaseConstans.KEY_ID, GeilDatabaseConstans.KEYTYPE,
						GeilDatabaseConstans.LOCKDATA, GeilDatabaseConstans.PAIRKEY,
						GeilDatabaseConstans.PERIPHERALNAME,
						GeilDatabaseConstans.REMEMBERPASSWORD,
						GeilDatabaseConstans.PERSONALKEY,
						GeilDatabaseConstans.IMEI_PHONE}, GeilDatabaseConstans.KEY_ID + " = "
								+ id, null, null, null, null);

				if (cursor != null) {
					cursor.moveToFirst();						
				}
			}
			catch(Exception e)
			{

			}
			return cursor;
		}
		
		/**
		 * 查询操作读取保存在数据库中的数据（将数据库中的所有数据查询出来）
		 * @return
		 */
		public Cursor queryAll() {
			
			// No try block here: a closed or never-opened db throws to the caller. On an empty
			// table moveToFirst returns false but the non-null cursor is still returned.
			Cursor cursor = db.query(GeilDatabaseConstans.TABLE_NAME, new String[] {
					GeilDatabaseConstans.TABLE_ID, GeilDatabaseConstans.KEY_ID,
					GeilDatabaseConstans.KEYTYPE, GeilDatabaseConstans.LOCKDATA,
					GeilDatabaseConstans.PERIPHERALNAME, GeilDatabaseConstans.PersonalData,
					GeilDatabaseConstans.PERSONALKEY,
					GeilDatabaseConstans.SHAREID,
					GeilDatabaseConstans.IMEI_PHONE}, null,
					null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}



	/**
	 * 更新用户的密码配置信息
	 * @param save  钥匙的配置信息
	 * @param index 钥匙id
	 */
	public void update_password(KSDatabaseBean save , int index) {
		// A keyid of 0 counts as invalid, as does a null bean, a missing IMEI or a key that is not
		// 8 bytes, and the method then only logs.
		if(save != null && index != 0 && key != null && phoneimei != null && key.getBytes().length == 8)
		{
			ContentValues args = new ContentValues();
			// A password that fails to encrypt is logged and left out of args, so the stored value
			// is kept.
			if(save.getSpw() != null)
			{
				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(save.getSpw().getBytes(), key.getBytes());
				if(databaseadapterdata != null)
				{
					args.put(GeilDatabaseConstans.SPW, new String(databaseadapterdata));
				}
				else
				{
					printinfo.setPrintLogInfo(TAG, "e", "encrypt data is null for password..key:" + key);
				}
			}
			if(save.getSpwSaveDate() != null)
			{
				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(save.getSpwSaveDate().getBytes(), key.getBytes());
				if(databaseadapterdata != null)
				{
					args.put(GeilDatabaseConstans.SPWSAVEDATE,new String(databaseadapterdata));
				}
			}
			else
			{
				printinfo.setPrintLogInfo(TAG, "e", "encrypt data is null for save password date..key:" + key);
			}
			// Clears the stored password and save date when no password is given and the remember
			// flag is 0 or 2.
			if(save.getSpw() == null && (save.getRememberpassword() == 0 || save.getRememberpassword() == 2))
			{
				args.put(GeilDatabaseConstans.SPWSAVEDATE, "");
				args.put(GeilDatabaseConstans.SPW, "");
				args.put(GeilDatabaseConstans.REMEMBERPASSWORD, 0);
				printinfo.setPrintLogInfo(TAG, "e", "bean.getRememberpassword():"+ save.getRememberpassword() + ", bean.getSpw():" + save.getSpw() +" ,  bean.getSpwSaveDate()::"+ save.getSpwSaveDate());
			}
			// A zero flag leaves the column as the step above set it. Example: spw null and
			// remember 2, the clearing step puts 0, then this puts 2, so 2 is stored; with
			// remember 0 the stored flag is 0.
			if(save.getRememberpassword() != 0)
			{
				args.put(GeilDatabaseConstans.REMEMBERPASSWORD, save.getRememberpassword());
			}

			// Zero means not set for both auto-unlock values, so this method never writes 0 to
			// them and the current column value is kept.
			if(save.getIsAutounlock() != 0 )
			{
				printinfo.setPrintLogInfo(TAG, "e", "智能门铃::::::::::::::::::::::::::::::::" + save.getIsAutounlock());
				args.put(GeilDatabaseConstans.IsAutoUnlock, save.getIsAutounlock());
			}
			if(save.getIsautounlock_distance() != 0 )
			{
				args.put(GeilDatabaseConstans.ISAUTOUNLOCK_DISTANCE, save.getIsautounlock_distance());
			}
			try{
				// Opens and closes its own connection; the update targets btelock2, not btelock.
				open();
				int returndata = db.update(
						GeilDatabaseConstans.TABLE_NAME2, args, GeilDatabaseConstans.KEY_ID + " = " + index,
						null);
				// Logs the number of rows changed, with the password itself replaced by ***.
				printinfo.setPrintLogInfo(TAG, "d", "update database :" + returndata + "  授权密码:" + (save.getSpw() != null ? "***" : null)
						+ "  记住授权密码时间:" + save.getSpwSaveDate()
						+ "  是否记住密码:" + save.getRememberpassword() + "  钥匙id:" + index + "  是否开启智能开锁:"+ save.getIsAutounlock() + "  校准的距离:"+ save.getIsautounlock_distance());
			}catch(Exception e)
			{
				e.printStackTrace();
			}finally
			{
				close();
			}
		}
		else
		{
			printinfo.setPrintLogInfo(TAG, "d", "update password ,but password is null or keyid is zero!" + index + "  bean:" + save + " key:" + key + " phoneimei:" + phoneimei);
		}
	}

	/**
	 * 插入用户的密码配置信息
	 * @param save
	 */
	public void insert_password(KSDatabaseBean save) {
		if(save == null)
		{
			printinfo.setPrintLogInfo(TAG, "d", "insert password ,input data is null....");
		}
		else
		{
			try{
				open();

				// keyStateInfoPackData returns null when the key or IMEI is unusable, and that
				// null is passed straight to insert.
				ContentValues cv = keyStateInfoPackData(save);

				db.insert(GeilDatabaseConstans.TABLE_NAME2, null, cv);
			}catch(Exception e)
			{
				e.printStackTrace();
			}finally
			{
				close();
			}
		}
	}

	/**
	 * 数据查询
	 * @return
	 */
	public Cursor query_passwordAll() {
		Cursor cursor = null;
		try {
			open();
			// Opens its own connection and calls close() right after moveToFirst, before the
			// cursor is returned; the encrypted columns come back DES-encrypted. Any exception
			// prints its trace and returns whatever cursor was assigned, possibly null.
			cursor = db.query(GeilDatabaseConstans.TABLE_NAME2, new String[] {
					GeilDatabaseConstans.KEY_ID, GeilDatabaseConstans.IsAutoUnlock,GeilDatabaseConstans.IsPower,
					GeilDatabaseConstans.Localprotectedpsw, GeilDatabaseConstans.PersonalData, GeilDatabaseConstans.PERSONALKEY,
					GeilDatabaseConstans.REMEMBERPASSWORD, GeilDatabaseConstans.SPW, GeilDatabaseConstans.ISAUTOUNLOCK_DISTANCE,
					GeilDatabaseConstans.SPWSAVEDATE,GeilDatabaseConstans.IMEI_PHONE}, null,
					null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * 删除操作
	 */
	public void delete_password() {

		try {
			open();
			// A null WHERE clause deletes every btelock2 row.
			db.delete(GeilDatabaseConstans.TABLE_NAME2, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}
	
	


	/**
	 * 密钥加密―――密钥（personalkey，lockData，peripheralName，personalData）加密后存入数据库
	 * @param database 要插入的数据
	 * @return
	 */
	private ContentValues packData(KSDatabaseBean database) {
		ContentValues cv = new ContentValues();		

		// Any missing input gives null rather than an empty ContentValues, and update treats null
		// as failure.
		if(database == null || key == null || key.getBytes().length != 8 || phoneimei == null)
		{
			cv = null;
		}
		else
		{
			if (database.getPersonalkey() != null) {

				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(database.getPersonalkey()
						.getBytes(),key.getBytes());
				// A field whose encryption returns null is left out, so on update its stored value
				// stays as it was.
				if(databaseadapterdata != null)
				{
					cv.put(GeilDatabaseConstans.PERSONALKEY, new String(databaseadapterdata));
				}

			}
			if (database.getLockdata() != null) {

				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(database.getLockdata()
						.getBytes(),key.getBytes());
				if(databaseadapterdata != null)
				{
					cv.put(GeilDatabaseConstans.LOCKDATA, new String(databaseadapterdata));
				}

			}
			if (database.getPeripheralName() != null) {

				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(database.getPeripheralName()
						.getBytes(),key.getBytes());
				if(databaseadapterdata != null)
				{
					cv.put(GeilDatabaseConstans.PERIPHERALNAME, new String(databaseadapterdata));
				}

			}
			if (database.getPersonaldata() != null) {

				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(database.getPersonaldata()
						.getBytes(),key.getBytes());
				if(databaseadapterdata != null)
				{
					cv.put(GeilDatabaseConstans.PersonalData, new String(databaseadapterdata));
				}

			}

			databaseadapterdata = null;
			// The IMEI is always encrypted and written, whether or not the bean's own fields are
			// set.
			databaseadapterdata = DES.encryptdatabase(phoneimei.getBytes(),key.getBytes());
			if(databaseadapterdata != null)
			{
				cv.put(GeilDatabaseConstans.IMEI_PHONE, new String(databaseadapterdata));
			}

			// Zero key id and key type are treated as unset and omitted, so update keeps the
			// stored values; the share id below is always written, including 0.
			if (database.getKeyid() != 0) {
				cv.put(GeilDatabaseConstans.KEY_ID, database.getKeyid());
			}
			if (database.getKeytype() != 0) {
				cv.put(GeilDatabaseConstans.KEYTYPE, database.getKeytype());
			}


			cv.put(GeilDatabaseConstans.SHAREID, database.getShareId());

		}



		return cv;
	}

	/**
	 * 现有钥匙的状态信息的加密存储（数据或key无效时返回null）
	 * @param database
	 * @return
	 */
	private ContentValues keyStateInfoPackData(KSDatabaseBean database) {
		ContentValues cv = new ContentValues();		

		// Same validation as packData, but this one logs the reason.
		if(database == null || key == null || key.getBytes().length != 8 || phoneimei == null)
		{
			cv = null;
			printinfo.setPrintLogInfo(TAG, "e", "data is null or data length less key:"+ key + "  phoneimei:"+ phoneimei + "  databasebean:"+ database);
		}
		else
		{
			if (database.getSpw() != null)
			{
				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(database.getSpw().getBytes(), key.getBytes());
				if(databaseadapterdata != null)
				{
					cv.put(GeilDatabaseConstans.SPW, new String(databaseadapterdata));
				}
			}
			if (database.getSpwSaveDate() != null) {

				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(database.getSpwSaveDate().getBytes(),key.getBytes());
				if(databaseadapterdata != null)
				{
					cv.put(GeilDatabaseConstans.SPWSAVEDATE, new String(databaseadapterdata));
				}

			}
			if (database.getPersonaldata() != null) {

				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(database.getPersonaldata().getBytes(),key.getBytes());
				if(databaseadapterdata != null)
				{
					cv.put(GeilDatabaseConstans.PersonalData, new String(databaseadapterdata));
				}

			}
			if (database.getPersonalkey() != null) {

				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(database.getPersonalkey().getBytes(),key.getBytes());
				if(databaseadapterdata != null)
				{
					cv.put(GeilDatabaseConstans.PERSONALKEY, new String(databaseadapterdata));
				}

			}



			if (database.getLocalprotectedpsw() != null) {

				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(database.getLocalprotectedpsw().getBytes(),key.getBytes());
				if(databaseadapterdata != null)
				{
					cv.put(GeilDatabaseConstans.Localprotectedpsw, new String(databaseadapterdata));
				}
			}

			if (database.getIsPower() != null) {

				databaseadapterdata = null;
				databaseadapterdata = DES.encryptdatabase(database.getIsPower().getBytes(),key.getBytes());
				if(databaseadapterdata != null)
				{
					cv.put(GeilDatabaseConstans.IsPower, new String(databaseadapterdata));
				}
			}
			databaseadapterdata = null;
			databaseadapterdata = DES.encryptdatabase(phoneimei.getBytes(), key.getBytes());
			if(databaseadapterdata != null)
			{
				cv.put(GeilDatabaseConstans.IMEI_PHONE, new String(databaseadapterdata));
			}
			// Zero auto-unlock values are left out, while keyid and the remember flag below are
			// always written, even when 0.
			if (database.getIsAutounlock() != 0) {
				cv.put(GeilDatabaseConstans.IsAutoUnlock, database.getIsAutounlock());
			}
			if (database.getIsautounlock_distance() != 0) {

				cv.put(GeilDatabaseConstans.ISAUTOUNLOCK_DISTANCE, database.getIsautounlock_distance());
			}

			cv.put(GeilDatabaseConstans.KEY_ID, database.getKeyid());
			cv.put(GeilDatabaseConstans.REMEMBERPASSWORD, database.getRememberpassword());
		}

		return cv;
	}


	/**
	 * 重置授权密码时间,授权密码置空
	 * @param id
	 */
	public void ClearPassword_update(int id) {
		// Sets the remember flag to 2 and blanks the password and save date as plain empty
		// strings, not encrypted ones; needs open() first and ignores the row count.
		ContentValues args = new ContentValues();
		args.put(GeilDatabaseConstans.REMEMBERPASSWORD, 2);
		// 设置成查询不到的时间，这样就得重新查询
		args.put(GeilDatabaseConstans.SPWSAVEDATE, "");
		// 授权密码置空
		args.put(GeilDatabaseConstans.SPW, "");

		db.update(GeilDatabaseConstans.TABLE_NAME2, args,
				GeilDatabaseConstans.KEY_ID + " = " + id, null);
	}
}
