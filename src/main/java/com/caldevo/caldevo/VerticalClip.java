/*
 * Builds a 9:16 clip from a time range of a video. band turns a 0..1 horizontal position into the
 * left and right edges of a vertical strip in [-1, 1] frame coordinates. export reads the source's
 * displayed size from its metadata and computes that strip. It then hands a clipped media item and
 * video effects built from the strip and OUT_W x OUT_H to an export job. The job writes a
 * temporary sibling file that is renamed to the output path when it completes, and onDone receives
 * either that path or the exception, wrapped in a Result.
 */
package com.caldevo.caldevo;

import aa.g;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import ba.s_2;

import c7.of;
import c7.wb;

import i2.c0_2;
import i2.d0_2;
import i2.e0_2;
import i2.j0_2;
import i2.n0_2;
import i2.z_2;

import java.io.File;
import java.util.Collections;
import java.util.List;

import kotlin.Result;

import l2.i0_2;

import m7.l1_2;

import p2.h_2;
import p2.r0_2;
import p2.y0_2;

import z4.j1_2;
import z4.k1_2;
import z4.q0_2;
import z4.s0_2;

/**
 * Produit un extrait vertical 9:16 d'une vidéo en recadrant une bande
 * verticale de l'image, positionnable horizontalement dans le cadre.
 */
public final class VerticalClip {

    // sortie 9:16 : 720x1280
    public static final int OUT_W = 720;
    public static final int OUT_H = 1280;

    public static final VerticalClip INSTANCE = new VerticalClip();

    private VerticalClip() {}

    /** bande verticale (gauche, droite) de la source, en coordonnées normalisées [-1, 1], pour une position 0..1. */
    public final g band(int srcW, int srcH, float position) {
        // Aspect ratio of the source, for example 1920/1080 = 1.7778.
        float srcR = (float) srcW / srcH;
        // 0.5625 is 9/16, so half is also the strip's width as a fraction of the source width. For
        // 1920x1080 it is 0.5625/1.7778 = 0.3164, about 607 of 1920 pixels.
        float half = 0.5625f / srcR;         // demi-largeur en fraction du cadre source
        if (half > 1f) half = 1f;            // source plus étroite que 9:16
        float p = of.a(position, 0f, 1f);
        // Position 0..1 maps to 2p-1 in -1..1. The bounds -1+half and 1-half are the centres that
        // keep both strip edges inside [-1, 1]. With half = 1 both bounds are 0, so the strip
        // becomes (-1, 1).
        float centre = of.a(2f * p - 1f, -1f + half, 1f - half);
        // Position 0.5 on 1920x1080 gives centre 0 and the strip (-0.3164, 0.3164).
        return new g(centre - half, centre + half);
    }

