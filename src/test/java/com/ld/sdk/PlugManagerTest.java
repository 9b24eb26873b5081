/*
 * Runs PlugManager under Robolectric against a PlugServer over a temp folder. The tests cover a
 * newer plugin that is downloaded and extracted but refused for its signature, an archive already
 * on disk, and a missing, malformed or not newer config. They also cover a config request that
 * never gets a reply, and unZip's handling of paths outside the target. Before each test the
 * plugin folder is wiped and the singleton reset, since both carry state between runs.
 */
package com.ld.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.ld.sdk.common.util.SpUtils;
import com.ld.sdk.stubs.PlugServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlugManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File base;
    private PlugServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The folder these tests expect PlugManager to use for its files.
        base = new File("/data/data/" + context.getPackageName() + "/ldsdk");
        delete(base);
        newPlugManager();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** PlugManager's one-shot message flags are never reset, so each run needs a new singleton. */
    private static void newPlugManager() throws Exception {
        Field instance = PlugManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children are deleted before their folder, as File.delete removes only empty folders.
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    /** Names ending in "/" become folders; each file holds its own name. */
    private static void writeZip(File zip, String... names) throws Exception {
        // Because each file holds its own name, read can tell which copy of ldsdk.apk ended up on
        // disk.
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
    public void newerPluginIsDownloadedAndExtractedButItsSignatureIsRefused() throws Exception {
        writeZip(new File(tmp.newFolder("2500"), "ldsdk_plug.zip"), "ldsdk.apk", "arm64-v8a/", "arm64-v8a/libld-sdk.so");
        PackageInfo info = new PackageInfo();
        // Robolectric's package manager returns this made-up signature for the extracted apk's
        // path, and the test expects checkPlug to refuse it.
        info.signatures = new Signature[]{new Signature("0102")};
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(base + "/ldsdk.apk", info);
        server = PlugExample.serve(tmp.getRoot());
        // A fresh download is extracted over an apk left by an earlier version.
        base.mkdirs();
        Files.write(new File(base, "ldsdk.apk").toPath(), "old".getBytes(StandardCharsets.UTF_8));

        assertEquals(Boolean.FALSE, PlugExample.checkPlug(context));
        // The archive is kept under its name plus the versionCode, 2500, rather than under its
        // plain name.
        assertTrue(new File(base, "ldsdk_plug.zip2500").isFile());
        assertFalse(new File(base, "ldsdk_plug.zip").exists());
        // The old content has been replaced by the archive's ldsdk.apk.
        assertEquals("ldsdk.apk", read(new File(base, "ldsdk.apk")));
        assertTrue(new File(base, "arm64-v8a/libld-sdk.so").isFile());
        // A refused plugin leaves the load flag false, no library path and no resources.
        assertFalse(SpUtils.getBooleanValue(context, "ld_plug_load"));
        assertEquals("", PlugManager.getInstance().getSoLibraryPath());
        assertNull(PlugManager.getInstance().getResources());
    }

    @Test
    public void archiveLeftByALateDownloadIsExtractedOverAnOlderApk() throws Exception {
        File zip = new File(tmp.newFolder("2500"), "ldsdk_plug.zip");
        writeZip(zip, "ldsdk.apk");
        server = PlugExample.serve(tmp.getRoot());
        base.mkdirs();
        File apk = new File(base, "ldsdk.apk");
        Files.write(apk.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // Sixty seconds back, so the archive copied next, which gets the current time, is the
        // newer file.
        apk.setLastModified(System.currentTimeMillis() - 60000);
        Files.copy(zip.toPath(), new File(base, "ldsdk_plug.zip2500").toPath());

        assertEquals(Boolean.FALSE, PlugExample.checkPlug(context));
        // The apk now holds the archive's content instead of "old".
        assertEquals("ldsdk.apk", read(apk));
    }

    @Test
    public void noConfigMalformedConfigOrNoNewerVersionGivesFalseWithoutDownload() throws Exception {
        server = PlugExample.serve(tmp.getRoot());
        // The temp root has no version folder yet, so the config request gets a 404.
        assertEquals(Boolean.FALSE, PlugExample.checkPlug(context));

        newPlugManager();
        writeZip(new File(tmp.newFolder("2490"), "ldsdk_plug.zip"), "ldsdk.apk");
        // A 200 reply that is not JSON, here the archive's bytes, comes before the 2.2 s timeout.
        System.setProperty(PlugExample.CONFIG_URL_PROPERTY, server.url("/2490/ldsdk_plug.zip"));
        assertEquals(Boolean.FALSE, PlugExample.checkPlug(context));

        newPlugManager();
        // Now the config names 2490. The test expects it not to count as newer, so nothing is
        // downloaded and the plugin folder is never made.
        System.setProperty(PlugExample.CONFIG_URL_PROPERTY, server.url("/sdk/plug_config"));
        assertEquals(Boolean.FALSE, PlugExample.checkPlug(context));
        assertFalse(base.exists());
    }

    @Test
    public void unansweredConfigRequestGivesFalseAfterTimeout() throws Exception {
        // Backlog 1 on loopback lets the connection be accepted, but nothing is ever written back.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(PlugExample.CONFIG_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort() + "/sdk/plug_config");
            Boolean[] result = PlugExample.start(context);
            // Once the request has arrived, the 2.2 s timeout is posted and the reply is pending.
            try (Socket request = silent.accept()) {
                // idleFor moves Robolectric's clock: 2199 ms is one short of the 2.2 s timeout,
                // and the next 1 ms reaches 2200, which delivers false.
                shadowOf(Looper.getMainLooper()).idleFor(2199, TimeUnit.MILLISECONDS);
                assertNull(result[0]);
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
                assertEquals(Boolean.FALSE, result[0]);
            }
        }
    }

    @Test
    public void unZipExtractsFilesAndFoldersButSkipsEntriesLeavingTheTarget() throws Exception {
        File zip = tmp.newFile("test.zip");
        // ../escaped.txt would land beside out in the temp root if joined to the target unchecked.
        writeZip(zip, "lib/", "lib/a.so", "../escaped.txt");
        File target = tmp.newFolder("out");

        PlugManager.unZip(zip.getPath(), target.getPath() + "/");
        assertTrue(new File(target, "lib").isDirectory());
        assertEquals("lib/a.so", read(new File(target, "lib/a.so")));
        // Only the entry leaving the target is skipped; the folder and the file inside it are
        // still written.
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
