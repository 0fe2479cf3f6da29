/*
 * Runs a lock command session as a Bluetooth LE handler, in one of two modes chosen by whether
 * otaData was given. On connect it notifies an ECB-encrypted 16-byte block, prefixed with the key
 * id, holding a fresh client OTP, personal data and the password. Byte 1 is -109 without otaData
 * and -108 with it. With otaData every read returns that payload unchanged, and only DA19 writes
 * starting -108 are handled, as error reports. Without it, a DA18 write echoing the OTP
 * authenticates, a DA18 read then returns a CCM-encrypted packet with the server OTP, and DA19
 * writes starting -109 go to handleErrorPrompt.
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

public class HandleUpdateSTM8 implements BLEPeripheralManagerInterface{
    /**
     * Set when a DA18 write echoes client_otp; the otaData mode never sets it.
     */
    private boolean isAuthenWalnut;
    private byte[] client_otp;
    private byte[] server_otp;
    /**
     * Written from byte 7 of the hello, so it must fit in 9 bytes and overwrites any personal data
     * past its first 2 bytes.
     */
    private byte[] PWD;
    private LocalKeyModel localKey;
    private Activity context;
    /**
     * Non-null puts every callback into the pass-through mode.
     */
    private byte[] otaData;

    public HandleUpdateSTM8(LocalKeyModel mKey, Activity mContext,byte[] PWD,byte[] otaData){
        LogUtil.d("start...");
        this.localKey = mKey;
        this.server_otp = new byte[6];
        this.PWD = PWD;
        this.context = mContext;
        this.otaData=otaData;
    }

    @Override
    public void handleErrorPrompt(final byte error_code) {
        LogUtil.d("error_code="+error_code);
        // Uses the unlock error action rather than the key-manager one, with the code under
        // "mError"; DA19 writes also reach it.
        Intent it = new Intent("com.geil.btslock.broadcast.unlock.error");
        Bundle bundle=new Bundle();
        bundle.putByte("mError",error_code);
        it.putExtras(bundle);
        context.sendBroadcast(it);
    }

    @Override
    public void isConnectedPeripheral() {
            byte[] broadcastData = new byte[16];
            // The second byte tells the lock which mode follows: -109 for the handshake and read,
            // -108 when an otaData payload is served.
            broadcastData[0] = 14;
            if (otaData==null)
                broadcastData[1] = -109;
            else
                broadcastData[1] = -108;

            client_otp = null;
            client_otp = CommonUtil.fetchRandomBytes(2);
            assert client_otp != null;
            System.arraycopy(client_otp, 0, broadcastData, 2, client_otp.length);
            broadcastData[4] = 0x02;
            System.arraycopy(localKey.getPersonalData(), 0, broadcastData, 5, localKey.getPersonalData().length);

            LogUtil.ByteToHex(broadcastData);
            // Copied after the log call, so the logged block does not show the password.
            System.arraycopy(PWD, 0, broadcastData, 7, PWD.length);

            byte[] encryptData = AESUtil.AES_ECB_Encrypt_Decrypt(broadcastData, localKey.getPersonalKey(), true);//加密
            if (encryptData != null) {
                byte[] encryptedData = new byte[encryptData.length + 1];
                encryptedData[0] = (byte) localKey.getKeyId();
                System.arraycopy(encryptData, 0, encryptedData, 1, encryptData.length);
                BLEPeripheralManager manager= BLEPeripheralManager.getInstance();
                manager.sendNotify(encryptedData);//byte[]
            }
    }

    @Override
    public byte[] handleCharacteristicReadRequest(UUID characteristicUUID) {
        LogUtil.d("来读数据");
        byte[] result;
        // In this mode the payload is returned for any characteristic and without authentication.
        if(otaData!=null){
            LogUtil.ByteToHex(otaData);
            result=otaData;
        }
        else if (characteristicUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))&&isAuthenWalnut) {

            byte[] ccm_aad;
            byte[] ccm_nonce;
            ccm_aad = new byte[2];
            ccm_nonce = CommonUtil.fetchRandomBytes(13);
            // Layout: key id and a zero at 0-1, a random 13-byte nonce at 2-14, zeros at 15-22,
            // -109 at 23, server OTP at 24-29, lock data from 30, which must fit in 2 bytes or
            // arraycopy throws.
            byte[] data = new byte[32];

            ccm_aad[0] = (byte) localKey.getKeyId();

            System.arraycopy(ccm_aad, 0, data, 0, ccm_aad.length);
            System.arraycopy(ccm_nonce, 0, data, 2, ccm_nonce.length);

            data[23] = -109;
            if (null != server_otp)
                System.arraycopy(server_otp, 0, data, 24, 6);
            System.arraycopy(localKey.getLockData().getBytes(), 0, data, 30, localKey.getLockData().length());
            result = AESUtil.AES_CCM_Encrypt_Decrypt(data, localKey.getPersonalKey(), true);
            if (result==null)
                return null;
            else
                return result;
        }
        else return null;
        // Reached only in OTA mode; both other branches have already returned.
        return result;
    }

    @Override
    public void handleCharacteristicWriteRequest(byte[] values, UUID characteristicUUID) {
        CommonUtil.printByteToHex(values);
        // DA18 writes are ignored here, so no handshake happens in OTA mode.
        if (otaData!=null){
            if (characteristicUUID.equals(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))&&values!=null){
                CommonUtil.printByteToHex(values);
                // The second byte of a write starting -108 is passed on as the error code.
                if (values[0]==-108){
                    handleErrorPrompt(values[1]);
                }
            }
        }

        else {
            CommonUtil.printByteToHex(values);
            if (values != null) {
                if (characteristicUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
                    // Same check as the key-update flow: plaintext bytes 1-2 must equal
                    // client_otp, and bytes 3-8 become server_otp.
                    byte[] decryptData = AESUtil.AES_CCM_Encrypt_Decrypt(values, localKey.getPersonalKey(), false);//解密
                    LogUtil.ByteToHex(decryptData);
                    if (decryptData != null) {
                        byte[] tempOTP = new byte[2];
                        System.arraycopy(decryptData, 1, tempOTP, 0, tempOTP.length);
                        if (client_otp != null && CommonUtil.equlesByte(client_otp, tempOTP)) {
                            isAuthenWalnut = true;
                            if (server_otp == null)
                                server_otp = new byte[6];
                            System.arraycopy(decryptData, 3, server_otp, 0, server_otp.length);
                        }
                    }
                }
                else if(characteristicUUID.equals(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))){
                    LogUtil.ByteToHex(values);
                    // A write starting -109 reports the outcome, with its second byte forwarded as
                    // the error code.
                    if (values[0]==-109){
                        handleErrorPrompt(values[1]);
                    }
                }
            }
        }
    }
}
