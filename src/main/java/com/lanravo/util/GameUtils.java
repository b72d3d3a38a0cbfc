/*
 * Clears the foreground flag that LanravoTerminateService checks before recording an abort, then
 * finishes the activity.
 */
package com.lanravo.util;

import android.app.Activity;

import com.lanravo.Lanravo;

/**
 * Leaving the SDK.
 */
public class GameUtils {
    public static void exitLanravo(Activity activity) {
        Lanravo.mIsLanravoActivityInForeground = false;
        activity.finish();
    }
}
