package com.caldevo.caldevo;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Connexion Facebook via l'appli Facebook installée. Exposée à Flutter sur le canal
 * « caldevo/facebook » (méthode login) ; renvoie le jeton d'accès.
 */
public final class FacebookAppLogin {
    /** Request code of the login activity; distinct from GoogleAuth.REQUEST and 4817. */
    public static final int REQUEST = 7312;

    private final Activity activity;
    /** Flutter result waiting on the Facebook app, set once its activity is launched. */
    private MethodChannel.Result pending;

    public FacebookAppLogin(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        new MethodChannel(messenger, "caldevo/facebook").setMethodCallHandler(
                (call, result) -> {
                    if (!"login".equals(call.method)) {
                        result.notImplemented();
                        return;
                    }
                    List<String> permissions = call.argument("permissions");
                    login(call.argument("appId"),
                            permissions != null ? permissions : Collections.emptyList(), result);
                });
    }

    /** Reçoit le résultat de l'appli Facebook. */
    public boolean onActivityResult(int request, int resultCode, Intent data) {
        // Like GoogleAuth: this code is always consumed, even with nothing pending.
        if (request != REQUEST) return false;
        MethodChannel.Result result = pending;
        if (result == null) return true;
        // Cleared before replying, so a repeated result answers nobody twice.
        pending = null;
        String token = data != null ? data.getStringExtra("access_token") : null;
        String error = data != null ? data.getStringExtra("error_message") : null;
        if (error == null && data != null) error = data.getStringExtra("error");
        if (resultCode == Activity.RESULT_OK && token != null) {
            result.success(Collections.singletonMap("token", token));
        } else if (error != null) {
            result.error("facebook", error, null);
        } else {
            result.error("cancelled", "Connexion annulée.", null);
        }
        return true;
    }

    private void login(String appId, List<String> permissions, MethodChannel.Result result) {
        // Refused rather than overwriting pending, which would leave the first result unanswered.
        if (pending != null) {
            result.error("busy", "Une connexion Facebook est déjà en cours.", null);
            return;
        }
        Intent intent = new Intent()
                .setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth")
                .putExtra("client_id", appId)
                .putExtra("scope", String.join(",", permissions));
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            result.error("unavailable", "L'appli Facebook n'est pas installée.", null);
            return;
        }
        pending = result;
        activity.startActivityForResult(intent, REQUEST);
    }
}
