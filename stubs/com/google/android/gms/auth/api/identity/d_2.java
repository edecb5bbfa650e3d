// Stand-in for an internal class of Google Play services (the authorization client options), under
// the name GoogleAuth uses.
package com.google.android.gms.auth.api.identity;

public final class d_2 {
}
