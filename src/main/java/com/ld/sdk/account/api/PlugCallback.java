package com.ld.sdk.account.api;

/**
 * Handed to PlugManager.checkPlug by the host app; called once on the main thread with the result.
 */
public interface PlugCallback {

    /**
     * @param isSuccess true when the plugin's classes and resources were loaded
     */
    void callback(boolean isSuccess);
}
