/*
 * Provisions an NFC key on a lock over Bluetooth LE through a two-round exchange that uses round
 * tag 0x69. On each connection, isConnectedPeripheral sends an AES-ECB handshake. The encrypted
 * DA18 write first yields an assigned id at byte 17, which sets mHanle to 2 and restarts
 * advertising. In the second round the DA18 write yields a server OTP instead. The DA18 read then
 * returns a 33-byte CCM-encrypted request carrying that OTP and the lock data, and a DA19 write
 * reports the result. Each outcome that is handled goes out as a broadcast through
 * handleErrorPrompt.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.UUID;

/**
 * 配制NFC钥匙
 *
 */
public class HandlePreparationeKeyNfc implements BLEPeripheralManagerInterface {

    private LocalKeyModel localKey;
    private Activity context;
    /**
     * Starts at 1 and becomes 2 only when a non-zero id is assigned; no code here sets it back to
     * 1.
     */
    private int mHanle; // 1为首次握手 2为分配钥匙id后的握手

    private byte[] client_otp;
    /**
     * Holds six zero bytes until a 0x69 reply with a matching client OTP fills it.
     */
    private byte[] server_otp;

    private byte[] mPsw;// 认证号

    /**
     * Holds byte 17 of the first-round reply when that byte is non-zero.
     */
    private byte kId;// 分配的钥匙的id号

    /**
     * @param mKey
     * @param activity
     * @param authenPsw
     */
    public HandlePreparationeKeyNfc(LocalKeyModel mKey, Activity activity,
                                    byte[] authenPsw) {
        LogUtil.print("  start...");
        localKey = mKey;
        server_otp = new byte[6];
        context = activity;
        mHanle = 1;

        mPsw = authenPsw;
    }

    @Override
    public void handleErrorPrompt(byte error_code) {
        LogUtil.print("start...");
        // The codes 8, 0x21, 0x82, 0x9A, 0x9D and 0x9E all travel on this one action under the
        // byte extra mError.
        Intent bIntent = new Intent(
                "com.geil.btslock.broadcast.nfc_o");
        Bundle bundle = new Bundle();
        bundle.putByte("mError", error_code);
        bIntent.putExtras(bundle);
        context.sendBroadcast(bIntent);
    }

    @Override
    public void isConnectedPeripheral() {
        LogUtil.print(" start...");
        // One 16-byte block: 0x0E, then a round byte, the client OTP at 2–3, a round marker at 4,
        // personal data from 5 and the authentication number from 7. Round 1 uses 0xA3/0x02 and
        // round 2 uses 0x69/0x07.
        byte[] notifyMessage = new byte[16];
        notifyMessage[0] = 0x0E;
        if (mHanle == 1) {
            notifyMessage[1] = (byte) 0xA3;
            notifyMessage[4] = 0x02;
        } else if (mHanle == 2) {
            notifyMessage[1] = 0x69;
            notifyMessage[4] = 0x07;
        }
        client_otp = null;
        // A new pair is drawn on every connection and replaces the earlier one, so an OTP reply
        // from a previous round no longer matches.
        client_otp = CommonUtil.fetchRandomBytes(2);

        assert client_otp != null;
        System.arraycopy(client_otp, 0, notifyMessage, 2, client_otp.length);
        System.arraycopy(localKey.getPersonalData(), 0, notifyMessage, 5,
                localKey.getPersonalData().length);
        // The dump is logged before the authentication number is copied in, so it shows only part
        // of the final plaintext.
        CommonUtil.printByteToHex(notifyMessage);
        System.arraycopy(mPsw, 0, notifyMessage, 7, mPsw.length);

        byte[] eResult = AESUtil.AES_ECB_Encrypt_Decrypt(notifyMessage,
                localKey.getPersonalKey(), true);
        if (eResult != null) {
            byte[] sMessage = new byte[eResult.length + 1];
            // The key id is prepended unencrypted ahead of the ciphertext.
            sMessage[0] = (byte) localKey.getKeyId();
            System.arraycopy(eResult, 0, sMessage, 1, eResult.length);

            BLEPeripheralManager bManager = BLEPeripheralManager.getInstance();
            bManager.sendNotify(sMessage);
        }
    }

