/*
 * Wraps one AdView from a screen's layout. The constructor sets the unit id and starts the first
 * load, and the other three methods pass the screen's lifecycle on to the view.
 */
package com.telneria.livechat.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telneria.livechat.R;

/**
 * A screen's banner: loaded when the screen is created, then resumed, paused and destroyed with it.
 */
public class GoogleAds {

    private final AdView adView;

    public GoogleAds(Activity activity, AdView adView) {
        this.adView = adView;
        // The unit id is set before loadAd, which needs it.
        adView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void startAdsCall() {
        adView.resume();
    }

    public void stopAdsCall() {
        adView.pause();
    }

    public void destroyAds() {
        adView.destroy();
    }
}
