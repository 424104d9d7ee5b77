/*
 * Shows four onboarding slides, then on Skip or Done routes onward and requests an interstitial
 * ad. The next screen opens only when EmailActivity started this one with the FromEmail extra;
 * otherwise the intro simply closes.
 */
package com.telneria.livechat.app_rtc_sample.call;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.telneria.livechat.R;
import com.telneria.livechat.ads.AnalyticSingaltonClass;
import com.telneria.livechat.ads.AppController;
import com.telneria.livechat.ads.InterstitialAdSingleton;
import com.telneria.livechat.utils.PreferenceHandler;

public class IntroActivity extends AppIntro {
    AppController controller;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = (AppController)getApplicationContext();
        sendAnalyticsData();
        // Slides show in the order they are added, all on the same background color.
        addSlide(AppIntroFragment.newInstance("Welcome to Live Video Chat","Best App to Make Friends Online.",R.drawable.white, Color.parseColor("#6DCCF2")));
        addSlide(AppIntroFragment.newInstance("Call a Friend","Click on Start Button to make call.",R.drawable.screen_1, Color.parseColor("#6DCCF2")));
        addSlide(AppIntroFragment.newInstance("Menu Buttons","Share with your friends.",R.drawable.screen_2,Color.parseColor("#6DCCF2")));
        addSlide(AppIntroFragment.newInstance("Call Screen","End Call, Camera switch or turn on off Mic.",R.drawable.screen_3,Color.parseColor("#6DCCF2")));

        showStatusBar(false);
        showSkipButton(true);
        setProgressButtonEnabled(true);
    }

    private void sendAnalyticsData() {
        AnalyticSingaltonClass.getInstance(this).sendScreenAnalytics("Intro activity");
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Do something when users tap on Skip button.
        checkLogin();
        // Runs after checkLogin, so the next screen has already been started when the ad is
        // requested.
        showInterestitial();

    }

    /**
     * Only a launch carrying FromEmail true records the intro as seen and opens
     * VideoCallWaitActivity. Every path finishes this screen, so Back never returns to the slides.
     */
    private void checkLogin() {

        if(getIntent().getBooleanExtra("FromEmail",false)) {
            PreferenceHandler handler = new PreferenceHandler(this);
            handler.setIntro(true);
            // go to video chat
            Intent intent = new Intent(this, VideoCallWaitActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Do something when users tap on Done button.
        checkLogin();
        // Done takes the same route as Skip.
        showInterestitial();
    }

    public void showInterestitial() {
        InterstitialAdSingleton.getInstance(this).showInterstitial();
    }
}
