package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's job parameters (see GooglePlayDriver).
 */
public interface JobParameters {
    String getTag();
}
