/*
 * Drives AudioPreview through Robolectric's MediaPlayer shadow. Before each test, two playable
 * 1000 ms sources and one source whose data source throws IOException are registered. play starts
 * a preview that counts each onEnd call in ends, and player reads the private player field so a
 * test can check its shadow's state.
 */
package com.caldevo.caldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class AudioPreviewTest {

    private final AudioPreview preview = new AudioPreview();
    private int ends;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay, so completion is due
        // 1000 ms after start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/b.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("/bad.mp3"), new IOException("illisible"));
    }

    private void play(String path) {
        preview.play(path, 2f, () -> {
            ends++;
            return Unit.INSTANCE;
        });
    }

    private MediaPlayer player() {
        // Depends on the field being named player; renaming it in AudioPreview breaks these tests.
        return ReflectionHelpers.getField(preview, "player");
    }

    @Test
    public void playRunsOnEndAtCompletion() {
        play("/a.mp3");
        assertTrue(preview.getPlaying());
        // 1100 ms runs the main looper 100 ms past the 1000 ms duration, so the shadow's
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, ends);
        assertFalse(preview.getPlaying());
    }

    @Test
    public void failingDataSourceRunsOnEnd() {
        play("/bad.mp3");
        // No looper is run here, so onEnd must already have run inside play when setDataSource
        // threw.
        assertEquals(1, ends);
        assertFalse(preview.getPlaying());
    }

    @Test
    public void secondPlayStopsTheFirstAndStopReleases() {
        play("/a.mp3");
        MediaPlayer first = player();
        play("/b.mp3");
        // END is the shadow state after release, so a second play releases the first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = player();
        preview.stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertFalse(preview.getPlaying());
        // Replacing or stopping a preview does not run onEnd.
        assertEquals(0, ends);
    }
}
