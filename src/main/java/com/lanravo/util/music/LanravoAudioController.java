/*
 * Keeps one process-wide player whose SFX and music volumes persist in the private lanravo_audio
 * preferences. Each setter stores the value, then passes it to the matching AudioEngine update
 * method so that sound already playing follows it.
 */
package com.lanravo.util.music;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's sound player, with its stored SFX and music volumes in [0.0, 1.0].
 */
public class LanravoAudioController extends AudioEngine {
    private static final String SFX_VOLUME = "sfx_volume";
    private static final String MUSIC_VOLUME = "music_volume";

    private static LanravoAudioController mInstance;

    private final SharedPreferences mPrefs;

    private LanravoAudioController(Context context) {
        mPrefs = context.getSharedPreferences("lanravo_audio", Context.MODE_PRIVATE);
    }

    public static synchronized LanravoAudioController getInstance(Context context) {
        if (mInstance == null) {
            // It is built from the application context, so the singleton holds no activity.
            mInstance = new LanravoAudioController(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Both getters default to full volume, 1.0, until a setter has stored a value.
     */
    public float getSFXVolume() {
        return mPrefs.getFloat(SFX_VOLUME, 1.0f);
    }

    public float getLanravoMusicVolume() {
        return mPrefs.getFloat(MUSIC_VOLUME, 1.0f);
    }

    public void setSFXVolume(float volume) {
        mPrefs.edit().putFloat(SFX_VOLUME, volume).apply();
        updateSFXVolume(volume);
    }

    public void setLanravoMusicVolume(float volume) {
        mPrefs.edit().putFloat(MUSIC_VOLUME, volume).apply();
        updateLanravoMusicVolume(volume);
    }
}
