/*
 * Tests the SoundManager singleton against Robolectric's shadow MediaPlayer and AudioManager. Each
 * test registers fake media and drives preparation and playback by advancing the main looper's
 * clock. It then checks the manager's answers, the listener events gathered in mEvents, the
 * broadcasts sent through the application and the shadow player's state. setUp clears the
 * singleton by reflection so every test builds a fresh manager, and it captures each new shadow
 * player before the context and recording listener are installed.
 */
package com.obvizo.v2.core.common.utils.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    private static final String A = "http://localhost/a.mp3";
    private static final String B = "http://localhost/b.mp3";

    /**
     * Callbacks in arrival order, with error messages as given and the others as fixed labels;
     * tests compare it with exact lists, so order and duplicates matter.
     */
    private final List<String> mEvents = new ArrayList<>();
    private Application mApp;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener in setUp; tests
     * read its State to see what the manager did to the player.
     */
    private ShadowMediaPlayer mPlayer;
    private SoundManager mSound;

    @Before
    public void setUp() throws Exception {
        // Nulling the private static singleton field makes instance() build a new manager, so no
        // test inherits the player, play list or state left by an earlier one.
        Field instance = SoundManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Installed before instance() so that every player the manager creates from here on is
        // captured, whenever it is created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
        mApp = RuntimeEnvironment.getApplication();
        mSound = SoundManager.instance();
        mSound.setContext(mApp);
        mSound.setMediaPlayerListener(new SoundManager.MediaPlayerListener() {
            public void onError(String errorMessage) { mEvents.add(errorMessage); }
            public void onReadyToPlay() { mEvents.add("ready"); }
            public void onBufferingStart() { mEvents.add("buffering start"); }
            public void onBufferingEnd() { mEvents.add("buffering end"); }
        });
    }

    /**
     * Registers a 1000 ms source whose preparation completes 100 ms after prepareAsync; the info
     * is returned so a test can schedule info or error events on it.
     */
    private static MediaInfo media(String url) {
        MediaInfo info = new MediaInfo(1000, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    /**
     * Advances the main looper's clock by ms and runs every callback that falls due meanwhile;
     * idle(0) runs only what is already due.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Collects the action extra of every broadcast sent so far and asserts that each one uses the
     * manager's single intent action.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            assertEquals("com.obvizo.v2.core.common.utils.media.soundmanager.action", intent.getAction());
            actions.add(intent.getStringExtra("action"));
        }
        return actions;
    }

    @Test
    public void playsASound() {
        media(A);
        mSound.prepareAsync(A);
        assertTrue(mSound.isLoading());
        assertFalse(mSound.isPrepared(A));
        // 100 ms equals the preparation delay set by media, so preparation completes within this
        // step.
        idle(100);
        assertFalse(mSound.isLoading());
        assertTrue(mSound.isPrepared(A));
        assertEquals(Arrays.asList("ready"), mEvents);
        assertEquals(Arrays.asList("ready"), broadcasts());
        mSound.start();
        assertTrue(mSound.isPlaying(A));
        assertFalse(mSound.isPlaying(B));
        assertEquals(1000, mSound.getDuration());
        mSound.seekTo(400);
        // The seek completes through posted work, so the looper runs before the position is read.
        idle(0);
        assertEquals(400, mSound.getCurrentPosition());
        assertEquals(A, mSound.getDataSource());
    }

    @Test
    public void pausesResumesStopsAndResets() {
        media(A);
        mSound.prepareAsync(A);
        idle(100);
        mSound.start();
        mSound.pause();
        assertFalse(mSound.isPlaying());
        mSound.start();
        assertTrue(mSound.isPlaying());
        mSound.stop();
        assertEquals(State.STOPPED, mPlayer.getState());
        // After stop the source no longer counts as prepared and would have to be prepared again.
        assertFalse(mSound.isPrepared(A));
        mSound.reset();
        assertEquals(State.IDLE, mPlayer.getState());

        // This source differs from A in its scheme, and after stop it is expected to end in IDLE
        // rather than STOPPED.
        String stream = "rtsp://localhost/live";
        media(stream);
        mSound.prepareAsync(stream);
        idle(100);
        mSound.stop();
        assertEquals(State.IDLE, mPlayer.getState());
    }

    @Test
    public void playsThroughThePlayList() {
        media(A);
        media(B);
        mSound.setPlayList(new ArrayList<>(Arrays.asList(A, B)));
        mSound.prepareAsync(A);
        assertEquals(0, mSound.getDataSourcePositionInPlayList());
        idle(100);
        mSound.start();
        // A ends at 1000 ms; the manager then moves to B by itself, announces it with auto_next
        // and starts preparing it.
        idle(1000);
        assertEquals(B, mSound.getDataSource());
        assertEquals(1, mSound.getDataSourcePositionInPlayList());
        assertTrue(mSound.isLoading());
        assertEquals(Arrays.asList("ready", "auto_next"), broadcasts());
        idle(100);
        assertTrue(mSound.isPrepared(B));
        // next from the last entry stops the player and leaves B current but unprepared.
        mSound.next();
        assertEquals(State.STOPPED, mPlayer.getState());
        assertFalse(mSound.isPrepared(B));
        assertEquals(B, mSound.getDataSource());
    }

    @Test
    public void reportsBuffering() {
        MediaInfo info = media(A);
        // Offsets count playback time from start, so buffering runs from 200 ms to 400 ms.
        info.scheduleInfoAtOffset(200, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        info.scheduleInfoAtOffset(400, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        mSound.prepareAsync(A);
        idle(100);
        mSound.start();
        // At 300 ms playback sits inside the buffering window, so the manager reports loading and
        // not playing.
        idle(300);
        assertTrue(mSound.isLoading());
        assertFalse(mSound.isPlaying());
        idle(200);
        assertFalse(mSound.isLoading());
        assertEquals(Arrays.asList("ready", "buffering start", "buffering end"), mEvents);
    }

    @Test
    public void reportsPlayerErrors() {
        // An error 200 ms into playback, carrying a what code and an extra code.
        media(A).scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
        mSound.prepareAsync(A);
        idle(100);
        mSound.start();
        idle(300);
        // The message joins readable names for both codes.
        assertEquals(Arrays.asList("ready", "[Player error] Server died [Extra] Error IO"), mEvents);
        assertFalse(mSound.isPrepared(A));
        assertEquals(State.IDLE, mPlayer.getState());
    }

    @Test
    public void logsASourceThatCannotBeOpened() {
        IOException cause = new IOException("no such file");
        // Opening A throws this exception, so preparation never gets under way and loading stays
        // false.
        ShadowMediaPlayer.addException(DataSource.toDataSource(A), cause);
        mSound.prepareAsync(A);
        assertFalse(mSound.isLoading());
        // The manager logs under tag SoundManager at error level and passes along the same
        // throwable.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("SoundManager").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("Error while preparing sound at url " + A, item.msg);
        assertSame(cause, item.throwable);
    }

    @Test
    public void followsAudioFocus() {
        ShadowAudioManager audio = shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE));
        // The focus request already exists when setUp returns, asking for full, lasting gain.
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        media(A);
        mSound.prepareAsync(A);
        idle(100);
        mSound.start();
        // A transient loss pauses and a later gain resumes. A permanent loss pauses and abandons
        // focus with the same listener.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mSound.isPlaying());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mSound.isPlaying());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(mSound.isPlaying());
        assertSame(request.listener, audio.getLastAbandonedAudioFocusListener());
    }
}
