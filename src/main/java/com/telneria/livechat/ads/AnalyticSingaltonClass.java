/*
 * Keeps one FirebaseAnalytics handle for the whole process behind getInstance, and turns each
 * sendScreenAnalytics call into one screen-view event.
 */
package com.telneria.livechat.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * One instance for the app: logs each screen's view to Firebase Analytics under the screen's name.
 */
public class AnalyticSingaltonClass {

    private static AnalyticSingaltonClass instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private AnalyticSingaltonClass(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so that two threads cannot both build an instance. The application context is
     * kept instead of the caller's, and the context given on later calls is ignored.
     */
    public static synchronized AnalyticSingaltonClass getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticSingaltonClass(context.getApplicationContext());
        }
        return instance;
    }

    public void sendScreenAnalytics(String screen) {
        Bundle params = new Bundle();
        // For example, "Rating activity" gives a screen_view event with screen_name=Rating
        // activity.
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
}
