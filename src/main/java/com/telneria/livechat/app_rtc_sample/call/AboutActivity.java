/*
 * Shows an about screen with scrollable agreement text, the installed version name, a banner ad
 * and a link that opens the privacy policy. onCreate wraps the layout's AdView in a GoogleAds
 * object and reports the screen to analytics. onResume, onPause and onDestroy then forward to that
 * object to start, stop and destroy ad calls.
 */
package com.telneria.livechat.app_rtc_sample.call;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.telneria.livechat.R;
import com.telneria.livechat.ads.AnalyticSingaltonClass;
import com.telneria.livechat.ads.AppController;
import com.telneria.livechat.ads.GoogleAds;

public class AboutActivity extends AppCompatActivity {
    private String TAG = AboutActivity.class.getSimpleName();
    private AppController mController;
    private GoogleAds googleAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);


        // The cast throws ClassCastException unless the manifest names AppController as the
        // application class.
        mController = (AppController) getApplicationContext();

        // Must run in onCreate, because onResume uses googleAds without a null check.
        initializeAds();
        sendAnalyticsData();

        TextView tv = findViewById(R.id.agreementText);
        TextView versionTv = findViewById(R.id.versionText);
        tv.setMovementMethod(new ScrollingMovementMethod());

        // Stays null if the lookup fails, and the version text then keeps its layout value.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pInfo != null) {
            versionTv.setText(pInfo.versionName);
        }
    }

    private void initializeAds() {

        AdView adView = findViewById(R.id.adView);
        googleAds = new GoogleAds(this, adView);

    }

    /**
     * startActivity throws ActivityNotFoundException if no installed app handles ACTION_VIEW for
     * this URL.
     */
    public void openLink(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/app-privacy-policy/"));
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG,"onPause");
        googleAds.stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG,"onDestroy");
        googleAds.destroyAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG,"onResume");
        googleAds.startAdsCall();
    }


    private void sendAnalyticsData()
    {

        // The static field is reached through the instance. The property stays attached to later
        // events until another screen overwrites it.
        mController.firebaseAnalytics.setUserProperty("Screen_Name", "About US");


        AnalyticSingaltonClass.getInstance(this).sendScreenAnalytics("About Us activity");
    }
}
