/*
 * Pairs a new phone key with the lock in two rounds over one handler. In round 1 the notify asks
 * for the lock status, and the DA18 reply is stored on localKey. If byte 8 names a free slot, the
 * handler switches to round 2, re-registers itself and asks BLEPeripheralManager to advertise
 * again. In round 2 the notify carries the pairing command, and the lock's DA18 write supplies the
 * server OTP. The DA18 read then returns the request with the slot, the key type and a fresh
 * personal data and personal key. A DA19 result of 0x21 saves these on localKey and broadcasts the
 * key; any other result is broadcast as an error.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.UUID;

/**
 * 配制手机钥匙: 用二维码里的配对密钥(钥匙id 0)先读锁状态取得空闲钥匙位, 再申请新钥匙
 */
public class HandlePreparationeKey implements BLEPeripheralManagerInterface {

    /**
     * The slot the lock picks in round 1; it stays 0 until then and becomes the key's id on
     * success.
     */
    private byte kId;
    private LocalKeyModel localKey;
    private Activity context;
    /**
     * mPsw may be null; server_otp is filled from the round-2 DA18 reply.
     */
    private byte[] client_otp, server_otp, mPsw;

    /**
     * New values are generated on every DA18 read and kept here, so the success path saves exactly
     * the values last sent to the lock.
     */
    private byte[] personalData;
    private byte[] personalSecretKey;

    private int mHanle; // 1为读锁状态 2为申请钥匙

    public HandlePreparationeKey(LocalKeyModel mKey, Activity activity, byte[] authenPsw) {
        LogUtil.print("  start...");
        localKey = mKey;
        server_otp = new byte[6];
        context = activity;
        // Each new handler starts with the status round.
        mHanle = 1;
        mPsw = authenPsw;
    }

    @Override
    public void handleErrorPrompt(byte error_code) {
        LogUtil.print("start...");
        Intent bIntent = new Intent("com.geil.btslock.broadcast.parikey.error");
        Bundle bundle = new Bundle();
        bundle.putByte("pError", error_code);
        bIntent.putExtras(bundle);
        context.sendBroadcast(bIntent);
    }

    @Override
    public void isConnectedPeripheral() {
        LogUtil.print(" start...");
        byte[] message = new byte[16];
        byte[] sMessage;

        // 0x0e is used in both rounds, whether or not a password is present.
        message[0] = 0x0e;
        if (mHanle == 1) {
            message[1] = (byte) 0xa3;
        } else {
            message[1] = GeilConstant.preparation_keys;
        }
        message[4] = 0x02;
        client_otp = CommonUtil.fetchRandomBytes(2);
        System.arraycopy(client_otp, 0, message, 2, client_otp.length);
        // 新钥匙还没有个人码, 首次配对也没有管理员密码
        if (localKey.getPersonalData() != null)
            System.arraycopy(localKey.getPersonalData(), 0, message, 5, localKey.getPersonalData().length);
        if (mPsw != null)
            System.arraycopy(mPsw, 0, message, 7, Math.min(mPsw.length, 6));
        byte[] eResult = AESUtil.AES_ECB_Encrypt_Decrypt(message, localKey.getPersonalKey(), true);
        if (eResult != null) {
            // key id byte followed by the encrypted message
            sMessage = new byte[eResult.length + 1];
            sMessage[0] = (byte) localKey.getKeyId();
            System.arraycopy(eResult, 0, sMessage, 1, eResult.length);
            BLEPeripheralManager bManager = BLEPeripheralManager.getInstance();
            bManager.sendNotify(sMessage);
        }
    }

    @Override
    public byte[] handleCharacteristicReadRequest(UUID character) {
        LogUtil.print("start...");
        byte[] mData = null;
        // Every read builds a new request, so a repeated read replaces the personal data and key
        // that will be saved.
        if (character.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
            byte[] ccm_aad = new byte[2];
            ccm_aad[0] = (byte) localKey.getKeyId();
            ccm_aad[1] = 0x3a;
            byte[] ccm_nonce = CommonUtil.fetchRandomBytes(13);

            // Layout: [0..1] header, [2..14] nonce, [23] command, [24..29] server OTP, [30..31]
            // lock data, [32] slot, [33] key type, [34..35] personal data, [36..51] personal key,
            // [52..57] password.
            byte[] write_data = new byte[58];

            System.arraycopy(ccm_aad, 0, write_data, 0, ccm_aad.length);
            System.arraycopy(ccm_nonce, 0, write_data, 2, ccm_nonce.length);

            write_data[23] = GeilConstant.preparation_keys;

            if (server_otp != null)
                System.arraycopy(server_otp, 0, write_data, 24, 6);

            System.arraycopy(localKey.getLockData().getBytes(), 0, write_data, 30,
                    localKey.getLockData().length());

            write_data[32] = kId;
            write_data[33] = (byte) localKey.getKeytype();

            // fresh personal data and personal key for the new key
            personalData = CommonUtil.fetchRandomBytes(2);
            System.arraycopy(personalData, 0, write_data, 34, personalData.length);
            personalSecretKey = CommonUtil.fetchRandomBytes(16);
            System.arraycopy(personalSecretKey, 0, write_data, 36, personalSecretKey.length);
            // Without an admin password, [52..57] stay zero.
            if (mPsw != null)
                System.arraycopy(mPsw, 0, write_data, 52, Math.min(mPsw.length, 6));

            mData = AESUtil.AES_CCM_Encrypt_Decrypt(write_data, localKey.getPersonalKey(), true);
        }
        return mData;
    }

