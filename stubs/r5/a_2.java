// Stand-in for an internal class of Google Play services (the remote authorization call), under the
// name GoogleAuth uses. The stand-in's client answers every call alike, so nothing of it is kept.
package r5;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;

public final class a_2 {
    public a_2(int method, w6.b_2 client, AuthorizationRequest request) {
    }
}
