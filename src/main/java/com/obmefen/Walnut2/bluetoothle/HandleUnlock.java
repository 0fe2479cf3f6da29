/*
 * Drives the phone's side of a BLE unlock exchange with the lock through the
 * BLEPeripheralManagerInterface callbacks. On connect, isConnectedPeripheral sends an
 * ECB-encrypted 16-byte notify that carries a fresh 2-byte client OTP and the key's personal data.
 * While mHamdler is 1, the CCM-decrypted reply on DA18 fills the key record's status fields, which
 * are then saved, and advertising restarts in phase 2. In phase 2, a DA18 reply that echoes the
 * client OTP sets isAuthenWalnut and stores the lock's 6-byte OTP. After that, a DA18 read returns
 * the encrypted unlock frame, and DA19 result writes are turned into broadcasts to the activity.
 */
package com.obmefen.Walnut2.bluetoothle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.UUID;

/**
 * 处理蓝牙APP端功能类
 *
 */
public class HandleUnlock implements BLEPeripheralManagerInterface {
    /**
     * Key record that supplies the key id, personal key, personal data and lock data used in every
     * frame; the first-phase reply updates it and LocalKeyDAO saves it.
     */
    private LocalKeyModel localKey;
    //两字节 BT otp有效字节
    private byte[] client_otp;
    //六字节 锁发送的otp
    private byte[] server_otp;
    //是否认证蓝牙锁
    private boolean isAuthenWalnut;
    //控制蓝牙处理过程
    private int mHamdler;

    /**
     * Activity used to send every broadcast, and handed to BLEPeripheralManager when advertising
     * restarts.
     */
    private Activity context;
    /**
     * Starts in phase 1. server_otp is preallocated so the read handler can always copy 6 bytes
     * from it, even before the lock has sent its OTP.
     */
    public HandleUnlock(LocalKeyModel mKey,Activity activity){
        LogUtil.d("start...");
        this.localKey = mKey;
        this.server_otp=new byte[6];
        this.mHamdler=1;
        this.context=activity;
    }

    @Override
    public void handleErrorPrompt(byte error_code){
        // Forwards the peripheral manager's error code to the activity as the "uError" byte extra
        // on the error broadcast.
        LogUtil.d("error_code"+error_code);
        Intent bIntent = new Intent("com.geil.btslock.broadcast.unlock.error");
        Bundle bundle = new Bundle();

        bundle.putByte("uError", error_code);

        bIntent.putExtras(bundle);
        this.context.sendBroadcast(bIntent);
    }

