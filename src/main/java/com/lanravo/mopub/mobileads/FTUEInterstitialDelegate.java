package com.lanravo.mopub.mobileads;

/**
 * Listens to the interstitial preloaded for the first-time user experience.
 */
public interface FTUEInterstitialDelegate extends MoPubInterstitial.InterstitialAdListener {
}
