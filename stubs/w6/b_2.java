// Stand-in for an internal class of Google Play services (the authorization client), under the name
// GoogleAuth uses. The account here has granted nothing, so every authorization asks for consent.
// The consent screen is Play services' own: whoever plays it answers with an Intent holding TOKEN
// and SCOPES, or a STATUS code.
package w6;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.d_2;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.UUID;

public final class b_2 {
    public static final String CONSENT = "com.google.android.gms.auth.CONSENT";
    public static final String TOKEN = "token";
    public static final String SCOPES = "scopes";
    public static final String STATUS = "status";

    /** The session id. */
    public final String k = UUID.randomUUID().toString();
    private final Activity activity;

    public b_2(Activity activity, d_2 options) {
        this.activity = activity;
    }

    /** Runs call; its answer asks for consent. */
    public Task<AuthorizationResult> doRead(TaskApiCall call) {
        Intent consent = new Intent(CONSENT).setPackage("com.google.android.gms");
        PendingIntent screen = PendingIntent.getActivity(activity, 0, consent, PendingIntent.FLAG_IMMUTABLE);
        return new Task<>(new AuthorizationResult(null, Collections.emptyList(), screen), null);
    }

    /** The consent screen's outcome: the result, or its status as an exception. */
    public static AuthorizationResult c(Intent data) throws ApiException {
        if (data != null && data.hasExtra(TOKEN)) {
            return new AuthorizationResult(data.getStringExtra(TOKEN),
                    data.getStringArrayListExtra(SCOPES), null);
        }
        int status = data != null ? data.getIntExtra(STATUS, CommonStatusCodes.CANCELED)
                : CommonStatusCodes.CANCELED;
        throw new ApiException(new Status(status));
    }
}
