package com.lanravo.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanravo.Lanravo;

/**
 * Runs beside the SDK's screens to notice the task being removed.
 */
public class LanravoTerminateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (Lanravo.mIsLanravoActivityInForeground) {
            AbortObserver.getInstance().recordAbort(this);
        }
        stopSelf();
    }
}
