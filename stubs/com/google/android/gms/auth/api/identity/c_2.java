// Stand-in for Google Play services' (the authorization result), under the name GoogleAuth uses.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

public final class c_2 {
    /** The access token, or null while consent is needed. */
    public final String Y;
    /** The granted scopes. */
    public final List<String> c0;
    /** The consent screen to launch, or null. */
    public final PendingIntent e0;

    public c_2(String token, List<String> grantedScopes, PendingIntent consent) {
        Y = token;
        c0 = grantedScopes;
        e0 = consent;
    }
}
