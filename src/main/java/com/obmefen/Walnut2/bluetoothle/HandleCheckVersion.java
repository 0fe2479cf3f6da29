/*
 * Reads a firmware code version from the connected peer in a single request and reply. When the
 * peer connects, isConnectedPeripheral builds a 16-byte plaintext, encrypts it with AES-ECB, puts
 * the key id in front and sends it as a notification through the BLEPeripheralManager singleton.
 * The reply arrives as an AES-CCM write on the DA18 characteristic.
 * handleCharacteristicWriteRequest decrypts it, stores and persists the version bytes on the
 * LocalKeyModel, then broadcasts them to the UI. Errors are broadcast with their code under
 * "mError".
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.setting.GeilBlueToothLockKey;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.UUID;

public class HandleCheckVersion implements BLEPeripheralManagerInterface{
	/**
	 * Two random bytes made fresh on each connection and placed at offsets 2-3 of the request.
	 */
	private byte[] client_otp;
	private byte[] server_otp;
	private Activity context;
	private LocalKeyModel localKey;
	private byte[] mPsw;

	public HandleCheckVersion(LocalKeyModel mKey, Activity activity,byte[] authenPsw) {
		LogUtil.d("start...");
		localKey = mKey;
		server_otp = new byte[6];
		context = activity;
		mPsw=authenPsw;
	}

	@Override
	public void handleErrorPrompt(byte error_code) {
		LogUtil.d("error_code="+error_code);
		Intent bIntent = new Intent("com.geil.btslock.broadcast.unlock.error");
		Bundle bundle =new Bundle();
		bundle.putByte("mError",error_code);
		bIntent.putExtras(bundle);
		context.sendBroadcast(bIntent);
	}

	@Override
	public void isConnectedPeripheral() {
		LogUtil.d("start...");
		// Plaintext layout: bytes 0-1 are the fixed header 0x08 0xa3, bytes 2-3 are client_otp,
		// byte 4 is 0x02 and personal data starts at 5. Unused bytes stay zero, and personal data
		// longer than 11 bytes makes arraycopy throw.
		byte[] notifyMessage = new byte[16];
		notifyMessage[0] = (byte) 0x08;
		notifyMessage[1] = (byte) 0xa3;
		client_otp = CommonUtil.fetchRandomBytes(2);
		System.arraycopy(client_otp, 0, notifyMessage, 2, client_otp.length);
		notifyMessage[4] = (byte) 0x02;
		System.arraycopy(localKey.getPersonalData(), 0, notifyMessage, 5,
				localKey.getPersonalData().length);
		CommonUtil.printByteToHex(notifyMessage);
		// When encryption returns null, nothing is sent and the exchange never starts.
		byte[] eResult = AESUtil.AES_ECB_Encrypt_Decrypt(notifyMessage,
				localKey.getPersonalKey(), true);
		if (eResult != null) {
			// The frame is the key id in clear followed by the ciphertext, so a 16-byte ciphertext
			// gives a 17-byte notification.
			byte[] sMessage = new byte[eResult.length + 1];
			sMessage[0] = (byte) localKey.getKeyId();
			System.arraycopy(eResult, 0, sMessage, 1, eResult.length);
			
			BLEPeripheralManager bManager = BLEPeripheralManager.getInstance();
			bManager.sendNotify(sMessage);
		}
	}

	@Override
	public byte[] handleCharacteristicReadRequest(UUID charUUID) {
		LogUtil.d("start...");
		return null;
	}

	@Override
	public void handleCharacteristicWriteRequest(byte[] data, UUID charUUID) {
		LogUtil.d("start...");
		// Writes to any characteristic other than DA18 are ignored.
		if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
			if(data!=null){
				byte[]dData=AESUtil.AES_CCM_Encrypt_Decrypt(data, localKey.getPersonalKey(), false);
				LogUtil.ByteToHex(dData);
				if(dData!=null){
					// A reply is accepted only when its first decrypted byte equals the 0xa3 sent
					// at offset 1 of the request.
					if(dData[0]==(byte)0xa3){
						// Bytes 9 and 10 are stored in reverse order, e.g. dData[9]=0x05 and
						// dData[10]=0x01 give {0x01, 0x05}.
						byte[] bytes = new byte[]{dData[10],dData[9]};
						localKey.setCodeVer(bytes);
						LogUtil.ByteToHex(bytes);
						LocalKeyDAO.save(localKey);
						
						
						// The major version is the second character of the string fetchVersion
						// makes from the static GeilBlueToothLockKey.localKey, parsed as an int; a
						// non-digit there throws NumberFormatException.
						int ver=Integer.parseInt(CommonUtil.fetchVersion(GeilBlueToothLockKey.localKey.getCodeVer()).substring(1, 2));
						Intent bIntent = new Intent("com.geil.btslock.broadcast.checkbattery");
						Bundle bundle=new  Bundle();
						// Version 1 sends the two version bytes and version 2 puts reversed bytes
						// 19 and 18 in front, giving four. Any other value broadcasts a bundle
						// without "w".
						if(ver==1){
							bundle.putByteArray("w", bytes);
						}else if(ver==2){
							byte[] bytes1 = new byte[]{dData[19],dData[18],dData[10],dData[9]};
							bundle.putByteArray("w", bytes1);
						}
						bIntent.putExtras(bundle);
						context.sendBroadcast(bIntent);
					}
				}
			}
		} 
	}

}
