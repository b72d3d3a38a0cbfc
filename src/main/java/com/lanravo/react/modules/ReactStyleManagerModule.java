package com.lanravo.react.modules;

import com.lanravo.util.LanravoStyleManager;

/**
 * Style hooks for the React screens.
 */
public class ReactStyleManagerModule {
    /**
     * Makes LanravoStyleManager read the newly downloaded theme.
     */
    public static void refreshStyles() {
        LanravoStyleManager.reloadTheme();
    }
}
