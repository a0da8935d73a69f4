/*
 * Drives the SoundManager singleton end to end and prints each step instead of asserting. It
 * registers fake media for two sources and hooks a listener that prints every callback. A
 * broadcast receiver starts playback once the first entry reports ready. The test then sets the
 * play list, prepares the first source and advances the main looper four seconds before printing
 * where playback ended up.
 */
package com.obvizo.v2.core.common.utils.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plays a two-sound play list as a caller in the app does, under Robolectric, whose MediaPlayer
 * stands in for the device's: it is told each sound's length and preparation time.
 * Run with: mvn -B test -Dtest=SoundManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerExample {

    @Test
    public void run() {
        String first = "http://localhost/intro.mp3";
        String second = "http://localhost/theme.mp3";
        // MediaInfo(3000, 200) makes the first sound 3000 ms long and ready 200 ms after
        // prepareAsync; the second lasts 5000 ms with the same delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new MediaInfo(3000, 200));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new MediaInfo(5000, 200));

        Application app = RuntimeEnvironment.getApplication();
        final SoundManager sound = SoundManager.instance();
        sound.setContext(app);
        sound.setMediaPlayerListener(new SoundManager.MediaPlayerListener() {
            public void onError(String errorMessage) {
                System.out.println("error: " + errorMessage);
            }

            public void onReadyToPlay() {
                System.out.println("ready: " + sound.getDataSource() + " (" + sound.getDuration() + " ms)");
            }

            public void onBufferingStart() {
                System.out.println("buffering");
            }

            public void onBufferingEnd() {
                System.out.println("buffered");
            }
        });
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The manager sends every step under one intent action and names the step in the
                // "action" extra, so the filter below must match that action exactly.
                String action = intent.getStringExtra("action");
                System.out.println("broadcast: " + action);
                // The position check limits the start to the first entry, so a ready broadcast for
                // a later entry does not start playback from this receiver.
                if ("ready".equals(action) && sound.getDataSourcePositionInPlayList() == 0) {
                    sound.start();
                    System.out.println("playing: " + sound.isPlaying(sound.getDataSource()));
                }
            }
        }, new IntentFilter("com.obvizo.v2.core.common.utils.media.soundmanager.action"));

        // The list is set before prepareAsync so that the first source already sits at position 0
        // when its ready broadcast is checked.
        sound.setPlayList(new ArrayList<>(Arrays.asList(first, second)));
        sound.prepareAsync(first);
        // Four seconds covers 200 ms of preparation plus the 3000 ms first sound, ending at 3200
        // ms, and then the second entry's 200 ms preparation, ending at 3400 ms. The final line
        // should therefore show the second source as current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        System.out.println("now: " + sound.getDataSource() + ", prepared: " + sound.isPrepared(second));
    }
}
