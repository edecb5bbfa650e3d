// Stand-in for Google Play services' (the authorization API's features), under the name GoogleAuth uses.
package w6;

public final class c_2 {
    public static final i6.c_2 a = new i6.c_2("authorize");

    private c_2() {
    }
}
