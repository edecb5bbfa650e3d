// Stand-in for an internal class of Google Play services (the authorization API's features), under
// the name GoogleAuth uses.
package w6;

import com.google.android.gms.common.Feature;

public final class c_2 {
    public static final Feature a = new Feature("authorize");

    private c_2() {
    }
}
