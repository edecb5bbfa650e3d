package com.caldevo.caldevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** MainActivity started as Android starts it, and the Dart side played through the stand-in. */
final class Host {
    private Host() {
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Runs the main looper until condition holds, for 5 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A decodable mono 48 kHz track at path: seconds of the constant sample value. */
    static void track(String path, double seconds, float value) {
        ShadowMediaCodec.addDecoder("audio/raw",
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        int n = (int) (seconds * MusicPlayer.RATE);
        ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            pcm.putShort((short) (value * 32768));
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", MusicPlayer.RATE, 1);
        format.setLong(MediaFormat.KEY_DURATION, (long) (seconds * 1_000_000));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.array());
    }
}
