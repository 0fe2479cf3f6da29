/*
 * Round-trips a LocalKeyModel through LocalKeyDAO under Robolectric: save, reload through getAll
 * and findById, update in place, filter by the auto-unlock flag and delete. The byte fields use
 * values with the high bit set, a zero byte and the invalid UTF-8 pair 0xC3 0x28, so lossy text or
 * sign handling in storage would show up as a mismatch.
 */
package com.obmefen.Walnut2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obmefen.Walnut2.model.LocalKeyDAO;
import com.obmefen.Walnut2.model.LocalKeyModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalKeyDAOTest {

    private static LocalKeyModel key(String name, byte[] personalKey) {
        LocalKeyModel key = new LocalKeyModel();
        key.setKeyId(2);
        key.setKeytype(1);
        key.setPeripheralName(name);
        key.setPersonalKey(personalKey);
        key.setPersonalData(new byte[]{(byte) 0xC3, 0x28});
        key.setDeviceAddress(new byte[]{0x11, (byte) 0xA0, (byte) 0xFF, 0, 0x7F, (byte) 0x80});
        key.setCodeVer(new byte[]{1, 2});
        key.setIsAutoUnlock(1);
        return key;
    }

    @Test
    public void savesReloadsUpdatesFindsAndDeletes() {
        byte[] personalKey = new byte[16];
        for (int i = 0; i < 16; i++) {
            // 0x80 + 7*i runs from 0x80 to 0xE9 (i = 15 gives 128 + 105 = 233), so every byte is
            // negative as a Java byte.
            personalKey[i] = (byte) (0x80 + i * 7);
        }
        LocalKeyDAO.save(key("LOCKNAME00000001", personalKey));
        List<LocalKeyModel> all = LocalKeyDAO.getAll();
        assertEquals(1, all.size());
        LocalKeyModel stored = all.get(0);
        assertArrayEquals(personalKey, stored.getPersonalKey());
        assertArrayEquals(new byte[]{(byte) 0xC3, 0x28}, stored.getPersonalData());
        assertArrayEquals(new byte[]{0x11, (byte) 0xA0, (byte) 0xFF, 0, 0x7F, (byte) 0x80}, stored.getDeviceAddress());
        assertEquals(1, stored.getKeytype());
        assertArrayEquals(personalKey, LocalKeyDAO.findById(stored.getId()).getPersonalKey());

        stored.setKeyName("front door");
        // The reloaded model carries its id, and the test expects saving it to update that row:
        // the count stays 1.
        LocalKeyDAO.save(stored);
        assertEquals(1, LocalKeyDAO.getAll().size());
        assertEquals("front door", LocalKeyDAO.getAll().get(0).getKeyName());

        assertEquals(1, LocalKeyDAO.findByIsAutoUnlock(1).size());
        // The test expects null, not an empty list, when no key matches the flag.
        assertNull(LocalKeyDAO.findByIsAutoUnlock(0));

        LocalKeyDAO.DeleteById(stored.getId());
        assertEquals(0, LocalKeyDAO.getAll().size());
    }
}
