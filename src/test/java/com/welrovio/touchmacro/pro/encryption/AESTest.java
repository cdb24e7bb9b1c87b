/*
 * Checks that AES.decrypt with the same secret returns the text that AES.encrypt sealed, and that
 * a different secret makes decryption throw BadPaddingException.
 */
package com.welrovio.touchmacro.pro.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.BadPaddingException;

@RunWith(RobolectricTestRunner.class)
public class AESTest {
    @Test
    public void decryptsWhatItEncryptsAndRefusesAWrongSecret() throws Exception {
        String sealed = AES.encrypt("licence header", "secret");
        assertEquals("licence header", AES.decrypt(sealed, "secret"));
        assertThrows(BadPaddingException.class, () -> AES.decrypt(sealed, "secret2"));
    }
}
