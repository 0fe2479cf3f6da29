/*
 * Reads and writes the app's local database records through GeilDatabaseAdapter, decrypting stored
 * columns with DES before returning them in KSDatabaseBean objects. Reads use only the first row
 * of a cursor. Each encrypted text column is turned into bytes and passed, with the key field's
 * bytes, to DES.decryptdatabase; a null result leaves that bean property unset. The key-table and
 * keyfob methods wrap their adapter calls in open and close, while the password-table methods call
 * the adapter without opening or closing it. The fields data and databaseoperate are scratch space
 * shared by every decrypting method, so one instance should not serve overlapping calls.
 */
package com.obmefen.Walnut2.database;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.obmefen.Walnut2.bean.KSDatabaseBean;
import com.obmefen.Walnut2.security.DES;
import com.obmefen.Walnut2.utils.GeilPrintlnLogInfo;

public class GeilDatabaseOperate {

	private GeilDatabaseAdapter database=null;//数据库适配器对象
	private String TAG="GeilDatabaseOperate";
	/**
	 * DES key for every decrypting read. queryAll runs only if its getBytes() length is exactly 8,
	 * while querypassword only checks that it is non-null.
	 */
	private String key=null;
	/**
	 * Scratch holder for the latest ciphertext or plaintext. querydata_decrypt overwrites it on
	 * each call, so after a read it holds whatever the last column produced.
	 */
	private String data=null;
	private byte[] databaseoperate=null;
	/**
	 * Set only by the Activity constructor. The Context constructor leaves it null, which is why
	 * most log calls test it first.
	 */
	private GeilPrintlnLogInfo printinfo=null;
	/**
	 * Bound to the "btelock_saveaboutapp" preference file.
	 */
	private SharePreferenceUtilforapp util=null;

	
	/**
	 * 初始化数据库
	 */
	public GeilDatabaseOperate(Activity context) {
		database= new GeilDatabaseAdapter(context);
		printinfo=new GeilPrintlnLogInfo(context);
		util= new SharePreferenceUtilforapp(context,"btelock_saveaboutapp");
	}

	/**
	 * 初始化数据库
	 * @param context
	 */
	public GeilDatabaseOperate(Context context) {
		database = new GeilDatabaseAdapter(context);//创建
		util= new SharePreferenceUtilforapp(context,"btelock_saveaboutapp");
	}
	
	
	
	/**
	 * 查询钥匙数据并解密
	 */
	public KSDatabaseBean queryAll() {
		// The adapter is opened first, and each exit path below closes both the cursor and the
		// adapter again.
		database.open();
		KSDatabaseBean databasebean = new KSDatabaseBean();
		Cursor cursor = database.queryAll();
		// Decryption goes ahead only with a cursor and an 8-byte key; otherwise the else branch
		// logs when it can, closes, and returns null.
		if (cursor != null && key!=null && key.getBytes().length==8) {

			// The break at the end means the body runs at most once: with rows it reads only the
			// first, with no rows it falls through and an empty bean is returned.
			while (cursor.moveToFirst()) {
				int keyid=cursor.getColumnIndex("keyid");
				
				int lockdataid = cursor.getColumnIndex("lockData");
                // A lockData column index of 0 is treated as an unusable row, and the method
                // closes the cursor and adapter and returns null.
                if(lockdataid!=0){
                	int keyiddata = cursor.getInt(keyid);
                	
                	int lockdata = cursor.getColumnIndex("lockData");
    				String lockdata_value = cursor.getString(lockdata);
    				
    				databasebean.setKeyid(keyiddata);
    				int keytypedata = cursor.getColumnIndex("keyType");
    				int keytype_string = cursor.getInt(keytypedata);
    				databasebean.setKeytype(keytype_string);
    				
    				// Each encrypted column follows the same steps: clear the scratch field,
    				// decrypt, and copy into the bean only when decryption gave a result. A null
    				// cell or failed decryption leaves that property at its default.
    				data = null;
    				data=querydata_decrypt(cursor, "lockData");
    				if (data != null) {
    					databasebean.setLockdata(data);
    				}
    				
    				data = null;
    				data=querydata_decrypt(cursor, "peripheralName");
    				if (data != null) {
    					databasebean.setPeripheralName(data);
    				}
    	           
    				data = null;
    				data=querydata_decrypt(cursor, "personalData");
    				if (data != null) {
    					databasebean.setPersonaldata(data);
    				}

    		        data = null;
					data=querydata_decrypt(cursor, "imei_phone");
    				if (data != null) {
    					databasebean.setPhoneimei(data);
    				}
    		        
    		        data = null;
    				data=querydata_decrypt(cursor, "personalkey");
    				if (data != null) {
    					databasebean.setPersonalkey(data);
    				}

                    // shareid, like keyid and keyType, is stored unencrypted and read as an int.
                    int shareid=cursor.getColumnIndex("shareid");
                    int  shareid_value=cursor.getInt(shareid);
    				databasebean.setShareId(shareid_value);
                }
                else{
                	cursor.close();
                	database.close();
                	return null;
                }
				break;
			}
			if (cursor != null)
				cursor.close();
			database.close();

		} else {
			if (printinfo != null)
				printinfo.setPrintLogInfo(TAG,"e","data is null or key length less 8 .cursor:"+cursor+"  key set:"+(key!=null));
			if (cursor != null)
				cursor.close();
			database.close();
			return null;
		}

		return databasebean;
	}
	
