/*
 * Static helpers: debug logs go through a switch, warnings and errors always log, and deviceId
 * reads the Secure setting through DralatecApp's context.
 */
package com.dralatec;

import android.provider.Settings;
import android.util.Log;

/**
 * Logging and device helpers shared by the modules.
 */
public class DralatecUtils {

    /**
     * Public and writable at any time; setting it false silences only LogDebug.
     */
    public static boolean DEBUG_LOG = true;

    public static void LogDebug(String tag, String message) {
        if (DEBUG_LOG) {
            Log.d(tag, message);
        }
    }

    public static void LogWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * The device's ANDROID_ID.
     */
    public static String deviceId() {
        return Settings.Secure.getString(DralatecApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
