/*
 * Plays one audio file at a time through a MediaPlayer tagged as media and music. play always
 * stops and releases any earlier player before building a new one. The caller's onEnd runs when
 * playback completes, when the player reports an error, or when setup fails.
 */
package com.caldevo.caldevo;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

/**
 * Écoute d'un fichier audio avec un MediaPlayer léger, en usage média.
 */
public final class AudioPreview {

    public static final Companion Companion = new Companion();

    /**
     * Set as soon as play builds the player, so a setup that fails releases it; stop and release
     * put it back to null.
     */
    private MediaPlayer player;

    public final boolean getPlaying() {
        // isPlaying throws IllegalStateException on a player in an invalid state, and that case is
        // reported as not playing.
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public final void play(String path, float volume, Function0<Unit> onEnd) {
        // Stopping first means a second call never leaves the previous player running or holding
        // its resources.
        stop();
        try {
            MediaPlayer mp = new MediaPlayer();
            player = mp;
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
            mp.setDataSource(path);
            float v = RangesKt.coerceIn(volume, 0f, 1f);
            mp.setVolume(v, v);
            mp.setOnCompletionListener(c -> onEnd.invoke());
            // une erreur de lecture termine aussi l'écoute
            mp.setOnErrorListener((c, what, extra) -> {
                Log.w(TAG, "ecoute interrompue (" + what + "/" + extra + ")");
                onEnd.invoke();
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener and onEnd runs once for that error.
                return true;
            });
            // préparation synchrone avant le démarrage
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            Log.w(TAG, "ecoute impossible : " + e.getMessage());
            release();
            // onEnd still runs when setup fails, so a caller waiting for the end is always told.
            onEnd.invoke();
        }
    }

    public final void stop() {
        if (player == null) return;
        try {
            // Exceptions are swallowed here so that release below always runs.
            if (player.isPlaying()) player.stop();
        } catch (Exception ignored) {
        }
        release();
    }

    private void release() {
        try {
            if (player != null) player.release();
        } catch (Exception ignored) {
        }
        // Cleared even when release threw, so later calls see no player.
        player = null;
    }

    private static final String TAG = "AudioPreview";

    public static final class Companion {
        private Companion() {}
    }
}
