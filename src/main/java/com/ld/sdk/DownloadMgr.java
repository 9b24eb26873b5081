/*
 * Keeps one OkHttpClient in a lazily made singleton. Each onDownload call starts its own thread,
 * which requests the URL and streams the body into a file in 8 KB chunks. It calls the listener's
 * progress after every chunk, then complete or error. All listener calls happen on that worker
 * thread.
 */
package com.ld.sdk;

import android.content.Context;

import com.ld.sdk.account.api.UpdateDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file with OkHttp on a thread of its own and reports to an UpdateDownloadListener.
 */
public class DownloadMgr {
    private static DownloadMgr instance;

    /**
     * Shared by every download, so all of them use one connection pool.
     */
    private final OkHttpClient mClient = new OkHttpClient();

    private DownloadMgr() {
    }

    /**
     * synchronized so that two threads asking for the first time at once still get one instance.
     */
    public synchronized static DownloadMgr getInstance() {
        if (instance == null) {
            instance = new DownloadMgr();
        }
        return instance;
    }

    /**
     * Writes fileUrl into dirPath, made if missing, under the URL's file name. A reply that is not
     * 2xx, or any failure, gives error().
     */
    public void onDownload(Context context, final String fileUrl, final String dirPath, final UpdateDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUrl url = HttpUrl.get(fileUrl);
                    List<String> segments = url.pathSegments();
                    File dir = new File(dirPath);
                    dir.mkdirs();
                    // The file takes the URL's last path segment, so /2500/ldsdk_plug.zip becomes
                    // dirPath/ldsdk_plug.zip, and an existing file of that name is overwritten.
                    File file = new File(dir, segments.get(segments.size() - 1));
                    try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
                        // The file is opened only after this check, so a 404 leaves nothing on
                        // disk and never reaches complete.
                        if (!response.isSuccessful()) {
                            listener.error();
                            return;
                        }
                        ResponseBody body = response.body();
                        long total = body.contentLength();
                        long current = 0;
                        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                                current += count;
                                // current * 100 is computed in long before dividing, so large
                                // files don't overflow; 50000 of 100000 bytes gives 50.
                                listener.progress(total > 0 ? (int) (current * 100 / total) : 0, current, total);
                            }
                        }
                    }
                    listener.complete(file.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Every failure ends here: a malformed URL, a folder that could not be made, a
                    // broken stream, or an exception thrown by the listener itself. A file cut off
                    // mid-stream stays on disk.
                    listener.error();
                }
            }
        }).start();
    }
}
