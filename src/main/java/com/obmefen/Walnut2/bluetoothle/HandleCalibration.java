/*
 * Runs the auto-unlock calibration with the lock through BLEPeripheralManager.
 * isConnectedPeripheral sends an AES-ECB notify that carries a fresh 2-byte client OTP. The lock's
 * CCM write on DA18 must echo that OTP, and it also supplies a 6-byte server OTP and marks the
 * session authenticated. Only after that does a DA18 read return the CCM-encrypted command with
 * the server OTP and lock data. The DA19 result is broadcast, and on success the key is also
 * marked calibrated and saved.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.UUID;

/**
 * 自动开锁距离校准(0x55): 锁以当前信号强度作为这把钥匙的开锁距离,
 * 结果 0x8F 校准成功, 0x90 / 0x99 校准失败
 */
public class HandleCalibration implements BLEPeripheralManagerInterface {
    /**
     * Becomes true only after the lock echoes client_otp, and gates the DA18 read reply.
     */
    private boolean isAuthenWalnut;
    private LocalKeyModel localKey;
    /**
     * Two random bytes drawn on each connect and compared with bytes 1..2 of the lock's decrypted
     * DA18 write.
     */
    private byte[] client_otp;
    /**
     * Allocated at 6 bytes here and filled from bytes 3..8 of an authenticated DA18 write.
     */
    private byte[] server_otp;
    private Activity context;

    public HandleCalibration(LocalKeyModel mKey, Activity activity) {
        LogUtil.d("start...");
        this.localKey = mKey;
        this.server_otp = new byte[6];
        this.context = activity;
    }

    @Override
    public void handleErrorPrompt(byte error_code) {
        LogUtil.Byte(error_code);
        // Every code, whether success or failure, goes out as the byte extra "rssi" of this
        // broadcast.
        Intent bIntent = new Intent("com.geil.btslock.broadcast.rssi");
        Bundle bundle = new Bundle();
        bundle.putByte("rssi", error_code);
        bIntent.putExtras(bundle);
        this.context.sendBroadcast(bIntent);
    }

    @Override
    public void isConnectedPeripheral() {
        LogUtil.d("isConnectedPeripheral: start...");
        // Plain block layout: [0]=8, [1]=command 0x55, [2..3]=client OTP, [4]=2, and personal data
        // from [5]; unused bytes stay 0.
        byte[] notifyMessage = new byte[16];
        notifyMessage[0] = 8;
        notifyMessage[1] = 0x55;
        this.client_otp = CommonUtil.fetchRandomBytes(2);
        System.arraycopy(this.client_otp, 0, notifyMessage, 2, this.client_otp.length);
        notifyMessage[4] = 2;
        // The whole personal data array is copied, so it must be at most 11 bytes to fit the
        // 16-byte block.
        System.arraycopy(this.localKey.getPersonalData(), 0, notifyMessage, 5, this.localKey.getPersonalData().length);
        CommonUtil.printByteToHex(notifyMessage);
        byte[] eResult = AESUtil.AES_ECB_Encrypt_Decrypt(notifyMessage, this.localKey.getPersonalKey(), true);
        if (eResult != null) {
            byte[] sMessage = new byte[eResult.length + 1];
            // The key id byte goes in clear ahead of the ciphertext.
            sMessage[0] = (byte) this.localKey.getKeyId();
            System.arraycopy(eResult, 0, sMessage, 1, eResult.length);
            BLEPeripheralManager.getInstance().sendNotify(sMessage);
        }
    }

    @Override
    public byte[] handleCharacteristicReadRequest(UUID charUUID) {
        LogUtil.d("handleCharacteristicReadRequest: start...");
        byte[] bs = null;
        // Before authentication this returns null, which refuses the read.
        if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb")) && isAuthenWalnut) {
            byte[] ccm_nonce = CommonUtil.fetchRandomBytes(13);
            byte[] write_data = new byte[32];
            write_data[0] = (byte) this.localKey.getKeyId();
            // Layout: [0] key id, [2..14] nonce, [23] command, [24..29] server OTP, and lock data
            // from [30]; the lock data must be at most 2 bytes to fit the 32-byte buffer.
            System.arraycopy(ccm_nonce, 0, write_data, 2, ccm_nonce.length);
            write_data[23] = 0x55;
            if (this.server_otp != null) {
                System.arraycopy(this.server_otp, 0, write_data, 24, 6);
            }
            System.arraycopy(this.localKey.getLockData().getBytes(), 0, write_data, 30, this.localKey.getLockData().length());
            bs = AESUtil.AES_CCM_Encrypt_Decrypt(write_data, this.localKey.getPersonalKey(), true);
        }
        return bs;
    }

    @Override
    public void handleCharacteristicWriteRequest(byte[] data, UUID charUUID) {
        LogUtil.d("handleCharacteristicWriteRequest: start...");
        CommonUtil.printByteToHex(data);
        if (data == null) return;
        if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
            // A null result from the CCM decrypt is ignored.
            byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(data, this.localKey.getPersonalKey(), false);
            if (dData != null) {
                byte[] cOtp = new byte[2];
                System.arraycopy(dData, 1, cOtp, 0, cOtp.length);
                // A write that arrives before isConnectedPeripheral finds client_otp null and
                // authenticates nothing.
                if (this.client_otp != null && CommonUtil.equlesByte(this.client_otp, cOtp)) {
                    this.isAuthenWalnut = true;
                    System.arraycopy(dData, 3, this.server_otp, 0, this.server_otp.length);
                }
            }
        } else if (charUUID.equals(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))) {
            // DA19 results arrive unencrypted: [0] echoes the command and [1] is the result code.
            if (data[0] == 0x55) {
                if (data[1] == (byte) 0x8F) {
                    LogUtil.d("校准成功");
                    // 钥匙记为已校准
                    localKey.setAutoUnlockDistance(1);
                    LocalKeyDAO.save(localKey);
                }
                // This is called for success too, so listeners receive every calibration result
                // code.
                handleErrorPrompt(data[1]);
            }
        }
    }
}
