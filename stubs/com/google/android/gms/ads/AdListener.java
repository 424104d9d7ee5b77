package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener (not served here).
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
