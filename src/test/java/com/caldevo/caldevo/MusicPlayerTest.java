/*
 * Drives MusicPlayer directly through mix, the way an outside audio source pulls it, and checks
 * the samples it writes and the status maps it reports. Each test first lets the decoders fill
 * with empty pulls and sleeps, so that only the samples pulled move the player's clock. By the
 * traces below, 48 samples make one millisecond.
 */
package com.caldevo.caldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;

/** MusicPlayer's rules, pulled as an external audio source pulls it (fromPull = true). */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private final List<Map<String, ?>> events = new CopyOnWriteArrayList<>();
    /**
     * MusicPlayer takes a Kotlin function, so the Java lambda has to return Unit.INSTANCE.
     */
    private final MusicPlayer player = new MusicPlayer(e -> {
        events.add(e);
        return Unit.INSTANCE;
    });

    @Before
    public void setUp() {
        // As these tests read them, a decodes to samples of 0.5 and b to 0.25, so a mix of the two
        // shows in the sample value.
        Host.track("/music/a.raw", 3, 0.5f);
        Host.track("/music/b.raw", 3, 0.25f);
        player.setVolume(1f);
    }

    @After
    public void tearDown() {
        player.dispose();
    }

    /** Pulls n samples at the voice level and returns the last one. */
    private float pull(int n, float level) {
        float[] samples = new float[n];
        player.mix(samples, n, level, true);
        return samples[n - 1];
    }

    /** Lets the decoders fill for 300 ms, pulling nothing so that the player's clock stays off. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            player.mix(new float[0], 0, 0f, true);
            Thread.sleep(50);
        }
    }

    /** Plays track "a" once the clock is off, and lets it decode. */
    private void playA() throws InterruptedException {
        settle();
        // The two zeros are the fade and the start offset in milliseconds, matching fadeMs and
        // offsetMs in ProgramEngineTest.
        player.play("a", "/music/a.raw", 0, 0);
        settle();
    }

    private Object lastStatus(String key) {
        return events.get(events.size() - 1).get(key);
    }

    @Test
    public void crossfadeFadesTheOldDeckOut() throws Exception {
        playA();
        pull(12_000, 0f);
        assertEquals(0.5f, pull(100, 0f), 0.001f);
        player.play("b", "/music/b.raw", 100, 0);
        settle();
        // Halfway through the 100 ms crossfade, then past it.
        assertEquals(0.375f, pull(2_400, 0f), 0.002f);
        pull(2_400, 0f);
        assertEquals(0.25f, pull(100, 0f), 0.001f);
        settle();
        assertEquals("b", lastStatus("id"));
        assertFalse(events.stream().anyMatch(e -> e.containsKey("ended")));
    }

    @Test
    public void seekMovesThePosition() throws Exception {
        playA();
        pull(4_800, 0f);
        settle();
        assertEquals(100L, lastStatus("pos"));
        player.seek(300);
        settle();
        pull(4_800, 0f);
        settle();
        assertEquals(400L, lastStatus("pos"));
    }

    @Test
    public void loudVoiceDucksTheMusicThenReleasesIt() throws Exception {
        playA();
        pull(12_000, 0f);
        float ducked = 0;
        for (int i = 0; i < 12; i++) {
            // Twelve blocks of 96 samples, which is 24 ms of voice at 0.5, duck the music to
            // duckLevel times 0.5.
            ducked = pull(96, 0.5f);
        }
        assertTrue(player.getVoiceActive());
        assertEquals(0.5f * player.getDuckLevel(), ducked, 0.005f);
        // Held 1.2 s after the voice stops, then released.
        for (int i = 0; i < 26; i++) {
            pull(96, 0f);
            Thread.sleep(50);
        }
        float released = 0;
        // A further 11,520 samples (240 ms) let the release ramp back to the full 0.5.
        for (int i = 0; i < 120; i++) {
            released = pull(96, 0f);
        }
        assertFalse(player.getVoiceActive());
        assertEquals(0.5f, released, 0.005f);
    }

    @Test
    public void statusIsLimitedToFourPerSecondUnlessForced() throws Exception {
        pull(1, 0f);
        pull(1, 0f);
        // The second pull falls within 250 ms of the first, so only the first sends a status.
        assertEquals(1, events.size());
        Thread.sleep(260);
        pull(1, 0f);
        player.pause();
        // 260 ms later the pull sends a second status, and pause sends a third at once although
        // less than 250 ms have passed.
        assertEquals(3, events.size());
    }
}
