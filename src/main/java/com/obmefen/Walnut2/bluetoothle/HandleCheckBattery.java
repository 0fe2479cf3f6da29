/*
 * Reads the lock's battery level by sending a status query (0xA3) as an AES-ECB notify, with an
 * admin password when one is given. No OTP handshake is needed: read requests always get null, and
 * the status comes from the lock's encrypted DA18 write. The level goes out on the checkbattery
 * broadcast with mError 0. A DA19 rejection goes out on the same action with the lock's code.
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
 * 查电量: 读锁状态(0xA3), 电量在第2字节
 */
public class HandleCheckBattery implements BLEPeripheralManagerInterface {
	private byte[] client_otp;
	private Activity context;
	private LocalKeyModel localKey;
	private byte[] mPsw;

	public HandleCheckBattery(LocalKeyModel mKey, Activity activity, byte[] authenPsw) {
		LogUtil.d("start...");
		localKey = mKey;
		context = activity;
		mPsw = authenPsw;
	}

	@Override
	public void handleErrorPrompt(byte error_code) {
		LogUtil.d("error_code=" + error_code);
		Intent bIntent = new Intent("com.geil.btslock.broadcast.checkbattery");
		Bundle bundle = new Bundle();
		bundle.putByte("mError", error_code);
		bIntent.putExtras(bundle);
		context.sendBroadcast(bIntent);
	}

	@Override
	public void isConnectedPeripheral() {
		LogUtil.d("start...");
		byte[] notifyMessage = new byte[16];
		notifyMessage[0] = (byte) 0x08;
		notifyMessage[1] = (byte) 0xa3;
		client_otp = CommonUtil.fetchRandomBytes(2);
		System.arraycopy(client_otp, 0, notifyMessage, 2, client_otp.length);
		notifyMessage[4] = (byte) 0x02;
		System.arraycopy(localKey.getPersonalData(), 0, notifyMessage, 5,
				localKey.getPersonalData().length);
		// 没有记住的管理员密码时不带密码
		if (mPsw != null) {
			// With a password the first byte becomes 0x0e, as in HandleChangePsw's
			// password-carrying notify.
			notifyMessage[0] = (byte) 0x0e;
			// A 4-byte password fills [7..10]; anything past 6 bytes is cut off.
			System.arraycopy(mPsw, 0, notifyMessage, 7, Math.min(mPsw.length, 6));
		}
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
		LogUtil.d("start...");
		// Reads are always refused, because the status arrives through the lock's own write.
		return null;
	}

	@Override
	public void handleCharacteristicWriteRequest(byte[] data, UUID charUUID) {
		LogUtil.d("start...");
		if (data == null) return;
		if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
			byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(data, localKey.getPersonalKey(), false);
			LogUtil.ByteToHex(dData);
			// Decrypted writes that are not the status reply are skipped, and so is a null
			// decrypt.
			if (dData != null && dData[0] == (byte) 0xa3) {
				Intent bIntent = new Intent("com.geil.btslock.broadcast.checkbattery");
				Bundle bundle = new Bundle();
				bundle.putByte("mError", (byte) 0);
				// The byte is passed on as is, so as a signed Java byte a value of 200 would read
				// as -56.
				bundle.putByte("battery", dData[2]);
				bIntent.putExtras(bundle);
				context.sendBroadcast(bIntent);
			}
		} else if (charUUID.equals(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))) {
			// 锁拒绝了这把钥匙(例如已被删除)
			if (data[0] == (byte) 0xa3) handleErrorPrompt(data[1]);
		}
	}
}
