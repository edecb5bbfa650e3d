/*
 * Walks the app's native channels in order, as the Dart side would, and prints each call with its
 * reply. Under Robolectric it fakes a built-in microphone and a 0.5 s track, then starts
 * MainActivity. Robolectric only records started services, so the service that "keep" asks for is
 * built and started by hand. Once the jingle ends, it prints every call that native code made on
 * Dart.
 */
package com.caldevo.caldevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start (README): MainActivity under Robolectric as the Android host, this class as the
 * Dart side. Run with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private DartExecutor dart;

    /**
     * The reply prints through Reply.toString: its value, "error code: message", "not
     * implemented", or "(no reply yet)" if the handler had not answered by the time call returned.
     */
    private void call(String channel, String method, Object arguments) {
        System.out.println("Dart -> " + channel + " " + method + " " + arguments + " : "
                + dart.call(channel, method, arguments));
    }

    @Test
    public void start() throws Exception {
        // Android's part: a built-in microphone and a decoder for a short track.
        AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        // Reflection writes an input type and the address "bottom" into the microphone's private
        // port object.
        Object port = ReflectionHelpers.getField(mic, "mPort");
        ReflectionHelpers.setField(port, "mType", AudioSystem.DEVICE_IN_BUILTIN_MIC);
        ReflectionHelpers.setField(port, "mAddress", "bottom");
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        shadowOf(audio).setInputDevices(List.of(mic));
        Host.track("/music/jingle.raw", 0.5, 0.3f);

        // setup() runs onCreate, which makes the engine and hands it to configureFlutterEngine.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();

        call("caldevo/crash", "record", Map.of("title", "Essai", "text", "Tout va bien."));
        call("caldevo/crash", "last", null);
        call("caldevo/background", "keep", Map.of("title", "En direct", "text", "Émission d'essai"));
        // Android runs the service that MainActivity started.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        LiveService service = Robolectric.buildService(LiveService.class, started).create()
                .startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("LiveService notification: "
                + notification.extras.getString(Notification.EXTRA_TITLE));
        call("caldevo/background", "release", null);
        call("caldevo/mics", "list", null);
        call("caldevo/program", "play", Map.of("id", "jingle", "path", "/music/jingle.raw"));
        // Runs up to 100 rounds of 50 ms, about 5 s. The sleep gives the decoder real time, and
        // idleFor delivers what was posted to the main looper, until some invocation mentions
        // "ended".
        for (int i = 0; i < 100 && dart.received.stream()
                .noneMatch(c -> String.valueOf(c.arguments).contains("ended")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        call("caldevo/program", "stop", Map.of("fadeMs", 100));
        for (DartExecutor.Invocation invocation : dart.received) {
            System.out.println("native -> Dart " + invocation);
        }
    }
}
