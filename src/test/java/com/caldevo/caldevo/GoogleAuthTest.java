/*
 * Checks GoogleAuth through the caldevo/google channel of a started MainActivity. An interactive
 * authorize launches an intent sender with GoogleAuth.REQUEST and replies once the activity result
 * comes back, while a silent one replies consent. Overlapping calls reply busy, and failure
 * statuses map to error codes.
 */
package com.caldevo.caldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthTest {

    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void setUp() {
        activity = Host.start();
        dart = Host.dart(activity);
    }

    private DartExecutor.Reply authorize(boolean interactive) {
        DartExecutor.Reply reply = dart.call("caldevo/google", "authorize", Map.of("interactive", interactive));
        // Idles the main looper so the work authorize posted there runs before the reply is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void interactiveAuthorizeRepliesTheTokenOnceConsentIsGiven() {
        DartExecutor.Reply reply = authorize(true);
        assertEquals(GoogleAuth.REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // No reply comes until onActivityResult delivers the consent result.
        assertFalse(reply.done);
        activity.onActivityResult(GoogleAuth.REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra(w6.b_2.TOKEN, "ya29.jeton")
                .putStringArrayListExtra(w6.b_2.SCOPES, new ArrayList<>(List.of(GoogleAuth.YOUTUBE))));
        // The token and scope list from the result intent are replied as a map.
        assertEquals(Map.of("token", "ya29.jeton", "scopes", List.of(GoogleAuth.YOUTUBE)), reply.value);
    }

    @Test
    public void silentAuthorizeNeedsConsent() {
        assertEquals("consent", authorize(false).errorCode);
    }

    @Test
    public void secondAuthorizeWhileOneWaitsIsBusy() {
        authorize(true);
        assertEquals("busy", authorize(true).errorCode);
        // The cancelled result frees the waiting authorize, so the next one is accepted.
        activity.onActivityResult(GoogleAuth.REQUEST, Activity.RESULT_CANCELED, null);
        // Both calls come in before either task has completed.
        DartExecutor.Reply first = dart.call("caldevo/google", "authorize", Map.of("interactive", true));
        // The first call was not idled, so its task has not completed, yet this one is still busy:
        // the first counts as waiting from the call itself.
        assertEquals("busy", authorize(true).errorCode);
        activity.onActivityResult(GoogleAuth.REQUEST, Activity.RESULT_CANCELED, null);
        // One result answers the first call; the busy one was already replied.
        assertEquals("cancelled", first.errorCode);
    }

    @Test
    public void consentOutcomesAreMapped() {
        Map<Integer, String> codes = Map.of(10, "setup", 16, "cancelled", 12501, "cancelled",
                7, "network", 8, "google");
        // Each iteration starts a new authorize, which would reply busy unless the previous status
        // answered and cleared it.
        codes.forEach((status, code) -> {
            DartExecutor.Reply reply = authorize(true);
            activity.onActivityResult(GoogleAuth.REQUEST, Activity.RESULT_OK,
                    new Intent().putExtra(w6.b_2.STATUS, status));
            // The status is the assertion message, so a failure names which one mismatched.
            assertEquals(String.valueOf(status), code, reply.errorCode);
        });
        DartExecutor.Reply empty = authorize(true);
        activity.onActivityResult(GoogleAuth.REQUEST, Activity.RESULT_OK, new Intent().putExtra(w6.b_2.TOKEN, ""));
        // An empty token counts as cancelled, not as a success.
        assertEquals("cancelled", empty.errorCode);
        DartExecutor.Reply none = authorize(true);
        activity.onActivityResult(GoogleAuth.REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", none.errorCode);
    }
}
