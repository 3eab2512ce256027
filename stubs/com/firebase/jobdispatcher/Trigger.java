package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's trigger factory (see GooglePlayDriver).
 */
public final class Trigger {

    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}
