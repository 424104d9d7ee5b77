/*
 * Holds one InterstitialAd for the whole process. firstInterstitialLoad fills it, showInterstitial
 * uses it, and the close listener refills it, so after an ad is shown the next one is already
 * being loaded.
 */
package com.telneria.livechat.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.telneria.livechat.R;

/**
 * One interstitial for the app: shown when one is loaded, otherwise the next one is asked for.
 */
public class InterstitialAdSingleton {

    private static InterstitialAdSingleton instance;
    private final InterstitialAd interstitialAd;

    private InterstitialAdSingleton(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The one shown is used up: load the next.
                loadInterstitial();
            }
        });
    }

    /**
     * Built from the application context, so the process-wide instance keeps no screen alive.
     */
    public static synchronized InterstitialAdSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialAdSingleton(context.getApplicationContext());
        }
        return instance;
    }

    public void firstInterstitialLoad() {
        loadInterstitial();
    }

    /**
     * When no ad is ready, nothing is shown. The request made here only lets a later call succeed.
     */
    public void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
