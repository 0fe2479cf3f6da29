/*
 * Fetches unlock-history records from a lock over Bluetooth LE in a single round. On connection,
 * isConnectedPeripheral sends one AES-ECB handshake block. The lock then writes an AES-CCM
 * encrypted reply to DA18. handleCharacteristicWriteRequest parses that reply into KSHistoryBean
 * entries and broadcasts them as a serializable list on the same action that handleErrorPrompt
 * uses for error codes. Characteristic reads always return null.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmefen.Walnut2.bean.KSHistoryBean;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HandleQueryStatusInfo implements BLEPeripheralManagerInterface {

	private byte[] client_otp, server_otp;
	private LocalKeyModel localKey;
	private Activity context;
	private byte[] mPsw;// 认证号
	private boolean isAuthenWalnut;

	/**
	 * A new bean is assigned on each pass of the record loop before it is added to the list.
	 */
	private KSHistoryBean mGeilHistoryBean = null;

	/**
	 * Replaced with a new list on every 0xA2 reply, so each broadcast carries only that reply's
	 * records.
	 */
	private List<KSHistoryBean> list = null;

	private int intNickLength;

	public HandleQueryStatusInfo(LocalKeyModel mKey, Activity activity,
			byte[] authenPsw) {
		LogUtil.d("HandleManagerPsw start...");
		localKey = mKey;
		server_otp = new byte[6];
		context = activity;
		mPsw = authenPsw;
	}

	@Override
	public void handleErrorPrompt(byte error_code) {
		LogUtil.d("蓝牙通讯异常 error_code=" + error_code);
		Intent bIntent = new Intent(
				"com.geil.btslock.broadcast.locakeyunlockhistory");
		Bundle bundle = new Bundle();
		bundle.putByte("mError", error_code);
		bIntent.putExtras(bundle);
		context.sendBroadcast(bIntent);
	}

	@Override
	public void isConnectedPeripheral() {
		LogUtil.d("isConnectedPeripheral: start...");

		// The handshake block is fixed at 0x0E/0xA3, the client OTP at 2–3, 0x02 at 4, personal
		// data from 5 and the authentication number from 7.
		byte[] notifyMessage = new byte[16];
		notifyMessage[0] = 0x0E;
		notifyMessage[1] = (byte) 0xA3;

		client_otp = null;
		client_otp = CommonUtil.fetchRandomBytes(2);

		System.arraycopy(client_otp, 0, notifyMessage, 2, client_otp.length);
		notifyMessage[4] = 0x02;

		System.arraycopy(localKey.getPersonalData(), 0, notifyMessage, 5,
				localKey.getPersonalData().length);
		// The dump is logged before the authentication number is copied in.
		CommonUtil.printByteToHex(notifyMessage);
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
		LogUtil.d("handleCharacteristicReadRequest: start...");
		return null;
	}

	@Override
	public void handleCharacteristicWriteRequest(byte[] data, UUID charUUID) {
		LogUtil.d("handleCharacteristicWriteRequest start...");

		if (charUUID
				.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
			if (data != null) {
				CommonUtil.printByteToHex(data);
				byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(data,
						localKey.getPersonalKey(), false);
				CommonUtil.printByteToHex(dData);

				if (dData != null) {
					if (dData[0] == (byte) 0xA2) {
						LogUtil.d("获取开锁记录成功...");

						list = new ArrayList<KSHistoryBean>();

						if (dData.length > 2) {
							// The count is the smaller of the lock's count byte and the number of
							// whole 15-byte records present. For a 47-byte reply, (47-2)/15 = 3,
							// so a count of 5 parses only 3 records. A count byte above 0x7F reads
							// as negative and parses none.
							int num = Math.min(dData[1],
									(dData.length - 2) / 15);// 读取的记录条数

							byte[] unloctime = new byte[4];// 解锁时间
							// Record i starts at 15*i+2 with the key type, followed by a 10-byte
							// name block and a 4-byte unlock time at 15*i+13 to 15*i+16.
							for (int i = 0; i < num; i++) {
								byte[] nickName = new byte[10];

								byte[] _nickName = new byte[9];

								mGeilHistoryBean = new KSHistoryBean();

								mGeilHistoryBean.setKeytype(dData[15 * i + 2]);// 设置钥匙类型

								LogUtil.d("setKeytype=" + dData[15 * i + 2]);

								System.arraycopy(dData, 15 * i + 3, nickName,
										0, 10);

								intNickLength = nickName[0];

								// Byte 0 of the name block is the length, and up to 9 following
								// bytes are decoded with the default charset. A length of 4 keeps
								// 4 bytes, 12 is capped at 9, and zero or negative leaves the name
								// null.
								if (intNickLength > 0) {
									// 如果nickName的第0位（长度位）有数据就去读真正的用户备注名

									System.arraycopy(nickName, 1, _nickName, 0,
											9);

									mGeilHistoryBean.setNickname(new String(
											_nickName, 0, Math.min(intNickLength, 9)));// 设置真正的用户备注名

									LogUtil.d("setNickname="
											+ new String(_nickName, 0, Math.min(intNickLength, 9)));
								} else {
									mGeilHistoryBean.setNickname(null);
								}

								System.arraycopy(dData, 15 * i + 13, unloctime,
										0, 4);

								// The four time bytes pass through byte2Long and then getTime
								// before they are stored.
								mGeilHistoryBean.setUnlocktime(CommonUtil
										.getTime(CommonUtil
												.byte2Long(unloctime)));// 设置解锁时间

								LogUtil.d("setUnlocktime="
										+ CommonUtil.getTime(CommonUtil
												.byte2Long(unloctime))
										+ CommonUtil.byte2Long(unloctime));

								list.add(mGeilHistoryBean);

								LogUtil.d("mGeilHistoryBean= "
										+ mGeilHistoryBean);
							}
						}

						else {
							// A reply of two bytes or fewer broadcasts code 0x31, and the empty
							// list below is then broadcast on the same action as well.
							this.handleErrorPrompt((byte) 0x31);// 没有开锁记录数据
						}

						// 命令携带解锁记录
						Intent intent = new Intent(
								"com.geil.btslock.broadcast.locakeyunlockhistory");

						Bundle bundle = new Bundle();

						LogUtil.d("list= " + list);

						// The cast works because list is always an ArrayList.
						bundle.putSerializable("list",
								(Serializable) list);

						intent.putExtras(bundle);

						context.sendBroadcast(intent);
					}
				}
			}
		}
	}
}
