package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for AdMob's rewarded ad callback, which the code only declares.
 */
public abstract class RewardedAdCallback {
}
