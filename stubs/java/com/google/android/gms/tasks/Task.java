// Stand-in for Google Play services Tasks: an already completed task holding a result or a failure.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    public Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    /** Throws the failure when it is of exceptionType; any other failure is wrapped. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (mException != null) {
            if (exceptionType.isInstance(mException)) throw exceptionType.cast(mException);
            throw new RuntimeException(mException);
        }
        return mResult;
    }
}
