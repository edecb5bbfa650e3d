// Stand-in for Google Play services' (a completed task), under the name GoogleAuth uses.
package f7;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class o_2 {
    private final Object result;
    private final Exception error;

    public o_2(Object result, Exception error) {
        this.result = result;
        this.error = error;
    }

    /** On success. */
    public void d(Executor executor, Consumer<Object> listener) {
        if (error == null) {
            executor.execute(() -> listener.accept(result));
        }
    }

    /** On failure. */
    public void c(Executor executor, Consumer<Exception> listener) {
        if (error != null) {
            executor.execute(() -> listener.accept(error));
        }
    }
}
