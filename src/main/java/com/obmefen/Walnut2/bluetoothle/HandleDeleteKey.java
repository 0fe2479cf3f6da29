/*
 * Deletes one key slot on the peer through an authenticated exchange in two phases. On connection
 * it sends an ECB-encrypted request with a random two-byte client OTP, personal data and the
 * password. The peer's CCM write on DA18 must echo that OTP; a match sets isAuthenWalnut and
 * stores a six-byte server OTP. handleCharacteristicReadRequest then puts the server OTP into the
 * CCM-encrypted delete command for mkeyID. A DA19 write starting 0x72 0x00 reports success, and
 * the broadcast sent depends on whether the deleted id is this phone's own key.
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

public class HandleDeleteKey implements BLEPeripheralManagerInterface {
	private byte[] client_otp;
	private byte[] server_otp;
	private Activity context;
	private LocalKeyModel localKey;
	/**
	 * Becomes true only after the peer echoes client_otp; until then read requests return null.
	 */
	private boolean isAuthenWalnut;
	private byte[] mPsw;
	/**
	 * Target key id, narrowed to a byte in the constructor, so ids above 255 wrap.
	 */
	private byte mkeyID;

	public HandleDeleteKey(LocalKeyModel mKey, Activity activity, byte[] authenPsw,int keyID) {
		LogUtil.d("start...");
		localKey = mKey;
		server_otp = new byte[6];
		context = activity;
		mPsw = authenPsw;
		mkeyID=(byte) keyID;
	}

	@Override
	public void handleErrorPrompt(byte error_code) {
		LogUtil.Byte(error_code);
		Intent bIntent = new Intent("com.geil.btslock.broadcast.keymanager");
		Bundle bundle = new Bundle();
		bundle.putByte("mError", error_code);
		bIntent.putExtras(bundle);
		context.sendBroadcast(bIntent);
	}

	@Override
	public void isConnectedPeripheral() {
		LogUtil.d("start...");
		// Same layout as the version request, plus the password copied at offset 7. It overwrites
		// personal data from its third byte on, and must be at most 9 bytes.
		byte[] notifyMessage = new byte[16];
		notifyMessage[0] = (byte) 0x0e;
		notifyMessage[1] = (byte) 0x72;
		client_otp = null;
		client_otp = CommonUtil.fetchRandomBytes(2);
		System.arraycopy(client_otp, 0, notifyMessage, 2, client_otp.length);
		notifyMessage[4] = (byte) 0x02;
		System.arraycopy(localKey.getPersonalData(), 0, notifyMessage, 5,
				localKey.getPersonalData().length);
		CommonUtil.printByteToHex(notifyMessage);
		System.arraycopy(mPsw, 0, notifyMessage, 7,mPsw.length);
		byte[] eResult = AESUtil.AES_ECB_Encrypt_Decrypt(notifyMessage,
				localKey.getPersonalKey(), true);
		if (eResult != null) {
			byte[] sMessage = new byte[eResult.length + 1];
			sMessage[0] = (byte) localKey.getKeyId();
			System.arraycopy(eResult, 0, sMessage, 1, eResult.length);
			
			BLEPeripheralManager bManager = BLEPeripheralManager.getInstance();
			bManager.sendNotify(sMessage);

		}
	}

	@Override
	public byte[] handleCharacteristicReadRequest(UUID charUUID) {
		LogUtil.d("charUUID= " + charUUID);
		byte[] bs = null;

		if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))
				&& isAuthenWalnut) {

			// (KeyID+AAD(2)+Nonce(13)+MAC(8)+Encrypted Data(16)) KeyID+AAD(2) 和
			// MAC(8) 作为附加认证数据。
			byte[] ccm_aad = new byte[2];
			// A fresh random 13-byte nonce is made on every read.
			byte[] ccm_nonce = CommonUtil.fetchRandomBytes(13);
			// 33-byte plaintext: bytes 0-1 AAD (key id, then zero), 2-14 nonce, 15-22 left zero,
			// 23 command 0x72, 24-29 server OTP, 30-31 lock data, 32 target key id.
			byte[] write_data = new byte[33];
			// CCM_AAD
			ccm_aad[0] = (byte) localKey.getKeyId();
			System.arraycopy(ccm_aad, 0, write_data, 0, ccm_aad.length);
			// CCM_NONCE
			System.arraycopy(ccm_nonce, 0, write_data, 2, ccm_nonce.length);
			// 开始Data
			write_data[23] = (byte) 0x72;

			if (server_otp != null) {
				System.arraycopy(server_otp, 0, write_data, 24, 6);
			}

			// Lock data is a String whose first length() bytes are copied from offset 30, and
			// mkeyID is written after it at 32.
			System.arraycopy(localKey.getLockData().getBytes(), 0, write_data,
					30, localKey.getLockData().length());
			write_data[32] = (byte)mkeyID;
			bs = AESUtil.AES_CCM_Encrypt_Decrypt(write_data,
					localKey.getPersonalKey(), true);

			if (bs == null) {
				bs = null;
			}

		} else {
			bs = null;
		}
		return bs;
	}

	@Override
	public void handleCharacteristicWriteRequest(byte[] data, UUID charUUID) {
		LogUtil.d("start...");
		CommonUtil.printByteToHex(data);
		if (data != null) {
			if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
				byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(data,
						localKey.getPersonalKey(), false);
				LogUtil.ByteToHex(dData);
				if (dData != null) {
					byte[] cOtp = new byte[2];
					// Decrypted bytes 1-2 are compared with client_otp, and on a match bytes 3-8
					// become server_otp.
					System.arraycopy(dData, 1, cOtp, 0, cOtp.length);
					// KeyID 授权用户需要验证key
					if (client_otp != null && CommonUtil.equlesByte(client_otp, cOtp)) {
						isAuthenWalnut = true;
						if (server_otp == null) {
							server_otp = new byte[6];
						}
						System.arraycopy(dData, 3, server_otp, 0,
								server_otp.length);
					}
				}
			} else if (charUUID.equals(UUID
					.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))) {
				LogUtil.ByteToHex(data);
				// Only the status 0x72 0x00 triggers a broadcast; any other status is dropped.
				if(data[0]==(byte)0x72&&data[1]==(byte)0x00){
					LogUtil.d("删除钥匙成功");
					// Deleting this phone's own key id sends the "del" action; deleting another id
					// sends "state".
					if(mkeyID==(byte) localKey.getKeyId()){
						Intent bIntent = new Intent("com.geil.btslock.broadcast.keymanager.del");
						context.sendBroadcast(bIntent);
					}else{
						Intent bIntent = new Intent("com.geil.btslock.broadcast.keymanager.state");
						context.sendBroadcast(bIntent);
					}
				}
			}
		}

	}

}
