// Stand-in for Google Play services' (the authorization client), under the name GoogleAuth uses.
// The account here has granted nothing, so every authorization asks for consent. The consent
// screen is Play services' own: whoever plays it answers with an Intent holding TOKEN and SCOPES,
// or a STATUS code.
package w6;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.c_2;
import com.google.android.gms.auth.api.identity.d_2;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.UUID;

import j6.e_2;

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
    public f7.o_2 b(int method, r5.a_2 call) {
        Intent consent = new Intent(CONSENT).setPackage("com.google.android.gms");
        return new f7.o_2(new c_2(null, Collections.emptyList(),
                PendingIntent.getActivity(activity, 0, consent, PendingIntent.FLAG_IMMUTABLE)), null);
    }

    /** The consent screen's outcome: the result, or its status as an exception. */
    public static c_2 c(Intent data) throws e_2 {
        if (data != null && data.hasExtra(TOKEN)) {
            return new c_2(data.getStringExtra(TOKEN), data.getStringArrayListExtra(SCOPES), null);
        }
        int status = data != null ? data.getIntExtra(STATUS, CommonStatusCodes.CANCELED)
                : CommonStatusCodes.CANCELED;
        throw new e_2(new Status(status));
    }
}