	/**
	 * 直接进行解密数据
	 * @param cursor
	 * @param num
	 * @return
	 */
	private String querydata_decrypt(Cursor cursor,String num) {
		// Reads the named column from the cursor's current row; a null cell returns null without
		// calling DES.
		data = null;
		String returndata=null;
		int isPower = cursor.getColumnIndex(num);
		data = cursor.getString(isPower);
		if (data != null) {
			databaseoperate = null;
			// The stored text's default-charset bytes are decrypted with the key's bytes. A null
			// from DES makes the method return null; otherwise the plaintext bytes become a String
			// in the default charset.
			databaseoperate = DES.decryptdatabase(data.getBytes(), key.getBytes());
			if (databaseoperate != null) {
				returndata=new String(databaseoperate);
			}
		}
		return returndata;
	}
	
	
	/**
	 * 密码数据库更新或者插入
	 * @param databean
	 */
	public void password_Insert_Update(KSDatabaseBean databean)
	{
		if(database==null)
		{
			printinfo.setPrintLogInfo(TAG,"e","update/insert password ,database is null.");
		}
		else{
			// Whether to update or insert depends only on whether the password table has any row:
			// with one, update_password is called with the bean and its keyid, and without one the
			// bean is inserted.
			Cursor cursor =database.query_passwordAll();
			if (cursor != null && cursor.moveToFirst()) {
				//执行更新
				database.update_password(databean, databean.getKeyid());
			}
			else{
				//执行插入数据
				database.insert_password(databean);
				if (printinfo != null)
					printinfo.setPrintLogInfo(TAG,"e","query password ,but cursor moveToFirst return false,start insert data ...");
			}
			if (cursor != null)
				cursor.close();
		}
	}
	
	
	
	/**
	 * 查询密码表数据并解密
	 * @return
	 */
	public KSDatabaseBean querypassword() {
		KSDatabaseBean bean = new KSDatabaseBean();
		if(database==null)
		{
			printinfo.setPrintLogInfo(TAG,"e","query password ,database is null.");
			return null;
		}
		
		// Unlike queryAll, this path neither opens nor closes the adapter, and it only requires
		// the key to be non-null.
		Cursor cursor =database.query_passwordAll();
		if (cursor != null && key!=null) {
			if (cursor.moveToFirst()) {
				// These four columns are plain ints; the columns after them are encrypted text
				// decoded through querydata_decrypt.
				int isAutoUnlock = cursor.getColumnIndex("isAutoUnlock");
				int rememberpasswordstate = cursor.getColumnIndex("rememberpassword");
				int keyid_data = cursor.getColumnIndex("keyid");
				int keyisdistance_data=cursor.getColumnIndex("isautounlock_distance");
				
				//取值
				int isAutoUnlock_value=cursor.getInt(isAutoUnlock);
				int rememberpasswordstate_value=cursor.getInt(rememberpasswordstate);
				int keyudid_value=cursor.getInt(keyid_data);
				int isautounlock_distance_value=cursor.getInt(keyisdistance_data);

				bean.setIsAutounlock(isAutoUnlock_value);
				bean.setRememberpassword(rememberpasswordstate_value);
				bean.setKeyid(keyudid_value);
				bean.setIsautounlock_distance(isautounlock_distance_value);

				data=null;
				data=querydata_decrypt(cursor, "isPower");
				if (data != null) {
					bean.setIsPower(data);
				}
                
				data = null;
				data=querydata_decrypt(cursor, "personalData");
				if (data != null) {
					bean.setPersonaldata(data);
				}
                
				data = null;
				data=querydata_decrypt(cursor, "localprotectedpsw");
				if (data != null) {
					bean.setLocalprotectedpsw(data);
				}
                
				data = null;
				data=querydata_decrypt(cursor, "personalkey");
				if (data != null) {
					bean.setPersonalkey(data);
				}
                
				data = null;
				data=querydata_decrypt(cursor, "spw");
				if (data != null) {
					bean.setSpw(data);
				}
                
				data = null;
				data=querydata_decrypt(cursor, "spwsavedate");
				if (data != null) {
					bean.setSpwSaveDate(data);
				}
				cursor.close();
			}
			else{
				// An empty password table gives null, not an empty bean.
				if (printinfo != null)
					printinfo.setPrintLogInfo(TAG,"e","query password ,but cursor moveToFirst return false.");
				cursor.close();
				return null;
			}
		} else {
			// Without a cursor or a key, any cursor is closed and null is returned.
			if (cursor != null)
				cursor.close();
			return null;
		}
		return bean;
	}
	
	
	
	
	/**
	 * 直接进行解密数据  取出key 数据
	 * @return
	 */
	public String query_keyfob_data() {
		String data_keyfob=null;
		// The key's bytes are used here without a check, so key must be set before this is called.
		database.open();
		Cursor cursor = database.query_keyfob_data();
		if (cursor != null) {

			// As in queryAll, only the first row is read; an empty table leaves data_keyfob null.
			while (cursor.moveToFirst()) {
				data=null;
				int isPower = cursor.getColumnIndex("keyfob_data");
				data = cursor.getString(isPower);
				if (data != null) {
					databaseoperate = null;
					databaseoperate = DES.decryptdatabase(data.getBytes(), key.getBytes());
					if (databaseoperate != null) {
						data_keyfob=new String(databaseoperate);
					}
				}
				break;
			}
			if (cursor != null)
				cursor.close();
			database.close();
		} else {
			return null;
		}
		return data_keyfob;
	}
	
	
	/**
	 * 读取备案key 的信息
	 * @return
	 */
	public KSDatabaseBean querykeyfob_Bean() {
		String str = query_keyfob_data();
		KSDatabaseBean bean = new KSDatabaseBean();
		// A null keyfob read is passed on as null.
		if(str==null)
		{
			return null;
		}
		// The decrypted keyfob text is Base64, and its second decoded byte is the key id. For
		// example, decoded bytes 0x01 0x07 0x3A give keyid 7, while fewer than two bytes give a
		// bean with no keyid set.
		byte[] data = Base64.decode(str.getBytes(), Base64.DEFAULT);
		if (data != null && data.length >= 2) {
			//keyid
			bean.setKeyid(data[1]);
		}
		return bean;
	}
	
	
	
