/*
 * Reads frames from a WebRTC video track and derives per-channel colour gains plus a crop centre
 * and zoom, which are published as a map through onResult. attach installs a sink whose onFrame
 * considers every sixth frame. On the capture thread, onFrame copies a rotated 320-wide luma array
 * and the mean chroma, then hands them to one worker thread. The busy flag keeps at most one
 * analysis in flight. On the worker, analyze updates the volatile state through light and frame,
 * then sends it. refresh and reset return modes to neutral values (gains 1, centre 0.5, zoom 1, no
 * faces), and dispose detaches the sink and stops the worker.
 */
package com.caldevo.caldevo;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.Log;

import b7.t0_2;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import ma.l_2;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import x9.f_2;

import y9.u_2;

/**
 * Analyse d'image en natif sur la piste vidéo WebRTC : gains de couleur (exposition et
 * équilibre des blancs) et recadrage automatique (centre + zoom, limité à 1.8) autour des
 * visages détectés.
 *
 * Les calculs sont faits sur une luma réduite à 320 px de large, sur un fil séparé, afin de
 * ne pas gêner la captation. Chaque analyse envoie l'état courant à onResult.
 */
public final class ImageAnalyzer {
    private static final String TAG = "ImageAnalyzer";
    private static final int ANALYSE_WIDTH = 320; // résolution d'analyse (luma)
    /**
     * count rises on every frame and only multiples of 6 go further, so a 30 fps track yields at
     * most 5 analyses per second.
     */
    private static final int EVERY_FRAME = 6; // 1 image analysée sur N
    private static final int FACE_MAX = 4;
    /**
     * The face box spans 1.6 eye distances on each side of the midpoint; frame() uses 1.8 above
     * and 2.4 below.
     */
    private static final float FACE_MARGIN = 1.6f; // marge autour des yeux
    private static final float ZOOM_MAX = 1.8f;

    private final l_2 onResult;
    /**
     * A single thread, so analyses and their writes to the state fields run one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by onFrame's compareAndSet and cleared when the worker finishes or a capture-side step
     * fails; frames arriving while it is set are dropped.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    private VideoTrack track;
    private VideoSink sink;
    private int count;
    /**
     * Advances only while autoFrame is on, because of the short-circuit in onFrame.
     */
    private int analyses;
    /**
     * Time of the last analysis with a face; 0 means none since the last attach.
     */
    private long lastFaceNs;

    /**
     * Volatile because the setters' callers, the capture thread and the worker all read or write
     * these fields.
     */
    private volatile boolean autoLight;
    private volatile boolean autoFrame;
    // État courant (mis à jour côté worker).
    private volatile float gainR = 1, gainG = 1, gainB = 1;
    private volatile float cropX = 0.5f, cropY = 0.5f, zoom = 1;
    /**
     * Number of faces above 0.3 confidence in the most recent analysis that found any.
     */
    private volatile int faces;

    public ImageAnalyzer(l_2 onResult) {
        this.onResult = onResult;
    }

    public void setAutoLight(boolean enabled) { autoLight = enabled; }

    public void setAutoFrame(boolean enabled) { autoFrame = enabled; }

    public boolean getAutoLight() { return autoLight; }

    public boolean getAutoFrame() { return autoFrame; }

    public float getGainR() { return gainR; }

    public float getGainG() { return gainG; }

    public float getGainB() { return gainB; }

    public float getCropX() { return cropX; }

    public float getCropY() { return cropY; }

    public float getZoom() { return zoom; }

    public int getFaces() { return faces; }

    public void setGainR(float gainR) { this.gainR = gainR; }

    public void setGainG(float gainG) { this.gainG = gainG; }

    public void setGainB(float gainB) { this.gainB = gainB; }

    public void setCropX(float cropX) { this.cropX = cropX; }

    public void setCropY(float cropY) { this.cropY = cropY; }

    public void setZoom(float zoom) { this.zoom = zoom; }

    public void setFaces(int faces) { this.faces = faces; }

    /** Se branche sur la piste vidéo ; sans effet si ni lumière ni cadrage automatiques. */
    public void attach(VideoTrack next) {
        if (track != null && sink != null) {
            try {
                // Errors from removing the old sink are ignored so that detaching never blocks the
                // rest of attach.
                track.removeSink(sink);
            } catch (Throwable ignored) {
            }
        }
        track = null;
        sink = null;
        lastFaceNs = 0;
        if (next == null || (!autoLight && !autoFrame)) {
            reset();
            return;
        }
        VideoSink instance = frame -> onFrame(frame);
        track = next;
        sink = instance;
        next.addSink(instance);
    }

