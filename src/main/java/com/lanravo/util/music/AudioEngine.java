package com.lanravo.util.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lanravo.util.ContraUtils;

import java.io.IOException;

/**
 * Class for managing audio playing in-app. This contains:
 *      A MediaPlayer for Lanravo background music
 *      A MediaPlayer for in-app sound effects
 */

public class AudioEngine {

    //Variable for storing lanravo music time on pause
    private int resetTime = 0;

    /**
     * Plays a Lanravo-provided sound effect.
     * @param context - Context used to create the player.
     * @param resID - Resource ID for the audio file in R.raw.
     */
    protected void playSFXSound(Context context, int resID) {
        ContraUtils.log("LanravoAudio", "d", "AudioEngine.java: playSFXSound: Playing SFX sound.");
        final float sfxVolume = LanravoAudioController.getInstance(context).getSFXVolume();
        sfxMusicPlayer = MediaPlayer.create(context, resID);
        sfxMusicPlayer.setVolume(sfxVolume, sfxVolume);
        sfxMusicPlayer.start();
        // The listener releases the player when the clip ends, so no reference has to be kept for
        // cleanup. Each call creates its own player, so overlapping effects each release
        // themselves.
        sfxMusicPlayer.setOnCompletionListener(MediaPlayer::release);
        // Clearing the field right after start means updateSFXVolume never reaches a sound started
        // here. That player is still released by its completion listener.
        sfxMusicPlayer = null;
    }


    /**
     * Plays the Lanravo music player unless:
     *      - given a null audio source or
     *      - SDK version is incompatible.
     *
     * If the player already exists, it will resume playing music instead of
     * creating a new player.
     *
     * @param context - Context used to read assets and the volume.
     * @param audioAssetName - Title of the audio file in Assets.
     */
    protected void playLanravoBackgroundMusic(Context context, String audioAssetName, int R_raw_ResID) {
        ContraUtils.log("LanravoAudio","d", "AudioEngine.java: playLanravoBackgroundMusic: newMusicFileName and resID fields are: "
                + audioAssetName + " and " + R_raw_ResID + ".");
        // setDataSource(AssetFileDescriptor) needs API 24, and this guard is what permits the call
        // to the @RequiresApi(N) init method. R_raw_ResID is only logged and never used as a
        // fallback source.
        if (audioAssetName == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            ContraUtils.log("LanravoAudio","d", "AudioEngine.java: playLanravoBackgroundMusic: Either no assets file was given or the version is incompatible. No music will play.");
            return;
        }
        // An existing player is reused as is, so a different audioAssetName has no effect until
        // destroyLanravoBackgroundMusic clears the player.
        if (backgroundMusicPlayer != null) {
            // startPlaying re-reads the controller's music volume, which also picks up any change
            // that updateLanravoMusicVolume skipped while paused.
            startPlaying(context);
        } else if (!initLanravoBackgroundMusicFromAssets(context, audioAssetName)) {
            ContraUtils.log("LanravoAudio","d", "AudioEngine.java: playLanravoBackgroundMusic: Failed to create a music player with the provided assets file. No music will play.");
        } else {
            ContraUtils.log("LanravoAudio","d", "AudioEngine.java: playLanravoBackgroundMusic: Successfully created a music player with the provided assets file.");
            startPlaying(context);
        }
    }

    /**
     * Stops the Lanravo-provided music if the player exists.
     */
    protected void stopLanravoBackgroundMusic() {
        ContraUtils.log("LanravoAudio","d", "AudioEngine.java: stopLanravoBackgroundMusic: Stopping background music.");
        if (backgroundMusicPlayer != null) {
            resetTime = backgroundMusicPlayer.getCurrentPosition();
            // pause keeps the playback position, so a later startPlaying resumes from here.
            backgroundMusicPlayer.pause();
        }
    }

