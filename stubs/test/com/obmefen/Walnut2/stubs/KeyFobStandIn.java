/*
 * Stand-in for the key fob device (not rebuilt): a BLE peripheral that BleCentralKeyfobService finds
 * through Robolectric's scanner and talks to through Robolectric's GATT client. It hands out a
 * session key on fff3 under an all-zero AES key, answers the phone's query on fff2 through fff1
 * notifications, and keeps the lock keys that the phone writes to it.
 */
package com.obmefen.Walnut2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class KeyFobStandIn {
    /** The service that the fob advertises; its GATT service is fff0. */
    private static final UUID ADVERTISED = UUID.fromString("626f6679-654b-7475-6e6c-61574c496547");
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID READ = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A lock key held by the fob: the lock's MAC (6 bytes as the phone sends them) and the key itself. */
    public static class Key {
        public int keyId;
        public String lockData, peripheralName;
        public byte[] personalData, personalKey, lockMac;
    }

    public final String address = "F0:B0:00:00:00:01";
    public final List<Key> keys = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private byte[] sessionKey, lastWrite;

    /** Switches the fob on: it advertises its service and accepts the phone's connection. */
    public void switchOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        byte[] adv = new byte[18];
        adv[0] = 17;
        adv[1] = 0x07; // complete list of 128-bit service UUIDs, little-endian
        long[] halves = {ADVERTISED.getLeastSignificantBits(), ADVERTISED.getMostSignificantBits()};
        for (int i = 0; i < 16; i++) adv[2 + i] = (byte) (halves[i / 8] >> (8 * (i % 8)));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0));
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(read);
        sessionKey = CommonUtil.fetchRandomBytes(16);
        read.setValue(frame(new byte[16], sessionKey));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // the link comes up after connectGatt has returned, as on a phone
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /**
     * Answers the phone's last write to fff2 (a query 0x74 [lock MAC 6], or a key 0x40 [1][keyId]
     * [lockData 2][personalData 2][personalKey 16][peripheralName 16][lock MAC 6]) with fff1
     * notifications. False when there is nothing new to answer.
     */
    public boolean answer() {
        byte[] w = gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
        if (w == null || w == lastWrite) return false;
        lastWrite = w;
        byte[] d = AESUtil.AES_CCM_Encrypt_Decrypt(w, sessionKey, false);
        if (d == null) return false;
        if (d[0] == 0x74) {
            notify(held(Arrays.copyOfRange(d, 1, 7)) ? 0x89 : 0x8A);
        } else if (d[0] == 0x40) {
            Key k = new Key();
            k.keyId = d[2] & 0xff;
            k.lockData = new String(d, 3, 2);
            k.personalData = Arrays.copyOfRange(d, 5, 7);
            k.personalKey = Arrays.copyOfRange(d, 7, 23);
            k.peripheralName = new String(d, 23, 16);
            k.lockMac = Arrays.copyOfRange(d, 39, 45);
            keys.add(k);
            notify(0x20);
            notify(0x21);
        }
        return true;
    }

    private boolean held(byte[] mac) {
        for (Key k : keys) if (Arrays.equals(k.lockMac, mac)) return true;
        return false;
    }

    private void notify(int status) {
        notify.setValue(new byte[]{(byte) status});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    /** AES-CCM frame [0][len][nonce 13][tag 8][body] under key. */
    private static byte[] frame(byte[] key, byte[] body) {
        byte[] plain = new byte[23 + body.length];
        System.arraycopy(CommonUtil.fetchRandomBytes(13), 0, plain, 2, 13);
        System.arraycopy(body, 0, plain, 23, body.length);
        return AESUtil.AES_CCM_Encrypt_Decrypt(plain, key, true);
    }
}
