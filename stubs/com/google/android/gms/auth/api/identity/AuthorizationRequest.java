// Stand-in for Google Play services' AuthorizationRequest, with the constructor and copy GoogleAuth
// calls.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.os.Bundle;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
    private final List<Scope> scopes;
    private final String serverClientId;
    private final boolean serverAuthCode;
    private final boolean forceRefreshToken;
    private final Account account;
    private final String hostedDomain;
    private final String sessionId;
    private final boolean offline;
    private final Bundle extras;
    private final boolean prompt;
    private final int flags;

    public AuthorizationRequest(List<Scope> scopes, String serverClientId, boolean serverAuthCode,
            boolean forceRefreshToken, Account account, String hostedDomain, String sessionId,
            boolean offline, Bundle extras, boolean prompt, int flags) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
        this.serverAuthCode = serverAuthCode;
        this.forceRefreshToken = forceRefreshToken;
        this.account = account;
        this.hostedDomain = hostedDomain;
        this.sessionId = sessionId;
        this.offline = offline;
        this.extras = extras;
        this.prompt = prompt;
        this.flags = flags;
    }

    /** A builder holding a copy of request, all but its session id. */
    public static a_2 b(AuthorizationRequest request) {
        a_2 builder = new a_2();
        builder.a = request.scopes;
        builder.b = request.serverClientId;
        builder.c = request.serverAuthCode;
        builder.d = request.forceRefreshToken;
        builder.e = request.account;
        builder.f = request.hostedDomain;
        builder.g = request.offline;
        builder.h = request.extras;
        builder.i = request.prompt;
        builder.j = request.flags;
        return builder;
    }
}
