/*
 * Plays the splash animations, then after a fixed delay sends the user either to the call waiting
 * screen or to sign-up, based on a flag saved by EmailActivity. While the screen is shown it also
 * initializes the Facebook SDK and reports app activation and deactivation to its events logger.
 */
package com.telneria.livechat.app_rtc_sample.call;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.telneria.livechat.R;
import com.telneria.livechat.ads.AnalyticSingaltonClass;

public class SplashActivity extends AppCompatActivity {

    ImageView appIcon;
    TextView appText;
    TextView appTagLine;
    int initialPostion = -1;
    private final Handler nextActivityHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sendAnalyticsData();

        appIcon = findViewById(R.id.appIcon);
        appText = findViewById(R.id.appText);
        appTagLine = findViewById(R.id.appTagLine);
        Log.e("Splash", "onCreate");
        // The Facebook SDK is set up only on API 15 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            FacebookSdk.sdkInitialize(getApplicationContext());

        // All three animations are loaded from resources and start together, and the hand-off does
        // not wait for them to finish.
        Animation iconRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clockwise);
        Animation tagLineBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
        Animation textMove = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_anim);

        appIcon.startAnimation(iconRotate);
        appText.startAnimation(textMove);
        appTagLine.startAnimation(tagLineBlink);
        startNextActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Activation here pairs with deactivation in onPause; both use the fb_id string and run
        // only on API 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AppEventsLogger.activateApp(this, getResources().getString(R.string.fb_id));
        }
    }

    private void startNextActivity() {
        // A fixed 5000 ms delay, independent of the animation lengths, dropped in onDestroy if the
        // screen goes first. "signed_up" is written by EmailActivity.startCallActivity.
        nextActivityHandler.postDelayed(() -> {
            SharedPreferences sharedPreferences = getSharedPreferences("sign_up_pref", MODE_PRIVATE);
            // Defaults to false, so a first install or cleared app data goes to EmailActivity.
            if (sharedPreferences.getBoolean("signed_up", false)) {
                Log.e("Splash", "signed_up true");
                startActivity(new Intent(this, VideoCallWaitActivity.class));
            } else {
                Log.e("Splash", "signed_up false");
                startActivity(new Intent(this, EmailActivity.class));
            }
            Log.e("Splash", "end resume");
            // finish keeps the splash off the back stack, so Back from the next screen does not
            // return here.
            finish();
        }, 5000);
    }

    public void log(String msg) {
        Log.e("Splash", msg);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AppEventsLogger.deactivateApp(this, getResources().getString(R.string.fb_id));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        nextActivityHandler.removeCallbacksAndMessages(null);
    }

    private void sendAnalyticsData() {
        AnalyticSingaltonClass.getInstance(this).sendScreenAnalytics("Splash Activity");
    }
}
