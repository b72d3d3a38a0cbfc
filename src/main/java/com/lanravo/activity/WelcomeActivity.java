/*
 * Marks the first-time user experience and its intro as seen as soon as it opens, then shows the
 * welcome text. Each string in the STARTUP_ERRORS list follows on its own line, and then an
 * emulator line when EMULATOR_ERROR is present. The screen has no button.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lanravo.R;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.ArrayList;

/**
 * Welcomes a new user, with any startup errors the integration has.
 */
public class WelcomeActivity extends Activity {
    /**
     * Intent extra keys; both are optional, and a missing one adds no line.
     */
    public static final String STARTUP_ERRORS = "STARTUP_ERRORS";
    public static final String EMULATOR_ERROR = "EMULATOR_ERROR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanravoUserPreferences user = LanravoUserPreferences.instance(this);
        // Both flags are set before anything is shown, so reopening this screen does not make the
        // user count as new again.
        user.setSeenFTUE(true);
        user.setSeenFTUEIntro(true);

        StringBuilder text = new StringBuilder(getString(R.string.welcome_text));
        ArrayList<String> errors = getIntent().getStringArrayListExtra(STARTUP_ERRORS);
        if (errors != null) {
            for (String error : errors) {
                text.append('\n').append(error);
            }
        }
        String emulator = getIntent().getStringExtra(EMULATOR_ERROR);
        if (emulator != null) {
            text.append('\n').append(getString(R.string.welcome_emulator, emulator));
        }
        // A button text of 0 leaves the screen without a button.
        MessageScreen.show(this, text, 0);
    }
}
