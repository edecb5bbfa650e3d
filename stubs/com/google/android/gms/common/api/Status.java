// Stand-in for Google Play services' (a call status); X is its code, the name GoogleAuth reads.
package com.google.android.gms.common.api;

public final class Status {
    public final int X;

    public Status(int code) {
        X = code;
    }
}
