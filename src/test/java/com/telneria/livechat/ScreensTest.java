/*
 * Robolectric tests for app start-up, the splash screen's timed routing, the rating and about
 * screens, and how a banner, a screen-view log and an interstitial request follow a screen's
 * lifecycle. The application is the AppController. State held inside the ad objects is read with
 * ReflectionHelpers.
 */
package com.telneria.livechat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telneria.livechat.ads.AppController;
import com.telneria.livechat.ads.InterstitialAdSingleton;
import com.telneria.livechat.app_rtc_sample.call.AboutActivity;
import com.telneria.livechat.app_rtc_sample.call.EmailActivity;
import com.telneria.livechat.app_rtc_sample.call.IntroActivity;
import com.telneria.livechat.app_rtc_sample.call.RatingActivity;
import com.telneria.livechat.app_rtc_sample.call.SplashActivity;
import com.telneria.livechat.app_rtc_sample.call.VideoCallWaitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.telneria.livechat.Support.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final AppController app = (AppController) RuntimeEnvironment.getApplication();

    private InterstitialAd interstitial() {
        // Reads the private InterstitialAd of the process-wide InterstitialAdSingleton. Its
        // loadsRequested count is what the tests compare.
        return ReflectionHelpers.getField(InterstitialAdSingleton.getInstance(app), "interstitialAd");
    }

    @Test
    public void startSetsUpAnalyticsAndLoadsTheFirstInterstitial() {
        // Clearing the singleton makes onCreate build a fresh InterstitialAd whose count starts
        // from zero. A count of exactly one then shows that start-up asked for the first
        // interstitial once.
        ReflectionHelpers.setStaticField(InterstitialAdSingleton.class, "instance", null);
        app.onCreate();
        assertSame(app, AppController.getInstance());
        assertSame(FirebaseAnalytics.getInstance(app), AppController.firebaseAnalytics);
        assertEquals(1, interstitial().loadsRequested);
    }

    @Test
    public void splashOpensSignUpThenTheWaitScreenOnceSignedUp() {
        long created = SystemClock.uptimeMillis();
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        // Idles the main looper until 4.9 seconds after the splash was created. No screen may have
        // been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 4900 - SystemClock.uptimeMillis()));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // After idle(1) more, with no sign-up stored, the splash must open EmailActivity and
        // finish.
        idle(1);
        assertEquals(EmailActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // commit writes synchronously, so the next splash already sees signed_up as true in
        // sign_up_pref and routes to the wait screen.
        app.getSharedPreferences("sign_up_pref", 0).edit().putBoolean("signed_up", true).commit();
        splash = Robolectric.setupActivity(SplashActivity.class);
        idle(5);
        assertEquals(VideoCallWaitActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A splash that is paused, stopped and destroyed before its delay ends must start nothing.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.pause().stop().destroy();
        idle(5);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void ratingHighlightsOneOptionAndSwapsCancelForSubmit() {
        RatingActivity rating = Robolectric.setupActivity(RatingActivity.class);
        TextView bad = rating.findViewById(R.id.badRating);
        TextView nice = rating.findViewById(R.id.niceRating);
        // Clicking bad and then nice must leave nice in the highlight colour and bad in its other
        // colour, with cancel hidden. Submit then closes the screen.
        bad.performClick();
        nice.performClick();
        assertEquals(Color.parseColor("#21c101"), nice.getCurrentTextColor());
        assertEquals(Color.parseColor("#0000ff"), bad.getCurrentTextColor());
        assertEquals(View.GONE, rating.findViewById(R.id.cancelButton).getVisibility());
        rating.findViewById(R.id.submitButton).performClick();
        assertTrue(rating.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPolicy() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
        // openLink is called with a null view and must start a view intent.
        about.openLink(null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        // The About screen's name is recorded as the Screen_Name user property on the shared
        // analytics handle.
        assertEquals("About US", AppController.firebaseAnalytics.userProperties.get("Screen_Name"));
    }

    @Test
    public void bannerFollowsItsScreenTheViewIsLoggedAndAnInterstitialIsAskedFor() {
        // GoogleAds must mirror the screen: resumed after setup, then paused and destroyed along
        // with it.
        ActivityController<RatingActivity> screen = Robolectric.buildActivity(RatingActivity.class).setup();
        AdView banner = screen.get().findViewById(R.id.adView);
        assertEquals("resumed", banner.lifecycle);
        screen.pause();
        assertEquals("paused", banner.lifecycle);
        screen.stop().destroy();
        assertEquals("destroyed", banner.lifecycle);
        // The Rating screen's view arrives as a screen_view event with screen_name Rating
        // activity, the shape that sendScreenAnalytics produces.
        assertTrue(FirebaseAnalytics.getInstance(app).events.contains("screen_view screen_name=Rating activity"));

        // The count is taken after the earlier steps, so the test measures only the request caused
        // by showInterestitial. The count must grow by exactly one, which is what showInterstitial
        // does when no ad is ready.
        int loads = interstitial().loadsRequested;
        Robolectric.setupActivity(IntroActivity.class).showInterestitial();
        idle(0);
        assertEquals(loads + 1, interstitial().loadsRequested);
    }
}