    @Override
    public void handleCharacteristicWriteRequest(byte[] value, UUID character) {
        LogUtil.print("handleCharacteristicWriteRequest start..." + character);
        LogUtil.ByteToHex(value);
        if (value != null) {
            if (character.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
                byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(value, localKey.getPersonalKey(), false);
                CommonUtil.printByteToHex(dData);
                if (dData != null) {
                    // This is the round-1 status reply; the return below keeps it from also being
                    // handled as a pairing reply.
                    if (dData[0] == (byte) 0xa3) {
                        // 锁状态随钥匙保存
                        localKey.setIsPreparationeKey(dData[1]);
                        localKey.setBattery(dData[2]);
                        localKey.setKeyListCount(dData[3]);
                        // The version is stored with its bytes swapped: [10] first, then [9].
                        localKey.setCodeVer(new byte[]{dData[10], dData[9]});
                        localKey.setIsVoiceSwitch(dData[11]);
                        if (dData[8] == 0) {
                            // All key positions are filled, no extra keys can be added.
                            LogUtil.print("钥匙已配满");
                            // The prompt is hidden before 0x11 is reported on the error broadcast.
                            BLEPeripheralManager.getInstance().hidePrompt();
                            handleErrorPrompt((byte) 0x11);
                        } else {
                            // Slot assigned by the lock; ask for the new key on the same link.
                            kId = dData[8];
                            mHanle = 2;
                            BLEPeripheralManager bManager = BLEPeripheralManager.getInstance();
                            // Re-registering this same object keeps kId for round 2, and on the
                            // next connect isConnectedPeripheral sees mHanle 2 and sends the
                            // pairing command.
                            bManager.sethInterface(this);
                            bManager.mStartAdvertising(context, localKey, 0);
                        }
                        return;
                    }
                    if (dData[0] == GeilConstant.preparation_keys) {
                        byte[] cOtp = new byte[2];
                        System.arraycopy(dData, 1, cOtp, 0, cOtp.length);
                        // Only a reply that echoes this round's client OTP sets the server OTP
                        // used by the next DA18 read.
                        if (client_otp != null && CommonUtil.equlesByte(client_otp, cOtp)) {
                            if (server_otp == null)
                                server_otp = new byte[6];
                            System.arraycopy(dData, 3, server_otp, 0, server_otp.length);
                        }
                    }
                }
            } else if (character.equals(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))) {
                LogUtil.print("写结果");
                CommonUtil.printByteToHex(value);
                if (value[0] == GeilConstant.preparation_keys) {
                    if (value[1] == 0x21) {
                        LogUtil.print("钥匙配制成功");
                        // The slot, personal data and personal key from the last read replace the
                        // pairing values on localKey.
                        localKey.setKeyId(kId);
                        localKey.setKeyName(context.getString(R.string.preparstion_key_ok_setName));
                        localKey.setPersonalData(personalData);
                        localKey.setPersonalKey(personalSecretKey);
                        // The device address string is stored as bytes in the platform default
                        // charset.
                        localKey.setDeviceAddress(BLEPeripheralManager.getInstance()
                                .fetchDeviceAddress().getBytes());
                        // 同一把锁再次配对时更新原来那条记录
                        for (LocalKeyModel k : LocalKeyDAO.getAll()) {
                            // If several saved keys share the name, the last one in getAll order
                            // wins; if none match, localKey keeps its own id.
                            if (k.getPeripheralName().equals(localKey.getPeripheralName()))
                                localKey.setId(k.getId());
                        }
                        LocalKeyDAO.save(localKey);

                        Intent bIntent = new Intent("com.geil.btslock.broadcast.parikey.ok");
                        Bundle bundle = new Bundle();
                        // The whole model goes in the broadcast, which requires LocalKeyModel to
                        // be Serializable.
                        bundle.putSerializable("key", localKey);
                        bIntent.putExtras(bundle);
                        context.sendBroadcast(bIntent);
                    } else {
                        // Any code other than 0x21 goes out as pError on the error action.
                        handleErrorPrompt(value[1]);
                    }
                }
            }
        }
    }
}
