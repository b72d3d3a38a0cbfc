/*
 * The home screen. Opening it clears the first-launch flag. The shown text gains a welcome-back
 * line when the SHOULD_CHECK_WELCOME_BACK extra is true, and a line with the deep link kept by
 * LanravoControlCenter when there is one.
 */
package com.lanravo.activity.home;

import android.app.Activity;
import android.os.Bundle;

import com.lanravo.LanravoControlCenter;
import com.lanravo.R;
import com.lanravo.activity.MessageScreen;
import com.lanravo.storage.LanravoUserPreferences;

/**
 * The SDK's home screen.
 */
public class HomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on LanravoUserPreferences.isFirstLaunch returns false.
        LanravoUserPreferences.instance(this).setFirstLaunch(false);

        StringBuilder text = new StringBuilder(getString(R.string.home_text));
        if (getIntent().getBooleanExtra("SHOULD_CHECK_WELCOME_BACK", false)) {
            text.append('\n').append(getString(R.string.welcome_back));
        }
        LanravoControlCenter controlCenter = LanravoControlCenter.get();
        // The null check covers a process in which LanravoControlCenter.create has not run.
        if (controlCenter != null && controlCenter.getDeepLink() != null) {
            text.append('\n').append(getString(R.string.home_deep_link, controlCenter.getDeepLink()));
        }
        MessageScreen.show(this, text, 0);
    }
}
