package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's retry strategies (see GooglePlayDriver).
 */
public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy();
}
