/*
 * Checks that FileStreamHandler.SVGFileRead returns each page of a zip of XOR-encrypted SVGs,
 * decrypted, with its order taken from the entry name. The zip must be closed afterwards whether
 * the read succeeds or fails. A folder or a missing path throws FileNotFoundException, and an
 * entry name with no number throws NumberFormatException. openHandles checks that the zip is
 * closed by counting this process's open descriptors that point at it.
 */
package com.selririx.bdm.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStreamHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheDecryptedPagesOfAZip() throws Exception {
        // 60 repeats of a 27-byte element make a 1,620-byte page.
        String page1 = "<svg><path d=\"M0 0\"/></svg>".repeat(60);
        String page2 = "<svg>page two</svg>";
        File zip = tmp.newFile("score.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("01.svg"));
            out.write(DigestUtil.Xorcode(page1.getBytes(StandardCharsets.UTF_8), 587));
            out.putNextEntry(new ZipEntry("02.svg"));
            out.write(DigestUtil.Xorcode(page2.getBytes(StandardCharsets.UTF_8), 587));
        }

        List<SvgFile> pages = new FileStreamHandler().SVGFileRead(zip.getPath(), 587);

        assertEquals(2, pages.size());
        assertEquals(1, pages.get(0).getOrder());
        assertEquals(page1, pages.get(0).getText());
        assertEquals(2, pages.get(1).getOrder());
        assertEquals(page2, pages.get(1).getText());
        // No handle left open on the zip means SVGFileRead closed it.
        assertEquals(0, openHandles(zip));
    }

    /** How many of this process's file handles are open on the file (Linux). */
    private static long openHandles(File file) throws IOException {
        // Resolving links, such as a symlinked temp folder, makes the path match what the
        // descriptor links point at.
        Path path = file.toPath().toRealPath();
        // Each entry in /proc/self/fd is a symbolic link to the file that an open descriptor
        // refers to.
        try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
            return handles.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException closed) {
                    // A descriptor can close between the listing and the link read; it then counts
                    // as not open.
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void refusesAFolderAndAMissingFile() throws Exception {
        FileStreamHandler handler = new FileStreamHandler();
        String folder = tmp.newFolder().getPath();
        assertThrows(FileNotFoundException.class, () -> handler.SVGFileRead(folder, 587));
        assertThrows(FileNotFoundException.class, () -> handler.SVGFileRead(folder + "/missing.zip", 587));

        File zip = tmp.newFile("cover.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry name with no page number.
            out.putNextEntry(new ZipEntry("cover.svg"));
        }
        assertThrows(NumberFormatException.class, () -> handler.SVGFileRead(zip.getPath(), 587));
        // The zip must be closed after the failure too.
        assertEquals(0, openHandles(zip));
    }
}
