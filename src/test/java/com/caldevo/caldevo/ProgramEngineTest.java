/*
 * Exercises MainActivity's "caldevo/program" channel end to end. Each test calls a method as Dart
 * would, then polls the "event" invocations that native code sent back through the DartExecutor,
 * checking ids, positions, levels and the single "ended". Tracks are registered by path in setUp,
 * so a path missing there plays as a file without audio.
 */
package com.caldevo.caldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramEngineTest {

    private DartExecutor dart;

    @Before
    public void setUp() {
        Host.track("/music/short.raw", 0.5, 0.5f);
        Host.track("/music/long.raw", 3, 0.5f);
        Host.track("/music/clip.raw", 1, 0.25f);
        dart = Host.dart(Host.start());
    }

    /** The event maps MusicPlayer sent to Dart so far. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> events() {
        // Keeps only the invocations named "event" and casts their arguments to the event map.
        // Because received is read afresh on each call, a poll sees events that arrived after the
        // previous poll.
        return dart.received.stream().filter(c -> c.method.equals("event"))
                .map(c -> (Map<String, Object>) c.arguments).collect(Collectors.toList());
    }

    private void awaitEvent(Predicate<Map<String, Object>> wanted) throws InterruptedException {
        Host.await(() -> events().stream().anyMatch(wanted));
    }

    /** A status event whose music level is about value. */
    private static boolean level(Map<String, Object> e, double value) {
        // The instanceof check turns an event with no level, or with a level that is not a Double,
        // into a non-match instead of a cast error; 0.01 is the tolerance.
        return e.get("level") instanceof Double && Math.abs((Double) e.get("level") - value) < 0.01;
    }

    private void call(String method, Map<String, Object> arguments) {
        // done must already be true when dart.call returns, so every method tested here has to
        // answer before its handler returns.
        assertTrue(dart.call("caldevo/program", method, arguments).done);
    }

    @Test
    public void playSendsRisingStatusThenOneEnded() throws Exception {
        call("play", Map.of("id", "a", "path", "/music/short.raw"));
        awaitEvent(e -> "a".equals(e.get("ended")));
        List<Map<String, Object>> status = events().stream().filter(e -> "a".equals(e.get("id")))
                .collect(Collectors.toList());
        assertTrue(status.stream().allMatch(e -> e.get("playing").equals(true)));
        long first = (Long) status.get(0).get("pos");
        long last = (Long) status.get(status.size() - 1).get("pos");
        assertTrue(first + " -> " + last, last > first);
        // A track registered as 0.5 s reports 500 ms as its duration.
        assertEquals(500L, status.get(0).get("dur"));
        // The 100 ms wait gives a second "ended" time to arrive before the count of one is
        // checked.
        Thread.sleep(100);
        assertEquals(1, events().stream().filter(e -> e.containsKey("ended")).count());
    }

    @Test
    public void fileWithoutAudioTrackSendsTheError() throws Exception {
        // missing.raw is never registered, so playing it yields an error event for x and never an
        // "ended".
        call("play", Map.of("id", "x", "path", "/music/missing.raw"));
        awaitEvent(e -> "x".equals(e.get("id")) && e.containsKey("error"));
        assertFalse(events().stream().anyMatch(e -> e.containsKey("ended")));
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        call("play", Map.of("id", "a", "path", "/music/long.raw", "fadeMs", 0, "offsetMs", 1000L));
        // The track starts 1,000 ms in, so a pos above 1,000 shows that the offset took effect and
        // that playback is advancing.
        awaitEvent(e -> "a".equals(e.get("id")) && (Long) e.get("pos") > 1000);
        call("pause", null);
        awaitEvent(e -> Boolean.TRUE.equals(e.get("paused")) && Boolean.FALSE.equals(e.get("playing")));
        call("resume", null);
        awaitEvent(e -> Boolean.FALSE.equals(e.get("paused")) && Boolean.TRUE.equals(e.get("playing")));
        call("stop", Map.of("fadeMs", 100));
        // Stopped: the clock falls idle with nothing playing, and no "ended" is sent.
        awaitEvent(e -> e.get("id") == null && Boolean.FALSE.equals(e.get("playing")));
        assertFalse(events().stream().anyMatch(e -> e.containsKey("ended")));
    }

    @Test
    public void clipPlaysOverTheSilencedMusic() throws Exception {
        call("settings", Map.of("volume", 1.0, "ducking", false));
        call("play", Map.of("id", "a", "path", "/music/long.raw"));
        awaitEvent(e -> level(e, 0.5));
        // With loop set, the 1 s clip keeps playing until stopClip.
        call("clip", Map.of("path", "/music/clip.raw", "loop", true));
        // Only the clip is heard: the music fades out under it.
        awaitEvent(e -> level(e, 0.25));
        call("stopClip", null);
        // Only events after stopClip count, because the 0.5 events from before the clip would
        // match at once.
        int before = events().size();
        Host.await(() -> events().stream().skip(before)
                .anyMatch(e -> level(e, 0.5)));
        assertTrue(dart.call("caldevo/program", "other", null).notImplemented);
    }

    @Test
    public void disposeOnEngineCleanUp() throws Exception {
        // Music threads that already exist, such as any belonging to setUp's activity, are left
        // out of the later check.
        Set<Thread> before = musicThreads();
        MainActivity activity = Host.start();
        DartExecutor dart = Host.dart(activity);
        assertTrue(dart.call("caldevo/program", "play", Map.of("id", "a", "path", "/music/long.raw")).done);
        assertTrue(dart.call("caldevo/program", "clip", Map.of("path", "/music/clip.raw", "loop", true)).done);
        activity.cleanUpFlutterEngine(activity.getFlutterEngine());
        // The decoder threads of the track and of the looping clip end.
        Host.await(() -> musicThreads().stream().allMatch(before::contains));
        // Cleanup removed the channel's handler, so the executor answers notImplemented.
        assertTrue(dart.call("caldevo/program", "pause", null).notImplemented);
        assertNull(CrashLog.INSTANCE.getOnCaught());
    }

    /** The live decoder threads of every MusicPlayer. */
    private static Set<Thread> musicThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Music-")).collect(Collectors.toSet());
    }
}
