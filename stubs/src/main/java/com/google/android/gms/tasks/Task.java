/* Stand-in for Google Play services' Task: an already finished call, holding a result or a failure. */
package com.google.android.gms.tasks;

public final class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    /** Throws the failure when it is of exceptionType; any other failure as an IllegalStateException. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception == null) {
            return result;
        }
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        // The real Task throws RuntimeExecutionException here instead.
        throw new IllegalStateException(exception);
    }
}
