/*
 * Runs one key-change exchange with a lock over Bluetooth LE, as a handler whose callbacks a
 * BLEPeripheralManager drives. On connect it notifies an ECB-encrypted hello carrying a fresh
 * two-byte client OTP. The lock's CCM-encrypted write to DA18 must echo that OTP, which marks the
 * session authenticated and saves the lock's six-byte server OTP. A later DA18 read returns a
 * CCM-encrypted packet with the server OTP and a newly generated personal key. A DA19 write
 * reporting success then makes that key the stored one and broadcasts the change, so the callbacks
 * only work in that order over this shared instance state.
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

public class HandleUpdateKey implements BLEPeripheralManagerInterface{
    /**
     * Set only when the lock echoes client_otp; it gates the DA18 read and the key commit, and is
     * cleared after a commit.
     */
    private boolean isAuthenWalnut;
    /**
     * Regenerated on each connect, so a value echoed from an earlier connection no longer matches.
     */
    private byte[] client_otp;
    private byte[] server_otp;
    private LocalKeyModel localKey;
    /**
     * Held between the read that sends it and the DA19 confirmation; null means no key is pending.
     */
    private byte[] newPersonalKey;
    private Activity context;
    /**
     * Narrowed to a byte, so an id outside -128..127 wraps, e.g. 300 becomes 44.
     */
    private byte keyId;

    public HandleUpdateKey(LocalKeyModel mKey, Activity mContext, int mKeyId){
        LogUtil.d("start...");
        this.localKey = mKey;
        // Stays all zero until an authenticated DA18 write fills it; the read copies it either
        // way.
        this.server_otp = new byte[6];
        this.context = mContext;
        this.keyId = (byte) mKeyId;
    }

    @Override
    public void handleErrorPrompt(final byte error_code) {
        LogUtil.Byte(error_code);
        // Hands the lock's error code to key-manager broadcast receivers under the extra "mError".
        Intent it = new Intent("com.geil.btslock.broadcast.keymanager");
        Bundle bundle=new Bundle();
        bundle.putByte("mError",error_code);
        it.putExtras(bundle);
        context.sendBroadcast(it);
    }

    @Override
    public void isConnectedPeripheral() {
            LogUtil.d("isConnectedPeripheral: start...");
            // One 16-byte block: the values 8 and 116, the client OTP at 2-3, the value 2 at 4,
            // then personal data from 5, which must fit in 11 bytes or arraycopy throws.
            byte[] broadcastData = new byte[16];
            broadcastData[0] = 8;
            broadcastData[1] = 116;
            client_otp=null;
            client_otp = CommonUtil.fetchRandomBytes(2);
            System.arraycopy(client_otp, 0, broadcastData, 2, client_otp.length);
            broadcastData[4] = 0x02;
            System.arraycopy(localKey.getPersonalData(), 0, broadcastData, 5, localKey.getPersonalData().length);

            CommonUtil.printByteToHex(broadcastData);

            byte[] encryptData = AESUtil.AES_ECB_Encrypt_Decrypt(broadcastData, localKey.getPersonalKey(), true);//加密
            if (encryptData != null) {
                // The key id is prepended in clear, so 16 encrypted bytes become a 17-byte
                // notification; nothing is sent if encryption returned null.
                byte[] encryptedData = new byte[encryptData.length + 1];
                encryptedData[0] = (byte) localKey.getKeyId();
                System.arraycopy(encryptData, 0, encryptedData, 1, encryptData.length);
                BLEPeripheralManager manager= BLEPeripheralManager.getInstance();
                manager.sendNotify(encryptedData);
            }
    }

    @Override
    public byte[] handleCharacteristicReadRequest(UUID characteristicUUID) {
        LogUtil.d("handleCharacteristicReadRequest: start...");

        // Any other characteristic, or a read before authentication, yields null.
        if (characteristicUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))&&isAuthenWalnut) {
            LogUtil.d("读action");

            byte[] ccm_aad;
            byte[] ccm_nonce;
            ccm_aad = new byte[2];
            ccm_nonce = CommonUtil.fetchRandomBytes(13);
            // Layout: key id and a zero at 0-1, a random 13-byte nonce at 2-14, zeros at 15-22,
            // 116 at 23, server OTP at 24-29, lock data from 30, keyId at 32, the new 16-byte key
            // at 33-48.
            byte[] data = new byte[49];

            ccm_aad[0] = (byte) localKey.getKeyId();

            System.arraycopy(ccm_aad, 0, data, 0, ccm_aad.length);
            System.arraycopy(ccm_nonce, 0, data, 2, ccm_nonce.length);

            data[23] = 116;
            if (null != server_otp)
                System.arraycopy(server_otp, 0, data, 24, 6);
            System.arraycopy(localKey.getLockData().getBytes(), 0, data, 30, localKey.getLockData().length());
            data[32]=keyId;
            // new personal key, stored once the lock confirms the update
            newPersonalKey = CommonUtil.fetchRandomBytes(16);
            System.arraycopy(newPersonalKey, 0, data, 33, newPersonalKey.length);
            byte[] result = AESUtil.AES_CCM_Encrypt_Decrypt(data, localKey.getPersonalKey(), true);//加密
            if (result !=null)
                return result;
            else
                return null;
        }
        else return null;
    }

    @Override
    public void handleCharacteristicWriteRequest(byte[] values,UUID characteristicUUID) {
        LogUtil.d("handleCharacteristicWriteRequest: start...");
        CommonUtil.printByteToHex(values);
        if (values != null) {
            if (characteristicUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
                LogUtil.d("写otp");
                // Decrypts with the current personal key; plaintext bytes 1-2 must equal
                // client_otp and bytes 3-8 become server_otp.
                byte[] decryptData = AESUtil.AES_CCM_Encrypt_Decrypt(values, localKey.getPersonalKey(), false);//解密
                CommonUtil.printByteToHex(decryptData);
                if (decryptData != null) {
                    byte[] tempOTP = new byte[2];
                    System.arraycopy(decryptData, 1, tempOTP, 0, tempOTP.length);
                    // A mismatch, or a write before any connect while client_otp is null, leaves
                    // the session unauthenticated, so the next DA18 read returns null.
                    if (client_otp != null && CommonUtil.equlesByte(client_otp, tempOTP)) {
                        isAuthenWalnut = true;
                        if (server_otp == null)
                            server_otp = new byte[6];
                        System.arraycopy(decryptData, 3, server_otp, 0, server_otp.length);
                    }
                }
            }
            else if(characteristicUUID.equals(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))){
                LogUtil.d("写结果");
                CommonUtil.printByteToHex(values);
                // Needs a prior authentication, a pending key and a reply starting 116 then 0;
                // otherwise the old key stays and no broadcast goes out.
                if (isAuthenWalnut && newPersonalKey != null && values.length >= 2
                        && values[0]==116 && values[1]==0x00){
                    localKey.setPersonalKey(newPersonalKey);
                    // Clearing both means a repeated success write does nothing until another read
                    // issues a new key.
                    newPersonalKey = null;
                    isAuthenWalnut = false;
                    Intent mIntent = new Intent("com.geil.btslock.broadcast.keymanager.state");
                    //发送广播
                    context.sendBroadcast(mIntent);
                }
            }
        }
    }
}
