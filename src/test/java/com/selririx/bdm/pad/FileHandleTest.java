/*
 * Checks FileHandle's XOR helpers with key 587. Encryption must rewrite the file in place to
 * exactly what DigestUtil.Xorcode gives. Decryption must return the plain bytes, FileEncryt must
 * turn an encrypted stream back into the text, and an empty file must decrypt to zero bytes. A
 * missing path or a folder must be refused with FileNotFoundException.
 */
package com.selririx.bdm.pad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHandleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * If a read loop never ends, the timeout fails the test instead of letting it hang.
     */
    @Test(timeout = 10000)
    public void encryptsAFileInPlaceAndDecryptsItBack() throws Exception {
        String text = "<svg>乐谱 score page</svg>\n".repeat(120); // more than one 1024-byte buffer, characters split across them
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        File file = tmp.newFile("01.svg");
        Files.write(file.toPath(), plain);

        FileHandle.SingleFileEncryption(file.getPath(), 587);

        byte[] encrypted = Files.readAllBytes(file.toPath());
        // The clone keeps plain unchanged in case Xorcode works on its argument in place.
        assertArrayEquals(DigestUtil.Xorcode(plain.clone(), 587), encrypted);
        assertArrayEquals(plain, FileHandle.SingleFileDecrypt(file.getPath(), 587));
        try (FileInputStream in = new FileInputStream(file)) {
            // The toString of FileEncryt's result must equal the decrypted text.
            assertEquals(text, FileHandle.FileEncryt(in, 587).toString());
        }
        assertEquals(0, FileHandle.SingleFileDecrypt(tmp.newFile("empty.svg").getPath(), 587).length);
    }

    @Test
    public void refusesAMissingPathAndAFolder() throws Exception {
        String missing = new File(tmp.getRoot(), "missing.svg").getPath();
        String folder = tmp.newFolder().getPath();
        assertThrows(FileNotFoundException.class, () -> FileHandle.SingleFileEncryption(missing, 1));
        assertThrows(FileNotFoundException.class, () -> FileHandle.SingleFileEncryption(folder, 1));
        assertThrows(FileNotFoundException.class, () -> FileHandle.SingleFileDecrypt(missing, 1));
        assertThrows(FileNotFoundException.class, () -> FileHandle.SingleFileDecrypt(folder, 1));
    }
}
