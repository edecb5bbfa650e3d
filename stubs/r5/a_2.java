// Stand-in for Google Play services' (the remote authorization call), under the name GoogleAuth uses.
package r5;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;

public final class a_2 {
    public final int method;
    public final w6.b_2 client;
    public final AuthorizationRequest request;

    public a_2(int method, w6.b_2 client, AuthorizationRequest request) {
        this.method = method;
        this.client = client;
        this.request = request;
    }
}
