package com.caldevo.caldevo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;

/**
 * Moteur du programme, sur le canal `caldevo/program` : la musique ({@link MusicPlayer}) et le
 * clip joué par-dessus. Les événements du lecteur et les erreurs rattrapées
 * ({@link CrashLog#getOnCaught}) remontent au Dart par `event`.
 */
public final class ProgramEngine {

    private final MethodChannel channel;
    private final MusicPlayer music;

    /** Events come from the player's threads and are posted here, where channel calls run. */
    private final Handler main = new Handler(Looper.getMainLooper());

    public ProgramEngine(Context context, BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "caldevo/program");
        music = new MusicPlayer(event -> {
            send(event);
            return Unit.INSTANCE;
        });
        CrashLog.INSTANCE.setOnCaught(summary -> {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("type", "caught");
            event.put("message", summary);
            send(event);
            return Unit.INSTANCE;
        });
        channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    private void send(Map<String, ?> event) {
        main.post(() -> channel.invokeMethod("event", event));
    }

    /** A Dart number (Integer or Long), 0 when missing. */
    private static long number(MethodCall call, String key) {
        Number n = call.argument(key);
        return n != null ? n.longValue() : 0L;
    }

    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "play":
                music.play(call.argument("id"), call.argument("path"), (int) number(call, "fadeMs"),
                        number(call, "offsetMs"));
                break;
            case "pause":
                music.pause();
                break;
            case "resume":
                music.resume();
                break;
            case "seek":
                music.seek(number(call, "ms"));
                break;
            case "stop":
                music.stop((int) number(call, "fadeMs"));
                break;
            case "clip": {
                Boolean loop = call.argument("loop");
                music.playClip(call.argument("path"), loop != null ? loop : false);
                break;
            }
            case "stopClip":
                music.stopClip();
                break;
            case "settings": {
                // Only the settings given change.
                Number volume = call.argument("volume");
                Boolean ducking = call.argument("ducking");
                Number duckLevel = call.argument("duckLevel");
                if (volume != null) {
                    music.setVolume(volume.floatValue());
                }
                if (ducking != null) {
                    music.setDuckingOn(ducking);
                }
                if (duckLevel != null) {
                    music.setDuckLevel(duckLevel.floatValue());
                }
                break;
            }
            default:
                result.notImplemented();
                return;
        }
        result.success(null);
    }

    /** Libère au dispose du moteur : le canal, le rappel d'erreurs et le lecteur. */
    public void dispose() {
        channel.setMethodCallHandler(null);
        CrashLog.INSTANCE.setOnCaught(null);
        music.dispose();
    }
}
