package com.lanravo.util;

/**
 * Shared constants.
 */
public class LanravoConstants {
    /**
     * Why AppDisabledActivity is shown.
     */
    public enum AppDisabledMode {
        NO_NETWORK_MODE,
        INTEGRATION_ERROR
    }
}
