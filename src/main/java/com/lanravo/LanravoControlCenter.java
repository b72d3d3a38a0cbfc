/*
 * Holds one control object for the process, made by create and read by get. initialize calls the
 * settings endpoint through the Dagger graph, so LanravoApplicationDelegate.initDagger must have
 * run first. Its answer goes into LanravoPreferences before the listener is told, and a failure
 * becomes one of two disabled modes. processDeepLinkIntent keeps a link that HomeActivity later
 * shows, and the unfinished-game notification is cancelled by its fixed id.
 */
package com.lanravo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanravo.model.SettingCell;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Entry point of the SDK: initialization, deep links and notifications.
 */
public class LanravoControlCenter {
    private static final String TAG = LanravoControlCenter.class.getSimpleName();

    /**
     * The id that cancelUnfinishedGameNotification removes; a notification posted under another id
     * stays.
     */
    private static final int UNFINISHED_GAME_NOTIFICATION_ID = 2001;

    /**
     * get returns null until create has run once.
     */
    private static LanravoControlCenter mInstance;

    /**
     * Replaced on each processDeepLinkIntent call, and null when the last intent carried neither
     * data nor a "pushMessage" extra.
     */
    private String mDeepLink;

    public interface InitializationListener {
        void onSuccess();

        void onError(String errorMessage, LanravoConstants.AppDisabledMode mode);
    }

    /**
     * The context is not used, and a second call keeps the first instance.
     */
    public static void create(Context context) {
        if (mInstance == null) {
            mInstance = new LanravoControlCenter();
        }
    }

    public static LanravoControlCenter get() {
        return mInstance;
    }

    /**
     * Fetches and stores the settings. A failure to reach the server is reported as
     * NO_NETWORK_MODE, an HTTP error as INTEGRATION_ERROR with the server's message.
     */
    public void initialize(final Activity activity, final InitializationListener listener) {
        LanravoApplicationDelegate.getComponent().lanravoApi().getSettings(new Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] settings, Response response) {
                // Storing comes before onSuccess, so the listener can already read the new
                // settings from LanravoPreferences.
                LanravoPreferences.instance(activity).updateSettings(settings);
                listener.onSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                // NETWORK means no HTTP answer was received at all, so there is no server message
                // to show.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    listener.onError(error.getMessage(), LanravoConstants.AppDisabledMode.NO_NETWORK_MODE);
                    return;
                }
                String message = error.getMessage();
                // When the error response has a byte body, its text replaces the Retrofit message.
                // For example, a 403 whose body reads "Game disabled" reaches onError as "Game
                // disabled". The bytes are decoded with the platform's default charset.
                if (error.getResponse() != null && error.getResponse().getBody() instanceof TypedByteArray) {
                    message = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                }
                listener.onError(message, LanravoConstants.AppDisabledMode.INTEGRATION_ERROR);
            }
        });
    }

    /**
     * Keeps the intent's link (its data, else its "pushMessage" extra) for the home screen.
     */
    public void processDeepLinkIntent(Intent intent) {
        // The intent's data URI wins over the extra when both are present.
        mDeepLink = intent.getData() != null ? intent.getData().toString() : intent.getStringExtra("pushMessage");
        ContraUtils.log(TAG, "d", "Deep link kept: " + mDeepLink);
    }

    public String getDeepLink() {
        return mDeepLink;
    }

    public void cancelUnfinishedGameNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(UNFINISHED_GAME_NOTIFICATION_ID);
    }
}
