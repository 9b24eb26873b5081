/*
 * Runs DownloadMgr against PlugServer. A 100000-byte random file is fetched into a folder that
 * does not exist yet and compared byte for byte; then a version the server lacks must end in
 * error. The Listener keeps the last progress values and frees a latch on either end call, and
 * download() waits on that latch.
 */
package com.ld.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ld.sdk.account.api.UpdateDownloadListener;
import com.ld.sdk.stubs.PlugServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadMgrTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fields are written on the download thread; countDown happening before await returns makes
     * them visible to the test thread.
     */
    private static class Listener implements UpdateDownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        long current;
        long total;
        String path;
        boolean failed;

        @Override
        public void progress(int progress, long current, long total) {
            this.current = current;
            this.total = total;
        }

        @Override
        public void error() {
            failed = true;
            done.countDown();
        }

        @Override
        public void complete(String path) {
            this.path = path;
            done.countDown();
        }
    }

    private Listener download(String url, String dir) throws InterruptedException {
        Listener listener = new Listener();
        DownloadMgr.getInstance().onDownload(null, url, dir, listener);
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        return listener;
    }

    @Test
    public void downloadArrivesWholeAndMissingFileGivesError() throws Exception {
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        File version = tmp.newFolder("served", "2500");
        Files.write(new File(version, "ldsdk_plug.zip").toPath(), data);
        // Not created beforehand, so the download's mkdirs is exercised.
        String dir = new File(tmp.getRoot(), "new/dir").getPath();
        PlugServer server = new PlugServer(version.getParentFile());
        try {
            Listener ok = download(server.url("/2500/ldsdk_plug.zip"), dir);
            assertEquals(new File(dir, "ldsdk_plug.zip").getPath(), ok.path);
            assertArrayEquals(data, Files.readAllBytes(new File(ok.path).toPath()));
            assertEquals(data.length, ok.current);
            // PlugServer sends a fixed length, so contentLength, and with it total, is known.
            assertEquals(data.length, ok.total);

            // There is no 2501 folder, so the server answers 404.
            assertTrue(download(server.url("/2501/ldsdk_plug.zip"), dir).failed);
        } finally {
            server.stop();
        }
    }
}
