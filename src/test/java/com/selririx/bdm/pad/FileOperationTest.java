/*
 * Checks that FileOperation.FileMerge packs a song folder into one XOR-encrypted resource plus an
 * AES-encrypted JSON index, and that FileSplit restores each listed file byte for byte. It also
 * checks the refusals: a missing or empty folder, a missing index, which reads as "-1", and an
 * entry name that climbs out of the output folder.
 */
package com.selririx.bdm.pad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOperationTest {

    private static final File STEMS = new File("src/test/resources/stems");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File songFolder() throws Exception {
        File song = tmp.newFolder("song");
        for (String name : new String[] {"song_DRUMS.mp3", "song_BASS.mp3"}) {
            Files.copy(new File(STEMS, name).toPath(), new File(song, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The index must not list this file; only the two mp3s are counted.
        Files.write(new File(song, "song.mid").toPath(), new byte[] {1, 2, 3});
        return song;
    }

    @Test
    public void mergesASongAndSplitsItBackByteForByte() throws Exception {
        File song = songFolder();
        File work = new File(tmp.getRoot(), "work");

        MusicMergePath merged = FileOperation.FileMerge(song.getPath(), work.getPath());

        byte[] resource = Files.readAllBytes(new File(merged.getResourcePath()).toPath());
        JSONObject index = JSON.parseObject(FileOperation.decryptTxtFileWithFileName(merged.getJsonTextPath()));
        assertEquals("song", index.getString("name"));
        // The index's md5 is the lowercase, 32-digit hex MD5 of the merged resource bytes.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(resource))), index.getString("md5"));
        // The key is used as a single byte: each stored byte XOR x gives back the original.
        byte x = (byte) index.getIntValue("x");
        JSONArray files = index.getJSONArray("files");
        assertEquals(2, files.size());
        for (int i = 0; i < files.size(); i++) {
            JSONObject file = files.getJSONObject(i);
            String name = file.getString("name");
            assertEquals(".mp3", file.getString("format"));
            // The part between the five-character prefix and the extension: song_DRUMS.mp3 gives
            // DRUMS.
            assertEquals(name.substring(5, name.length() - 4), file.getString("instrumentsname"));
            byte[] original = Files.readAllBytes(new File(song, name).toPath());
            assertEquals(original.length, file.getLongValue("size"));
            // In the index the start offset is stored under the key strat.
            int start = file.getIntValue("strat");
            byte[] stored = Arrays.copyOfRange(resource, start, start + original.length);
            for (int k = 0; k < stored.length; k++) {
                stored[k] ^= x;
            }
            assertArrayEquals(original, stored);
        }
        // The two sizes add up to the resource length, so the files lie back to back with nothing
        // between them.
        assertEquals(resource.length, files.getJSONObject(0).getIntValue("size") + files.getJSONObject(1).getIntValue("size"));

        File out = new File(tmp.getRoot(), "out");
        // FileSplit returns JSON whose info array lists each restored file with its
        // instrumentsname.
        JSONArray info = JSON.parseObject(FileOperation.FileSplit(merged.getResourcePath(), merged.getJsonTextPath(), out.getPath())).getJSONArray("info");

        assertEquals(2, info.size());
        for (int i = 0; i < info.size(); i++) {
            String name = info.getJSONObject(i).getString("name");
            assertEquals(files.getJSONObject(i).getString("instrumentsname"), info.getJSONObject(i).getString("instrumentsname"));
            assertArrayEquals(Files.readAllBytes(new File(song, name).toPath()), Files.readAllBytes(new File(out, name).toPath()));
        }
        // Only the restored stems are written to the output folder.
        assertEquals(2, out.list().length);

        Files.write(new File(song, "cover").toPath(), new byte[] {4}); // neither instrument nor extension
        merged = FileOperation.FileMerge(song.getPath(), work.getPath());
        // A file with no extension and no instrument part is still listed, so the count goes to 3.
        assertEquals(3, JSON.parseObject(FileOperation.decryptTxtFileWithFileName(merged.getJsonTextPath())).getJSONArray("files").size());
    }

    @Test
    public void refusesMissingOrEmptyFoldersAndUnsafeEntryNames() throws Exception {
        String work = new File(tmp.getRoot(), "work").getPath();
        assertThrows(FileNotFoundException.class, () -> FileOperation.FileMerge(new File(tmp.getRoot(), "missing").getPath(), work));
        assertThrows(FileNotFoundException.class, () -> FileOperation.FileMerge(tmp.newFolder("empty").getPath(), work));
        assertEquals("-1", FileOperation.decryptTxtFileWithFileName(new File(work, "missing.json").getPath()));

        MusicMergePath merged = FileOperation.FileMerge(songFolder().getPath(), work);
        JSONObject index = JSON.parseObject(FileOperation.decryptTxtFileWithFileName(merged.getJsonTextPath()));
        // Renames the first entry so that it points into the parent of the output folder.
        index.getJSONArray("files").getJSONObject(0).put("name", "../x");
        File unsafe = new File(work, "unsafe.json");
        // The edited index is re-encrypted with the same key and IV, so that FileSplit can read
        // it.
        Files.write(unsafe.toPath(), AESUtil.aesEncodeIV(index.toJSONString(), "YOUR_AES_KEY_16B", "YOUR_AES_IV_16BY").getBytes());
        File out = new File(tmp.getRoot(), "out");

        assertThrows(IllegalArgumentException.class, () -> FileOperation.FileSplit(merged.getResourcePath(), unsafe.getPath(), out.getPath()));
        // The bad name must be refused before anything is written outside out.
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }
}
