/*
 * Records, as a tracking event, whether the device's current configuration is landscape or
 * portrait; the context and the tracker both arrive through the injected constructor.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.res.Configuration;

import com.lanravo.tracking.TrackManager;

import javax.inject.Inject;

/**
 * Device facts for tracking.
 */
public class DeviceUtils {
    private final Context mContext;
    private final TrackManager mTrackManager;

    @Inject
    public DeviceUtils(Context context, TrackManager trackManager) {
        mContext = context;
        mTrackManager = trackManager;
    }

    /**
     * Tracks the orientation the device has when the SDK starts.
     */
    public void sendPreviousOrientation() {
        // Only ORIENTATION_LANDSCAPE counts as landscape, so a square or undefined orientation is
        // reported as portrait.
        boolean landscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mTrackManager.trackEvent(landscape ? "PREVIOUS_ORIENTATION_LANDSCAPE" : "PREVIOUS_ORIENTATION_PORTRAIT");
    }
}
