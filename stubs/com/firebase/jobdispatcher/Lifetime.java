package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's lifetimes (see GooglePlayDriver).
 */
public final class Lifetime {
    public static final int FOREVER = 2;
}
