package com.selririx.bdm.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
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
    }

    @Test
    public void refusesAFolderAndAMissingFile() throws Exception {
        FileStreamHandler handler = new FileStreamHandler();
        String folder = tmp.newFolder().getPath();
        assertThrows(FileNotFoundException.class, () -> handler.SVGFileRead(folder, 587));
        assertThrows(FileNotFoundException.class, () -> handler.SVGFileRead(folder + "/missing.zip", 587));
    }
}
