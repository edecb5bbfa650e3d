/*
 * Connects a Flutter method channel to Google Play services authorization for the YouTube scope. A
 * call to authorize builds a one-scope AuthorizationRequest, copies it with the client's session
 * value and runs it as a remote task. The task's result arrives on the main thread. That result
 * either already holds a token or carries a consent PendingIntent. Consent is launched with
 * request code REQUEST, and the waiting Flutter result is parked in pending until the host
 * activity forwards its result to onActivityResult. Answers reach Flutter through reply, which
 * needs a non-empty token, or through fail, which maps Google status codes to short error codes.
 */
package com.caldevo.caldevo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import kotlin.collections.CollectionsKt;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.a_2;
import com.google.android.gms.auth.api.identity.d_2;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Autorisation OAuth2 Google (portée YouTube) via l'API d'autorisation des services Google Play.
 * Exposée à Flutter sur le canal « caldevo/google » (méthode authorize) ; renvoie le jeton
 * d'accès et les portées accordées.
 */
public final class GoogleAuth {
    /**
     * Request code for the consent screen; onActivityResult acts only on results carrying this
     * value.
     */
    public static final int REQUEST = 7311;
    public static final String YOUTUBE = "https://www.googleapis.com/auth/youtube";

    private final Activity activity;
    /**
     * Flutter result waiting on the consent screen. It is set only once that screen is launched,
     * and a second call that finds it set, on arrival or once its own task completes, is busy.
     */
    private MethodChannel.Result pending;

    /**
     * The handler is registered on construction, and any method name other than authorize is
     * answered with notImplemented.
     */
    public GoogleAuth(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        new MethodChannel(messenger, "caldevo/google").setMethodCallHandler(
                (call, result) -> {
                    if (!"authorize".equals(call.method)) {
                        result.notImplemented();
                        return;
                    }
                    // A missing interactive argument counts as true, so only an explicit false
                    // stops the consent screen from being shown.
                    Boolean interactive = (Boolean) call.argument("interactive");
                    authorize(interactive == null || interactive, result);
                });
    }

    /** Reçoit le résultat de la fenêtre de consentement Google. */
    public boolean onActivityResult(int request, Intent data) {
        // Other request codes return false so the caller can route them elsewhere. This code
        // returns true even when nothing is pending, so a stale result is consumed without an
        // answer.
        if (request != REQUEST) return false;
        MethodChannel.Result result = pending;
        if (result == null) return true;
        // pending is cleared before parsing, so a new authorize call is accepted even if parsing
        // throws; any throwable is reported through fail.
        pending = null;
        try {
            Preconditions.checkNotNull(activity);
            new w6.b_2(activity, new d_2());
            AuthorizationResult obtained = w6.b_2.c(data);
            reply(result, obtained);
        } catch (Throwable error) {
            fail(result, error);
        }
        return true;
    }

    /**
     * A call arriving while a consent screen is open is rejected at once with "busy"; otherwise a
     * fresh client and request are built on every call.
     */
    private void authorize(boolean interactive, MethodChannel.Result result) {
        if (pending != null) {
            result.error("busy", "Une connexion Google est déjà en cours.", null);
            return;
        }
        Preconditions.checkNotNull(activity);
        w6.b_2 client = new w6.b_2(activity, new d_2());
        AuthorizationRequest request = request();
        Preconditions.checkNotNull(request);
        // Copie de la requête avec l'identifiant de session du client.
        a_2 builder = AuthorizationRequest.b(request);
        // The arguments keep the constructor order used in request(); only the seventh slot
        // changes, from null to the client's k value.
        AuthorizationRequest session = new AuthorizationRequest(builder.a, builder.b, builder.c, builder.d,
                builder.e, builder.f, client.k, builder.g, builder.h, builder.i, builder.j);
        // Appel distant d'autorisation auprès des services Google Play.
        TaskApiCall.Builder apiCall = TaskApiCall.builder();
        apiCall.setFeatures(w6.c_2.a);
        apiCall.run(new r5.a_2(23, client, session));
        apiCall.setAutoResolveMissingFeatures(false);
        apiCall.setMethodKey(1534);
        // Both listeners are posted to the main thread, where Android also delivers activity
        // results, so pending is read and written from that thread.
        Task<AuthorizationResult> task = client.doRead(apiCall.build());
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, obtained -> {
            // A non-null PendingIntent means the user must consent before a token exists; a null
            // one means the result can be answered directly.
            PendingIntent consent = obtained.getPendingIntent();
            if (consent != null) {
                // Non-interactive calls never open UI and fail with "consent" instead.
                if (!interactive) {
                    result.error("consent", "Reconnectez votre compte YouTube.", null);
                    return;
                }
                // Another call's consent screen opened while this task ran.
                if (pending != null) {
                    result.error("busy", "Une connexion Google est déjà en cours.", null);
                    return;
                }
                try {
                    // pending is set before launching so the returning result finds it, and it is
                    // cleared on a launch error so later calls are not stuck on "busy".
                    pending = result;
                    activity.startIntentSenderForResult(consent.getIntentSender(), REQUEST,
                            null, 0, 0, 0, null);
                } catch (Throwable error) {
                    pending = null;
                    String message = error.getMessage();
                    result.error("launch", message != null ? message : "Impossible d'ouvrir la fenêtre Google.", null);
                }
            } else {
                reply(result, obtained);
            }
        });
        // Task failures go through the same status mapping as failures after consent.
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, error -> fail(result, error));
    }

    /** Traduit le code d'état Google en erreur lisible pour l'interface. */
    private void fail(MethodChannel.Result result, Throwable error) {
        // Only an ApiException carries a status; any other throwable leaves status null and falls
        // through to the generic "google" code.
        ApiException gms = error instanceof ApiException ? (ApiException) error : null;
        Integer status = gms != null ? gms.getStatus().getStatusCode() : null;
        if (status != null && status == CommonStatusCodes.DEVELOPER_ERROR) {
            result.error("setup", "La connexion YouTube n'est pas encore activée pour cette version de l'appli (réglage Google Cloud).", null);
            return;
        }
        // Both cancel codes map to "cancelled", the same code reply uses for an empty token.
        if (status != null && (status == CommonStatusCodes.CANCELED
                || status == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)) {
            result.error("cancelled", "Connexion annulée.", null);
            return;
        }
        if (status != null && status == CommonStatusCodes.NETWORK_ERROR) {
            result.error("network", "Pas de connexion internet.", null);
            return;
        }
        String message = error.getMessage();
        // With a null message and a non-ApiException error, the concatenated status reads "null".
        result.error("google", message != null ? message : "Erreur Google (" + status + ").", null);
    }

    private void reply(MethodChannel.Result result, AuthorizationResult obtained) {
        CharSequence token = obtained.getAccessToken();
        // A null or empty token is reported as a cancellation rather than as a success.
        if (token == null || token.length() == 0) {
            result.error("cancelled", "Connexion annulée.", null);
        } else {
            result.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{
                    new kotlin.Pair("token", token),
                    new kotlin.Pair("scopes", obtained.getGrantedScopes())}));
        }
    }

    /**
     * The request holds exactly one scope, YOUTUBE, with every other option left null, false or 0.
     */
    private AuthorizationRequest request() {
        List<Scope> list = CollectionsKt.listOf(new Scope(YOUTUBE));
        Preconditions.checkArgument(!list.isEmpty(), "requestedScopes cannot be null or empty");
        return new AuthorizationRequest(list, null, false, false, null, null, null, false, null, false, 0);
    }
}