    /**
     * Stops and releases the Lanravo-provided music if the player exists.
     */
    protected void destroyLanravoBackgroundMusic() {
        ContraUtils.log("LanravoAudio","d", "AudioEngine.java: destroyLanravoBackgroundMusic: Destroying background music player.");
        if (backgroundMusicPlayer != null) {
            resetTime = backgroundMusicPlayer.getCurrentPosition();
            backgroundMusicPlayer.stop();
            backgroundMusicPlayer.release();
            // Clearing the reference makes the next play call rebuild the player from assets. A
            // released player must never be started again.
            backgroundMusicPlayer = null;
        }
    }

    /**
     * Updates the volume of the SFX player if it exists.
     * @param volume - Value of the volume in the interval [0.0, 1.0] to represent a percentage.
     */
    protected void updateSFXVolume(float volume) {
        ContraUtils.log("LanravoAudio","d", "AudioEngine.java: updateSFXVolume: Updating the SFX volume to " + volume + ".");
        if (sfxMusicPlayer != null) {
            // Same rule as the music player: a non-playing player keeps its old volume.
            if (sfxMusicPlayer.isPlaying()) {
                sfxMusicPlayer.setVolume(volume, volume);
            } else {
                ContraUtils.log("LanravoAudio","d", "AudioEngine.java: updateSFXVolume: The SFX player is not playing. Volume will not update.");
            }
        } else {
            ContraUtils.log("LanravoAudio","d", "AudioEngine.java: updateSFXVolume: The SFX player is null. Volume will not update.");
        }
    }

    /**
     * Updates the volume of the Lanravo music player if it exists.
     * @param volume - Value of the volume in the interval [0.0, 1.0] to represent a percentage.
     */
    protected void updateLanravoMusicVolume(float volume) {
        ContraUtils.log("LanravoAudio","d", "AudioEngine.java: updateLanravoMusicVolume: Updating the music volume to " + volume + ".");
        if (backgroundMusicPlayer != null) {
            // A paused or stopped player keeps its old volume here. The new value takes effect
            // only when startPlaying applies the controller's volume.
            if (backgroundMusicPlayer.isPlaying()) {
                backgroundMusicPlayer.setVolume(volume, volume);
            } else {
                ContraUtils.log("LanravoAudio","d", "AudioEngine.java: updateLanravoMusicVolume: The background music player isn't playing. Volume will not update.");
            }
        } else {
            ContraUtils.log("LanravoAudio","d", "AudioEngine.java: updateLanravoMusicVolume: The background music player is null. Volume will not update.");
        }
    }

    /**************************************************************************************************
     *                                      Private Methods                                           *
     *************************************************************************************************/


    private MediaPlayer backgroundMusicPlayer;
    private MediaPlayer sfxMusicPlayer;

    @RequiresApi(api = Build.VERSION_CODES.N)
    private boolean initLanravoBackgroundMusicFromAssets(Context context, String audioAssetName) {
        // If a player already exists, this returns true without reading the asset.
        if (backgroundMusicPlayer == null) {
            backgroundMusicPlayer = new MediaPlayer();
            final AssetManager assetManager = context.getAssets();
            try {
                // Release the file descriptor once finished with it.
                try (AssetFileDescriptor file = assetManager.openFd(audioAssetName)) {
                    ContraUtils.log("LanravoAudio","d", "AudioEngine.java: initLanravoBackgroundMusicFromAssets: Initializing Lanravo background music.");
                    backgroundMusicPlayer.setDataSource(file);
                    // prepare is synchronous and must finish before start. It blocks the calling
                    // thread while the asset is read.
                    backgroundMusicPlayer.prepare();
                }
            } catch (IOException e) {
                ContraUtils.log("LanravoAudio","d", "AudioEngine.java: initLanravoBackgroundMusicFromAssets: Error reading file from assets.");
                backgroundMusicPlayer.release();
                backgroundMusicPlayer = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the Lanravo music player and sets it to loop.
     */
    private void startPlaying(Context context) {
        ContraUtils.log("LanravoAudio","d", "AudioEngine.java: startPlaying: Starting background music.");
        float volume = LanravoAudioController.getInstance(context).getLanravoMusicVolume();
        backgroundMusicPlayer.setLooping(true);
        backgroundMusicPlayer.setVolume(volume, volume);
        backgroundMusicPlayer.start();
    }
}
