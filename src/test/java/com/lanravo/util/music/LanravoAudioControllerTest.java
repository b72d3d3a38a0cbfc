/*
 * Robolectric tests of LanravoAudioController against shadow media players. Sound effects start at
 * the stored SFX volume, and background music loops, pauses and resumes on the same player, and is
 * rebuilt after destroy or a failed open. Volume changes reach only a playing player. Each test
 * clears the singleton and keeps the last MediaPlayer created, captured through the shadow's
 * create listener.
 */
package com.lanravo.util.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.lanravo.LoadingFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LanravoAudioControllerTest {
    private static final String MUSIC = "music/lanravo_theme.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private LanravoAudioController audio;
    private MediaPlayer created;

    @Before
    public void setUp() throws Exception {
        // Clearing mInstance makes getInstance build a new controller for each test.
        LoadingFlow.clear(LanravoAudioController.class, "mInstance");
        // Every data source is reported as 1000 ms long with a zero preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // created stays null until a player is built, which noAssetNamePlaysNothing relies on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created = player);
        audio = LanravoAudioController.getInstance(context);
    }

    private static ShadowMediaPlayer shadow(MediaPlayer player) {
        return shadowOf(player);
    }

    @Test
    public void soundEffectPlaysAtTheSfxVolume() {
        audio.setSFXVolume(0.4f);

        audio.playSFXSound(context, 7);

        assertEquals(State.STARTED, shadow(created).getState());
        assertEquals(0.4f, shadow(created).getLeftVolume(), 0f);
    }

    @Test
    public void musicLoopsPausesResumesAndIsRebuiltAfterDestroy() {
        audio.setLanravoMusicVolume(0.5f);
        audio.playLanravoBackgroundMusic(context, MUSIC, 0);
        MediaPlayer music = created;
        assertTrue(music.isLooping());
        assertEquals(State.STARTED, shadow(music).getState());
        assertEquals(0.5f, shadow(music).getLeftVolume(), 0f);

        // After 300 ms the music is paused, and another 400 ms pass before it plays again; the
        // position must be unchanged, which shows the same player was resumed and not restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        audio.stopLanravoBackgroundMusic();
        int paused = music.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        audio.playLanravoBackgroundMusic(context, MUSIC, 0);
        assertSame(music, created);
        assertEquals(State.STARTED, shadow(music).getState());
        assertEquals(paused, music.getCurrentPosition());

        // Destroy takes the player to END, so the next play must build a new one.
        audio.destroyLanravoBackgroundMusic();
        assertEquals(State.END, shadow(music).getState());
        audio.playLanravoBackgroundMusic(context, MUSIC, 0);
        assertNotSame(music, created);
        assertEquals(State.STARTED, shadow(created).getState());
    }

    @Test
    public void volumeReachesAPlayingPlayerAndWaitsForAPausedOne() {
        audio.playLanravoBackgroundMusic(context, MUSIC, 0);
        audio.setLanravoMusicVolume(0.3f);
        assertEquals(0.3f, shadow(created).getLeftVolume(), 0f);

        // While the music is paused, a new volume is stored but not applied; the next play applies
        // the stored 0.6.
        audio.stopLanravoBackgroundMusic();
        audio.setLanravoMusicVolume(0.6f);
        assertEquals(0.3f, shadow(created).getLeftVolume(), 0f);
        audio.playLanravoBackgroundMusic(context, MUSIC, 0);
        assertEquals(0.6f, shadow(created).getLeftVolume(), 0f);
    }

    @Test
    public void musicThatFailedToOpenIsReleasedAndBuiltAgain() {
        // A missing asset leaves a failed player; the next play is expected to release it and
        // build another.
        audio.playLanravoBackgroundMusic(context, "music/missing.mp3", 0);
        MediaPlayer failed = created;

        audio.playLanravoBackgroundMusic(context, MUSIC, 0);

        assertEquals(State.END, shadow(failed).getState());
        assertNotSame(failed, created);
        assertEquals(State.STARTED, shadow(created).getState());
    }

    @Test
    public void noAssetNamePlaysNothing() {
        audio.playLanravoBackgroundMusic(context, null, 0);

        assertNull(created);
    }
}
