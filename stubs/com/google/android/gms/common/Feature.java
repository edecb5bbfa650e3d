// Stand-in for Google Play services' Feature (an API feature).
package com.google.android.gms.common;

public final class Feature {
    private final String name;

    public Feature(String name) {
        this.name = name;
    }
}
