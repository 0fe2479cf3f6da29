/*
 * Fetches one page of NFC key records from the peer with the same exchange as the keyboard key
 * list, but with 13-byte records. On connection it sends the ECB-encrypted request with handle,
 * client OTP, personal data and password. A CCM write on DA18 that starts with the handle is
 * parsed for its page header and records into KSKeyInfoBean objects. The user count from the
 * header is saved to the "btelock_saveUser" preferences, and the list is broadcast with code 0x07.
 * Read requests always get null.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obmefen.Walnut2.bean.KSKeyInfoBean;
import com.obmefen.Walnut2.database.GeilDatabaseAdapter;
import com.obmefen.Walnut2.database.SharePreferenceUtil;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HandleKeyManagerNFC implements BLEPeripheralManagerInterface {
	private static final String TAG = HandleKeyManagerNFC.class.getSimpleName();
	private byte[] client_otp;
	private byte[] server_otp;
	private byte[] personalData;
	private byte kId;
	private byte[] personalSecretKey;
	private byte[] mPsw;
	private Activity context;
	private LocalKeyModel localKey;
	private GeilDatabaseAdapter kDAO;
	private boolean isAuthenWalnut;
	/**
	 * Command byte from the caller; it is sent at offset 1 and the reply's first byte must match
	 * it.
	 */
	private byte mHanle;
	private List<KSKeyInfoBean> list = null;
	private KSKeyInfoBean mGeilKeyInfoBean = null;
	private int intNickLength;
	private SharePreferenceUtil util = null;

	public HandleKeyManagerNFC(LocalKeyModel mKey, Activity activity,
			byte[] authenPsw, byte handle) {
		Log.d(TAG, "HandleManagerPsw start...");
		localKey = mKey;
		server_otp = new byte[6];
		context = activity;
		mHanle = handle;
		mPsw = authenPsw;
		kDAO = new GeilDatabaseAdapter(activity);
		// Preferences named "btelock_saveUser" hold the user count saved after each parsed page.
		util = new SharePreferenceUtil(context,
				"btelock_saveUser");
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
		Log.d(TAG, "isConnectedPeripheral: start...");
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
		// The password overwrites the request from offset 7 and must be at most 9 bytes.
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
		Log.d(TAG, "handleCharacteristicReadRequest: start...");
		return null;
	}

	@Override
	public void handleCharacteristicWriteRequest(byte[] data, UUID charUUID) {
		Log.d(TAG, "handleCharacteristicWriteRequest start...");
		if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
			Log.d(TAG, "写结果");
			if (data != null) {
				Log.d(TAG, "1");
				byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(data,
						localKey.getPersonalKey(), false);
				CommonUtil.printByteToHex(data);
				if (dData != null) {
					Log.d(TAG, "2");
					if (mHanle == dData[0]) {
						Log.d(TAG, "3");
						list = new ArrayList<KSKeyInfoBean>();
						// Header bytes are signed, so counts of 0x80 or more turn negative and no
						// records are parsed.
						int Page_nr = dData[1];// 页总数
						int Page_cur_nr = dData[2];// 当前页码
						int Usr_nr = dData[3];// 用户总数
						Log.d(TAG, "Usr_nr= " + Usr_nr);
						byte state = dData[4];// 当前key状态
						byte[] id = new byte[1];
						byte[] idType = new byte[1];
						byte[] idState = new byte[1];
						// Each record is 13 bytes: +5 id, +6 type, +7 state, +8..+17 nickname
						// field. The guard i*13+18 <= length makes sure the last byte exists. For
						// example, a 48-byte plaintext gives three records (needs 18, 31, 44) and
						// stops before the fourth (needs 57).
						for (int i = 0; i < Usr_nr && i * 13 + 18 <= dData.length; i++) {
							byte[] nickName = new byte[10];
							byte[] _nickName = new byte[9];
							mGeilKeyInfoBean = new KSKeyInfoBean();
							Log.d(TAG, "i= " + i);
							mGeilKeyInfoBean.setAllpage(Page_nr);// 页总数
							mGeilKeyInfoBean.setAllkeycount(Usr_nr);
							mGeilKeyInfoBean.setNowpage(Page_cur_nr);
							System.arraycopy(dData, i * 13 + 5, id, 0, 1);
							mGeilKeyInfoBean.setKeyid(id[0]);
							System.arraycopy(dData, i * 13 + 6, idType, 0, 1);
							mGeilKeyInfoBean.setKeytype(idType[0]);// key type
							System
									.arraycopy(dData, i * 13 + 7, idState, 0, 1);
							mGeilKeyInfoBean.setKeystate(idState[0]);// key
																		// state
							System.arraycopy(dData, i * 13 + 8, nickName, 0, 10);
							// The first byte of the nickname field is its length, and up to 9
							// following bytes are the name.
							intNickLength = nickName[0];// nicklength
							if (intNickLength > 0) {
								// A length of 12 copies 9 bytes, and a length of zero or below
								// stores null.
								_nickName = new byte[Math.min(intNickLength, 9)];
								System.arraycopy(nickName, 1, _nickName, 0, _nickName.length);
								mGeilKeyInfoBean.setNickname(_nickName);
							} else {
								mGeilKeyInfoBean.setNickname(null);
							}
							list.add(mGeilKeyInfoBean);
							LogUtil.d("mGeilKeyInfoBean."
									+ mGeilKeyInfoBean.getNickname());
						}
						// 将KeyList List的size保存到Share;
						Log.d(TAG, "list= " + list);
						// Saves the header's user count, not the number of records parsed, so the
						// two differ when a short page cuts the loop early.
						util
								.setKeyListKeyNum(new String(Integer
										.toString(Usr_nr)));
						Intent intent = new Intent(
								"com.geil.btslock.broadcast.keymanager");
						Bundle bundle = new Bundle();
						// Code 0x07 tells this list apart from the 0x08 list on the same
						// keymanager action.
						bundle.putByte("mError", (byte) 0x07);
						// The cast works because list is always assigned an ArrayList just above.
						bundle.putSerializable("list", (Serializable) list);
						intent.putExtras(bundle);
						context.sendBroadcast(intent);
					}
				}
			}
		}
	}

}
