/*
 * Checks AESUtil's three encrypt and decrypt pairs: built-in key rules, caller-given rules, and a
 * 16-byte key with an IV. It tests round trips, a fixed ciphertext, rejection of text that was
 * never encrypted, and the two lines main prints.
 */
package com.selririx.bdm.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies Android framework classes on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AESUtilTest {

    // Long enough that the Base64 text wraps onto several lines.
    private static final String TEXT = "乐队 band pad 1234567890 ".repeat(8);

    @Test
    public void roundTripsWithKeyRulesAndWithKeyAndIv() throws Exception {
        String builtIn = AESUtil.aesEncode(TEXT);
        // The wrapped line breaks must not stop decoding.
        assertTrue(builtIn.contains("\n"));
        assertEquals(TEXT, AESUtil.aesDecode(builtIn));
        // made on a JDK, whose SHA1PRNG seeded with the rules gave the key
        assertEquals("乐队", AESUtil.aesDecode("FxuC0wIECwKiokGz1lsD3Q=="));
        String given = AESUtil.aesEncode(TEXT, "band rules");
        // A different key rule gives a different ciphertext for the same text.
        assertNotEquals(builtIn, given);
        assertEquals(TEXT, AESUtil.aesDecode(given, "band rules"));
        String cbc = AESUtil.aesEncodeIV(TEXT, "1234567890123456", "abcdefghijklmnop");
        assertEquals(TEXT, AESUtil.aesDecodeIV(cbc, "1234567890123456", "abcdefghijklmnop"));
    }

    @Test
    public void decodingTextThatWasNeverEncryptedThrows() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> AESUtil.aesDecode("123456"));
        // The failure message starts with the input that was rejected.
        assertTrue(e.getMessage().startsWith("123456"));
        assertThrows(RuntimeException.class, () -> AESUtil.aesDecode("123456", "band rules"));
    }

    @Test
    public void mainPrintsCipherTextAndPlainText() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            AESUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R+ splits on any line breaks. The first line is the ciphertext of "123456" under key
        // and IV "1234567890123456", and the second line is its decryption.
        String[] lines = printed.toString("UTF-8").trim().split("\\R+");
        assertEquals(2, lines.length);
        assertEquals("123456", lines[1]);
        assertEquals("123456", AESUtil.aesDecodeIV(lines[0], "1234567890123456", "1234567890123456"));
    }
}
