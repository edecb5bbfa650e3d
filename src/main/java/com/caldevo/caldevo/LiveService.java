package com.caldevo.caldevo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Service de premier plan piloté par le Dart : démarré ({@link Companion#start}) et arrêté
 * ({@link Companion#stop}) autour d'une émission. Il porte la notification de l'émission en cours.
 */
public final class LiveService extends Service {
    private static final String CHANNEL = "caldevo_live";
    /**
     * Fixed id: every start command posts under the same id, so a second keep replaces the
     * notification instead of adding another.
     */
    private static final int NOTIF_ID = 4817;
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_CAMERA = "camera";

    public static final Companion Companion = new Companion();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing extras fall back to "CaldeVo" and an empty text.
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        if (title == null) {
            title = "CaldeVo";
        }
        String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        if (text == null) {
            text = "";
        }
        boolean cam = intent != null && intent.getBooleanExtra(EXTRA_CAMERA, false);
        // Built first because startForeground needs it. On Android 8+, a service launched with
        // startForegroundService must reach startForeground promptly or the system stops the app.
        Notification notif = notification(title, text);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The type mask follows the permissions actually granted, since a camera or
                // microphone type without its permission can make startForeground throw.
                startForeground(NOTIF_ID, notif, types(cam));
            } else {
                startForeground(NOTIF_ID, notif);
            }
        } catch (Exception e) {
            // Android peut refuser le premier plan : on s'arrête sans planter, en le journalisant.
            Log.w("CaldeVo", "Service direct refusé : " + e.getMessage());
            // Without stopSelf, a service launched by startForegroundService that never went to
            // the foreground would linger until the system kills it.
            stopSelf();
        }
        // Not recreated after a kill: only the Dart side decides when an emission runs.
        return START_NOT_STICKY;
    }

    /**
     * Nature du premier plan, calculée à partir des permissions réellement accordées.
     * À défaut de caméra ou de micro, lecture média.
     */
    private int types(boolean cam) {
        // Types add up: with camera and microphone granted, the result is CAMERA | MICROPHONE.
        // Before Android 11, or with neither granted, t stays 0 and MEDIA_PLAYBACK is used.
        int t = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (cam && isGranted(this, Manifest.permission.CAMERA)) {
                t = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            if (isGranted(this, Manifest.permission.RECORD_AUDIO)) {
                t |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
        }
        return t == 0 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : t;
    }

    private static boolean isGranted(Context ctx, String perm) {
        return ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** Assemble la notification de l'émission en cours, dans son canal dédié. */
    @SuppressWarnings("deprecation")
    private Notification notification(String title, String text) {
        NotificationManager mgr = getSystemService(NotificationManager.class);
        // Created only once; later starts reuse the existing channel and its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mgr.getNotificationChannel(CHANNEL) == null) {
            mgr.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Émission en cours",
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Tapoter la notification ramène à l'app.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_SERVICE);
        // Android 12+ : la notification apparaît sans délai.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    public static final class Companion {
        private Companion() {
        }

        /** Démarre le service et affiche la notification (title, text). Si camera, la caméra
         * prend place dans la nature du premier plan. */
        public final void start(Context ctx, String title, String text, boolean camera) {
            Intent i = new Intent(ctx, LiveService.class)
                    .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TEXT, text)
                    .putExtra(EXTRA_CAMERA, camera);
            // On Android 8+ this obliges onStartCommand to call startForeground, which it does
            // before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i);
                return;
            }
            ctx.startService(i);
        }

        /** Arrête le service : l'émission est terminée. */
        public final void stop(Context ctx) {
            ctx.stopService(new Intent(ctx, LiveService.class));
        }
    }
}
