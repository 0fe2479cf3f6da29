/*
 * Fetches one page of key records from the peer for the command handle given by the caller. On
 * connection it sends an ECB-encrypted request carrying the handle at offset 1, a random client
 * OTP, personal data and the password. The peer's CCM write on DA18 is decrypted and accepted only
 * if it starts with the same handle. The next four bytes are page count, current page, user count
 * and a state byte, followed by fixed 26-byte records. The records are parsed into KbKeyModel
 * objects and broadcast under "list" with code 0x08. Read requests always get null.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmefen.Walnut2.model.KbKeyModel;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.ArrayList;
import java.util.UUID;

public class HandleKeyManagerKb implements BLEPeripheralManagerInterface {

	private byte[] client_otp;
	private byte[] server_otp;
	private byte[] personalData;	
	private byte kId;
	private byte[] personalSecretKey;
	private byte[] mPsw;
	private Activity context;
	private LocalKeyModel localKey;
	private boolean isAuthenWalnut;
	/**
	 * Command byte chosen by the caller; it goes out at offset 1 and must come back as the first
	 * byte of the reply.
	 */
	private byte mHanle;
	private ArrayList<KbKeyModel> list;
	private KbKeyModel kbKeyModel;
	/**
	 * Reused for each record; it holds the nickname length byte of the record parsed last.
	 */
	private int intNickLength;

	public HandleKeyManagerKb(LocalKeyModel mKey, Activity activity,
			byte[] authenPsw, byte handle) {
		localKey = mKey;
		server_otp = new byte[6];
		context = activity;
		mHanle = handle;
		mPsw = authenPsw;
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
		byte[] notifyMessage = new byte[16];
		notifyMessage[0] = (byte) 0x0e;
		notifyMessage[1] = (byte) mHanle;
		client_otp = null;
		client_otp = CommonUtil.fetchRandomBytes(2);
		System.arraycopy(client_otp, 0, notifyMessage, 2, client_otp.length);
		notifyMessage[4] = (byte) 0x02;
		System.arraycopy(localKey.getPersonalData(), 0, notifyMessage, 5,
				localKey.getPersonalData().length);
		CommonUtil.printByteToHex(notifyMessage);
		// The password starts at offset 7, over personal data past its second byte, and must be at
		// most 9 bytes to fit.
		System.arraycopy(mPsw, 0, notifyMessage, 7, mPsw.length);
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
		return null;
	}

	@Override
	public void handleCharacteristicWriteRequest(byte[] data, UUID charUUID) {
		if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
			if (data != null) {
				byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(data,
						localKey.getPersonalKey(), false);
				CommonUtil.printByteToHex(data);
				if (dData != null && mHanle == dData[0]) {
					list = new ArrayList<KbKeyModel>();
					// Header values are signed bytes, so a count of 0x80 or more turns negative
					// and the loop parses no records.
					int Page_nr = dData[1];// 页总数
					int Page_cur_nr = dData[2];// 当前页码
					int Usr_nr = dData[3];// 用户总数
					byte state = dData[4];// 当前key状态
						byte[] id = new byte[1];
						byte[] idType = new byte[1];
						byte[] idState = new byte[1];
						byte[] remain_time = new byte[1];
						// Record i fills dData[i*26+5 .. i*26+30], and the loop stops at Usr_nr or
						// when the whole record would not fit. For example, a 64-byte plaintext
						// allows i=0 (needs 31) and i=1 (needs 57) but not i=2 (needs 83).
						for (int i = 0; i < Usr_nr && i * 26 + 31 <= dData.length; i++) {
							byte[] nickName = new byte[10];
							byte[] _nickName = new byte[9];
							byte[] pwd_key = new byte[8];
							byte[] exp_date = new byte[4];
							kbKeyModel = new KbKeyModel();
							kbKeyModel.setAllpage(Page_nr);// 页总数
							kbKeyModel.setAllkeycount(Usr_nr);
							kbKeyModel.setNowpage(Page_cur_nr);
							// Record offsets: +5 id, +6 type, +7 state, +8..+17 nickname field,
							// +18 remaining times, +19..+26 password key, +27..+30 expiry.
							System.arraycopy(dData, i * 26 + 5, id, 0, 1);
							kbKeyModel.setKeyid(id[0]);
							System.arraycopy(dData, i * 26 + 6, idType, 0, 1);
							kbKeyModel.setKeytype(idType[0]);// key type
							System.arraycopy(dData, i * 26 + 7, idState, 0, 1);
							kbKeyModel.setKeystate(idState[0]);// key state
							System.arraycopy(dData, i * 26 + 8, nickName, 0, 10);
							// The first byte of the nickname field is its length, and the text
							// follows.
							intNickLength = nickName[0];// nicklength
							if (intNickLength > 0) {
								// Length is capped at 9, so a length of 12 copies 9 bytes. Zero,
								// or a byte of 0x80 or more (negative), stores a null nickname.
								_nickName = new byte[Math.min(intNickLength, 9)];
								System.arraycopy(nickName, 1, _nickName, 0, _nickName.length);
								kbKeyModel.setNickname(_nickName);
							} else {
								kbKeyModel.setNickname(null);
							}
							System.arraycopy(dData, i * 26 + 18, remain_time,
									0, 1);
							kbKeyModel.setRemain_times(remain_time[0]);
							System.arraycopy(dData, i * 26 + 19, pwd_key, 0, 8);
							kbKeyModel.setPwd_key(pwd_key);
							System.arraycopy(dData, i * 26 + 27, exp_date, 0, 4);
							kbKeyModel.setExp_date(exp_date);
							list.add(kbKeyModel);
							LogUtil.d("kbKeyModel" + kbKeyModel.getNickname());
						}
						// Sent even when no record fits, so receivers can get an empty list.
						Intent intent = new Intent(
								"com.geil.btslock.broadcast.keymanager");
						Bundle bundle = new Bundle();
						bundle.putByte("mError", (byte) 0x08);
						bundle.putSerializable("list", list);
						intent.putExtras(bundle);
						context.sendBroadcast(intent);
					
				}
			}
		}
	}

}