	/**
	 * 删除备案key表数据
	 */
	public void delete_TABLE_KEYFOB() {
		// Any exception is swallowed, and close runs only when open and delete both succeed.
		try {
			database.open();
			database.delete_TABLE_KEYFOB();
			database.close();
		} catch (Exception e) {
		}

	}
	
	/**
	 * 删除密码表
	 */
	public void deletepassword() {
		if(database==null){
			printinfo.setPrintLogInfo(TAG,"e","delete password ,database is null.");
		}
		else{
			// Calls the adapter without open or close, like the other password-table methods.
			database.delete_password();
		}
	}
	
	
	/**
	 * 删除钥匙数据信息
	 */
    public void deletekeyinfo(int keyid) {
        if(database==null){
        	printinfo.setPrintLogInfo(TAG,"e","delete key info ,database is null.");
        }
        else{
        	 try {
             	// Deletes the key row for this keyid; close runs only when open and delete
             	// succeed.
             	database.open();
             	database.delete(keyid);
             	database.close();
             } catch (Exception e) {
     			e.printStackTrace();
     		}
        }
    }
    
    
    /**
     * 更新数据库中的个人密钥
     * @param newPersonalkey
     * @param keyid
     */
    public void update_personalkey(String newPersonalkey,int keyid){
    	try {
    		database.open();
			// The log line is printed only when the adapter reports success. Exceptions are
			// swallowed, and the finally block closes the adapter either way.
			boolean updatestate=database.update_perdonalkey(newPersonalkey,keyid);
			if(updatestate){
				printinfo.setPrintSystemInfo("GeilDatabaseOperate-个人密钥数据库更新成功");
			}
		} catch (Exception e) {
		} finally {
			database.close();
		}
    }
    
    

    /**
     * 更新本地数据库的shareid
     */
    public void update_shareId(int keyId,int shareId){
    	try {
    		database.open();
			// The finally block closes the adapter even after an exception.
			boolean updatestate=database.update_shareId(keyId,shareId);
		} catch (Exception e) {
		} finally {
			database.close();
		}
    }
    
    
    /**
     * 删除分享钥匙
     */
    public void dele_sharekey_data(int keyid){
    	try {
    		database.open();
    		// Uses the same adapter delete(keyid) as deletekeyinfo but with no null check, and any
    		// exception is swallowed.
    		database.delete(keyid);
    		database.close();
        } catch (Exception e) {
		}
    }
    
    /**
     * 清空密码
     * @param keyId
     */
    public void ClearPassword_update(int keyId){
    	try {
    		database.open();
    		// Exceptions are swallowed, and close runs only if open and the clear both succeed.
    		database.ClearPassword_update(keyId);
    		database.close();
        } catch (Exception e) {
		}
    }
}
