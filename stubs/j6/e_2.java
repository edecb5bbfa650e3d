// Stand-in for Google Play services' (the API exception); X is its status, the name GoogleAuth reads.
package j6;

import com.google.android.gms.common.api.Status;

public final class e_2 extends Exception {
    public final Status X;

    public e_2(Status status) {
        super("status " + status.X);
        X = status;
    }
}
