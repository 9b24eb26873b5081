/*
 * All keys share one private preferences file named by SP_NAME, reached through getSp.
 */
package com.ld.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept in the app's SharedPreferences, so that they last from one start of the app to the next.
 */
public class SpUtils {
    private static final String SP_NAME = "ldsdk";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, false when never set
     */
    public static boolean getBooleanValue(Context context, String key) {
        return getSp(context).getBoolean(key, false);
    }

    public static void setBooleanValue(Context context, String key, boolean value) {
        // apply updates the in-memory copy at once and saves to disk in the background, so a
        // following get in this process already sees the value.
        getSp(context).edit().putBoolean(key, value).apply();
    }
}