    /**
     * Exporte en tâche de fond l'extrait [fromMs, toMs] recadré en 720x1280 ;
     * onDone reçoit le chemin de sortie ou l'erreur.
     */
    public final void export(Context context, String sourcePath, String outPath, long fromMs, long toMs,
                    float positionX, pa.l_2 onDone) {
        // Declared outside the try so the catch and both callbacks can delete it. "/x/clip.mp4"
        // gives "/x/clip.mp4.part.mp4".
        File tmp = new File(outPath.concat(".part.mp4"));
        try {
            // An empty or reversed range goes straight to the outer catch, which deletes the
            // partial file and hands the failure to onDone.
            if (toMs <= fromMs) throw new IllegalArgumentException("extrait vide");
            Uri uri = sourcePath.startsWith("content://") ? Uri.parse(sourcePath)
                    : Uri.fromFile(new File(sourcePath));
            int srcW = 0, srcH = 0, rot = 0;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(context, uri);
                String widthText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                Integer w = widthText != null ? ya.l_2.c(widthText) : null;
                String heightText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                Integer h = heightText != null ? ya.l_2.c(heightText) : null;
                String rotationText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                Integer r = rotationText != null ? ya.l_2.c(rotationText) : null;
                // When width or height is absent or not positive, a 1280x720 landscape frame is
                // assumed instead, so the strip is computed for 16:9.
                if (w != null && h != null && w > 0 && h > 0) {
                    srcW = w; srcH = h; rot = r == null ? 0 : r;
                    // A 90 or 270 degree rotation means the frame is shown turned, so width and
                    // height are swapped to get the shown size that the strip is measured against.
                    if (rot == 90 || rot == 270) { int x = srcW; srcW = srcH; srcH = x; }
                } else { srcW = 1280; srcH = 720; }
            } finally {
                // A failing release is ignored so it cannot replace the metadata result or an
                // exception already thrown.
                try { mmr.release(); } catch (Throwable ignored) { }
            }
            g band = band(srcW, srcH, positionX);
            // The X part of the returned value is the left edge and the Y part is the right edge.
            final float left = ((Number) band.X).floatValue();
            final float right = ((Number) band.Y).floatValue();

            List subtitles = Collections.EMPTY_LIST;
            l1_2 noExtras = l1_2.e0;
            i2.b0_2 liveConfig = new i2.b0_2();
            e0_2 requestMetadata = e0_2.a;
            // extrait limité à [fromMs, toMs], en microsecondes
            i2.y_2 clipping = new i2.y_2();
            long startUs = i0_2.P(fromMs);
            wb.e(startUs >= 0L);
            clipping.a = startUs;
            long endUs = i0_2.P(toMs);
            wb.e(endUs == Long.MIN_VALUE || endUs >= 0L);
            clipping.b = endUs;
            i2.y_2 clippingConfig = new z_2(clipping).a();
            d0_2 localConfig;
            if (uri != null) {
                localConfig = new d0_2(uri, null, null, subtitles, noExtras, -9223372036854775807L);
            } else {
                localConfig = null;
            }
            i2.g0_2 item = new i2.g0_2("", new i2.a0_2(clippingConfig), localConfig,
                    new c0_2(liveConfig), j0_2.B, requestMetadata);

            z4.z_2 editedBuilder = new z4.z_2();
            editedBuilder.a = item;
            editedBuilder.d = localConfig == null ? -9223372036854775807L : i0_2.P(localConfig.e);
            editedBuilder.e = -2147483647;
            editedBuilder.f = z4.g0_2.c;
            editedBuilder.g = j2.w_2.a;
            // aucun effet audio ; vidéo recadrée sur la bande puis mise à 720x1280
            List videoEffects = ba.l_2.c(new r0_2[]{
                    new h_2(left, right), y0_2.g(OUT_W, OUT_H)});
            editedBuilder.f = new z4.g0_2(s_2.X, videoEffects);
            z4.a0_2 edited = new z4.a0_2(editedBuilder);

            File parent = tmp.getParentFile();
            // The parent folder must exist before the job can write the temporary file.
            if (parent != null) parent.mkdirs();
            // supprime un reste d'une tentative précédente
            tmp.delete();
            k1_2 transformerBuilder = new k1_2(context);
            String videoMime = n0_2.n("video/avc");
            wb.h(n0_2.m(videoMime), "Not a video MIME type: %s", videoMime);
            transformerBuilder.c = videoMime;
            String audioMime = n0_2.n("audio/mp4a-latm");
            wb.h(n0_2.i(audioMime), "Not an audio MIME type: %s", audioMime);
            transformerBuilder.b = audioMime;
            transformerBuilder.i.a(new z4.l1_2() {
                @Override public void onCompleted(z4.m_2 composition, s0_2 result) {
                    File out = new File(outPath);
                    // Any earlier output is removed first so the rename does not collide with it.
                    out.delete();
                    Object res;
                    // When the rename fails, the export counts as failed with an
                    // IllegalStateException even though the job finished.
                    if (tmp.renameTo(out)) res = Result.constructor_impl(outPath);
                    else res = Result.constructor_impl(
                            new Result.Failure(new IllegalStateException("fichier introuvable")));
                    onDone.invoke(Result.box_impl(res));
                }
                @Override public void onError(z4.m_2 composition, s0_2 result,
                                              q0_2 exception) {
                    android.util.Log.w(TAG, "extrait vertical", exception);
                    // The partial file is removed so a failed run leaves nothing at the temporary
                    // path.
                    tmp.delete();
                    onDone.invoke(Result.box_impl(Result.constructor_impl(new Result.Failure(exception))));
                }
                @Override public void onFallbackApplied(z4.m_2 composition, j1_2 original, j1_2 fallback) {
                }
            });
            // The job writes only to the temporary path; outPath appears only after onCompleted
            // renames the file.
            transformerBuilder.a().d(edited, tmp.getAbsolutePath());
        } catch (Exception e) {
            android.util.Log.w(TAG, "extrait vertical", e);
            tmp.delete();
            // Any exception raised while setting up or starting the job ends here and is passed to
            // onDone as a failed Result.
            onDone.invoke(Result.box_impl(Result.constructor_impl(new Result.Failure(e))));
        }
    }

    private static final String TAG = "VerticalClip";
}
