package com.google.android.gms.ads.reward;

/**
 * Stand-in for AdMob's reward (see RewardedVideoAd); no ad fills here, so none is ever given.
 */
public interface RewardItem {
}
