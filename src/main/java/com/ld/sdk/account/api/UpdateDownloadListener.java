/*
 * Any number of progress calls come first, then an end call, error or complete.
 */
package com.ld.sdk.account.api;

/**
 * Reports a DownloadMgr download; called on the download's own thread.
 */
public interface UpdateDownloadListener {

    /**
     * @param progress percent written, 0 while the total is unknown
     * @param current  bytes written so far
     * @param total    bytes announced by the server, -1 when unknown
     */
    void progress(int progress, long current, long total);

    /**
     * The download gave no complete file; a partly written one may be left behind.
     */
    void error();

    /**
     * @param path the written file
     */
    void complete(String path);
}
