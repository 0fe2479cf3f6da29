package com.obmefen.Walnut2.bluetoothle;

import static com.obmefen.Walnut2.TestSupport.lastBroadcast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.obmefen.Walnut2.TestSupport;
import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.stubs.LockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Bluetooth layer's exchanges with the lock stand-in: unlock, key state, admin password, pairing, the new handlers. */
@RunWith(RobolectricTestRunner.class)
public class LockExchangeTest {
    private static final byte[] ADMIN = LockStandIn.DEFAULT_PASSWORD.getBytes();
    private Activity activity;
    private LockStandIn lock;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        // A bare Activity is the context for the handlers and their broadcasts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.enableBluetooth(activity);
        lock = new LockStandIn();
    }

    @After
    public void tearDown() {
        TestSupport.resetStatics();
    }

    /** What a screen does: handler, advertise, then the lock comes near and answers; the screen drops the link after. */
    private void exchange(BLEPeripheralManagerInterface handler, LocalKeyModel key, int oType, int prompt) {
        // Handler and oType go onto the shared manager before mStartAdvertising, as a screen sets
        // them. The tests pair oType and prompt per job: unlock uses 2 and 0, the admin password 0
        // and 3, pairing 3 and 1, and battery 0 and 10.
        BLEPeripheralManager manager = BLEPeripheralManager.getInstance();
        manager.sethInterface(handler);
        manager.setoType(oType);
        manager.mStartAdvertising(activity, key, prompt);
        assertTrue(lock.answer());
    }

    /**
     * Reads one byte extra from the latest broadcast with this action. A missing broadcast fails
     * with the action as the message. A missing extra reads as 0, so a 0 result does not by itself
     * prove the extra was sent.
     */
    private static byte error(String action, String extra) {
        Intent intent = lastBroadcast(action);
        assertNotNull(action, intent);
        return intent.getByteExtra(extra, (byte) 0);
    }

    @Test
    public void validKeyOpensTheLockAndIsRecorded() {
        lock.battery = 64;
        LocalKeyDAO.save(lock.issuePhoneKey("Anna"));
        LocalKeyModel key = LocalKeyDAO.getAll().get(0);

        exchange(new HandleUnlock(key, activity), key, 2, 0);

        assertNotNull(lastBroadcast("com.geil.btslock.broadcast.unlock.ok"));
        assertEquals(1, lock.history.size());
        assertEquals(key.getKeyId(), lock.history.get(0).keyId);
        assertEquals(64, LocalKeyDAO.getAll().get(0).getBattery());
    }

    @Test
    public void disabledAndDeletedKeysNoLongerOpen() {
        LocalKeyModel admin = lock.issuePhoneKey("Admin");
        LocalKeyModel guest = lock.issuePhoneKey("Guest");
        BLEPeripheralManager manager = BLEPeripheralManager.getInstance();

        // The admin sets the guest key's state to 1. The guest's unlock is then refused with
        // uError 0x85; after the admin deletes the key, it is refused with 0x81. The history stays
        // empty because neither attempt opened the lock.
        exchange(new HandleSetState(admin, activity, ADMIN, guest.getKeyId(), 1), admin, 0, 8);
        assertNotNull(lastBroadcast("com.geil.btslock.broadcast.keymanager.state"));
        // Drops the link the previous exchange left, as a screen does, before the singleton
        // advertises again.
        manager.disconnectDevice();
        exchange(new HandleUnlock(guest, activity), guest, 2, 0);
        assertEquals((byte) 0x85, error("com.geil.btslock.broadcast.unlock.ok1", "uError"));
        manager.disconnectDevice();

        exchange(new HandleDeleteKey(admin, activity, ADMIN, guest.getKeyId()), admin, 0, 6);
        manager.disconnectDevice();
        exchange(new HandleUnlock(guest, activity), guest, 2, 0);
        assertEquals((byte) 0x81, error("com.geil.btslock.broadcast.unlock.ok1", "uError"));
        assertTrue(lock.history.isEmpty());
    }

    @Test
    public void wrongAdminPasswordIsRefused() {
        LocalKeyModel key = lock.issuePhoneKey("Admin");

        // "654321" is not DEFAULT_PASSWORD, so the gate's broadcast carries mError 0x88.
        exchange(new HandleManagerPsw(key, activity, "654321".getBytes()), key, 0, 3);

        assertEquals((byte) 0x88, error("com.geil.btslock.broadcast.managerpassword", "mError"));
    }

    /** A key made from the lock's QR code, as GeilPairKey makes it. */
    private LocalKeyModel fromQrCode() {
        LocalKeyModel key = new LocalKeyModel();
        key.setKeyId(0);
        key.setKeytype(2);
        key.setLockData(lock.lockData);
        key.setPeripheralName(lock.peripheralName);
        key.setPersonalKey(lock.pairKey.getBytes());
        key.setCodeVer(new byte[]{0, 0});
        return key;
    }

    @Test
    public void newLockPairsWithTheDefaultPasswordAndTheStoredKeyOpens() {
        LocalKeyModel key = fromQrCode();
        // With no admin password, pairing fails with pError -107. The same key with ADMIN then
        // pairs, and exactly one key is stored.
        exchange(new HandlePreparationeKey(key, activity, null), key, 3, 1);
        assertEquals(-107, error("com.geil.btslock.broadcast.parikey.error", "pError"));

        exchange(new HandlePreparationeKey(key, activity, ADMIN), key, 3, 1);

        assertNotNull(lastBroadcast("com.geil.btslock.broadcast.parikey.ok"));
        List<LocalKeyModel> stored = LocalKeyDAO.getAll();
        assertEquals(1, stored.size());
        assertArrayEquals(lock.address.getBytes(), stored.get(0).getDeviceAddress());
        // Drops the pairing link so that the stored key can advertise anew for the unlock.
        BLEPeripheralManager.getInstance().disconnectDevice();
        exchange(new HandleUnlock(stored.get(0), activity), stored.get(0), 2, 0);
        assertNotNull(lastBroadcast("com.geil.btslock.broadcast.unlock.ok"));
    }

    @Test
    public void pairingIsRefusedWithoutAdminPasswordOrFreeSlot() {
        // With a non-default admin password, pairing with none gets pError 18 and pairing with the
        // default gets -120.
        lock.adminPassword = "246810";
        LocalKeyModel key = fromQrCode();
        exchange(new HandlePreparationeKey(key, activity, null), key, 3, 1);
        assertEquals(18, error("com.geil.btslock.broadcast.parikey.error", "pError"));
        exchange(new HandlePreparationeKey(key, activity, ADMIN), key, 3, 1);
        assertEquals(-120, error("com.geil.btslock.broadcast.parikey.error", "pError"));

        // With its one slot taken by "Only", even the right password gets pError 17, and nothing
        // is stored locally.
        lock.slots = 1;
        lock.issuePhoneKey("Only");
        exchange(new HandlePreparationeKey(key, activity, "246810".getBytes()), key, 3, 1);
        assertEquals(17, error("com.geil.btslock.broadcast.parikey.error", "pError"));
        assertTrue(LocalKeyDAO.getAll().isEmpty());
    }

    @Test
    public void checkBatteryReadsTheLevelUnlessTheKeyIsDeleted() {
        lock.battery = 47;
        LocalKeyModel key = lock.issuePhoneKey("Anna");
        exchange(new HandleCheckBattery(key, activity, null), key, 0, 10);
        Intent ok = lastBroadcast("com.geil.btslock.broadcast.checkbattery");
        // The default -1 keeps an absent mError from passing as 0.
        assertEquals(0, ok.getByteExtra("mError", (byte) -1));
        assertEquals(47, ok.getByteExtra("battery", (byte) 0));

        BLEPeripheralManager.getInstance().disconnectDevice();
        lock.key(key.getKeyId()).deleted = true;
        exchange(new HandleCheckBattery(key, activity, null), key, 0, 10);
        Intent refused = lastBroadcast("com.geil.btslock.broadcast.checkbattery");
        assertEquals((byte) 0x81, refused.getByteExtra("mError", (byte) 0));
        assertFalse(refused.hasExtra("battery"));
    }

    @Test
    public void changedAdminPasswordIsTheOneTheLockChecks() {
        LocalKeyModel key = lock.issuePhoneKey("Admin");
        exchange(new HandleChangePsw(key, activity, "123456", "654321"), key, 0, 12);
        assertEquals(0, error("com.geil.btslock.broadcast.updtaepsw", "mError"));
        assertEquals("654321", lock.adminPassword);

        BLEPeripheralManager.getInstance().disconnectDevice();
        exchange(new HandleChangePsw(key, activity, "123456", "111111"), key, 0, 12);
        assertEquals(-120, error("com.geil.btslock.broadcast.updtaepsw", "mError"));
        assertEquals("654321", lock.adminPassword);
    }

    @Test
    public void calibrationIsStoredWithTheKeyOrFailsOnAWeakSignal() {
        LocalKeyDAO.save(lock.issuePhoneKey("Anna"));
        LocalKeyModel key = LocalKeyDAO.getAll().get(0);
        exchange(new HandleCalibration(key, activity), key, 0, 11);
        assertEquals(-113, error("com.geil.btslock.broadcast.rssi", "rssi"));
        // Read back through LocalKeyDAO, so the check covers what the handler saved rather than
        // the object in memory.
        assertEquals(1, LocalKeyDAO.getAll().get(0).getAutoUnlockDistance());

        BLEPeripheralManager.getInstance().disconnectDevice();
        lock.rssi = -95;
        exchange(new HandleCalibration(key, activity), key, 0, 11);
        assertEquals(-112, error("com.geil.btslock.broadcast.rssi", "rssi"));
    }
}
