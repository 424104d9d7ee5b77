package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads interstitial (not served here). It never serves an ad: every
 * load ends in onAdFailedToLoad with no fill, as the real one can, so nothing is ever loaded to
 * show. It counts the loads asked for.
 */
public class InterstitialAd {

    public int loadsRequested;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loadsRequested++;
        // Without a listener set first this throws on the main thread, while the real ad simply
        // tells no one.
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
