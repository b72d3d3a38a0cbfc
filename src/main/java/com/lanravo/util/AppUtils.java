/*
 * Static checks used at startup. checkVariables returns one message per missing integration value.
 * isEmulator tests build properties against known emulator markers. checkEnvironment and
 * checkAppCodeVersion only log what they find.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;

/**
 * Checks of the integration and the device.
 */
public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * One line for each required value the integration lacks.
     */
    public static ArrayList<String> checkVariables(Context context) {
        // Reads through LanravoPreferences, so stored values win over the resource defaults.
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        ArrayList<String> errors = new ArrayList<>();
        // TextUtils.isEmpty is true for null and for a zero-length string. A stored empty value,
        // or an empty resource default, therefore gives a message.
        if (TextUtils.isEmpty(prefs.getGameId())) {
            errors.add("Missing game id");
        }
        if (TextUtils.isEmpty(prefs.getServerUrl())) {
            errors.add("Missing server URL");
        }
        // An empty list means both values are present.
        return errors;
    }

    public static boolean isEmulator() {
        // Any single match is enough. A real device whose build fields happen to contain one of
        // these strings also counts as an emulator.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    public static void checkEnvironment(Context context) {
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        // Only logs the values; nothing is checked or changed.
        ContraUtils.log(TAG, "i", "Server " + prefs.getServerUrl() + ", game " + prefs.getGameId());
    }

    public static void checkAppCodeVersion(Context context) {
        try {
            // Looks up this app's own package, so NameNotFoundException is unlikely; if it
            // happens, only a warning is logged.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            ContraUtils.log(TAG, "i", "App code version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log(TAG, "w", "App code version unknown");
        }
    }
}
