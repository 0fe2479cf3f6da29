/*
 * Holds one locally stored lock key as a serializable record of plain fields with getters and
 * setters. Six values (personal data, personal key, device address, password, share-key password
 * and admin flag) are kept only as text. Each of their setters runs the input bytes through
 * AESUtil.AES_CFB_Encrypt_Decrypt with the true flag and BLEConstants.DEFAULT_DATABASE_KEY in both
 * key slots, then Base64-encodes the result without padding. For the two passwords, the input
 * bytes come from String.getBytes(). Each getter decodes the text and calls the same method with
 * false. A null input is stored as null and read back as null, while codeVer is only
 * Base64-encoded and read back as a short.
 */
package com.obmefen.Walnut2.model;

import android.util.Base64;

import com.obmefen.Walnut2.bluetoothle.BLEConstants;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;

import java.io.Serializable;

/**
 * Implementing Serializable sends the encoded strings through Java serialization, not the plain
 * bytes, so a deserialized copy still needs the getters to recover the values.
 */
public class LocalKeyModel implements Serializable {
    private int Id;
    private String startDate;
    private String endDate;
    private int uTimes;
    private int keyId;  //服务器上key数据库id
    private int keyType;
    private String lockData;
    private String PeripheralName;  //Peripheral name
    // The following byte fields are stored AES-encrypted and Base64-encoded
    private String passWord;
    /**
     * These three also hold Base64 text of encrypted bytes, and a null here means nothing was
     * stored.
     */
    private String personalData;
    private String personalKey;
    private String deviceAddress;
    /**
     * Only Base64 text, with no AES step, so getCodeVer decodes it without decrypting.
     */
    private String codeVer;
    private int isConnected;
    private String keyName;
    private int isAutoUnlock;
    private int isShareKey;
    /**
     * Stored encrypted and Base64-encoded in the same way as passWord.
     */
    private String ShareKeyPsw;//后台接口拿到的分享钥匙的密码

    private int isRemeberPsw;
    private int isRemeberShareKeyPsw;
    private int ShareKeyCount;//自己分享给别人的钥匙数量
    private int ShareCount;//分享给自己的所有钥匙数量
    private int AutoUnlockDistance;
    private String stmVersion;
    private int Battery;
    private int KeyListCount;
    private String UnlockDate; //最后开锁时间
    private int isPreparationeKey;//是否是备用钥匙0-不是1-是
    private int isVoiceSwitch;
    private int isPwdkb;
    private int PwdkbNum;
    private int newIDforPwd;
    private int isNfc;
    private int NfcNum;
    private int newIDforNfc;
    /**
     * Although typed as String, it holds Base64 text of the encrypted bytes given to
     * setIsAdmin(byte[]).
     */
    private String isAdmin;

    public void setId(int id_) {
        Id = id_;
    }

    public int getId() {
        return Id;
    }

