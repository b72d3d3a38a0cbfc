package com.lanravo.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import com.lanravo.model.MoPubAdUnits;

/**
 * Finds ad units and loads their interstitials.
 */
public class AdProviderMoPub {
    private static MoPubInterstitial mInterstitial;

    /**
     * The unit id of the unit named name, or null.
     */
    public static String getUnitKey(String name, MoPubAdUnits[] adUnits, Context context) {
        for (MoPubAdUnits unit : adUnits) {
            if (name.equals(unit.getName())) {
                return unit.getUnitId();
            }
        }
        return null;
    }

    /**
     * Creates the unit's interstitial, hands its events to delegate and loads it.
     */
    public static void displayAdForUnit(Activity activity, String unitKey, FTUEInterstitialDelegate delegate) {
        mInterstitial = new MoPubInterstitial(activity, unitKey);
        mInterstitial.setInterstitialAdListener(delegate);
        mInterstitial.load();
    }

    public static void onDestroy() {
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
    }
}
