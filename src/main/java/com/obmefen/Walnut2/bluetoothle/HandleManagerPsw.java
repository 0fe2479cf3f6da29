/*
 * Runs the manager-password check against the lock over BLE, with the phone as peripheral, in
 * steps that share client_otp, server_otp and isAuthenWalnut. isConnectedPeripheral notifies an
 * ECB-encrypted request with command 0x32 and a fresh client OTP. The lock's CCM-encrypted write
 * to DA18 must echo that OTP and supplies a six-byte server OTP, and a match sets isAuthenWalnut.
 * Only after that does a read of DA18 return the CCM-encrypted packet carrying the server OTP and
 * the password. The lock's plaintext verdict on DA19 is then broadcast, with "mError" set for the
 * failure codes.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obmefen.Walnut2.database.GeilDatabaseAdapter;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;

import java.util.UUID;

public class HandleManagerPsw implements BLEPeripheralManagerInterface {
    
    private static final String TAG = HandleManagerPsw.class.getSimpleName();

    private byte kId;
    private LocalKeyModel localKey;
    private Activity context;
    private boolean isAuthenWalnut;
    private byte[] client_otp, server_otp, mPsw;
    private byte []  personalData;
    private byte []  personalSecretKey;

    private int mHanle;

	private GeilDatabaseAdapter kDAO;
    public HandleManagerPsw(LocalKeyModel mKey, Activity activity, byte[] authenPsw) {
        Log.d(TAG, "HandleManagerPsw start...");

        localKey = mKey;
        server_otp = new byte[6];
        context = activity;
        mHanle = 1;
        mPsw=authenPsw;


        kDAO = new GeilDatabaseAdapter(activity);

    }

    @Override
    public void handleErrorPrompt(byte error_code) {
        Log.d(TAG, "蓝牙通讯异常");
        Intent bIntent = new Intent("com.geil.btslock.broadcast.managerpassword");
        Bundle bundle = new Bundle();
        bundle.putByte("mError", error_code);
        bIntent.putExtras(bundle);
        context.sendBroadcast(bIntent);
    }

    @Override
	public void isConnectedPeripheral() {
    	
    	Log.d(TAG, "isConnectedPeripheral: start...");
		
		byte[] message = new byte[16];
		byte[] sMessage;
		
		// Same block layout as the unlock-history request, but with command 0x32, which the DA19
		// verdict echoes in its first byte.
		message[0] = 0x0e;
		message[1] = 0x32;
		
		client_otp = CommonUtil.fetchRandomBytes(2);
		System.arraycopy(client_otp, 0, message, 2, client_otp.length);
		message[4] = 0x02;
		
		System.arraycopy(localKey.getPersonalData(), 0, message, 5,
				localKey.getPersonalData().length);
		CommonUtil.printByteToHex(message);
		System.arraycopy(mPsw, 0, message, 7, mPsw.length);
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
    	
    	Log.d(TAG, "handleCharacteristicReadRequest: start...");
        byte[] mData = null;
        // Returns null for any other characteristic, and for DA18 until a DA18 write has matched
        // the client OTP.
        if (character.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb")) && isAuthenWalnut) {
            Log.d(TAG, "读ction");
            // Byte 0 of the associated data is the key id; byte 1 stays zero.
            byte[] ccm_aad = new byte[2];
            byte[] ccm_nonce = CommonUtil.fetchRandomBytes(13);
            // 38-byte plaintext: aad at 0–1, a random 13-byte nonce at 2–14, command 0x32 at 23,
            // server OTP at 24–29, lock data at 30–31 and the 6-byte password at 32–37. Bytes
            // 15–22 stay zero.
            byte[] write_data = new byte[38];
            ccm_aad[0] = (byte) localKey.getKeyId();

            System.arraycopy(ccm_aad, 0, write_data, 0, ccm_aad.length);
            System.arraycopy(ccm_nonce, 0, write_data, 2, ccm_nonce.length);

            write_data[23] = 0x32;

            if (server_otp != null)
                System.arraycopy(server_otp, 0, write_data, 24, 6);

            // The lock data is expected to fill only bytes 30–31, because the password is written
            // from byte 32 and overwrites anything longer.
            System.arraycopy(localKey.getLockData().getBytes(), 0, write_data, 30,
                    localKey.getLockData().length());
            // Exactly 6 password bytes are copied, so mPsw must be at least 6 bytes long.
            System.arraycopy(mPsw, 0, write_data, 32, 6);

            mData = AESUtil.AES_CCM_Encrypt_Decrypt(write_data, localKey.getPersonalKey(), true);
            if (mData == null)
                mData = null;
        }
        return mData;
    }

    @Override
    public void handleCharacteristicWriteRequest(byte[] value, UUID character) {
    	
    	Log.d(TAG, "handleCharacteristicWriteRequest start...");

        if (character.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {

            Log.d(TAG, "写otp");
            // The decrypted reply carries the echoed client OTP at bytes 1–2 and the server OTP at
            // bytes 3–8.
            byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(value, localKey.getPersonalKey(), false);
            if (dData != null) {
                byte[] cOtp = new byte[2];
                System.arraycopy(dData, 1, cOtp, 0, cOtp.length);
                if (client_otp != null) {
                    // On a mismatch, isAuthenWalnut and server_otp keep their old values, so reads
                    // keep returning null.
                    if (CommonUtil.equlesByte(client_otp, cOtp)) {
                        isAuthenWalnut = true;
                        if (server_otp == null)
                            server_otp = new byte[6];
                        System.arraycopy(dData, 3, server_otp, 0, server_otp.length);
                    }
                }
            }

        } else if (character.equals(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))) {
            Log.d(TAG, "写结果");
            CommonUtil.printByteToHex(value);
            // The DA19 verdict is read unencrypted, and only replies starting with 0x32 produce a
            // broadcast.
            if (value[0] == 0x32) {
           	 Intent intent = new Intent("com.geil.btslock.broadcast.managerpassword");
             Bundle bundle = new Bundle();
				// 0x22 (logged as success) broadcasts an empty bundle, while 0x88 and 0x81 set
				// "mError". Any other code also broadcasts an empty bundle, so receivers see it
				// the same as success.
				if (value[1] == (byte) 0x22) {
					Log.d(TAG, "管理员认证成功");
				} else if(value[1]==(byte)0x88){
					Log.d(TAG, "管理员认证失败");
					bundle.putByte("mError", (byte) 0x88);
				}else if(value[1]==(byte)0x81){
					Log.d(TAG, "钥匙已被删除");
					bundle.putByte("mError", (byte) 0x81);
				}
				intent.putExtras(bundle);
				context.sendBroadcast(intent);
            }  
        }
    }
}
