package com.caldevo.caldevo;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Activité hôte de l'application : elle affiche Flutter et expose deux canaux :
 *
 *  - `caldevo/background` ({@link #keepAliveCall}) : `keep` renseigne le ratio de
 *    l'image-dans-l'image, lève le mode maintien et démarre la notification de premier plan
 *    ({@link LiveService}) ; `release` les défait.
 *  - `caldevo/crash` ({@link #crashLogCall}) : le journal des plantages ({@link CrashLog}).
 *
 * S'y ajoutent le moteur de program, le routage du micro ({@link MicRouter}) et les services
 * d'identité natifs ({@link GoogleAuth}, {@link FacebookAppLogin}).
 */
public final class MainActivity extends FlutterActivity {

    /** Canal vers le Dart, qui reçoit aussi l'entrée/sortie de l'image-dans-l'image. */
    private MethodChannel background;
    /**
     * Both are set in configureFlutterEngine and cleared in cleanUpFlutterEngine; onActivityResult
     * skips whichever is null.
     */
    private FacebookAppLogin facebook;
    private GoogleAuth google;

    /** Mode maintien actif (une program est en cours) — {@link #onUserLeaveHint} ne bascule
     * en image-dans-l'image que tant qu'il est levé. */
    private boolean keeping;

    private ProgramEngine engine;

    /** Ratio (largeur/hauteur) de l'image-dans-l'image, mis à jour par le Dart. */
    private Rational ratio = new Rational(16, 9);

    /** Demande la permission de notifications d'Android 13+. */
    private void askNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer is not awaited: the service starts whether or not notifications are
            // allowed.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4817);
        }
    }

    private void keepAliveCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("keep")) {
            Integer rw = call.argument("ratioW");
            Integer rh = call.argument("ratioH");
            // Missing arguments give 16:9; out-of-range values are clamped below, e.g. 0×9 becomes
            // 1:9.
            int w = rw != null ? rw : 16;
            int h = rh != null ? rh : 9;
            // Bornes [1, 100] : un dénominateur nul lèverait une exception.
            ratio = new Rational(Math.max(1, Math.min(w, 100)), Math.max(1, Math.min(h, 100)));
            askNotifications();
            String title = call.argument("title");
            String text = call.argument("text");
            Boolean camera = call.argument("camera");
            // The application context keeps the service start independent of this activity
            // instance.
            LiveService.Companion.start(getApplicationContext(),
                    title != null ? title : "CaldeVo",
                    text != null ? text : "",
                    camera != null ? camera : false);
            // Set before updatePip so the pushed params turn auto-enter on for Android 12+.
            keeping = true;
            updatePip();
            result.success(Boolean.TRUE);
            return;
        }
        if (call.method.equals("release")) {
            // Cleared before updatePip so auto-enter is switched off along with the service.
            keeping = false;
            LiveService.Companion.stop(getApplicationContext());
            updatePip();
            result.success(null);
            return;
        }
        result.notImplemented();
    }

    /** Journal des plantages : `record` ⇒ consigner ; `last` ⇒ relire ; `clear` ⇒ vider. */
    private void crashLogCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "record": {
                String title = call.argument("title");
                String text = call.argument("text");
                // Missing arguments default to "Erreur" and an empty text.
                CrashLog.INSTANCE.record(getApplicationContext(), title != null ? title : "Erreur",
                        text != null ? text : "");
                result.success(null);
                return;
            }
            case "last":
                result.success(CrashLog.INSTANCE.last(getApplicationContext()));
                return;
            case "clear":
                CrashLog.INSTANCE.clear(getApplicationContext());
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    /** Les paramètres de l'image-dans-l'image à l'API courante. */
    private PictureInPictureParams pipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // PiP params exist only from Android 8; both callers check the version first.
            return null;
        }
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder().setAspectRatio(ratio);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Follows keeping: auto-enter is on only during an emission.
            b.setAutoEnterEnabled(keeping); // entrée automatique en image-dans-l'image
            b.setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    /** Pousse les paramètres d'image-dans-l'image (ratio, entrée automatique) à l'activité. */
    private void updatePip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Failures are ignored: PiP is optional and must not make keep or release fail.
        try {
            setPictureInPictureParams(pipParams());
        } catch (Throwable ignored) {
        }
    }

    /** Android 12+ entre seul en image-dans-l'image ; avant, on y entre à la main. */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // From Android 12 the system enters PiP through auto-enter, so manual entry is limited to
        // Android 8 through 11 and to devices with the PiP feature.
        if (keeping
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                enterPictureInPictureMode(pipParams());
            } catch (Throwable ignored) {
            }
        }
    }

    /** Signale au Dart l'entrée/sortie de l'image-dans-l'image. */
    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPictureMode, newConfig);
        // Local copy, because cleanUpFlutterEngine may null the field.
        MethodChannel background = this.background;
        if (background != null) {
            background.invokeMethod("pip", inPictureInPictureMode, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Avant `super.onCreate` : un plantage pendant la création de l'activité est ainsi consigné.
        CrashLog.INSTANCE.install(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        MicRouter.INSTANCE.attach(getApplicationContext(), messenger);

        engine = new ProgramEngine(getApplicationContext(), messenger);
        google = new GoogleAuth(this, messenger);
        facebook = new FacebookAppLogin(this, messenger);

        MethodChannel channel = new MethodChannel(messenger, "caldevo/background");
        channel.setMethodCallHandler((call, result) -> keepAliveCall(call, result));
        background = channel;

        new MethodChannel(messenger, "caldevo/crash")
                .setMethodCallHandler((call, result) -> crashLogCall(call, result));
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // Stops the service only if an emission was running, then resets keeping so
        // onUserLeaveHint no longer enters PiP.
        if (keeping) {
            LiveService.Companion.stop(getApplicationContext());
        }
        keeping = false;
        background = null;

        ProgramEngine engine = this.engine;
        if (engine != null) {
            engine.dispose();
        }
        this.engine = null;

        MicRouter.INSTANCE.detach();

        google = null;
        facebook = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Chaque service d'identité revendique son résultat ; les autres passent.
        GoogleAuth google = this.google;
        // Google is asked first, then Facebook; only a result neither claims reaches super.
        if (google != null && google.onActivityResult(requestCode, data)) {
            return;
        }
        FacebookAppLogin facebook = this.facebook;
        if (facebook != null && facebook.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
