/*
 * Maps LocalKeyModel objects to and from rows of the LocalKeyModel table through one
 * KSSQLiteOpenHelper. Writes go through getContentValues, which fills every column but Id, so an
 * update rewrites the whole row. Reads in getKey and getAllKey walk a cursor and undo the same
 * encodings, turning Base64 text back into byte arrays. Each database method opens the database,
 * runs one statement or query, and closes it again before returning, so no connection or cursor is
 * held between calls.
 */
package com.obmefen.Walnut2.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.obmefen.Walnut2.utils.CommonUtil;

import java.util.ArrayList;

public class KSSQLiteOpenTool {
    /**
     * The only state: the helper for Walnut.db, built once per instance and asked for a database
     * on every call.
     */
    private KSSQLiteOpenHelper mKSSQLiteOpenHelper;
    
    /**
     * Only builds the helper; SQLiteOpenHelper opens the database file lazily, on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public KSSQLiteOpenTool(Context context) {
        mKSSQLiteOpenHelper = new KSSQLiteOpenHelper(context);
    }
    
    /**
     * Builds the full column set for insert and update. Byte-array fields are stored as Base64
     * text and decoded on read, so any bytes round-trip exactly.
     */
    public ContentValues getContentValues(LocalKeyModel localKeyModel) {
        // Every column except Id is put, even when its value is null, so an update overwrites each
        // stored value while the row keeps the Id SQLite assigned on insert.
        ContentValues values = new ContentValues();
        
        values.put("keyId", localKeyModel.getKeyId());
        // The key "keytype" differs in case from the schema's keyType column; SQLite column names
        // are case-insensitive, so the value still lands in keyType.
        values.put("keytype", localKeyModel.getKeytype());
        values.put("lockData", localKeyModel.getLockData());
        values.put("PeripheralName", localKeyModel.getPeripheralName());
        // The (String) cast picks one ContentValues.put overload for the null; without it the call
        // is ambiguous and does not compile. Writing NULL explicitly also clears a value left by
        // an earlier write.
        if(localKeyModel.getPersonalData()==null){
            values.put("personalData", (String)null);
        }else{
            // NO_WRAP keeps the Base64 text on one line with no trailing newline, and the readers
            // decode with the same flag; for example bytes {1, 2, 3} are stored as "AQID" and come
            // back as {1, 2, 3}.
            values.put("personalData", Base64.encodeToString(localKeyModel.getPersonalData(), Base64.NO_WRAP));
        }
        if(localKeyModel.getPersonalKey()==null){
            values.put("personalKey", (String)null);
        }else{
            values.put("personalKey", Base64.encodeToString(localKeyModel.getPersonalKey(), Base64.NO_WRAP));
        }
        if(localKeyModel.getDeviceAddress()==null){
            values.put("deviceAddress", (String)null);
        }else{
            values.put("deviceAddress", Base64.encodeToString(localKeyModel.getDeviceAddress(), Base64.NO_WRAP));
        }
        // codeVer has no null branch: the bytes from CommonUtil.shortByte are Base64-encoded here,
        // and both readers decode the column back into a byte array.
        values.put("codeVer", Base64.encodeToString(CommonUtil.shortByte(localKeyModel.getCodeVer()), Base64.NO_WRAP));
        values.put("isConnected", localKeyModel.getIsConnected());
        values.put("keyName", localKeyModel.getKeyName());
        values.put("isAutoUnlock", localKeyModel.getIsAutoUnlock());
        
        values.put("ShareKeyCount", localKeyModel.getShareKeyCount());
        values.put("ShareCount", localKeyModel.getShareCount());
        values.put("AutoUnlockDistance", localKeyModel.getAutoUnlockDistance());
        values.put("UnlockDate", localKeyModel.getUnlockDate());
        values.put("isPreparationeKey", localKeyModel.getIsPreparationeKey());
        values.put("KeyListCount", localKeyModel.getKeyListCount());//键列表
        values.put("Battery", localKeyModel.getBattery());//电量
        // The password is stored as plain text built with new String, not as Base64, and the
        // readers hand the stored String straight back to the setter.
        if(localKeyModel.getPassWord()==null){
            values.put("passWord", (String)null);
        }else{
            values.put("passWord", new String(localKeyModel.getPassWord()));
        }
        values.put("isRemeberPsw", localKeyModel.getIsRemeberPsw());//是否记住管理员密码
        values.put("isVoiceSwitch", localKeyModel.getIsVoiceSwitch());//语音状态
        values.put("isShareKey", localKeyModel.getIsShareKey());//是否是分享钥匙
        values.put("uTimes", localKeyModel.getuTimes());//分享钥匙还剩下多少次使用机会
        values.put("startDate", localKeyModel.getStartDate());//有效期开始时间
        values.put("endDate", localKeyModel.getEndDate());    //有效期截止时间
        
        if(localKeyModel.getShareKeyPsw()==null){
            values.put("ShareKeyPsw", (String)null);
        }else{
            values.put("ShareKeyPsw", new String(localKeyModel.getShareKeyPsw()));
        }
        
        values.put("isRemeberShareKeyPsw", localKeyModel.getIsRemeberShareKeyPsw());
        values.put("isPwdkb", localKeyModel.getIsPwdkb());
        values.put("PwdkbNum", localKeyModel.getPwdkbNum());//已存储密码数量
        values.put("newIDforPwd", localKeyModel.getNewIDforPwd());
        values.put("isNfc", localKeyModel.getIsNfc());//NFC启用状态
        values.put("NfcNum", localKeyModel.getNfcNum());//NFC数量
        values.put("newIDforNfc", localKeyModel.getNewIDforNfc());
        // isAdmin follows the byte-array pattern: Base64 text or NULL, decoded again in getKey and
        // getAllKey.
        if(localKeyModel.getIsAdmin()==null){
            values.put("isAdmin", (String)null);
        }else{//管理员
            values.put("isAdmin", Base64.encodeToString(localKeyModel.getIsAdmin(), Base64.NO_WRAP));
        }
        values.put("stmVersion", localKeyModel.getStmVersion());
        
        return values;
    }
    