    /**
     * 设备连接中通知
     */
    @Override
    public void isConnectedPeripheral(){
        LogUtil.d("isConnectedPeripheral: start...");
        byte[] notifyMessage=new byte[16];

        // Byte 0 is always 8. Byte 1 is 0xA3 in phase 1 and 0x51 once mHamdler has moved to 2, so
        // one notify layout serves both rounds.
        notifyMessage[0]=8;notifyMessage[1]=(byte)0xA3;
        if(mHamdler!=1){
            notifyMessage[1]=0x51;
        }
        //两字节 APP BT otp有效字节
        client_otp=null;
        // A new OTP on each connection; the DA18 write handler compares the lock's echoed bytes
        // against this value, so a reply that echoes an earlier connection's OTP fails the match.
        client_otp=CommonUtil.fetchRandomBytes(2);
        assert client_otp != null;
        System.arraycopy(client_otp,0,notifyMessage,2,client_otp.length);
        // Layout is 8 and command in bytes 0-1, OTP in 2-3, the constant 2 in 4, and personal data
        // from byte 5. Personal data longer than 11 bytes makes arraycopy throw, and any unused
        // tail stays zero.
        notifyMessage[4]=2;
        System.arraycopy(localKey.getPersonalData(),0,notifyMessage,5,localKey.getPersonalData().length);
        LogUtil.ByteToHex(notifyMessage);
        // Encrypts the whole 16-byte block with the personal key; if encryption yields null,
        // nothing is sent.
        byte[] eResult=AESUtil.AES_ECB_Encrypt_Decrypt(notifyMessage,localKey.getPersonalKey(),true);
        if (eResult != null) {
            // Prefixes the ciphertext with the key id, so a 16-byte ciphertext goes out as a
            // 17-byte notify.
            byte[] sMessage=new byte[(eResult.length+1)];
            sMessage[0]=(byte)localKey.getKeyId();
            System.arraycopy(eResult,0,sMessage,1,(eResult.length));
            // 发送信息
            BLEPeripheralManager bManager=BLEPeripheralManager.getInstance();
            bManager.sendNotify(sMessage);
        }
    }
    /**
     * 写非认证数据
     * @param charUUID 正在读的特征id
     * @return 写到蓝牙中的数据
     */
    @Override
    public byte[] handleCharacteristicReadRequest(UUID charUUID){
        LogUtil.d("handleCharacteristicReadRequest: start...");
        byte[] write_data=null;
        // Only a DA18 read produces data; reads of any other characteristic return null.
        if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
            //手机otp无法认证蓝牙锁，写数据
            if (isAuthenWalnut) {
                LogUtil.d("读action");
                //实际上是两个字节
                byte[] ccm_aad=new byte[2];
                byte[] ccm_nonce=CommonUtil.fetchRandomBytes(13);
                // The 37-byte plaintext holds the key id in byte 0 (byte 1 is zero), the random
                // nonce in bytes 2-14, and zeros in bytes 15-22. It then holds the command 0x51 in
                // byte 23, the server OTP in 24-29 and lock data from byte 30. The constant 1 goes
                // in byte 32 and the 4 time bytes from putTime in 33-36, which leaves two bytes
                // for lock data.
                byte[] write_data_base = new byte[37];
                ccm_aad[0] = (byte)localKey.getKeyId();
                System.arraycopy(ccm_aad,0,write_data_base,0,ccm_aad.length);
                assert ccm_nonce != null;
                System.arraycopy(ccm_nonce,0,write_data_base,2,ccm_nonce.length);
                write_data_base[23]=0x51;
                if(server_otp!=null) {
                    System.arraycopy(server_otp,0,write_data_base,24,6);
                }
                System.arraycopy(localKey.getLockData().getBytes(),0,write_data_base,30,localKey.getLockData().getBytes().length);
                write_data_base[32]=1;
                System.arraycopy(CommonUtil.putTime(),0,write_data_base,33,4);

                // Encrypts with the personal key in CCM mode; an encryption failure makes the read
                // return null.
                write_data = AESUtil.AES_CCM_Encrypt_Decrypt(write_data_base,localKey.getPersonalKey(),true);
                if(write_data==null) {
                    return null;
                }
            }
        }
        return write_data;
    }

    /**
     * 写认证数据处理
     * @param data 等待处理数据字节流
     * @param charUUID 正在写的特征id
     */
    @Override
    public void handleCharacteristicWriteRequest(byte[] data,UUID charUUID){
        LogUtil.d("handleCharacteristicWriteRequest: start...");
        LogUtil.ByteToHex(data);
        // A null write is ignored entirely, including the DA19 result path.
        if(data!=null) {
            //写蓝牙锁otp有效字节
            if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
                LogUtil.d("写otp");
                if(mHamdler==1){
                    LogUtil.d("写otp2"+mHamdler);
                    // Phase 1: the reply is CCM-decrypted, and a reply that fails to decrypt
                    // leaves the handler in phase 1.
                    byte[] dData=AESUtil.AES_CCM_Encrypt_Decrypt(data,localKey.getPersonalKey(),false);
                    if(dData!=null){
                        LogUtil.ByteToHex(dData);

                        // 保存一个相关信息到数据库
                        localKey.setIsPreparationeKey(dData[1]);
                        localKey.setBattery(dData[2]);
                        int Usr_nr=dData[3];
                        localKey.setKeyListCount(Usr_nr);
                        byte[] bytes={dData[10],dData[9]};
                        localKey.setCodeVer(bytes);
                        //获取语音是否打开

                        localKey.setIsVoiceSwitch(dData[11]);
                        LocalKeyDAO.save(localKey);
                        // Moving to phase 2 before advertising restarts makes the next connection
                        // send 0x51 and send the next DA18 write into the OTP check below.
                        this.mHamdler=2;
                        BLEPeripheralManager bManager=BLEPeripheralManager.getInstance();
                        bManager.sethInterface(this);
                        bManager.mStartAdvertising(this.context,this.localKey,0);

                    }
                }else{
                    byte[] dData=AESUtil.AES_CCM_Encrypt_Decrypt(data,localKey.getPersonalKey(),false);
                    if(dData!=null){
                        byte[] cOtp=new byte[2];
                        // Plaintext bytes 1-2 must equal client_otp. On a match, bytes 3-8 become
                        // the server OTP used in the read frame; on a mismatch, nothing changes.
                        System.arraycopy(dData,1,cOtp,0,cOtp.length);
                        if ((client_otp!=null)&&CommonUtil.equlesByte(client_otp, cOtp)) {
                            isAuthenWalnut = true;
                            if(server_otp==null) {
                                server_otp=new byte[6];
                            }
                            System.arraycopy(dData,3,server_otp,0,server_otp.length);
                        }
                    }
                }
            } else if (charUUID.equals(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))) {
                LogUtil.d("写结果");
                LogUtil.ByteToHex(data);
                // A 0x81 in byte 1 is broadcast as an "uError" on the ok1 action whatever byte 0
                // holds; the frame must have at least two bytes.
                if (data[1] == (byte)0x81) {
                    Intent bIntent = new Intent("com.geil.btslock.broadcast.unlock.ok1");
                    Bundle bundle = new Bundle();
                    bundle.putByte("uError", (byte)0x81);
                    bIntent.putExtras(bundle);
                    this.context.sendBroadcast(bIntent);
                }

                // Result frames answer command 0x51. Status 0x11 records the current time, saves
                // it and sends the ok broadcast with no extras, while 0x85 and 0x80 go out as
                // "uError" on ok1. Any other status sends nothing.
                if (data[0] == 0x51) {
                    //开锁成功或失败
                    if (data[1] == 0x11) {
                        LogUtil.d("开锁成功");
                        // 获取当前系统时间
                        String unlockDate = CommonUtil.getNowSysTime();
                        localKey.setUnlockDate(unlockDate);
                        LocalKeyDAO.save(localKey);
                        Intent bIntent = new Intent("com.geil.btslock.broadcast.unlock.ok");
                        Bundle bundle = new Bundle();

                        bIntent.putExtras(bundle);
                        this.context.sendBroadcast(bIntent);
                    }else if (data[1] == (byte)0x85){
                        LogUtil.d("当前用户被禁用");
                        Intent bIntent = new Intent("com.geil.btslock.broadcast.unlock.ok1");
                        Bundle bundle = new Bundle();

                        bundle.putByte("uError", (byte)0x85);

                        bIntent.putExtras(bundle);
                        this.context.sendBroadcast(bIntent);
                    }
                    else if (data[1] == (byte)0x80){
                        LogUtil.d("未定义错误");
                        Intent bIntent = new Intent("com.geil.btslock.broadcast.unlock.ok1");
                        Bundle bundle = new Bundle();
                        bundle.putByte("uError", (byte)0x80);
                        bIntent.putExtras(bundle);
                        this.context.sendBroadcast(bIntent);
                    }
                }
            }
        }
    }

}
