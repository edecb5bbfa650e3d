// Stand-in for Google Play services' (its precondition checks), under the name GoogleAuth uses.
package l6;

public final class u_2 {
    private u_2() {
    }

    /** Not-null check. */
    public static <T> T f(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    /** Argument check. */
    public static void a(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
