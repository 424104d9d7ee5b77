package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner (not served here): an empty view that never shows an
 * ad. It keeps its ad unit and where its lifecycle stands, so that a screen can be seen to drive it.
 */
public class AdView extends View {

    public String adUnitId;
    public String lifecycle = "created";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * No request goes out and no listener is told, unlike the real banner, which fetches an ad.
     */
    public void loadAd(AdRequest request) {
        lifecycle = "loaded, no fill";
    }

    public void resume() {
        lifecycle = "resumed";
    }

    public void pause() {
        lifecycle = "paused";
    }

    public void destroy() {
        lifecycle = "destroyed";
    }
}