    public void dispose() {
        attach(null);
        // After shutdown the worker accepts no new tasks.
        worker.shutdown();
    }

    /** Remet à neutre les réglages des modes désactivés et renvoie l'état courant. */
    public void refresh() {
        // Only disabled modes are neutralised; enabled ones keep the values from the last
        // analysis.
        if (!autoLight) {
            gainR = gainG = gainB = 1;
        }
        if (!autoFrame) {
            cropX = cropY = 0.5f;
            zoom = 1;
            faces = 0;
        }
        send();
    }

    private void onFrame(VideoFrame frame) {
        // The counter still advances on frames dropped because busy is set.
        if (++count % EVERY_FRAME != 0 || !busy.compareAndSet(false, true)) {
            return;
        }
        VideoFrame.I420Buffer buffer = null;
        try {
            // If conversion fails the buffer stays null, busy is released and the frame is
            // skipped.
            buffer = frame.getBuffer().toI420();
        } catch (Throwable ignored) {
        }
        if (buffer == null) {
            busy.set(false);
            return;
        }
        try {
            // Normalises rotation into 0..359 even for negative input: -90 gives -90, then 270,
            // then 270.
            int angle = ((frame.getRotation() % 360) + 360) % 360;
            int fullWidth = buffer.getWidth();
            int fullHeight = buffer.getHeight();
            // At 90 or 270 degrees the axes swap. A raw 1280×720 frame rotated 90 becomes 720×1280
            // on screen, giving analysisHeight 320·1280/720 = 568.
            int displayWidth = (angle == 90 || angle == 270) ? fullHeight : fullWidth;
            int displayHeight = (angle == 90 || angle == 270) ? fullWidth : fullHeight;
            // hauteur d'analyse, mêmes proportions
            int analysisHeight = (int) ((long) ANALYSE_WIDTH * displayHeight / displayWidth);

            if (analysisHeight % 2 == 1) {
                analysisHeight++; // hauteur paire
            }
            int height = analysisHeight;
            // Luma réduite pré-tournée (même rotation que l'image → coordonnées écran).
            byte[] luma = new byte[ANALYSE_WIDTH * height];
            ByteBuffer ySource = buffer.getDataY();
            int yStride = buffer.getStrideY();

            for (int row = 0; row < height; row++) {
                // Nearest-neighbour sampling maps each analysis row and column to a display
                // coordinate by integer scaling.
                int yDisplay = (int) ((long) row * displayHeight / height);

                for (int col = 0; col < ANALYSE_WIDTH; col++) {
                    int xDisplay = (int) ((long) col * displayWidth / ANALYSE_WIDTH);
                    int rawX;
                    int rawY;
                    // Maps display coordinates back to raw buffer coordinates. At 90 degrees,
                    // display (0,0) reads raw (0, fullHeight−1), so the luma comes out already
                    // rotated.
                    switch (angle) {
                        case 90:
                            rawX = yDisplay;
                            rawY = fullHeight - 1 - xDisplay;
                            break;
                        case 180:
                            rawX = fullWidth - 1 - xDisplay;
                            rawY = fullHeight - 1 - yDisplay;
                            break;
                        case 270:
                            rawX = fullWidth - 1 - yDisplay;
                            rawY = xDisplay;
                            break;
                        default:
                            rawX = xDisplay;
                            rawY = yDisplay;
                            break;
                    }
                    // Row offsets use the stride because plane rows may be longer than the width.
                    luma[row * ANALYSE_WIDTH + col] = ySource.get(rawY * yStride + rawX);
                }
            }
            // Chroma (plans au quart de la taille) → moyenne sur une grille d'échantillons.
            ByteBuffer uSource = buffer.getDataU();
            ByteBuffer vSource = buffer.getDataV();
            // Chroma planes are half size, rounded up; a 1280×720 frame gives 640×360.
            int chromaWidth = (fullWidth + 1) / 2;
            int chromaHeight = (fullHeight + 1) / 2;
            long uSum = 0;
            long vSum = 0;
            int chromaCount = 0;
            // The steps give roughly 24×40 samples: for 640×360, stepY 15 and stepX 16 give 24
            // rows by 40 columns, or 960 samples.
            int stepY = Math.max(1, chromaHeight / 24);
            int stepX = Math.max(1, chromaWidth / 40);

            for (int row = 0; row < chromaHeight; row += stepY) {
                for (int col = 0; col < chromaWidth; col += stepX) {
                    uSum += uSource.get(row * buffer.getStrideU() + col) & 0xFF;
                    vSum += vSource.get(row * buffer.getStrideV() + col) & 0xFF;
                    chromaCount++;
                }
            }
            float meanU = (float) uSum / Math.max(1, chromaCount);
            float meanV = (float) vSum / Math.max(1, chromaCount);
            // Released before handing off, because the worker uses only the copied luma array and
            // the two means.
            buffer.release();
            // Since analyses advances only while autoFrame is on, faces are detected on every
            // third analysis, which is one frame in 18.
            boolean doFrame = autoFrame && (analyses++ % 3 == 0); // visages une analyse sur trois
            // busy is cleared only in finally, so frames are skipped until this analysis
            // completes.
            worker.execute(() -> {
                try {
                    analyze(luma, ANALYSE_WIDTH, height, meanU, meanV, doFrame);
                } catch (Throwable error) {
                    Log.w(TAG, "analyse", error);
                } finally {
                    busy.set(false);
                }
            });
        } catch (Throwable error) {
            try {
                buffer.release();
            } catch (Throwable ignored) {
            }
            busy.set(false);
        }
    }

