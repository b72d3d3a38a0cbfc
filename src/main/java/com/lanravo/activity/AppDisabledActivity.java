/*
 * Shows why the SDK could not start. The mode name arrives as the "AppDisabledMode" extra and
 * selects one of two texts. The button only finishes this screen.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lanravo.R;
import com.lanravo.util.LanravoConstants;

/**
 * Tells why the SDK can't start; "Try again" returns to the loading screen.
 */
public class AppDisabledActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // valueOf needs the exact enum name, for example "NO_NETWORK_MODE".
        LanravoConstants.AppDisabledMode mode = LanravoConstants.AppDisabledMode.valueOf(getIntent().getStringExtra("AppDisabledMode"));
        // Only INTEGRATION_ERROR puts the "IntegrationErrorMessage" extra, such as the server text
        // from LanravoControlCenter.initialize, into the message; every other mode shows the
        // no-network text.
        String text = mode == LanravoConstants.AppDisabledMode.INTEGRATION_ERROR
                ? getString(R.string.app_disabled_integration_error, getIntent().getStringExtra("IntegrationErrorMessage"))
                : getString(R.string.app_disabled_no_network);
        MessageScreen.show(this, text, R.string.try_again);
    }
}
