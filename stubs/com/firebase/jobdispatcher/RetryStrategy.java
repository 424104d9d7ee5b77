package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's retry strategies (not served here): a back-off growing linearly
 * from 30 s to at most an hour.
 */
public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(30, 3600);
    final int initialBackoff;
    final int maximumBackoff;

    private RetryStrategy(int initialBackoff, int maximumBackoff) {
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }
}
