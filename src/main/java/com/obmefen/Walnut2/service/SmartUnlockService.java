/*
 * Service that advertises the stored keys through the shared BLE peripheral manager and runs an
 * unlock exchange with a connecting central. Each start reloads keys from LocalKeyDAO and
 * registers itself as the manager's callback. On connection it picks the key whose device address
 * matches, sends an AES-ECB encrypted notification with a fresh 2-byte client OTP, and starts a
 * 300 ms timer that repeatedly sends a one-byte notify. A DA18 write echoing that OTP fills
 * server_otp, which later DA18 reads embed; a DA19 write stops the timer and plays a fail or
 * success sound.
 */
package com.obmefen.Walnut2.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManagerInterface;
import com.obmefen.Walnut2.database.SharePreferenceUtilforapp;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙轮询
 */
public class SmartUnlockService extends Service implements BLEPeripheralManagerInterface {
    public static final int START_STICKY = 1;
    /**
     * Six bytes filled from a decrypted DA18 write once the client OTP matches; all zero until
     * then.
     */
    private byte[] server_otp;
    /**
     * Two random bytes generated per connection; a DA18 write must echo them before server_otp is
     * updated.
     */
    private byte[] client_otp;
    private ArrayList<LocalKeyModel> keys;
    /**
     * Key chosen by fetchKey for the current connection; the DA18 handlers do nothing while it is
     * null.
     */
    private LocalKeyModel key;
    private Timer mTimer;
    /**
     * One-byte payload the handler sends on every timer tick.
     */
    private byte[] nMessage;
    private int sourceid0;
    private int sourceid1;
    private SoundPool pool;
    private BLEPeripheralManager blePeripheralManager;
    /**
     * Created on the thread that builds the service, so the timer thread's ticks reach sendNotify
     * through this handler rather than directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                blePeripheralManager = BLEPeripheralManager.getInstance();
                blePeripheralManager.sendNotify(nMessage);
            }
        }
    };
    private SharePreferenceUtilforapp utilforapp;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        utilforapp = null;
        server_otp = new byte[6];
        nMessage = new byte[]{(byte) 0xf1};
        pool = null;
        // Up to 10 simultaneous streams on the system audio stream; sourceid0 is the fail sound
        // and sourceid1 the success sound.
        pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        sourceid0 = pool.load(this, R.raw.open_door_fail, 0);
        sourceid1 = pool.load(this, R.raw.open_door_success, 1);
        blePeripheralManager = BLEPeripheralManager.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("开启了");
        // Keys are reloaded on every start, so keys added since onCreate are advertised.
        keep();
        if (keys != null) {
            blePeripheralManager = BLEPeripheralManager.getInstance();
            blePeripheralManager.sethInterface(this);
            blePeripheralManager.setoType(1);
            blePeripheralManager.mStartAdvertising(this, keys);
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("关闭了");
        server_otp = null;
        client_otp = null;
        key = null;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mHandler = null;
        nMessage = null;
        if (keys != null)
            keys.clear();
        keys = null;
        if (pool != null) {
            pool.release();
        }
        pool = null;
        // Advertising stops and operation type returns to 0, undoing the settings made in
        // onStartCommand.
        blePeripheralManager = BLEPeripheralManager.getInstance();
        blePeripheralManager.disconnectDevice();
        blePeripheralManager.setoType(0);
        blePeripheralManager.mStopAdvertising();
        blePeripheralManager = null;
        utilforapp = null;
    }

    @Override
    public void handleErrorPrompt(byte error_code) {
        LogUtil.d("error_code= " + error_code);
        keep();
        if (error_code == 0x03) {
            if (mHandler != null && mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    public void isConnectedPeripheral() {
        LogUtil.d("start ...");
        if (fetchKey()) {
            // Plaintext layout: byte 0 = 8, byte 1 = 84, bytes 2-3 client OTP, byte 4 = 2, bytes 5
            // onward personal data, so personal data must fit in 11 bytes.
            byte[] notifyMessage = new byte[16];
            notifyMessage[0] = 8;
            notifyMessage[1] = 84;
            client_otp = null;
            client_otp = CommonUtil.fetchRandomBytes(2);
            assert client_otp != null;
            System.arraycopy(client_otp, 0, notifyMessage, 2, client_otp.length);
            notifyMessage[4] = 2;
            System.arraycopy(key.getPersonalData(), 0, notifyMessage, 5, key.getPersonalData().length);
            byte[] eResult = AESUtil.AES_ECB_Encrypt_Decrypt(notifyMessage, key.getPersonalKey(), true);
            if (eResult != null) {
                // The key id goes out unencrypted in front of the ciphertext so the receiver can
                // select the key; e.g. key id 3 and 16 cipher bytes give a 17-byte notification.
                byte[] sMessage = new byte[eResult.length + 1];
                sMessage[0] = (byte) key.getKeyId();
                System.arraycopy(eResult, 0, sMessage, 1, eResult.length);
                blePeripheralManager = BLEPeripheralManager.getInstance();
                blePeripheralManager.sendNotify(sMessage);
                if (mTimer != null) {
                    mTimer.cancel();
                }
                // A running timer is cancelled first so a reconnect never leaves two timers
                // sending.
                mTimer = new Timer();
                setTimerTask();
            }


        }
    }


    @Override
    public byte[] handleCharacteristicReadRequest(UUID charUUID) {
        LogUtil.d("start ...");
        byte[] write_data = null;
        if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
            if (key == null) return null;
            byte[] ccm_aad = new byte[2];
            byte[] ccm_nonce = CommonUtil.fetchRandomBytes(13);
            // 37-byte plaintext: bytes 0-1 AAD (key id, then 0), 2-14 random nonce, 15-22 zero, 23
            // = 84, 24-29 server_otp, 30-36 lock data, so lock data must fit in 7 bytes.
            write_data = new byte[37];
            ccm_aad[0] = (byte) key.getKeyId();
            System.arraycopy(ccm_aad, 0, write_data, 0, ccm_aad.length);
            assert ccm_nonce != null;
            System.arraycopy(ccm_nonce, 0, write_data, 2, ccm_nonce.length);
            write_data[23] = 84;
            if (server_otp != null)
                System.arraycopy(server_otp, 0, write_data, 24, 6);
            System.arraycopy(key.getLockData().getBytes(), 0, write_data, 30, key.getLockData().length());
            write_data = AESUtil.AES_CCM_Encrypt_Decrypt(write_data, key.getPersonalKey(), true);
            if (write_data == null) {
                write_data = null;
            } else {
                return write_data;
            }
        }
        return write_data;
    }


    @Override
    public void handleCharacteristicWriteRequest(byte[] data, UUID charUUID) {
        LogUtil.d("start ...");
        if (data != null) {
            if (charUUID.equals(UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb"))) {
                if (key == null) return;
                byte[] dData = AESUtil.AES_CCM_Encrypt_Decrypt(data, key.getPersonalKey(), false);
                if (dData != null) {
                    // At least 9 decrypted bytes are read (1 + 2 OTP + 6 server OTP); shorter
                    // results are ignored.
                    if (dData.length < 13) return;
                    byte[] cOtp = new byte[2];
                    System.arraycopy(dData, 1, cOtp, 0, cOtp.length);
                    if (client_otp != null) {
                        if (CommonUtil.equlesByte(client_otp, cOtp)) {
                            // Accepted only if bytes 1-2 equal the client OTP sent in this
                            // connection's notification.
                            System.arraycopy(dData, 3, server_otp, 0, server_otp.length);
                        }
                    }
                }

            } else if (charUUID.equals(UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb"))) {
                CommonUtil.printByteToHex(data);
                if (data[0] == 84) {
                    // Any DA19 result starting with 84 stops the periodic notify, whatever the
                    // opcode.
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    // The byte is signed, so -116 here is 0x8C on the wire.
                    int opCode = data[1];
                    switch (opCode) {
                        // Five opcodes play the fail sound; -123 plays nothing; every other opcode
                        // plays the success sound.
                        case -116:
                            LogUtil.d("自动开锁处理时检测到没有长按");
                            pool.play(sourceid0, 1, 1, 0, 0, 1);
                            break;
                        case -118:
                            LogUtil.d("用户不存在");
                            pool.play(sourceid0, 1, 1, 0, 0, 1);
                            break;
                        case -117:
                            LogUtil.d("自动开锁失败");
                            pool.play(sourceid0, 1, 1, 0, 0, 1);
                            break;
                        case -115:
                            LogUtil.d("自动开锁处理时检测到距离太远");
                            pool.play(sourceid0, 1, 1, 0, 0, 1);
                            break;
                        case -114:
                            LogUtil.d("自动开锁处理时检测到在室内");
                            pool.play(sourceid0, 1, 1, 0, 0, 1);
                            break;
                        case -123:
                            break;
                        default:
                            pool.play(sourceid1, 1, 1, 0, 0, 1);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Linear search through keys; the first key whose address bytes equal the manager's current
     * address string's bytes wins, and key is left unchanged when none match.
     */
    boolean fetchKey() {
        boolean b = false;
        for (LocalKeyModel k : keys) {
            LogUtil.d(Arrays.toString(k.getDeviceAddress()) + "->"
                    + BLEPeripheralManager.getInstance().fetchDeviceAddress()
                    + "key.auto=" + k.getIsAutoUnlock());
            if (Arrays.equals(k.getDeviceAddress(),
                    BLEPeripheralManager.getInstance().fetchDeviceAddress().getBytes())) {
                key = k;
                b = true;
                break;
            }
        }
        return b;
    }

    private void setTimerTask() {
        // The first tick fires 300 ms after scheduling, then every 300 ms until cancelled.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);
            }
        }, 300, 300);
    }

    /**
     * Replaces the list with a fresh DAO read; the cast requires getAll to return an ArrayList.
     */
    private void keep() {
        keys = (ArrayList<LocalKeyModel>) LocalKeyDAO.getAll();
    }
}
