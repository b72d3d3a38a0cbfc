/*
 * Keeps what the SDK knows about the user in its own private SharedPreferences file, through one
 * shared instance. ApiClient stores the logged-in user as Gson JSON, WelcomeActivity sets both
 * first-time-experience flags, and HomeActivity clears the first-launch flag.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lanravo.model.User;

/**
 * What the SDK stores about the user.
 */
public class LanravoUserPreferences {
    private static LanravoUserPreferences mInstance;

    private final SharedPreferences mPrefs;
    private final Gson mGson = new Gson();

    /**
     * A separate file from LanravoPreferences, so each store's keys stay in its own file.
     */
    private LanravoUserPreferences(Context context) {
        mPrefs = context.getSharedPreferences("lanravo_user_preferences", Context.MODE_PRIVATE);
    }

    public static LanravoUserPreferences instance(Context context) {
        if (mInstance == null) {
            mInstance = new LanravoUserPreferences(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Parsed anew on each call; null until setUser has run.
     */
    public User getUser() {
        return mGson.fromJson(mPrefs.getString("user", null), User.class);
    }

    public void setUser(User user) {
        mPrefs.edit().putString("user", mGson.toJson(user)).apply();
    }

    /**
     * False until WelcomeActivity opens.
     */
    public boolean hasSeenFTUE() {
        return mPrefs.getBoolean("seen_ftue", false);
    }

    public void setSeenFTUE(boolean seen) {
        mPrefs.edit().putBoolean("seen_ftue", seen).apply();
    }

    public boolean hasSeenFTUEIntro() {
        return mPrefs.getBoolean("seen_ftue_intro", false);
    }

    public void setSeenFTUEIntro(boolean seen) {
        mPrefs.edit().putBoolean("seen_ftue_intro", seen).apply();
    }

    /**
     * Defaults to true, so a fresh install counts as a first launch until HomeActivity opens.
     */
    public boolean isFirstLaunch() {
        return mPrefs.getBoolean("first_launch", true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        mPrefs.edit().putBoolean("first_launch", firstLaunch).apply();
    }
}
