// Stand-in for Google Play services' Task (a completed task).
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Always complete; unlike Play services, adding a listener returns nothing, not the Task.
 */
public final class Task<TResult> {
    private final TResult result;
    private final Exception error;

    public Task(TResult result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public void addOnSuccessListener(Executor executor, Consumer<? super TResult> listener) {
        if (error == null) {
            executor.execute(() -> listener.accept(result));
        }
    }

    public void addOnFailureListener(Executor executor, Consumer<Exception> listener) {
        if (error != null) {
            executor.execute(() -> listener.accept(error));
        }
    }
}
