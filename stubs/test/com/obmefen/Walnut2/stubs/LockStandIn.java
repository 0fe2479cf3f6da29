/*
 * Stand-in for the Bluetooth door lock (a device, not rebuilt): a BLE central that connects to the
 * app's GATT server under Robolectric and answers the app's commands as the lock would, with its
 * own key table, admin password, flags, battery and unlock history.
 */
package com.obmefen.Walnut2.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import com.obmefen.Walnut2.bluetoothle.BLEPeripheralManager;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.DESUtil;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class LockStandIn {
    public static final String DEFAULT_PASSWORD = "123456";
    private static final UUID DA17 = UUID.fromString("0000DA17-0000-1000-8000-00805f9b34fb");
    private static final UUID DA18 = UUID.fromString("0000DA18-0000-1000-8000-00805f9b34fb");
    private static final UUID DA19 = UUID.fromString("0000DA19-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** First key id of each kind: phone keys and fobs, keypad passwords, NFC cards. */
    private static final int PHONE_BASE = 0, KEYPAD_BASE = 40, NFC_BASE = 80;

    /** One entry of the lock's key table. type: 1 fob, 2 phone, 5 keypad, 7 NFC; state 0 enabled, 1 disabled. */
    public static class Key {
        public int id, type, state;
        public String name = "";
        public boolean deleted;
        public int calibratedRssi;
        byte[] personalKey, personalData, password, expiry, card;
    }

    /** One line of the unlock history; time in seconds since 2000-01-01, as the app counts it. */
    public static class Unlock {
        public int keyId, type;
        public String name;
        public long time;
    }

    public final String peripheralName, lockData, pairKey, address;
    public String adminPassword = DEFAULT_PASSWORD;
    public boolean pairingAllowed = true, voice = true;
    public int battery = 80;
    /** Slots per kind of key (at most 8, so that a key list fits one frame). */
    public int slots = 8;
    /** Strength (dBm) at which the lock hears the phone: calibration stores it, auto-unlock compares with it. */
    public int rssi = -60;
    public int firmware = 0x08D2, stm8Firmware = 0x0864;
    public final List<Key> keys = new ArrayList<>();
    public final List<Unlock> history = new ArrayList<>();

    private BluetoothDevice device;
    private BluetoothGattServerCallback callback;
    private ShadowBluetoothGattServer gatt;
    private BluetoothGattCharacteristic da18, da19;
    private byte[] lastNotify;
    private int requestId;
    private boolean waitingForCard;

    public LockStandIn(String peripheralName, String lockData, String pairKey, String address) {
        this.peripheralName = peripheralName;
        this.lockData = lockData;
        this.pairKey = pairKey;
        this.address = address;
    }

    public LockStandIn() {
        this("WN" + CommonUtil.fetchRandomString(14), "L7", CommonUtil.fetchRandomString(16),
                randomAddress());
    }

    private static String randomAddress() {
        byte[] b = CommonUtil.fetchRandomBytes(3);
        return String.format("C4:BE:84:%02X:%02X:%02X", b[0], b[1], b[2]);
    }

    /** The text of the lock's QR code, as GeilPairKey decodes it. */
    public String qrText() {
        byte[] desKey = CommonUtil.fetchRandomBytes(8);
        String body = "\"keyType\":\"2\",\"lockData\":\"" + lockData + "\",\"peripheralName\":\"" + peripheralName
                + "\",\"pairKey\":\"" + pairKey + "\"";
        return Base64.getEncoder().encodeToString(DESUtil.DES_Encrypt_Decrypt(body.getBytes(), desKey, true))
                + "-" + Base64.getEncoder().encodeToString(desKey);
    }

    /** Registers a phone key in a free slot and returns it as the phone stores it after pairing (null when full). */
    public LocalKeyModel issuePhoneKey(String name) {
        int id = freeSlot(PHONE_BASE);
        if (id == 0) return null;
        Key k = add(id, 2);
        k.name = name;
        k.personalKey = CommonUtil.fetchRandomBytes(16);
        k.personalData = CommonUtil.fetchRandomBytes(2);
        LocalKeyModel m = new LocalKeyModel();
        m.setKeyId(id);
        m.setKeytype(2);
        m.setKeyName(name);
        m.setLockData(lockData);
        m.setPeripheralName(peripheralName);
        m.setPersonalKey(k.personalKey);
        m.setPersonalData(k.personalData);
        m.setDeviceAddress(address.getBytes());
        m.setCodeVer(new byte[]{(byte) (firmware >> 8), (byte) firmware});
        return m;
    }

    public Key key(int id) {
        for (Key k : keys) if (k.id == id && !k.deleted) return k;
        return null;
    }

    /**
     * Comes near the phone: when the app's GATT server holds this lock's service, connects (or keeps
     * the link the app still holds), subscribes to DA17 and answers every notification until the
     * phone stops asking. False when the phone offers nothing for this lock.
     */
    public boolean answer() {
        BLEPeripheralManager manager = BLEPeripheralManager.getInstance();
        BluetoothGattServer server = field(manager, "mGattServer");
        if (server == null) return false;
        BluetoothGattService service = server.getService(serviceUuid(peripheralName));
        if (service == null) return false;
        gatt = Shadow.extract(server);
        callback = gatt.getGattServerCallback();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        boolean linked = Boolean.TRUE.equals(field(manager, "isConnected")) && device.equals(field(manager, "mDevice"));
        if (!linked) {
            gatt.notifyConnection(device);
            BluetoothGattDescriptor ccc = service.getCharacteristic(DA17).getDescriptor(CCC);
            callback.onDescriptorWriteRequest(device, ++requestId, ccc, false, true, 0,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        BluetoothGattCharacteristic notifyChar = field(manager, "nChar");
        da18 = notifyChar.getService().getCharacteristic(DA18);
        da19 = notifyChar.getService().getCharacteristic(DA19);
        byte[] n;
        while ((n = notifyChar.getValue()) != null && n != lastNotify) {
            lastNotify = n;
            handle(n);
        }
        return true;
    }

    /** Holds an NFC card to the lock; it is registered when the lock is waiting for one (0x69). */
    public void presentCard(byte[] uid) {
        if (!waitingForCard) return;
        waitingForCard = false;
        int status;
        if (uid == null || (uid.length != 4 && uid.length != 7 && uid.length != 10)) {
            status = 0x9E;
        } else if (cardKnown(uid)) {
            status = 0x9D;
        } else {
            int id = freeSlot(NFC_BASE);
            if (id == 0) {
                status = 0x11;
            } else {
                add(id, 7).card = uid;
                status = 0x21;
            }
        }
        result(0x69, status);
    }

    private void handle(byte[] n) {
        if (n.length != 17) return;
        int id = n[0] & 0xff;
        Key k = null;
        byte[] secret;
        if (id == 0) {
            secret = pairKey.getBytes();
        } else {
            for (Key e : keys) if (e.id == id) k = e;
            secret = k == null ? null : k.personalKey;
        }
        if (secret == null) {
            result(0, 0x81);
            return;
        }
        byte[] p = AESUtil.AES_ECB_Encrypt_Decrypt(Arrays.copyOfRange(n, 1, 17), secret, false);
        int cmd = p[1] & 0xff;
        if (k != null && !Arrays.equals(Arrays.copyOfRange(p, 5, 7), k.personalData)) {
            result(0, 0x81);
            return;
        }
        if (k != null && k.deleted) {
            result(cmd, cmd == 0x54 ? 0x8A : 0x81);
            return;
        }
        if (id == 0 && cmd != 0xA3 && cmd != 0x41) {
            result(cmd, 0x81);
            return;
        }
        byte[] psw = p[0] == 14 ? Arrays.copyOfRange(p, 7, 13) : new byte[6];
        boolean admin = Arrays.equals(psw, adminPassword.getBytes());
        switch (cmd) {
            case 0xA3:
                writeLong(id, secret, status());
                return;
            case 0xA1:
            case 0xA4:
            case 0xA5:
            case 0xA2:
                if (!admin) result(cmd, 0x88);
                else writeLong(id, secret, cmd == 0xA2 ? historyRecord() : keyList(cmd, k));
                return;
            default:
                break;
        }
        byte[] serverOtp = CommonUtil.fetchRandomBytes(6);
        byte[] otp = new byte[13];
        otp[0] = (byte) cmd;
        System.arraycopy(p, 2, otp, 1, 2);
        System.arraycopy(serverOtp, 0, otp, 3, 6);
        System.arraycopy(CommonUtil.putTime(), 0, otp, 9, 4);
        writeLong(id, secret, otp);
        byte[] frame = read();
        byte[] d = frame == null ? null : AESUtil.AES_CCM_Encrypt_Decrypt(frame, secret, false);
        if (d == null) return;
        if (d.length < 9 || !Arrays.equals(Arrays.copyOfRange(d, 1, 7), serverOtp)
                || !Arrays.equals(Arrays.copyOfRange(d, 7, 9), lockData.getBytes())) {
            result(cmd, 0x80);
            return;
        }
        int status = execute(cmd, k, p, psw, admin, d);
        if (status >= 0) result(cmd, status);
    }

    /** The lock's answer to one command after the OTP exchange; d is the phone's read [cmd][serverOTP 6][lockData 2][params]. */
    private int execute(int cmd, Key k, byte[] p, byte[] psw, boolean admin, byte[] d) {
        switch (cmd) {
            case 0x51:
            case 0x53:
                if (k.state != 0) return 0x85;
                record(k, p[4], cmd == 0x51 ? CommonUtil.byte2Long(Arrays.copyOfRange(d, 10, 14)) : now());
                return 0x11;
            case 0x54:
                if (k.state != 0) return 0x85;
                if (rssi < (k.calibratedRssi != 0 ? k.calibratedRssi : -65)) return 0x8D;
                record(k, p[4], now());
                return 0x11;
            case 0x55:
                if (k.state != 0) return 0x99;
                if (rssi < -90) return 0x90;
                k.calibratedRssi = rssi;
                return 0x8F;
            case 0x67:
                voice = d[9] == 1;
                return 0x00;
            case 0x74:
                if ((d[9] & 0xff) != k.id) return 0x80;
                k.personalKey = Arrays.copyOfRange(d, 10, 26);
                return 0x00;
            case 0x41:
                if (!pairingAllowed) return 0x82;
                if (Arrays.equals(psw, new byte[6]))
                    return adminPassword.equals(DEFAULT_PASSWORD) ? 0x95 : 0x12;
                return admin ? pair(d, PHONE_BASE) : 0x88;
            default:
                break;
        }
        if (!admin) return 0x88;
        Key target = d.length > 9 ? key(d[9] & 0xff) : null;
        switch (cmd) {
            case 0x32:
                return 0x22;
            case 0x61:
                adminPassword = new String(Arrays.copyOfRange(d, 9, 15));
                return 0x00;
            case 0x62:
                pairingAllowed = d[9] == 1;
                return 0x00;
            case 0x42:
                return pairingAllowed ? pair(d, PHONE_BASE) : 0x82;
            case 0x43:
                return pairingAllowed ? pair(d, KEYPAD_BASE) : 0x82;
            case 0x69:
                if (!pairingAllowed) return 0x82;
                waitingForCard = true;
                return 0x00;
            case 0x71:
                if (target == null) return 0x80;
                target.state = d[10];
                return 0x00;
            case 0x72:
                if (target == null) return 0x80;
                target.deleted = true;
                return 0x00;
            case 0x73:
                if (target == null) return 0x80;
                target.name = new String(d, 11, Math.min(d[10], 9));
                return 0x00;
            default:
                return -1;
        }
    }

    /** New fob / phone key [kId][type][personalData 2][personalKey 16] or keypad password [kId][0][pwd 8][expiry 4]. */
    private int pair(byte[] d, int base) {
        int id = d[9] & 0xff;
        if (id <= base || id > base + slots || key(id) != null) return 0x11;
        Key k = add(id, base == KEYPAD_BASE ? 5 : d[10]);
        if (base == KEYPAD_BASE) {
            k.password = Arrays.copyOfRange(d, 11, 19);
            k.expiry = Arrays.copyOfRange(d, 19, 23);
        } else {
            k.personalData = Arrays.copyOfRange(d, 11, 13);
            k.personalKey = Arrays.copyOfRange(d, 13, 29);
        }
        return 0x21;
    }

    private byte[] status() {
        byte[] s = new byte[20];
        s[0] = (byte) 0xA3;
        s[1] = (byte) (pairingAllowed ? 1 : 0);
        s[2] = (byte) battery;
        int count = 0;
        for (Key k : keys) if (!k.deleted) count++;
        s[3] = (byte) count;
        s[8] = (byte) freeSlot(PHONE_BASE);
        s[9] = (byte) firmware;
        s[10] = (byte) (firmware >> 8);
        s[11] = (byte) (voice ? 1 : 0);
        s[15] = (byte) freeSlot(KEYPAD_BASE);
        s[17] = (byte) freeSlot(NFC_BASE);
        s[18] = (byte) stm8Firmware;
        s[19] = (byte) (stm8Firmware >> 8);
        return s;
    }

    /** 0xA1 phone keys, 0xA4 fobs and NFC cards: 13-byte records; 0xA5 keypad passwords: 26-byte records. */
    private byte[] keyList(int cmd, Key own) {
        List<Key> list = new ArrayList<>();
        for (Key k : keys) {
            if (k.deleted) continue;
            if ((cmd == 0xA1 && (k.type == 2 || k.type == 3)) || (cmd == 0xA4 && (k.type == 1 || k.type == 7))
                    || (cmd == 0xA5 && k.type == 5)) list.add(k);
        }
        int size = cmd == 0xA5 ? 26 : 13;
        byte[] b = new byte[5 + size * list.size()];
        b[0] = (byte) cmd;
        b[1] = 1;
        b[2] = 1;
        b[3] = (byte) list.size();
        b[4] = (byte) (own == null ? 0 : own.state);
        for (int i = 0; i < list.size(); i++) {
            Key k = list.get(i);
            int o = 5 + i * size;
            b[o] = (byte) k.id;
            b[o + 1] = (byte) k.type;
            b[o + 2] = (byte) k.state;
            putName(b, o + 3, k.name);
            if (cmd == 0xA5) {
                System.arraycopy(k.password, 0, b, o + 14, 8);
                System.arraycopy(k.expiry, 0, b, o + 22, 4);
            }
        }
        return b;
    }

    /** 0xA2: [count] then 15-byte records [type][name 10][time 4], the last 15 unlocks. */
    private byte[] historyRecord() {
        List<Unlock> last = history.subList(Math.max(0, history.size() - 15), history.size());
        byte[] b = new byte[2 + 15 * last.size()];
        b[0] = (byte) 0xA2;
        b[1] = (byte) last.size();
        for (int i = 0; i < last.size(); i++) {
            Unlock u = last.get(i);
            int o = 2 + i * 15;
            b[o] = (byte) u.type;
            putName(b, o + 1, u.name);
            for (int j = 0; j < 4; j++) b[o + 11 + j] = (byte) (u.time >> (8 * j));
        }
        return b;
    }

    private void record(Key k, int type, long time) {
        Unlock u = new Unlock();
        u.keyId = k.id;
        u.type = type;
        u.name = k.name;
        u.time = time;
        history.add(u);
    }

    private static long now() {
        return CommonUtil.byte2Long(Arrays.copyOf(CommonUtil.putTime(), 4));
    }

    private static void putName(byte[] b, int offset, String name) {
        byte[] n = name.getBytes();
        int len = Math.min(n.length, 9);
        b[offset] = (byte) len;
        System.arraycopy(n, 0, b, offset + 1, len);
    }

    private Key add(int id, int type) {
        keys.removeIf(e -> e.id == id);
        Key k = new Key();
        k.id = id;
        k.type = type;
        keys.add(k);
        return k;
    }

    private int freeSlot(int base) {
        for (int id = base + 1; id <= base + slots; id++) if (key(id) == null) return id;
        return 0;
    }

    private boolean cardKnown(byte[] uid) {
        for (Key k : keys) if (!k.deleted && Arrays.equals(k.card, uid)) return true;
        return false;
    }

    /** Long write of an AES-CCM frame to DA18 in 18-byte prepared writes, then execute. */
    private void writeLong(int keyId, byte[] secret, byte[] body) {
        byte[] plain = new byte[23 + body.length];
        plain[0] = (byte) keyId;
        System.arraycopy(CommonUtil.fetchRandomBytes(13), 0, plain, 2, 13);
        System.arraycopy(body, 0, plain, 23, body.length);
        byte[] frame = AESUtil.AES_CCM_Encrypt_Decrypt(plain, secret, true);
        for (int off = 0; off < frame.length; off += 18) {
            gatt.notifyOnCharacteristicWriteRequest(device, ++requestId, da18, true, true, off,
                    Arrays.copyOfRange(frame, off, Math.min(frame.length, off + 18)));
        }
        callback.onExecuteWrite(device, ++requestId, true);
    }

    private byte[] read() {
        int before = gatt.getResponses().size();
        callback.onCharacteristicReadRequest(device, ++requestId, 0, da18);
        List<byte[]> responses = gatt.getResponses();
        return responses.size() > before ? responses.get(responses.size() - 1) : null;
    }

    private void result(int cmd, int status) {
        gatt.notifyOnCharacteristicWriteRequest(device, ++requestId, da19, false, true, 0,
                new byte[]{(byte) cmd, (byte) status});
    }

    private static UUID serviceUuid(String name) {
        byte[] b = new StringBuilder(name).reverse().toString().getBytes();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) s.append('-');
            s.append(String.format("%02x", b[i]));
        }
        return UUID.fromString(s.toString());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
