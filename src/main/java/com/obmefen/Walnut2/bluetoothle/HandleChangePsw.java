/*
 * Changes the lock's admin password through the same two-step exchange as HandleCalibration.
 * isConnectedPeripheral encrypts a notify that holds the client OTP, the personal data and up to 6
 * bytes of the old password. If the lock's DA18 write echoes the OTP, the session is authenticated
 * and the server OTP is set. The DA18 read then returns the CCM command with the server OTP, lock
 * data and up to 6 bytes of the new password. Success and failure share the same broadcast action;
 * they differ only in whether the mError extra is present.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.GeilConstant;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.UUID;

/**
 * 修改管理员密码: 通知里带旧密码, 读数据里带新密码
 */
public class HandleChangePsw implements BLEPeripheralManagerInterface {

    private LocalKeyModel localKey;
    private Activity context;
    private boolean isAuthenWalnut;
    private byte[] client_otp, server_otp;
    /**
     * Passwords are converted with the platform default charset, and at most their first 6 bytes
     * are sent.
     */
    private byte[] oldPsw, newPsw;

    public HandleChangePsw(LocalKeyModel mKey, Activity activity, String oldPassword, String newPassword) {
        LogUtil.d("start...");
        localKey = mKey;
        server_otp = new byte[6];
        context = activity;
        // Both password strings must be non-null, because getBytes is called on them here.
        oldPsw = oldPassword.getBytes();
        newPsw = newPassword.getBytes();
    }

    @Override
    public void handleErrorPrompt(byte error_code) {
        LogUtil.d("error_code=" + error_code);
        Intent bIntent = new Intent("com.geil.btslock.broadcast.updtaepsw");
        Bundle bundle = new Bundle();
        bundle.putByte("mError", error_code);
        bIntent.putExtras(bundle);
        context.sendBroadcast(bIntent);
    }

    @Override
    public void isConnectedPeripheral() {
        LogUtil.d("isConnectedPeripheral: start...");
        byte[] message = new byte[16];
        // The first byte is 0x0e, the same value HandleCheckBattery uses when its notify carries a
        // password.
        message[0] = 0x0e;
        message[1] = GeilConstant.update_pwd;
        client_otp = CommonUtil.fetchRandomBytes(2);
        System.arraycopy(client_otp, 0, message, 2, client_otp.length);
        message[4] = 0x02;
        // Personal data at [5] and the password at [7] assume 2-byte personal data, the size
        // HandlePreparationeKey generates; a longer array would be overwritten by the password.
        System.arraycopy(localKey.getPersonalData(), 0, message, 5, localKey.getPersonalData().length);
        // An 8-byte password sends only its first 6 bytes, and a 4-byte one leaves [11..12] at
        // zero.
        System.arraycopy(oldPsw, 0, message, 7, Math.min(oldPsw.length, 6));
        byte[] eResult = AESUtil.AES_ECB_Encrypt_Decrypt(message, localKey.getPersonalKey(), true);
        if (eResult != null) {
            // key id byte followed by the encrypted message
            byte[] sMessage = new byte[eResult.length + 1];
            sMessage[0] = (byte) localKey.getKeyId();
            System.arraycopy(eResult, 0, sMessage, 1, eResult.length);
            BLEPeripheralManager.getInstance().sendNotify(sMessage);
        }
    }

    @Override
    public byte[] handleCharacteristicReadRequest(UUID character) {
        LogUtil.d("handleCharacteristicReadRequest: start...");
        byte[] mData = null;
        if (character.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb")) && isAuthenWalnut) {
            byte[] ccm_nonce = CommonUtil.fetchRandomBytes(13);
            // 38 bytes: the 32-byte layout of HandleCalibration plus the new password at [32..37].
            byte[] write_data = new byte[38];
            write_data[0] = (byte) localKey.getKeyId();
            System.arraycopy(ccm_nonce, 0, write_data, 2, ccm_nonce.length);
            write_data[23] = GeilConstant.update_pwd;
            if (server_otp != null)
                System.arraycopy(server_otp, 0, write_data, 24, 6);
            System.arraycopy(localKey.getLockData().getBytes(), 0, write_data, 30,
                    localKey.getLockData().length());
            System.arraycopy(newPsw, 0, write_data, 32, Math.min(newPsw.length, 6));
            mData = AESUtil.AES_CCM_Encrypt_Decrypt(write_data, localKey.getPersonalKey(), true);
        }
        return mData;
    }

    @Override
    public void handleCharacteristicWriteRequest(byte[] value, UUID character) {
        LogUtil.d("handleCharacteristicWriteRequest start...");
        if (value == null) return;
        if (character.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
            byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(value, localKey.getPersonalKey(), false);
            if (dData != null) {
                byte[] cOtp = new byte[2];
                System.arraycopy(dData, 1, cOtp, 0, cOtp.length);
                // Only an echo of this session's client OTP authenticates; a write that comes
                // before the notify finds client_otp null.
                if (client_otp != null && CommonUtil.equlesByte(client_otp, cOtp)) {
                    isAuthenWalnut = true;
                    System.arraycopy(dData, 3, server_otp, 0, server_otp.length);
                }
            }
        } else if (character.equals(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))) {
            CommonUtil.printByteToHex(value);
            // Results for any other command are dropped.
            if (value[0] == GeilConstant.update_pwd) {
                if (value[1] == 0x00) {
                    LogUtil.d("修改密码成功");
                    // The success broadcast carries no extras.
                    context.sendBroadcast(new Intent("com.geil.btslock.broadcast.updtaepsw"));
                } else {
                    // 0x88 旧密码错误
                    handleErrorPrompt(value[1]);
                }
            }
        }
    }
}
