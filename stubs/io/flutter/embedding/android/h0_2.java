// Stand-in for Google Play services' (the task-call builder), under the name GoogleAuth uses; it is
// no part of Flutter.
package io.flutter.embedding.android;

import l6.u_2;

public final class h0_2 {
    public boolean a;
    public int b;
    public r5.a_2 c;
    public i6.c_2[] d;

    /** The call to run. */
    public r5.a_2 a() {
        u_2.a("execute parameter required", c != null);
        return c;
    }
}
