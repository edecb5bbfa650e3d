// Stand-in for Google Play services' (an API feature), under the name GoogleAuth uses.
package i6;

public final class c_2 {
    public final String name;

    public c_2(String name) {
        this.name = name;
    }
}
