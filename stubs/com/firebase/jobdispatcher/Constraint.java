package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's constraints (see GooglePlayDriver).
 */
public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;
}
