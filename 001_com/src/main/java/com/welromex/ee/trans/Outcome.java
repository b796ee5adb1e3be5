package com.welromex.ee.trans;

/**
 * The outcome of a task run on another thread: either the result it delivered, or the exception
 * that ended it. Failures travel inside the Outcome so that the thread taking the result can
 * rethrow them in its own context.
 *
 * @param <T> the type of the result
 */

public class Outcome<T> {

    private final T result;
    private final Exception exception;

    /**
     * Create the outcome of a task that succeeded
     * @param result the value delivered by the task
     */

    public Outcome(T result) {
        this.result = result;
        this.exception = null;
    }

    /**
     * Create the outcome of a task that failed
     * @param exception the exception that ended the task
     */

    public Outcome(Exception exception) {
        this.result = null;
        // Passing a null exception yields an outcome that reports success.
        this.exception = exception;
    }

    /**
     * Ask whether the task succeeded
     * @return true if the task delivered a result rather than failing with an exception
     */

    public boolean isSuccess() {
        // Success is judged by the exception alone, so a successful task may deliver a null
        // result, and getResult cannot tell the two cases apart.
        return exception == null;
    }

    /**
     * Get the result of a task that succeeded
     * @return the result, or null if the task failed
     */

    public T getResult() {
        return result;
    }

    /**
     * Get the exception of a task that failed
     * @return the exception, or null if the task succeeded
     */

    public Exception getException() {
        return exception;
    }
}
