package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's triggers (see GooglePlayDriver).
 */
public class JobTrigger {

    public static final class ExecutionWindowTrigger extends JobTrigger {
        final int windowEnd;

        /**
         * windowStart is dropped here, unlike JobDispatcher.
         */
        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowEnd = windowEnd;
        }
    }
}
