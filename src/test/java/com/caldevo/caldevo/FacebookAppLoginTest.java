/*
 * Checks FacebookAppLogin as MainActivity hosts it. login on caldevo/facebook launches the
 * ProxyAuth activity for result, with the app id and the joined permissions. The reply then waits
 * until MainActivity forwards the activity result, which becomes a token, a facebook error or a
 * cancellation. A missing app gives unavailable, and a second login while one waits gives busy.
 */
package com.caldevo.caldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookAppLoginTest {

    /**
     * The permission list is joined with commas into the scope extra, here public_profile,email.
     */
    private static final Map<String, Object> LOGIN =
            Map.of("appId", "1234", "permissions", List.of("public_profile", "email"));

    /** MainActivity, with the Facebook app installed when asked. */
    private static MainActivity start(boolean installed) {
        MainActivity activity = Host.start();
        if (installed) {
            // Registering the ProxyAuth component lets resolveActivity find it.
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(
                    new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
        }
        return activity;
    }

    @Test
    public void loginThroughTheFacebookAppRepliesItsToken() {
        MainActivity activity = start(true);
        DartExecutor.Reply reply = Host.dart(activity).call("caldevo/facebook", "login", LOGIN);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.katana.ProxyAuth", started.intent.getComponent().getClassName());
        assertEquals("1234", started.intent.getStringExtra("client_id"));
        assertEquals("public_profile,email", started.intent.getStringExtra("scope"));
        // The result stays pending until onActivityResult answers it.
        assertFalse(reply.done);
        // started.requestCode is FacebookAppLogin.REQUEST, so the result is taken as Facebook's.
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "EAAB"));
        assertEquals(Map.of("token", "EAAB"), reply.value);
    }

    @Test
    public void withoutTheAppLoginIsUnavailable() {
        assertEquals("unavailable", Host.dart(start(false)).call("caldevo/facebook", "login", LOGIN).errorCode);
    }

    @Test
    public void secondLoginWhileOneWaitsIsBusy() {
        DartExecutor dart = Host.dart(start(true));
        // This login is never answered, so pending stays set.
        dart.call("caldevo/facebook", "login", LOGIN);
        assertEquals("busy", dart.call("caldevo/facebook", "login", LOGIN).errorCode);
    }

    @Test
    public void cancelledAndErrorResults() {
        MainActivity activity = start(true);
        DartExecutor dart = Host.dart(activity);
        DartExecutor.Reply cancelled = dart.call("caldevo/facebook", "login", LOGIN);
        // Another request code's result is not Facebook's.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("access_token", "EAAB"));
        // onActivityResult returns false for request code 1, leaving pending untouched.
        assertFalse(cancelled.done);
        activity.onActivityResult(FacebookAppLogin.REQUEST, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED with null data carries neither token nor error, giving cancelled.
        assertEquals("cancelled", cancelled.errorCode);
        // Each answer clears pending first, so the next login is accepted instead of busy.
        DartExecutor.Reply failed = dart.call("caldevo/facebook", "login", LOGIN);
        activity.onActivityResult(FacebookAppLogin.REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("error_message", "Compte bloqué"));
        // RESULT_OK without access_token falls to the error branch, which uses error_message.
        assertEquals("facebook", failed.errorCode);
        assertEquals("Compte bloqué", failed.errorMessage);
        DartExecutor.Reply error = dart.call("caldevo/facebook", "login", LOGIN);
        activity.onActivityResult(FacebookAppLogin.REQUEST, Activity.RESULT_CANCELED,
                new Intent().putExtra("error", "access_denied"));
        // The error extra is read only when error_message is absent, and an error message wins
        // over cancelled even with RESULT_CANCELED.
        assertEquals("access_denied", error.errorMessage);
    }
}
