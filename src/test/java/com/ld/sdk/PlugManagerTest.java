package com.ld.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlugManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Names ending in "/" become folders; each file holds its own name. */
    private static void writeZip(File zip, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unZipExtractsFilesAndFoldersButSkipsEntriesLeavingTheTarget() throws Exception {
        File zip = tmp.newFile("test.zip");
        writeZip(zip, "lib/", "lib/a.so", "../escaped.txt");
        File target = tmp.newFolder("out");

        PlugManager.unZip(zip.getPath(), target.getPath() + "/");
        assertTrue(new File(target, "lib").isDirectory());
        assertEquals("lib/a.so", read(new File(target, "lib/a.so")));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
