/*
 * Stand-in for the ad service's reward (see README, "Stand-ins").
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