    /**
     * Inserts one row and returns the new row id from SQLiteDatabase.insert, or -1 if the insert
     * fails; the id is only returned and is not written back into localKeyModel.
     */
    public long add(LocalKeyModel localKeyModel) {
        SQLiteDatabase db = mKSSQLiteOpenHelper.getWritableDatabase();
        ContentValues values = getContentValues(localKeyModel);
        long id = db.insert(KSSQLiteOpenHelper.TABLE_NAME, null, values);
        // Closing after each call means the next add reopens the database through the helper.
        db.close();
        
        return id;
    }
    
    /**
     * Updates the row whose Id equals localKeyModel.getId() and returns how many rows changed: 1
     * for an existing row, or 0 when no row has that Id, in which case nothing is inserted.
     */
    public int update(LocalKeyModel localKeyModel) {
        SQLiteDatabase db = mKSSQLiteOpenHelper.getWritableDatabase();
        ContentValues values = getContentValues(localKeyModel);
        // getId() is concatenated into the WHERE clause, so Id 7 gives the filter "Id=7" with no
        // bound arguments.
        int rowcount = db.update(KSSQLiteOpenHelper.TABLE_NAME, values, "Id=" + localKeyModel.getId(), null);
        db.close();
        
        return rowcount;
    }
    
    /**
     * Looks up one row by Id and never returns null: when no row matches, the fresh LocalKeyModel
     * from the first line comes back with its default field values.
     */
    public LocalKeyModel getKey(int Id) {
        LocalKeyModel localKeyModel = new LocalKeyModel();
        SQLiteDatabase db = mKSSQLiteOpenHelper.getReadableDatabase();
        // Unlike update and delete, this query binds the Id as a selection argument; since Id is
        // the primary key, at most one row matches and only the first is read.
        Cursor cursor = db.query(KSSQLiteOpenHelper.TABLE_NAME, null,
                "Id=?", new String[] { String.valueOf(Id) }, null, null, null);
        if (cursor.moveToNext()) {
            localKeyModel.setId(cursor.getInt(cursor.getColumnIndex("Id")));
            localKeyModel.setKeyId(cursor.getInt(cursor.getColumnIndex("keyId")));
            localKeyModel.setKeytype(cursor.getInt(cursor.getColumnIndex("keyType")));
            localKeyModel.setLockData(cursor.getString(cursor.getColumnIndex("lockData")));
            localKeyModel.setPeripheralName(cursor.getString(cursor.getColumnIndex("PeripheralName")));
        
            // A NULL text column reads back as null, which leaves the field null; any other value
            // is Base64 text written by getContentValues and decodes to the original bytes.
            if(cursor.getString(cursor.getColumnIndex("personalData"))==null){
                localKeyModel.setPersonalData(null);
            }else{
                localKeyModel.setPersonalData(Base64.decode(cursor.getString(cursor.getColumnIndex("personalData")), Base64.NO_WRAP));
            }
            if(cursor.getString(cursor.getColumnIndex("personalKey"))==null){
                localKeyModel.setPersonalKey(null);
            }else{
                localKeyModel.setPersonalKey(Base64.decode(cursor.getString(cursor.getColumnIndex("personalKey")), Base64.NO_WRAP));
            }
            if(cursor.getString(cursor.getColumnIndex("deviceAddress"))==null){
                localKeyModel.setDeviceAddress(null);
            }else{
                localKeyModel.setDeviceAddress(Base64.decode(cursor.getString(cursor.getColumnIndex("deviceAddress")), Base64.NO_WRAP));
            }
            if(cursor.getString(cursor.getColumnIndex("codeVer"))==null){
                localKeyModel.setCodeVer(null);
            }else{
                localKeyModel.setCodeVer(Base64.decode(cursor.getString(cursor.getColumnIndex("codeVer")), Base64.NO_WRAP));
            }
            // Integer columns are read through getInt, so a NULL stored in one comes back as 0.
            localKeyModel.setIsConnected(cursor.getInt(cursor.getColumnIndex("isConnected")));
            localKeyModel.setKeyName(cursor.getString(cursor.getColumnIndex("keyName")));
            localKeyModel.setIsAutoUnlock(cursor.getInt(cursor.getColumnIndex("isAutoUnlock")));
            
            localKeyModel.setShareKeyCount(cursor.getInt(cursor.getColumnIndex("ShareKeyCount")));
            localKeyModel.setShareCount(cursor.getInt(cursor.getColumnIndex("ShareCount")));
            localKeyModel.setAutoUnlockDistance(cursor.getInt(cursor.getColumnIndex("AutoUnlockDistance")));
            localKeyModel.setUnlockDate(cursor.getString(cursor.getColumnIndex("UnlockDate")));
            localKeyModel.setIsPreparationeKey(cursor.getInt(cursor.getColumnIndex("isPreparationeKey")));
            localKeyModel.setKeyListCount(cursor.getInt(cursor.getColumnIndex("KeyListCount")));//键列表
            localKeyModel.setBattery(cursor.getInt(cursor.getColumnIndex("Battery")));//电量
            
            // passWord and ShareKeyPsw come back as the stored String with no Base64 decoding,
            // matching how getContentValues wrote them.
            localKeyModel.setPassWord(cursor.getString(cursor.getColumnIndex("passWord")));
            localKeyModel.setIsRemeberPsw(cursor.getInt(cursor.getColumnIndex("isRemeberPsw")));//是否记住管理员密码
            localKeyModel.setIsVoiceSwitch(cursor.getInt(cursor.getColumnIndex("isVoiceSwitch")));//语音状态
            localKeyModel.setIsShareKey(cursor.getInt(cursor.getColumnIndex("isShareKey")));//是否是分享钥匙
            localKeyModel.setuTimes(cursor.getInt(cursor.getColumnIndex("uTimes")));//分享钥匙还剩下多少次使用机会
            localKeyModel.setStartDate(cursor.getString(cursor.getColumnIndex("startDate")));//有效期开始时间
            localKeyModel.setEndDate(cursor.getString(cursor.getColumnIndex("endDate")));    //有效期截止时间
        
            localKeyModel.setShareKeyPsw(cursor.getString(cursor.getColumnIndex("ShareKeyPsw")));
            localKeyModel.setIsRemeberShareKeyPsw(cursor.getInt(cursor.getColumnIndex("isRemeberShareKeyPsw")));
            localKeyModel.setIsPwdkb(cursor.getInt(cursor.getColumnIndex("isPwdkb")));
            localKeyModel.setPwdkbNum(cursor.getInt(cursor.getColumnIndex("PwdkbNum")));//已存储密码数量
            localKeyModel.setNewIDforPwd(cursor.getInt(cursor.getColumnIndex("newIDforPwd")));
            localKeyModel.setIsNfc(cursor.getInt(cursor.getColumnIndex("isNfc")));//NFC启用状态
            localKeyModel.setNfcNum(cursor.getInt(cursor.getColumnIndex("NfcNum")));//NFC数量
            localKeyModel.setNewIDforNfc(cursor.getInt(cursor.getColumnIndex("newIDforNfc")));
            if(cursor.getString(cursor.getColumnIndex("isAdmin"))==null){
                localKeyModel.setIsAdmin(null);
            }else{
                localKeyModel.setIsAdmin(Base64.decode(cursor.getString(cursor.getColumnIndex("isAdmin")), Base64.NO_WRAP));
            }
            localKeyModel.setStmVersion(cursor.getString(cursor.getColumnIndex("stmVersion")));
        }
        // Cursor and database are both closed before returning, so no handle stays open after the
        // call.
        cursor.close();
        db.close();
        return localKeyModel;
    }
    
