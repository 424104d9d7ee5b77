/*
 * Rating screen that shows four choices, from bad to very nice, as tappable labels. Tapping one
 * restores every label to the inactive style, then highlights the chosen one and swaps the Cancel
 * button for Submit. Both buttons just finish the activity. Ads follow the lifecycle: they are
 * created in onCreate, started in onResume, stopped in onPause and destroyed in onDestroy.
 */
package com.telneria.livechat.app_rtc_sample.call;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.telneria.livechat.R;
import com.telneria.livechat.ads.AnalyticSingaltonClass;
import com.telneria.livechat.ads.GoogleAds;

public class RatingActivity extends AppCompatActivity implements View.OnClickListener {
    Button cancelButton, submitButton;
    /**
     * Same order as the layout ids, index 0 for bad through 3 for very nice; onClick maps each id
     * to its index.
     */
    TextView[] textViews;
    int[] views = {R.id.badRating, R.id.averageRating, R.id.niceRating, R.id.veryNiceRating};
    private final String TAG = "RATING_ACTIVITY";
    private GoogleAds googleAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        TextView badRating = findViewById(R.id.badRating);
        TextView averageRating = findViewById(R.id.averageRating);
        TextView niceRating = findViewById(R.id.niceRating);
        TextView veryNiceRating = findViewById(R.id.veryNiceRating);

        badRating.setOnClickListener(this);
        averageRating.setOnClickListener(this);
        niceRating.setOnClickListener(this);
        veryNiceRating.setOnClickListener(this);
        textViews = new TextView[]{badRating, averageRating, niceRating, veryNiceRating};
        // Must run in onCreate, so that googleAds exists before onResume uses it.
        initializeAds();
        sendAnalyticsData();
        cancelButton = findViewById(R.id.cancelButton);
        submitButton = findViewById(R.id.submitButton);

        cancelButton.setOnClickListener(v -> finish());
        submitButton.setOnClickListener(v -> finish());
    }

    @Override
    public void onClick(View v) {
        // Reset comes first, so only one label is ever highlighted; e.g. tapping nice after bad
        // leaves only nice green.
        resetViews();
        log("view id is " + v.getId());
        // The first pick reveals Submit and hides Cancel, and later picks keep them that way.
        submitButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        switch (v.getId()) {

            case R.id.badRating:
                textViews[0].setBackgroundResource(R.drawable.rate_option_background_active);
                textViews[0].setTextColor(Color.parseColor("#21c101"));
                break;
            case R.id.averageRating:
                textViews[1].setBackgroundResource(R.drawable.rate_option_background_active);
                textViews[1].setTextColor(Color.parseColor("#21c101"));
                break;
            case R.id.niceRating:
                textViews[2].setBackgroundResource(R.drawable.rate_option_background_active);
                textViews[2].setTextColor(Color.parseColor("#21c101"));
                break;
            case R.id.veryNiceRating:
                textViews[3].setBackgroundResource(R.drawable.rate_option_background_active);
                textViews[3].setTextColor(Color.parseColor("#21c101"));
                break;
        }
    }

    private void initializeAds() {
        AdView adView = findViewById(R.id.adView);
        googleAds = new GoogleAds(this, adView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        googleAds.stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        googleAds.destroyAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        googleAds.startAdsCall();
    }

    private void sendAnalyticsData() {
        AnalyticSingaltonClass.getInstance(this).sendScreenAnalytics("Rating activity");
    }

    private void log(String str) {
        Log.e("Rating", str);
    }

    /**
     * Inactive style for all four labels: the default background and blue text.
     */
    public void resetViews() {
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setBackgroundResource(R.drawable.rate_option_background);
            textViews[i].setTextColor(Color.parseColor("#0000ff"));
        }
    }
}
