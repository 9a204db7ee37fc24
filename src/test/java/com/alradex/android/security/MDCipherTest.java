/*
 * Checks MDCipher's MD5 and SHA-256 hex digests of "abc", and that an empty string gives null.
 */
package com.alradex.android.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDCipherTest {
    @Test
    public void hashesKeepLeadingZerosAndEmptyInputGivesNull() throws Exception {
        // Both digests contain the byte 0x01, written as 01, so each byte must be formatted as two
        // hex digits to reach 32 and 64 characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MDCipher.doMd5Hash("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", MDCipher.doShaHash("abc"));
        assertNull(MDCipher.doMd5Hash(""));
    }
}
