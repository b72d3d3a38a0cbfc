package com.lanravo.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lanravo.R;

/**
 * Tells that the SDK does not run on a rooted device; "Exit" returns to the loading screen, which
 * exits.
 */
public class RootedDeviceDetected extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessageScreen.show(this, getString(R.string.rooted_device_message), R.string.exit);
    }
}
