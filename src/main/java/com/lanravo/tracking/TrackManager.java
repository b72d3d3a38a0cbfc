package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.util.ContraUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The SDK's event tracker. Events are logged; the analytics backend is not part of this program.
 */
@Singleton
public class TrackManager {
    private static final String TAG = TrackManager.class.getSimpleName();

    @Inject
    public TrackManager() {
    }

    public static void initTracker(Context context) {
        ContraUtils.log(TAG, "i", "Tracker started for " + context.getPackageName());
    }

    public void trackEvent(String name) {
        ContraUtils.log(TAG, "i", "Event " + name);
    }
}
