package com.lanravo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.LanravoApplicationDelegate;

/**
 * Remembers that the SDK was closed from the recent-apps list while its screens were in front,
 * and reports it on the next start.
 */
public class AbortObserver {
    private static final String KEY_ABORTED = "aborted";

    private static final AbortObserver mInstance = new AbortObserver();

    public static AbortObserver getInstance() {
        return mInstance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lanravo_abort", Context.MODE_PRIVATE);
    }

    void recordAbort(Context context) {
        prefs(context).edit().putBoolean(KEY_ABORTED, true).apply();
    }

    /**
     * Tracks a recorded abort and clears it.
     */
    public void checkForAbortedStates(Context context) {
        if (prefs(context).getBoolean(KEY_ABORTED, false)) {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("SDK_ABORTED");
            prefs(context).edit().remove(KEY_ABORTED).apply();
        }
    }
}
