package com.lanravo.util;

import android.util.Log;

/**
 * Logging helpers.
 */
public class ContraUtils {
    /**
     * Logs msg at level "d", "i", "w" or "e"; any other level logs verbose.
     */
    public static void log(String tag, String level, String msg) {
        switch (level) {
            case "d":
                Log.d(tag, msg);
                break;
            case "i":
                Log.i(tag, msg);
                break;
            case "w":
                Log.w(tag, msg);
                break;
            case "e":
                Log.e(tag, msg);
                break;
            default:
                Log.v(tag, msg);
        }
    }
}
