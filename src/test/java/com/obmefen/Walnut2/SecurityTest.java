/*
 * Checks AESUtil's CCM sealing and both DES layers in round trips, and that one flipped bit makes
 * CCM opening return null.
 */
package com.obmefen.Walnut2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.obmefen.Walnut2.security.DES;
import com.obmefen.Walnut2.utils.AESUtil;
import com.obmefen.Walnut2.utils.DESUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void ccmFrameOpensAgainAndIsRefusedAfterOneChangedByte() {
        byte[] message = {0x51, 0x12, 0x34, 1, 2, 3, 4, 5, 6};
        // A 23-byte header followed by the message: byte 0 is 3, bytes 2 to 14 hold the values 2
        // to 14, and the rest of the header stays zero.
        byte[] frame = new byte[23 + message.length];
        frame[0] = 3;
        for (int i = 2; i < 15; i++) {
            frame[i] = (byte) i;
        }
        System.arraycopy(message, 0, frame, 23, message.length);

        byte[] sealed = AESUtil.AES_CCM_Encrypt_Decrypt(frame, KEY, true);
        // Opening gives back only the message, not the header, so it is compared with message.
        assertArrayEquals(message, AESUtil.AES_CCM_Encrypt_Decrypt(sealed, KEY, false));

        byte[] changed = Arrays.copyOf(sealed, sealed.length);
        // Flipping the last bit of the sealed frame is enough for opening to return null.
        changed[changed.length - 1] ^= 1;
        assertNull(AESUtil.AES_CCM_Encrypt_Decrypt(changed, KEY, false));
    }

    @Test
    public void desRoundTrips() {
        byte[] key8 = "k3y8byte".getBytes();
        byte[] body = "\"keyType\":\"0\",\"peripheralName\":\"ABCDEFGHIJKLMNOP\"".getBytes();
        assertArrayEquals(body, DESUtil.DES_Encrypt_Decrypt(DESUtil.DES_Encrypt_Decrypt(body, key8, true), key8, false));

        byte[] stored = DES.encryptdatabase(body, key8);
        // The stored form is Base64 ASCII, so a round trip through String leaves its bytes
        // unchanged.
        assertArrayEquals(stored, new String(stored).getBytes());
        assertArrayEquals(body, DES.decryptdatabase(new String(stored).getBytes(), key8));
    }
}
