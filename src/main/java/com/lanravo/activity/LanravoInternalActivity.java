package com.lanravo.activity;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of the SDK's screens that can host fragments.
 */
public abstract class LanravoInternalActivity extends Activity {
    public abstract void navigateTo(Fragment fragment);
}
