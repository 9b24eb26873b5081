/*
 * Gives tests and a manual run one way to drive PlugManager.checkPlug. serve starts a PlugServer
 * over a folder and sets the config URL property to its /sdk/plug_config. start registers a
 * callback that writes into a one-element array. checkPlug keeps running the Robolectric main
 * looper so that a result posted there is delivered.
 */
package com.ld.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ld.sdk.account.api.PlugCallback;
import com.ld.sdk.stubs.PlugServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/**
 * The host app's part, under Robolectric (the Android host here): serves the folder named by
 * -Dplug.dir with the stand-in server, points the config setting at it, calls checkPlug and prints
 * the result. Run it with: mvn -q test -Dtest=PlugExample -Dplug.dir=/some/folder
 */
@RunWith(RobolectricTestRunner.class)
public class PlugExample {
    static final String CONFIG_URL_PROPERTY = "ldsdk.plugConfigUrl";

    @Test
    public void run() throws Exception {
        // Without -Dplug.dir the property is null, and new File throws NullPointerException.
        PlugServer server = serve(new File(System.getProperty("plug.dir")));
        try {
            System.out.println("checkPlug result: " + checkPlug(RuntimeEnvironment.getApplication()));
        } finally {
            server.stop();
        }
    }

    static PlugServer serve(File folder) throws IOException {
        PlugServer server = new PlugServer(folder);
        // A JVM-wide setting that outlives the server; a later serve or setProperty replaces it.
        System.setProperty(CONFIG_URL_PROPERTY, server.url("/sdk/plug_config"));
        return server;
    }

    /**
     * Calls checkPlug; the returned holder's one element is null until the callback comes.
     */
    static Boolean[] start(Context context) {
        // Null, not false, marks a callback that has not come yet.
        final Boolean[] result = new Boolean[1];
        PlugManager.getInstance().checkPlug(context, new PlugCallback() {
            @Override
            public void callback(boolean isSuccess) {
                result[0] = isSuccess;
            }
        });
        return result;
    }

    /**
     * Runs the main looper until the callback comes; null if it has not come within 10 s.
     */
    static Boolean checkPlug(Context context) throws InterruptedException {
        Boolean[] result = start(context);
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            // idle runs what is already queued on the main looper; the sleep lets background
            // threads post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }
}
