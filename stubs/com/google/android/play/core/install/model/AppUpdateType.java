package com.google.android.play.core.install.model;

/**
 * Stand-in for Play Core's update types (see AppUpdateManager).
 */
public class AppUpdateType {
    public static final int IMMEDIATE = 1;
}
