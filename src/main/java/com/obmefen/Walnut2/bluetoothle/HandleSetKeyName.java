/*
 * Runs one key-rename exchange with a connected BLE central, with this side acting as the
 * peripheral. isConnectedPeripheral must run first: it sends an AES-ECB notify that carries a
 * fresh 2-byte client OTP. A later write to characteristic DA18 authenticates the handler only if
 * its CCM-decrypted bytes echo that OTP, and the same write supplies a 6-byte server OTP. Once
 * authenticated, a read of DA18 returns a CCM-encrypted command holding the server OTP, the lock
 * data, the target key ID and the new name. A write to DA19 whose first two bytes are 115 and 0
 * counts as success and is broadcast, while peer errors go out through handleErrorPrompt.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.UUID;

public class HandleSetKeyName implements BLEPeripheralManagerInterface {
    private static final String TAG = HandleSetKeyName.class.getSimpleName();
    /**
     * Set only after a DA18 write echoes client_otp, and it gates the command read in
     * handleCharacteristicReadRequest.
     */
    private boolean isAuthenWalnut;
    private LocalKeyModel localKey;
    /**
     * Null until isConnectedPeripheral runs, so a DA18 write that arrives earlier can never
     * authenticate.
     */
    private byte[] client_otp;
    /**
     * Starts as six zero bytes and is overwritten with bytes 3–8 of the decrypted DA18 write once
     * the OTP check passes.
     */
    private byte[] server_otp;
    private byte[] mPsw;
    private Activity context;
    private String keyName;
    private byte mkeyID;

    public HandleSetKeyName(LocalKeyModel mKey, Activity activity, byte[] authenPsw, int keyID, String keyname) {
        LogUtil.d("设置名字 start...");
        this.localKey = mKey;
        this.server_otp = new byte[6];
        this.context = activity;
        this.mPsw = authenPsw;
        this.keyName = keyname;
        // Narrowed to one byte, so keyID 200 is stored as -56 and 256 as 0.
        this.mkeyID = (byte) keyID;
    }

    @Override
    public void handleErrorPrompt(byte error_code) {
        LogUtil.Byte(error_code);
        // Passes the peer's error code to the app as a broadcast, with the byte under the extra
        // "mError".
        Intent bIntent = new Intent("com.geil.btslock.broadcast.keymanager");
        Bundle bundle = new Bundle();
        bundle.putByte("mError", error_code);
        bIntent.putExtras(bundle);
        this.context.sendBroadcast(bIntent);
    }

    @Override
    public void isConnectedPeripheral() {
        LogUtil.d("isConnectedPeripheral: start...");
        // Lays out a 16-byte block: bytes 0–1 are fixed, 2–3 hold the random client OTP, 4 holds
        // the value 2, personal data starts at 5 and the password at 7; unused bytes stay zero.
        byte[] notifyMessage = new byte[16];
        notifyMessage[0] = 14;
        notifyMessage[1] = 115;
        this.client_otp = null;
        //随机数
        this.client_otp = CommonUtil.fetchRandomBytes(2);
        System.arraycopy(this.client_otp, 0, notifyMessage, 2, this.client_otp.length);
        //用户类型
        notifyMessage[4] = 2;
//        系列号
        System.arraycopy(this.localKey.getPersonalData(), 0, notifyMessage, 5, this.localKey.getPersonalData().length);
//        密码
        CommonUtil.printByteToHex(notifyMessage);
        // The password starts at index 7, so at most 9 bytes fit in the block; a longer mPsw makes
        // arraycopy throw.
        System.arraycopy(this.mPsw, 0, notifyMessage, 7, this.mPsw.length);
        //ECB加密
        byte[] eResult = AESUtil.AES_ECB_Encrypt_Decrypt(notifyMessage, this.localKey.getPersonalKey(), true);

        // If encryption fails, nothing is sent and the central never learns client_otp, so no
        // later DA18 write can authenticate.
        if (eResult != null) {
            // Prefixes the ciphertext with the local key ID byte, so 16 bytes of ciphertext give a
            // 17-byte notify.
            byte[] sMessage = new byte[eResult.length + 1];
            sMessage[0] = (byte) this.localKey.getKeyId();
            System.arraycopy(eResult, 0, sMessage, 1, eResult.length);
            BLEPeripheralManager bManager = BLEPeripheralManager.getInstance();
            bManager.sendNotify(sMessage);
        }
    }

    @Override
    public byte[] handleCharacteristicReadRequest(UUID charUUID) {
        LogUtil.d("handleCharacteristicReadRequest: start...");
        byte[] bs = null;
        // Any other characteristic, or DA18 before authentication, yields null.
        if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb")) && isAuthenWalnut) {
            Log.d(TAG, "读action");
            // ccm_aad
            byte[] ccm_aad = new byte[2];
            // nonce
            byte[] ccm_nonce = CommonUtil.fetchRandomBytes(13);
            // Plaintext layout: 0–1 hold the AAD (key ID, then zero), 2–14 a random nonce, 15–22
            // stay zero, 23 the command byte 115, 24–29 the server OTP, 30–31 the lock data, 32
            // the target key ID, 33 the name length, and the name from 34.
            byte[] write_data = new byte[43];
            ccm_aad[0] = (byte) this.localKey.getKeyId();
            System.arraycopy(ccm_aad, 0, write_data, 0, ccm_aad.length);

            System.arraycopy(ccm_nonce, 0, write_data, 2, ccm_nonce.length);
            write_data[23] = 115;
//        otp
            if (this.server_otp != null) {
                System.arraycopy(this.server_otp, 0, write_data, 24, 6);
            }
//        锁id
            System.arraycopy(this.localKey.getLockData().getBytes(), 0, write_data, 30, this.localKey.getLockData().length());
            write_data[32] = mkeyID;
            // The name is encoded with the platform default charset, and only 9 bytes fit from
            // index 34 in the 43-byte buffer, so a longer encoded name throws.
            byte[] name = this.keyName.getBytes();
            write_data[33] = (byte) this.keyName.getBytes().length;
            System.arraycopy(name, 0, write_data, 34, name.length);
            bs = AESUtil.AES_CCM_Encrypt_Decrypt(write_data, this.localKey.getPersonalKey(), true);
            if (bs == null) {
                return null;
            }
        }
        return bs;
    }

    /**
     * 事件监听器，用来监听手机向蓝牙外围端发起的命令，并且通过这个监听，给应答的命令进行发送
     *
     * @param data      手机端的数据
     * @param charUUID  手机端此条信息的UUID
     */
    @Override
    public void handleCharacteristicWriteRequest(byte[] data, UUID charUUID) {
        LogUtil.d ("handleCharacteristicWriteRequest: start...");
        CommonUtil.printByteToHex(data);
        if (data != null) {
            if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
                Log.d(TAG, "写otp");
                // DA18 writes arrive CCM-encrypted with the personal key; the decrypted result
                // needs at least 9 bytes, because bytes 1–2 are the echoed OTP and bytes 3–8 are
                // the server OTP.
                byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(data, this.localKey.getPersonalKey(), false);
                CommonUtil.printByteToHex(dData);
                if (dData != null) {
                    byte[] cOtp = new byte[2];
                    System.arraycopy(dData, 1, cOtp, 0, cOtp.length);
                    // On a mismatch the handler stays unauthenticated and server_otp keeps its old
                    // value.
                    if (this.client_otp != null && CommonUtil.equlesByte(this.client_otp, cOtp)) {
                        this.isAuthenWalnut = true;
                        if (this.server_otp == null) {
                            this.server_otp = new byte[6];
                        }
                        System.arraycopy(dData, 3, this.server_otp, 0, this.server_otp.length);

                    }
                }
            } else if (charUUID.equals(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))) {
                LogUtil.d("写结果");
                CommonUtil.printByteToHex(data);
                // DA19 results are read as plaintext: byte 0 must repeat the command byte 115 and
                // byte 1 must be zero, and any other status is only logged. Data shorter than 2
                // bytes throws here.
                if (data[0] == 115 && data[1] == 0x00) {
                    LogUtil.d("设置名字成功");
                    Intent bIntent = new Intent("com.geil.btslock.broadcast.keymanager.state");
                    this.context.sendBroadcast(bIntent);
                }
            }
        }
    }
}