    /**
     * autoLight is checked on the worker at run time, while doFrame was fixed at capture; send
     * runs even when neither step ran.
     */
    private void analyze(byte[] luma, int width, int height, float meanU, float meanV, boolean doFrame) {
        if (autoLight) {
            light(luma, meanU, meanV);
        }
        if (doFrame) {
            frame(luma, width, height);
        }
        send();
    }

    /** Calcul des gains : exposition d'après la luma moyenne et le 98e centile, équilibrage des couleurs d'après la chroma moyenne. */
    private void light(byte[] luma, float meanU, float meanV) {
        int[] histogram = new int[256];
        long ySum = 0;
        for (byte b : luma) {
            int value = b & 0xFF;
            histogram[value]++;
            ySum += value;
        }
        float yMean = (float) ySum / luma.length;
        // 98e centile : ancrage du point blanc.
        int p98 = 255;
        int cumulative = 0;

        for (int i = 0; i < 256; i++) {
            cumulative += histogram[i];
            if (cumulative >= luma.length * 0.98) {
                p98 = i;
                break;
            }
        }
        float target = 118f;
        // The exposure gain is (118 / mean)^0.7, with the mean floored at 8. A mean of 59 gives
        // 2^0.7 ≈ 1.62 before t0_2.a is applied with bounds 0.75 and 1.6.
        float gain = (float) Math.pow(target / Math.max(yMean, 8f), 0.7f);
        gain = t0_2.a(gain, 0.75f, 1.6f);

        // If the brightest 2% would pass 250 after gain, the gain drops to 250/p98 but not below
        // 0.75; with p98 200 and gain 1.5, 300 exceeds 250, so the gain becomes 1.25.
        if (p98 * gain > 250f) {
            gain = Math.min(gain, 250f / Math.max(p98, 1)); // ancrage du point blanc
            gain = Math.max(gain, 0.75f);
        }
        // Luminance → RGB (JPEG/BT.601, full range).
        float cb = meanU - 128f;
        float cr = meanV - 128f;
        // The mean Y and mean chroma are converted to an approximate mean RGB, and each channel is
        // then pulled toward the grey mean.
        float r = yMean + 1.402f * cr;
        float g = yMean - 0.344f * cb - 0.714f * cr;
        float b = yMean + 1.772f * cb;
        float mean = (r + g + b) / 3f;
        gainR = balanceChannel(mean, r) * gain;
        gainG = balanceChannel(mean, g) * gain;
        gainB = balanceChannel(mean, b) * gain;
    }

    /**
     * The gain keeps 60% of the channel's deviation from the mean, then applies t0_2.a with bounds
     * 0.8 and 1.25. For a mean of 120 and a channel of 100 the ratio is 1.2, giving 1.12. The
     * channel is floored at 1 to avoid division by zero.
     */
    private static float balanceChannel(float mean, float channel) {
        float ratio = mean / Math.max(channel, 1f);
        return t0_2.a((ratio - 1f) * 0.6f + 1f, 0.8f, 1.25f);
    }

