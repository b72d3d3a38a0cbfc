package com.lanravo;

/**
 * Process-wide SDK state.
 */
public class Lanravo {
    // True while a Lanravo screen is in front; LanravoTerminateService records an abort only then.
    public static boolean mIsLanravoActivityInForeground = false;
}
