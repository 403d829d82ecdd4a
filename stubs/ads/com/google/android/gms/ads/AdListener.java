/*
 * Stand-in for the ad service's banner listener (see README, "Stand-ins").
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