    /**
     * Reads every row into a new list in the order SQLite returns them, since there is no ORDER
     * BY; an empty table gives an empty list, never null.
     */
    public ArrayList<LocalKeyModel> getAllKey() {
        ArrayList<LocalKeyModel> list = new ArrayList<LocalKeyModel>();
        SQLiteDatabase db = mKSSQLiteOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM "+KSSQLiteOpenHelper.TABLE_NAME, null);
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            // A new model per row keeps list entries independent; the field mapping repeats
            // getKey's, so a column added to the schema has to be read in both places.
            LocalKeyModel localKeyModel = new LocalKeyModel();
            localKeyModel.setId(cursor.getInt(cursor.getColumnIndex("Id")));
            localKeyModel.setKeyId(cursor.getInt(cursor.getColumnIndex("keyId")));
            localKeyModel.setKeytype(cursor.getInt(cursor.getColumnIndex("keyType")));
            localKeyModel.setLockData(cursor.getString(cursor.getColumnIndex("lockData")));
            localKeyModel.setPeripheralName(cursor.getString(cursor.getColumnIndex("PeripheralName")));
                
            // The same NULL-or-Base64 rule as in getKey, with the test written the other way
            // round.
            if(cursor.getString(cursor.getColumnIndex("personalData"))!=null){
                localKeyModel.setPersonalData(Base64.decode(cursor.getString(cursor.getColumnIndex("personalData")), Base64.NO_WRAP));
            }else{
                localKeyModel.setPersonalData(null);
            }
            
            if(cursor.getString(cursor.getColumnIndex("personalKey"))==null){
                localKeyModel.setPersonalKey(null);
            }else{
                localKeyModel.setPersonalKey(Base64.decode(cursor.getString(cursor.getColumnIndex("personalKey")), Base64.NO_WRAP));
            }
            if(cursor.getString(cursor.getColumnIndex("deviceAddress"))==null){
                localKeyModel.setDeviceAddress(null);
            }else{
                localKeyModel.setDeviceAddress(Base64.decode(cursor.getString(cursor.getColumnIndex("deviceAddress")), Base64.NO_WRAP));
            }
            if(cursor.getString(cursor.getColumnIndex("codeVer"))==null){
                localKeyModel.setCodeVer(null);
            }else{
                localKeyModel.setCodeVer(Base64.decode(cursor.getString(cursor.getColumnIndex("codeVer")), Base64.NO_WRAP));
            }
            
            localKeyModel.setIsConnected(cursor.getInt(cursor.getColumnIndex("isConnected")));
            localKeyModel.setKeyName(cursor.getString(cursor.getColumnIndex("keyName")));
            localKeyModel.setIsAutoUnlock(cursor.getInt(cursor.getColumnIndex("isAutoUnlock")));
            
            localKeyModel.setShareKeyCount(cursor.getInt(cursor.getColumnIndex("ShareKeyCount")));
            localKeyModel.setShareCount(cursor.getInt(cursor.getColumnIndex("ShareCount")));
            localKeyModel.setAutoUnlockDistance(cursor.getInt(cursor.getColumnIndex("AutoUnlockDistance")));
            localKeyModel.setUnlockDate(cursor.getString(cursor.getColumnIndex("UnlockDate")));
            localKeyModel.setIsPreparationeKey(cursor.getInt(cursor.getColumnIndex("isPreparationeKey")));
            localKeyModel.setKeyListCount(cursor.getInt(cursor.getColumnIndex("KeyListCount")));//键列表
            localKeyModel.setBattery(cursor.getInt(cursor.getColumnIndex("Battery")));//电量
            
            localKeyModel.setPassWord(cursor.getString(cursor.getColumnIndex("passWord")));
            localKeyModel.setIsRemeberPsw(cursor.getInt(cursor.getColumnIndex("isRemeberPsw")));//是否记住管理员密码
            localKeyModel.setIsVoiceSwitch(cursor.getInt(cursor.getColumnIndex("isVoiceSwitch")));//语音状态
            localKeyModel.setIsShareKey(cursor.getInt(cursor.getColumnIndex("isShareKey")));//是否是分享钥匙
            localKeyModel.setuTimes(cursor.getInt(cursor.getColumnIndex("uTimes")));//分享钥匙还剩下多少次使用机会
            localKeyModel.setStartDate(cursor.getString(cursor.getColumnIndex("startDate")));//有效期开始时间
            localKeyModel.setEndDate(cursor.getString(cursor.getColumnIndex("endDate")));    //有效期截止时间
            
            localKeyModel.setShareKeyPsw(cursor.getString(cursor.getColumnIndex("ShareKeyPsw")));
            localKeyModel.setIsRemeberShareKeyPsw(cursor.getInt(cursor.getColumnIndex("isRemeberShareKeyPsw")));
            localKeyModel.setIsPwdkb(cursor.getInt(cursor.getColumnIndex("isPwdkb")));
            localKeyModel.setPwdkbNum(cursor.getInt(cursor.getColumnIndex("PwdkbNum")));//已存储密码数量
            localKeyModel.setNewIDforPwd(cursor.getInt(cursor.getColumnIndex("newIDforPwd")));
            localKeyModel.setIsNfc(cursor.getInt(cursor.getColumnIndex("isNfc")));//NFC启用状态
            localKeyModel.setNfcNum(cursor.getInt(cursor.getColumnIndex("NfcNum")));//NFC数量
            localKeyModel.setNewIDforNfc(cursor.getInt(cursor.getColumnIndex("newIDforNfc")));
            if(cursor.getString(cursor.getColumnIndex("isAdmin"))==null){
                localKeyModel.setIsAdmin(null);
            }else{
                localKeyModel.setIsAdmin(Base64.decode(cursor.getString(cursor.getColumnIndex("isAdmin")), Base64.NO_WRAP));
            }
            localKeyModel.setStmVersion(cursor.getString(cursor.getColumnIndex("stmVersion")));
            
            list.add(localKeyModel);
            // Advancing at the end of the body is what ends the loop; after the last row
            // isAfterLast turns true.
            cursor.moveToNext(); 
        }
        cursor.close();
        db.close(); 
        return list;
    }
    
    /**
     * Deletes the row whose Id matches, using the filter "Id=" + id, and returns the number of
     * rows removed: 1, or 0 when no row has that Id.
     */
    public int delete(int id) {
        SQLiteDatabase db = mKSSQLiteOpenHelper.getWritableDatabase();
        int rowcount = db.delete(KSSQLiteOpenHelper.TABLE_NAME, "Id=" + id, null);
        db.close();
        return rowcount;
    }
    
}
