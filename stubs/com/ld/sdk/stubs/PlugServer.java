/*
 * Binding port 0 lets the system pick a free port, and one handler takes every path. Folders whose
 * names are not all digits, or that lack the zip, are ignored when finding the newest version.
 */
package com.ld.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the plugin config and download server, on 127.0.0.1 at a free port. It serves one
 * folder: each subfolder named by a versionCode holds that version's ldsdk_plug.zip.
 * GET /sdk/plug_config answers the highest version's versionCode and downloadUrl, or 404 when the
 * folder holds none; GET of such a downloadUrl answers the file's bytes, or 404.
 */
public class PlugServer implements HttpHandler {
    private static final String ZIP_FILE_NAME = "ldsdk_plug.zip";

    private final File mRoot;
    private final HttpServer mServer;

    public PlugServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    private int newestVersion() {
        int newest = -1;
        File[] dirs = mRoot.listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (dir.getName().matches("\\d+") && new File(dir, ZIP_FILE_NAME).isFile()) {
                newest = Math.max(newest, Integer.parseInt(dir.getName()));
            }
        }
        return newest;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(mRoot, path);
        byte[] body = null;
        if (path.equals("/sdk/plug_config")) {
            int newest = newestVersion();
            if (newest >= 0) {
                String downloadUrl = url("/" + newest + "/" + ZIP_FILE_NAME);
                body = ("{\"versionCode\":" + newest + ",\"downloadUrl\":\"" + downloadUrl + "\"}").getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.matches("/\\d+/" + ZIP_FILE_NAME) && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
