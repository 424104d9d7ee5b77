package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Audience Network SDK (not served here): an ad service that is not rebuilt, so
 * starting it does nothing.
 */
public class AudienceNetworkAds {

    /**
     * Does nothing in this stub, unlike the Audience Network SDK, whose initialize starts the SDK.
     */
    public static void initialize(Context context) {
    }
}
