/*
 * Sets up the Audience Network SDK, a shared FirebaseAnalytics handle and a first interstitial
 * load when the process starts. It then exposes the application object through a static accessor.
 */
package com.telneria.livechat.ads;

import androidx.multidex.MultiDexApplication;

import com.facebook.ads.AudienceNetworkAds;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Application class that initializes the ad networks and analytics.
 */

public class AppController extends MultiDexApplication {

    public static final String TAG = AppController.class
            .getSimpleName();

    private static AppController mInstance;
    public static FirebaseAnalytics firebaseAnalytics;
    public static  int  navAdPosition;

    @Override
    public void onCreate() {
        super.onCreate();

        AudienceNetworkAds.initialize(this);

        // Other classes read this static field directly, so it is null until this line has run.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        InterstitialAdSingleton.getInstance(this).firstInterstitialLoad();


        mInstance = this;
    }

    /**
     * Returns null until onCreate has reached the assignment of mInstance at its end.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }



}