    /** Détection des visages et calcul du recadrage. */
    private void frame(byte[] luma, int width, int height) {
        int[] pixels = new int[width * height];

        for (int i = 0; i < pixels.length; i++) {
            int v = luma[i] & 0xFF;
            // Grey opaque pixels: the same luma byte goes into red, green and blue.
            pixels[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
        }
        // Android's FaceDetector works on RGB_565 bitmaps.
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
        int[] counted = new int[1];
        FaceDetector.Face[] faceArray;
        try {
            FaceDetector.Face[] tmp = new FaceDetector.Face[FACE_MAX];
            // findFaces returns how many entries it filled, and only those are read below.
            counted[0] = new FaceDetector(width, height, FACE_MAX).findFaces(bitmap, tmp);
            faceArray = tmp;
        } finally {
            // The bitmap is recycled even when detection throws.
            bitmap.recycle();
        }
        long now = System.nanoTime();
        // The bounds start inverted so the first accepted face sets them.
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -1;
        float bottom = -1;
        int detected = 0;
        PointF mid = new PointF();

        for (int i = 0; i < counted[0]; i++) {
            FaceDetector.Face face = faceArray[i];
            if (face == null || face.confidence() < 0.3f) {
                continue;
            }
            face.getMidPoint(mid);
            float eye = face.eyesDistance();
            left = Math.min(left, mid.x - eye * FACE_MARGIN);
            right = Math.max(right, mid.x + eye * FACE_MARGIN);
            top = Math.min(top, mid.y - eye * 1.8f);
            bottom = Math.max(bottom, mid.y + eye * 2.4f);
            detected++;
        }
        if (detected == 0) {
            // Sans visage : le cadrage est gardé 2,5 s, puis retour au plan large.
            if (lastFaceNs == 0 || now - lastFaceNs > 2_500_000_000L) {
                cropX = cropY = 0.5f;
                zoom = 1;
                faces = 0;
            }
            return;
        }
        lastFaceNs = now;
        faces = detected;
        // The box width is doubled and its height multiplied by 2.6 before inverting; an 80 px box
        // in 320 gives 0.5, so zoomX is 2. The 0.01 floor avoids division by zero.
        float zoomX = 1 / Math.max((right - left) / width * 2f, 0.01f);
        float zoomY = 1 / Math.max((bottom - top) / height * 2.6f, 0.01f);
        float nextZoom = t0_2.a(Math.min(zoomX, zoomY), 1f, ZOOM_MAX);
        // t0_2.a receives halfWindow and 1 − halfWindow as centre bounds; at zoom 1.6 these are
        // 0.3125 and 0.6875.
        float halfWindow = 0.5f / nextZoom;
        float nextX = t0_2.a(((left + right) / 2f) / width, halfWindow, 1 - halfWindow);
        // Centre vertical décalé vers le bas : les visages se placent dans le haut du cadre.
        float targetY = ((top + bottom) / 2f) / height + 0.12f / nextZoom;
        float nextY = t0_2.a(targetY, halfWindow, 1 - halfWindow);
        // All three values change together, and only when one moves past its threshold, so small
        // detection noise leaves the crop unchanged.
        if (Math.abs(nextX - cropX) > 0.03f || Math.abs(nextY - cropY) > 0.03f
                || Math.abs(nextZoom - zoom) > 0.06f) {
            cropX = nextX;
            cropY = nextY;
            zoom = nextZoom;
        }
    }

    /**
     * Unlike refresh, this neutralises every value whatever the modes are.
     */
    private void reset() {
        gainR = gainG = gainB = 1;
        cropX = cropY = 0.5f;
        zoom = 1;
        faces = 0;
        send();
    }

    /**
     * Called on whichever thread triggers it (the worker, or the caller of refresh or attach).
     * Gains and crop are sent as doubles and faces as an int.
     */
    private void send() {
        onResult.invoke(u_2.c(new f_2[]{
                new f_2("type", "image"),
                new f_2("r", (double) gainR),
                new f_2("g", (double) gainG),
                new f_2("b", (double) gainB),
                new f_2("cx", (double) cropX),
                new f_2("cy", (double) cropY),
                new f_2("zoom", (double) zoom),
                new f_2("faces", faces)}));
    }
}