    public void setKeyId(int keyId_) {
        keyId = keyId_;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setKeytype(int keytype_) {
        keyType = keytype_;
    }

    public int getKeytype() {
        return keyType;
    }

    public void setLockData(String lockData_) {
        lockData = lockData_;
    }

    public String getLockData() {
        return lockData;
    }

    public void setPeripheralName(String peripheralName_) {
        PeripheralName = peripheralName_;
    }

    public String getPeripheralName() {
        return PeripheralName;
    }

    /**
     * Encrypts first, then encodes, because Base64 must wrap the cipher bytes. NO_PADDING drops
     * the trailing '=' characters, so 4 encrypted bytes become 6 characters instead of 8.
     */
    public void setPersonalData(byte[] personalData_) {
        if (personalData_ != null) {
            personalData_ = AESUtil.AES_CFB_Encrypt_Decrypt(personalData_, BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, true);
            personalData = Base64.encodeToString(personalData_, Base64.NO_PADDING);
        } else
            personalData = null;
    }

    /**
     * Reverses setPersonalData: decodes with the same NO_PADDING flag, then runs the same AES call
     * with false. The two steps must stay in this order.
     */
    public byte[] getPersonalData() {
        if (personalData != null) {
            byte[] temp;
            temp = Base64.decode(personalData, Base64.NO_PADDING);
            temp = AESUtil.AES_CFB_Encrypt_Decrypt(temp, BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, false);
            return temp;
        } else
            return null;
    }

    /**
     * Follows the same path as setPersonalData, and a null argument clears the stored value.
     */
    public void setPersonalKey(byte[] personalKey_) {
        if (personalKey_ != null) {
            personalKey_ = AESUtil.AES_CFB_Encrypt_Decrypt(personalKey_, BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, true);
            personalKey = Base64.encodeToString(personalKey_, Base64.NO_PADDING);
        } else
            personalKey = null;

    }

    /**
     * Decodes and then decrypts, the reverse of the setter, and returns null when nothing was
     * stored.
     */
    public byte[] getPersonalKey() {
        if (personalKey != null) {
            byte[] temp;
            temp = Base64.decode(personalKey, Base64.NO_PADDING);
            temp = AESUtil.AES_CFB_Encrypt_Decrypt(temp, BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, false);
            return temp;
        } else
            return null;
    }

    /**
     * Takes the address as raw bytes rather than text and stores it encrypted like the other byte
     * values.
     */
    public void setDeviceAddress(byte[] deviceAddress_) {
        if (deviceAddress_ != null) {
            deviceAddress_ = AESUtil.AES_CFB_Encrypt_Decrypt(deviceAddress_, BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, true);
            deviceAddress = Base64.encodeToString(deviceAddress_, Base64.NO_PADDING);
        } else
            deviceAddress = null;
    }

    /**
     * Returns the bytes given to setDeviceAddress after decoding and decrypting, or null if none
     * were set.
     */
    public byte[] getDeviceAddress() {
        if (deviceAddress != null) {
            byte[] temp;
            temp = Base64.decode(deviceAddress, Base64.NO_PADDING);
            temp = AESUtil.AES_CFB_Encrypt_Decrypt(temp, BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, false);
            return temp;
        } else
            return null;
    }

    /**
     * Only encodes the bytes, so the stored text is readable after a plain Base64 decode.
     */
    public void setCodeVer(byte[] codeVer_) {
        codeVer = Base64.encodeToString(codeVer_, Base64.NO_PADDING);
    }

    /**
     * Decodes the stored text and turns the bytes into a number through CommonUtil.bytes2short. It
     * returns that short, not the byte array given to setCodeVer.
     */
    public short getCodeVer() {
        return CommonUtil.bytes2short(Base64.decode(codeVer, Base64.NO_PADDING));
    }

    public void setIsConnected(int isConnected_) {
        isConnected = isConnected_;
    }

    public int getIsConnected() {
        return isConnected;
    }

    public void setKeyName(String name) {
        keyName = name;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setIsAutoUnlock(int i) {
        isAutoUnlock = i;
    }

    public int getIsAutoUnlock() {
        return isAutoUnlock;
    }

    public void setShareKeyCount(int shareKeyCount) {
        ShareKeyCount = shareKeyCount;
    }

    public int getShareKeyCount() {
        return ShareKeyCount;
    }

    public void setShareCount(int shareCount) {
        ShareCount = shareCount;
    }

    public int getShareCount() {
        return ShareCount;
    }

    public void setAutoUnlockDistance(int i) {
        AutoUnlockDistance = i;
    }

    public int getAutoUnlockDistance() {
        return AutoUnlockDistance;
    }

    public void setUnlockDate(String unlockDate) {
        UnlockDate = unlockDate;
    }

    public String getUnlockDate() {
        return UnlockDate;
    }

    public void setIsPreparationeKey(int i) {
        isPreparationeKey = i;
    }

    public int getIsPreparationeKey() {
        return isPreparationeKey;
    }

    public void setKeyListCount(int i) {
        KeyListCount = i;
    }

    public int getKeyListCount() {
        return KeyListCount;
    }

    public void setBattery(int i) {
        Battery = i;
    }

    public int getBattery() {
        return Battery;
    }

    /**
     * Converts the text with String.getBytes() in the platform default charset before encrypting,
     * and a null argument clears the stored value.
     */
    public void setPassWord(String passWord1) {
        if (passWord1 == null) {
            passWord = null;
        } else {
            byte[] temp = AESUtil.AES_CFB_Encrypt_Decrypt(passWord1.getBytes(), BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, true);
            passWord = Base64.encodeToString(temp, Base64.NO_PADDING);
        }
    }

    /**
     * Returns the decrypted bytes rather than a String. Callers must rebuild the text with the
     * same charset used in setPassWord to get the original back.
     */
    public byte[] getPassWord() {
        if (passWord != null) {
            byte[] tepmByte = Base64.decode(passWord, Base64.NO_PADDING);
            tepmByte = AESUtil.AES_CFB_Encrypt_Decrypt(tepmByte, BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, false);
            return tepmByte;
        } else
            return null;
    }

    public void setIsRemeberPsw(int i) {
        isRemeberPsw = i;
    }

    public int getIsRemeberPsw() {
        return isRemeberPsw;
    }

    public void setIsVoiceSwitch(int isVoiceSwitch1) {
        isVoiceSwitch = isVoiceSwitch1;
    }

    public int getIsVoiceSwitch() {
        return isVoiceSwitch;

    }

    public void setIsShareKey(int i) {
        isShareKey = i;
    }

    public int getIsShareKey() {
        return isShareKey;
    }

    public void setuTimes(int uTimes1) {
        uTimes = uTimes1;
    }

    public int getuTimes() {
        return uTimes;
    }

    public void setStartDate(final String startDate1) {
        startDate = startDate1;
    }

    public String getStartDate() {
        return startDate;


    }

    public void setEndDate(final String endDate1) {
        endDate = endDate1;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Applies the same conversion, encryption and encoding as setPassWord to the share-key
     * password.
     */
    public void setShareKeyPsw(String _shareKeyPsw) {
        if (_shareKeyPsw == null) {
            ShareKeyPsw = null;
        } else {
            byte[] temp = AESUtil.AES_CFB_Encrypt_Decrypt(_shareKeyPsw.getBytes(), BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, true);
            ShareKeyPsw = Base64.encodeToString(temp, Base64.NO_PADDING);
        }
    }

    /**
     * Decodes and decrypts into bytes, and returns null when no share-key password was stored.
     */
    public byte[] getShareKeyPsw() {
        if (ShareKeyPsw == null)
            return null;
        else {
            byte[] tepmByte = Base64.decode(ShareKeyPsw, Base64.NO_PADDING);
            tepmByte = AESUtil.AES_CFB_Encrypt_Decrypt(tepmByte, BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, false);
            return tepmByte;
        }
    }

    public void setIsRemeberShareKeyPsw(int i) {
        isRemeberShareKeyPsw = i;
    }

    public int getIsRemeberShareKeyPsw() {
        return isRemeberShareKeyPsw;
    }

    public void setIsPwdkb(int _isPwdkb) {
        isPwdkb = _isPwdkb;
    }

    public int getIsPwdkb() {
        if (isPwdkb != 0) {
            return isPwdkb;
        }
        return 0;
    }

    public void setPwdkbNum(int _PwdkbNum) {
        PwdkbNum = _PwdkbNum;
    }

    public int getPwdkbNum() {
        return PwdkbNum;
    }

    public void setNewIDforPwd(int _newIDforPwd) {
        newIDforPwd = _newIDforPwd;
    }

    public int getNewIDforPwd() {
        return newIDforPwd;
    }

    public void setIsNfc(int _isNfc) {
        isNfc = _isNfc;
    }

    public int getIsNfc() {
        return isNfc;
    }

    public void setNfcNum(int _NfcNum) {
        NfcNum = _NfcNum;
    }

    public int getNfcNum() {
        return NfcNum;
    }

    public void setNewIDforNfc(int _newIDforNfc) {
        newIDforNfc = _newIDforNfc;
    }

    public int getNewIDforNfc() {
        return newIDforNfc;
    }

    /**
     * Takes bytes and stores them encrypted and Base64-encoded, so the field never holds the raw
     * value.
     */
    public void setIsAdmin(byte[] _isAdmin) {
        if (_isAdmin != null) {
            _isAdmin = AESUtil.AES_CFB_Encrypt_Decrypt(_isAdmin, BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, true);
            isAdmin = Base64.encodeToString(_isAdmin, Base64.NO_PADDING);
        } else
            isAdmin = null;
    }

    /**
     * Returns the bytes given to setIsAdmin after reversing both steps, or null if none were set.
     */
    public byte[] getIsAdmin() {
        if (isAdmin != null) {
            byte[] temp;
            temp = Base64.decode(isAdmin, Base64.NO_PADDING);
            temp = AESUtil.AES_CFB_Encrypt_Decrypt(temp, BLEConstants.DEFAULT_DATABASE_KEY, BLEConstants.DEFAULT_DATABASE_KEY, false);
            return temp;
        } else
            return null;
    }

    /**
     * Stored as given, with no encoding, unlike codeVer.
     */
    public void setStmVersion(String stmVersion) {
        this.stmVersion = stmVersion;
    }

    public String getStmVersion() {
        return stmVersion;
    }
}
