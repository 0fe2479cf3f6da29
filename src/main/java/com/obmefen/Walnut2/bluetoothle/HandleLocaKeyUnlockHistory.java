/*
 * Fetches the lock's unlock history over BLE while the phone acts as the peripheral. On
 * connection, isConnectedPeripheral notifies the lock with an AES-ECB block that carries command
 * 0xa2, a fresh two-byte client OTP, the key's personal data and the password, all prefixed by the
 * key id. The lock answers with a CCM-encrypted write on characteristic DA18.
 * handleCharacteristicWriteRequest decrypts it with the same personal key and parses it into
 * KSHistoryBean records. Records and errors go out as broadcasts on the same action: errors under
 * "mError" and records under "list".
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

public class HandleLocaKeyUnlockHistory implements BLEPeripheralManagerInterface {

    private LocalKeyModel localKey;
    private Activity context;
    private boolean isAuthenWalnut;
    private byte[] client_otp, server_otp, mPsw;
    private KSHistoryBean mGeilHistoryBean=null;
    /**
     * Replaced with a new list on every 0xa2 reply, so replies never add to a list that was
     * already broadcast.
     */
    private List<KSHistoryBean> list=null;
    private int intNickLength;
    
    public HandleLocaKeyUnlockHistory(LocalKeyModel mKey, Activity activity, byte[] authenPsw) {
        LogUtil.d("HandleManagerPsw start...");

        localKey = mKey;
        server_otp = new byte[6];
        context = activity;
        mPsw=authenPsw;
    }

    @Override
    public void handleErrorPrompt(byte error_code) {
        LogUtil.d("蓝牙通讯异常 error_code=" + error_code);
        // Uses the same action as the record broadcast, so receivers tell the two apart by whether
        // the bundle holds "mError" or "list".
        Intent bIntent = new Intent("com.geil.btslock.broadcast.locakeyunlockhistory");
        Bundle bundle = new Bundle();
        bundle.putByte("mError", error_code);
        bIntent.putExtras(bundle);
        context.sendBroadcast(bIntent);
    }

    @Override
	public void isConnectedPeripheral() {
    	
    	LogUtil.d("isConnectedPeripheral: start...");
		
		byte[] message = new byte[16];
		byte[] sMessage;
		
		// Plaintext block: byte 0 is fixed and byte 1 is command 0xa2, which the reply echoes in
		// its first byte. Bytes 2–3 hold the client OTP and byte 4 is fixed at 0x02. Personal data
		// starts at byte 5 and the password at byte 7; anything after the password stays zero.
		message[0] = 0x0e;
		message[1] = (byte)0xa2;
		
		client_otp = CommonUtil.fetchRandomBytes(2);
		System.arraycopy(client_otp, 0, message, 2, client_otp.length);
		message[4] = 0x02;

		// Personal data is expected to fill bytes 5–6, because the password copied at byte 7
		// overwrites anything longer, and a password longer than 9 bytes overruns the 16-byte
		// block and throws.
		System.arraycopy(localKey.getPersonalData(), 0, message, 5,localKey.getPersonalData().length);
		CommonUtil.printByteToHex(message);
		System.arraycopy(mPsw, 0, message, 7, mPsw.length);
		// Encrypted with the key's personal key; if the result is null, nothing is sent and the
		// lock gets no request.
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
    	
    	LogUtil.d("handleCharacteristicReadRequest: start...");

        // This handler serves no reads, so every characteristic gets null.
        return null;
    }

    @Override
    public void handleCharacteristicWriteRequest(byte[] value, UUID character) {
    	
    	LogUtil.d("handleCharacteristicWriteRequest start...");

        // Only writes to DA18 are handled; writes to any other characteristic are ignored.
        if (character.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
            if (value != null) {
            	LogUtil.d("写结果");
            	CommonUtil.printByteToHex(value);
                // Decrypted with CCM and the same personal key; a null result drops the write
                // without any broadcast.
                byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(value, localKey.getPersonalKey(), false);
                CommonUtil.printByteToHex(dData);
                if (dData != null ) {
                	// Replies whose first plaintext byte is not 0xa2 are ignored without a
                	// broadcast.
                	if (dData[0] == (byte)0xa2) {
                		LogUtil.d("获取开锁记录成功...");
                		list=new ArrayList<KSHistoryBean>();
                		// A reply of two bytes or fewer (command and count only) is reported as
                		// error 0x31, and the empty list is still broadcast afterwards.
                		if(dData.length>2)
                		{
                			// The count is read as a signed byte, so a count above 127 comes out
                			// negative and no records are read. The decrypted data must hold 2 +
                			// 15*num bytes; for example, num = 2 needs 32 bytes.
                			int num=dData[1];
                			// each record: key type (1), nickname (10), unlock time (4)
                			for (int i = 0; i < num; i++) {
                    			byte []nickName=new byte[10];
                    			byte []_nickName=new byte[9];
                    			mGeilHistoryBean=new KSHistoryBean();
                    			// Record i starts at byte 2 + 15*i. For i = 1, the key type is
                    			// byte 17, the nickname field is bytes 18–27 and the time is bytes
                    			// 28–31.
                    			mGeilHistoryBean.setKeytype(dData[(i*15)+2]);
                    			LogUtil.d("setKeytype="+dData[(i*15)+2]);
                    			System.arraycopy(dData, (i*15)+3, nickName, 0, 10);
                    			// The first byte of the nickname field is its length, and up to 9
                    			// text bytes follow. A length of 12 yields 9 characters, and a
                    			// length of 0 or a negative length leaves the nickname null.
                    			intNickLength=nickName[0];
                    			if(intNickLength>0)
                    			{
                    				System.arraycopy(nickName, 1, _nickName, 0, 9);
                        			mGeilHistoryBean.setNickname(new String(_nickName, 0, Math.min(intNickLength, 9)));
                        			LogUtil.d("setNickname="+mGeilHistoryBean.getNickname());
                    			}else
                    			{
                    				mGeilHistoryBean.setNickname(null);
                    			}
                    			byte[] unloctime = new byte[4];
                    			System.arraycopy(dData,(i*15)+13, unloctime, 0, 4);
                    			// The four time bytes are turned into a long by
                    			// CommonUtil.byte2Long, then formatted by CommonUtil.getTime
                    			// before they are stored.
                    			mGeilHistoryBean.setUnlocktime(CommonUtil.getTime(CommonUtil.byte2Long(unloctime)));
                    			LogUtil.d("setUnlocktime="+CommonUtil.getTime(CommonUtil.byte2Long(unloctime))+CommonUtil.byte2Long(unloctime));
                    			list.add(mGeilHistoryBean);
                    			LogUtil.d("mGeilHistoryBean= " + mGeilHistoryBean);
                    		}
                		}else
                		{
                			handleErrorPrompt((byte)0x31);
                		}
                		
                		Intent intent = new Intent("com.geil.btslock.broadcast.locakeyunlockhistory");
                		Bundle bundle = new Bundle();
                		LogUtil.d("list= " + list);
                		// The ArrayList is put into the bundle as a Serializable under "list",
                		// where receivers on this action read it.
                		bundle.putSerializable("list", (Serializable)list);
                		intent.putExtras(bundle);
                		context.sendBroadcast(intent);
                	}
                }
            }
        }
    }
}
