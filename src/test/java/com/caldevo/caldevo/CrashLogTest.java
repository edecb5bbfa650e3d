/*
 * Checks CrashLog both through the caldevo/crash channel and directly. It covers records written
 * by record, by the default uncaught-exception handler and by guard, and Android-reported exits
 * newer than the last clear. It also covers the rules anrExcerpt uses to cut an ANR trace down to
 * selected thread blocks. CrashLog is a shared singleton read and cleared through the application
 * context, so tests clear it first where earlier state would interfere.
 */
package com.caldevo.caldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    /**
     * An ANR trace: a header block, then three thread blocks separated by blank lines; anrExcerpt
     * keeps main and MusicClock and drops binder:1.
     */
    private static final String TRACE = "----- pid 42 -----\nCmd line: com.caldevo.caldevo\n\n"
            + "\"main\" prio=5 tid=1 Blocked\n  at com.caldevo.caldevo.MusicPlayer.mix\n\n"
            + "\"binder:1\" prio=5 tid=9 Native\n  at android.os.Binder\n\n"
            + "\"MusicClock\" prio=5 tid=12 Sleeping\n  at java.lang.Thread.sleep\n";

    @Test
    public void recordLastAndClearThroughTheChannel() {
        DartExecutor dart = Host.dart(Host.start());
        dart.call("caldevo/crash", "record", Map.of("title", "Essai", "text", "Détail"));
        String last = (String) dart.call("caldevo/crash", "last", null).value;
        // The middle between "Essai le " and the text varies, so only the fixed start and end are
        // checked.
        assertTrue(last, last.startsWith("Essai le "));
        assertTrue(last, last.endsWith("\n\nDétail"));
        dart.call("caldevo/crash", "clear", null);
        assertNull(dart.call("caldevo/crash", "last", null).value);
    }

    @Test
    public void uncaughtExceptionAfterOnCreateIsRecorded() {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        // Cleared after start so last can only return the record this exception writes.
        CrashLog.INSTANCE.clear(context);
        // Calling the installed handler directly records the error without throwing on the test
        // thread.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boum"));
        String last = CrashLog.INSTANCE.last(context);
        assertTrue(last, last.startsWith("Plantage (erreur Java)"));
        assertTrue(last, last.contains("IllegalStateException: boum"));
    }

    @Test
    public void androidReportedExitsNewerThanTheLastClear() {
        Context context = RuntimeEnvironment.getApplication();
        CrashLog.INSTANCE.clear(context);
        ActivityManager am = context.getSystemService(ActivityManager.class);
        // One minute before now is older than the clear just made, so this exit is ignored and
        // last stays null.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(System.currentTimeMillis() - 60_000)
                .build());
        assertNull(CrashLog.INSTANCE.last(context));
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(System.currentTimeMillis() + 1000)
                .setPss(204_800).setTraceInputStream(
                        new ByteArrayInputStream(TRACE.getBytes(StandardCharsets.UTF_8))).build());
        String last = (String) Host.dart(Host.start()).call("caldevo/crash", "last", null).value;
        assertTrue(last, last.startsWith("Arrêt signalé par Android le "));
        assertTrue(last, last.contains(": appli bloquée (ANR)\n"));
        assertTrue(last, last.contains("Mémoire utilisée : 200 Mo\n"));
        assertTrue(last, last.contains("\"main\" prio=5"));
        assertFalse(last, last.contains("binder:1"));
    }

    @Test
    public void anrExcerptRules() {
        // With 14000 far above the trace length nothing is cut: the header keeps its blank line,
        // kept blocks follow with no blank line between them, and the final newline is dropped.
        String excerpt = CrashLog.INSTANCE.anrExcerpt(TRACE, 14_000);
        assertEquals("----- pid 42 -----\nCmd line: com.caldevo.caldevo\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n  at com.caldevo.caldevo.MusicPlayer.mix\n"
                + "\"MusicClock\" prio=5 tid=12 Sleeping\n  at java.lang.Thread.sleep", excerpt);
        // The threads kept stop at max characters, header included.
        assertEquals(60, CrashLog.INSTANCE.anrExcerpt(TRACE, 60).length());
        // No thread of ours: the raw start of the trace.
        String other = "header\n\n\"binder:1\" prio=5 tid=9\n  at android.os.Binder\n";
        // With no block kept, the result is the header block followed by the first 20 characters
        // of the whole trace, so 8 + 20 = 28 characters.
        assertEquals("header\n\n" + other.substring(0, 20), CrashLog.INSTANCE.anrExcerpt(other, 20));
    }

    @Test
    public void guardRecordsTheErrorAndItsSummaryReachesDart() throws Exception {
        DartExecutor dart = Host.dart(Host.start());
        // guard lets the thread's IllegalArgumentException be caught and recorded; the summary is
        // the thread name, " : ", the exception's simple class name and its message.
        Thread thread = CrashLog.INSTANCE.guard(new Thread(() -> {
            throw new IllegalArgumentException("piste");
        }, "Program-1"));
        thread.start();
        thread.join();
        // The event is posted to the main looper from another thread, so Host.await idles that
        // looper until it shows up as a caught event on caldevo/program.
        Host.await(() -> dart.received.stream().anyMatch(c -> c.toString()
                .equals("caldevo/program event {type=caught, message=Program-1 : IllegalArgumentException piste}")));
        String last = CrashLog.INSTANCE.last(RuntimeEnvironment.getApplication());
        assertTrue(last, last.startsWith("Erreur rattrapée (l'appli a continué)"));
        assertTrue(last, last.contains("Fil : Program-1\n"));
    }
}
