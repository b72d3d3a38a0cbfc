package com.lanravo.mopub.mobileads;

/**
 * Stand-in for the ad SDK's error codes; the stand-in interstitial never fails.
 */
public enum MoPubErrorCode {
}