    @Override
    public byte[] handleCharacteristicReadRequest(UUID charUUID) {
        LogUtil.print("start...");
        byte[] bs = null;
        if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
            // Byte 1 is 0x21, that is 33, which equals the size of write_data.
            byte[] ccm_aad = new byte[]{(byte) localKey.getKeyId(),
                    (byte) 0x21}; // 钥匙ID 长度
            byte[] ccm_nonce = CommonUtil.fetchRandomBytes(13); // 随机数

            // Layout: key id and length at 0–1, 13-byte nonce at 2–14, zeros at 15–22, tag 0x69 at
            // 23, server OTP at 24–29, lock data from 30, 0x02 at 32.
            byte[] write_data = new byte[0x21]; // 总数据
            System.arraycopy(ccm_aad, 0, write_data, 0, ccm_aad.length);
            assert ccm_nonce != null;
            System.arraycopy(ccm_nonce, 0, write_data, 2, ccm_nonce.length);

            write_data[23] = (byte) 0x69;
            if (server_otp != null) {
                System.arraycopy(server_otp, 0, write_data, 24, 6);
            }
            System.arraycopy(localKey.getLockData().getBytes(), 0, write_data,
                    30, localKey.getLockData().length());

            write_data[32] = 0x02;

            // The payload is encrypted under the personal key; reads of other characteristics
            // return null.
            bs = AESUtil.AES_CCM_Encrypt_Decrypt(write_data,
                    localKey.getPersonalKey(), true);
            if (bs == null) {
                bs = null;
            }
        } else {
            LogUtil.print("action3");
        }
        return bs;
    }

    @SuppressWarnings("static-access")
    @Override
    public void handleCharacteristicWriteRequest(byte[] data, UUID charUUID) {
        LogUtil.print("handleCharacteristicWriteRequest start..." + charUUID);
        LogUtil.ByteToHex(data);
        if (data != null) {
            if (charUUID.equals(UUID
                    .fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {// 写otp
                LogUtil.print("写otp");
                // Lock writes on DA18 arrive AES-CCM encrypted; a null decryption result is
                // skipped.
                byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(data,
                        localKey.getPersonalKey(), false);
                CommonUtil.printByteToHex(dData);
                if (dData != null) {
                    if (dData[0] == (byte) 0xA3) {// 写otp
                        LogUtil.print("写otp2");
                        LogUtil.ByteToHex(dData);
                        // This reply carries the id at byte 17; zero means no free slot and is
                        // reported as code 8.
                        if (dData[17] == 0x00) {// 密码钥匙已配满
                            LogUtil.print("密码钥匙已配满");
                            BLEPeripheralManager.getInstance().hidePrompt();
                            this.handleErrorPrompt((byte) 8);
                        } else {// 分配的钥匙id
                            kId = dData[17];
                            System.out.println(kId);
                            // Entering round 2 before advertising again makes the next connection
                            // send the 0x69 handshake.
                            mHanle = 2;
                            BLEPeripheralManager bManager = BLEPeripheralManager
                                    .getInstance();
                            bManager.sethInterface(this);
                            bManager.mStartAdvertising(context, localKey, 0);
                        }
                    }
                    if (dData[0] == (byte) 0x69) {// 写otp8
                        LogUtil.print("写otp8");
                        byte[] cOtp = new byte[2];
                        System.arraycopy(dData, 1, cOtp, 0, cOtp.length);
                        // The echoed bytes 1–2 must match the client OTP from this connection;
                        // only then are bytes 3–8 kept as the server OTP for the DA18 read.
                        if (client_otp != null
                                && CommonUtil.equlesByte(client_otp, cOtp)) {// otp相等
                            if (server_otp == null) {
                                server_otp = new byte[6];
                            }
                            System.arraycopy(dData, 3, server_otp, 0,
                                    server_otp.length);
                        }
                    }
                }
            } else if (charUUID.equals(UUID
                    .fromString("0000DA19-0000-1000-8000-00805f9b34fb"))) {// 写结果
                LogUtil.print("写结果");
                CommonUtil.printByteToHex(data);
                // The plain DA19 status is mapped as follows: 0x21, 0x82, 0x9D and 0x9E pass
                // through, and 0x00 is reported as 0x9A. Each path hides the prompt first, and any
                // other status is ignored.
                if (data[0] == (byte) 0x69) {// 写结果
                    System.out.println("写otp8");
                    if (data[1] == (byte) 0x21) {// 钥匙配制成功
                        LogUtil.print("钥匙配制成功");
                        BLEPeripheralManager.getInstance().hidePrompt();
                        this.handleErrorPrompt((byte) 0x21);
                    } else if (data[1] == (byte) 0x82) {// 当前禁止配制新钥匙
                        LogUtil.d("当前禁止配制新钥匙");
                        BLEPeripheralManager.getInstance().hidePrompt();
                        this.handleErrorPrompt((byte) 0x82);
                    } else if (data[1] == (byte) 0x00) {
                        BLEPeripheralManager.getInstance().hidePrompt();
                        this.handleErrorPrompt((byte) 0x9A);
                    } else if (data[1] == (byte) 0x9D) {
                        BLEPeripheralManager.getInstance().hidePrompt();
                        this.handleErrorPrompt((byte) 0x9D);
                    } else if (data[1] == (byte) 0x9E) {
                        BLEPeripheralManager.getInstance().hidePrompt();
                        this.handleErrorPrompt((byte) 0x9E);
                    }
                }
            }
        }
    }
}
