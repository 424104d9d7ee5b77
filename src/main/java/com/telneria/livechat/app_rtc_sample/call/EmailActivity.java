/*
 * Collects an email, a name and a gender, stores them under this install's id in the Realtime
 * Database, then moves on to the intro slides. onCreate settles the id, wires the views, sets up
 * ads and analytics, and schedules a recurring notification job, while onResume measures the
 * sign-in button once it is laid out. A first tap on the button validates the input, writes the
 * credential, listens on its node and shrinks the button into a spinner. A second tap, or a
 * cancelled read, reverses all of that. Each data event posts a delayed hand-off that marks the
 * user signed up and opens IntroActivity.
 */
package com.telneria.livechat.app_rtc_sample.call;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telneria.livechat.R;
import com.telneria.livechat.ads.AnalyticSingaltonClass;
import com.telneria.livechat.ads.AppController;
import com.telneria.livechat.ads.GoogleAds;
import com.telneria.livechat.ads.InterstitialAdSingleton;
import com.telneria.livechat.models.Credential;
import com.telneria.livechat.pushNotificationFCM.NotificationJobService;
import com.telneria.livechat.utils.Connection;
import com.telneria.livechat.utils.PreferenceHandler;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class EmailActivity extends Activity {

    private EditText emailTextField,nameTextField;
    private Button signInButton;
    private ProgressBar progressBar;
    /**
     * True between a shrink and the following grow. signInClicked uses it to choose which of the
     * two runs, and onResume uses it to keep the full width it already measured.
     */
    private boolean buttonClicked = false;
    /**
     * Per-install id, used as the child key of the credential node and set once in onCreate.
     */
    private String perm_uid;
    private final String TAG="EmailActivity";
    /**
     * Full measured width of the sign-in button, where the shrink starts and the grow ends. It is
     * zero until the post in onResume has run.
     */
    private int  buttonDefaultWidth;
    AppController controller;
    /**
     * Empty until a gender radio button is tapped, and buttonClickEnable rejects sign-up while it
     * is empty.
     */
    private String gender = "";
    boolean initial = true;
    /**
     * rootRef points at the shared credentials node. currentRef points at this install's child, is
     * set on each sign-up tap and holds signUpListener.
     */
    DatabaseReference rootRef, currentRef;
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    private GoogleAds googleAds;
    /**
     * Guards every ads call and the sign-up path; when false, a sign-up tap shows the store dialog
     * instead.
     */
    private boolean isSourceValid = true;
    /**
     * Carries the delayed hand-off to IntroActivity; clearing it with null drops every pending
     * post at once.
     */
    private final Handler introHandler = new Handler();
    /**
     * Kept so the same listener object can be removed on the second tap or in onDestroy.
     */
    private ValueEventListener signUpListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        PreferenceHandler handler = new PreferenceHandler(this);

        // "default" means no id has been saved yet, so the first launch stores a random UUID and
        // later launches reuse it, keeping the credential node the same for each install.
        if(handler.getUID().equalsIgnoreCase("default")) {
            perm_uid = getUid();
            handler.setUID(perm_uid);
        } else {
            perm_uid = handler.getUID();
        }

        // init runs first so the views exist, and checkAppSource must build googleAds before
        // onResume and onPause call into it.
        init();
        checkAppSource();
        // Runs on every creation; the job's tag with replace-current set keeps one scheduled job
        // instead of stacking copies.
        initScheduler();
    }

    /**
     * Looks up this app's own package info. On success it marks the source valid, creates the ads
     * and sends the screen event; on NameNotFoundException it only prints the stack trace.
     */
    private void checkAppSource() {
        PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo(getPackageName(), 0);
            Log.e("EmailActivity", "App installed from app store");
            isSourceValid = true;
            initializeAds();
            sendAnalyticsData();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the user to reinstall from the store. Download opens this package's store page in the
     * store app, or in a browser when no activity handles the market scheme, and Cancel only
     * dismisses.
     */
    private void showInvalidSourceDialog() {

        AnalyticSingaltonClass.getInstance(this).sendScreenAnalytics("Comes Out of Google Play");
        new MaterialDialog.Builder(this)
                .title("Invalid App Source")
                .content("Please note that you have downloaded this app from an invalid source, " +
                        "please uninstall this version and reinstall it from Google Play Store.\nHave fun!")
                .positiveText("Download")
                .positiveColor(Color.parseColor("#07A9F9"))
                .negativeText("Cancel")
                .negativeColor(Color.parseColor("#CE0011"))
                .onPositive((dialog, which) -> {
                    Intent intent = null;
                    try {
                        // Try to go to Google Play first
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        // Browser if nothing
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(intent);
                    }
                })
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                }).show();
    }

    private void sendAnalyticsData() {
        AnalyticSingaltonClass.getInstance(this).sendScreenAnalytics("Email Activity");
    }

    private void initializeAds() {
        AdView adView = findViewById(R.id.adView);
        googleAds = new GoogleAds(this, adView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        if(isSourceValid)
            googleAds.stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // Drops any pending hand-off so a destroyed screen never starts IntroActivity, then
        // detaches the listener so later database changes post nothing.
        introHandler.removeCallbacksAndMessages(null);
        // currentRef stays null until the first sign-up tap.
        if (currentRef != null)
            currentRef.removeEventListener(signUpListener);
        if(isSourceValid)
            googleAds.destroyAds();
    }

    public void init() {

        controller = (AppController) getApplicationContext();
            signInButton  = findViewById(R.id.sign_in_button);
            emailTextField= findViewById(R.id.email_field);
            nameTextField= findViewById(R.id.name_field);
            progressBar   = findViewById(R.id.progress_bar);
    }

    private void initScheduler() {
        // mustSchedule takes the job built by createJob, and rescheduling under the same tag
        // overwrites the earlier job.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        dispatcher.mustSchedule(createJob(dispatcher));
    }

    private void setUpFirebase() {
        // Re-resolved on every sign-up tap; all installs share this parent node and differ only by
        // child key.
        rootRef = FirebaseDatabase.getInstance().getReference("waitingusers/"+"credentials");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ads start, and the button and spinner are prepared, only when the source check passed.
        if(isSourceValid) {
            googleAds.startAdsCall();

            // post defers the read until after layout, when getMeasuredWidth is no longer zero.
            signInButton.post(new Runnable() {
                @Override
                public void run() {
                    // Remember the full width to animate back to; while shrunk it is already known
                    if (!buttonClicked)
                        buttonDefaultWidth = signInButton.getMeasuredWidth();
                }
            });

            Drawable progressDrawable = progressBar.getIndeterminateDrawable();
            if (progressDrawable != null) {
                // mutate gives this bar its own drawable state, so the white tint does not spread
                // to other views sharing the same drawable.
                progressDrawable = progressDrawable.mutate();
                DrawableCompat.setTint(progressDrawable, Color.WHITE);
                progressBar.setIndeterminateDrawable(progressDrawable);
            }
        }
    }

    /**
     * Bound from the layout; the buttonClicked flag makes taps alternate between starting sign-up
     * (shrink) and cancelling it (grow).
     */
    public void signInClicked(View view) {
        final Button btn = (Button) view;
        if(!buttonClicked) {
            Log.e(TAG,"default size to small");
            buttonClickEnable(btn);
        }
        else {
            Log.e(TAG,"small to default size");
            buttonClickDisable(btn);
        }
    }

    /**
     * Validates the input, then writes the credential and starts the shrink. On bad input, no
     * connection or an invalid source it leaves the button and the flag unchanged.
     */
    private void buttonClickEnable(final Button btn) {
        final String email = emailTextField.getText().toString();
        String name = nameTextField.getText().toString();
        // All three must hold: a well-formed email, a non-empty name and a chosen gender.
        if(!isEmailValid(email)||name.equals("")||gender.equals("")) {
            Toast.makeText(this, "Credentials Not Valid", Toast.LENGTH_SHORT).show();
            return;
        }
        if(isSourceValid) {
            if (Connection.isConnected(this)) {
                setUpFirebase();
                int initialWidth = buttonDefaultWidth;
                // Shrinks to a quarter, e.g. 400 px down to 100 px, with integer division dropping
                // any remainder.
                int finalWidth = initialWidth / 4;
                ValueAnimator valueAnimator = ValueAnimator.ofInt(initialWidth, finalWidth);
                currentRef = rootRef.child(perm_uid);
                // setValue replaces whatever an earlier sign-up stored under this id.
                currentRef.setValue(new Credential(email, name, gender));
                // onDataChange fires once with the current value after registration, then again on
                // every later change under this uid. Each call posts its own startCallActivity
                // after 10000 ms (10 s), until the next tap or onDestroy removes the listener and
                // what it posted.
                currentRef.addValueEventListener(signUpListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Log.e(TAG, "initial");
                        Log.e(TAG, snapshot.toString());
                        introHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startCallActivity();
                            }
                        }, 10000);
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(EmailActivity.this, "Sign Up Failed, Try Again", Toast.LENGTH_SHORT).show();
                        // A refused read undoes the shrink, which also removes this listener and
                        // any pending hand-off.
                        buttonClickDisable(signInButton);
                    }
                });

                // Each frame sets the layout width directly and asks for a new layout pass.
                valueAnimator.addUpdateListener(valueAnimator1 -> {
                    int val = (Integer) valueAnimator1.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = btn.getLayoutParams();
                    layoutParams.width = val;
                    btn.requestLayout();
                });

                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The spinner appears only once the button reaches its small size, and the
                        // label is cleared as soon as shrinking begins.
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        signInButton.setText("");
                    }
                });

                // Flipped before the animation runs, so a tap during the 300 ms shrink already
                // takes the cancel path.
                buttonClicked = !buttonClicked;
                valueAnimator.setDuration(300);
                valueAnimator.start();
            } else {
                Toast.makeText(this, "Check Your Connection", Toast.LENGTH_SHORT).show();
            }
        } else {
            showInvalidSourceDialog();
        }
    }

    /**
     * Bound to both gender radio buttons. gender is set whether or not the button reports checked,
     * and any other id leaves it unchanged.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.male_radio:
                if (checked)
                    Log.e(TAG,"male radio clicked");
                gender = "male";
                break;
            case R.id.female_radio:
                if (checked)
                    Log.e(TAG,"female radio clicked");
                gender = "female";
                break;
        }
    }

    /**
     * Saves signed_up, which SplashActivity reads to skip this screen later, and from_email. The
     * FromEmail extra lets IntroActivity go on to VideoCallWaitActivity, and finish takes this
     * screen off the back stack.
     */
    private void startCallActivity() {
        SharedPreferences sharedPreferences = getSharedPreferences("sign_up_pref",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("signed_up",true);
        editor.putBoolean("from_email",true);
        editor.apply();
        Intent intent = new Intent(this, IntroActivity.class);
        intent.putExtra("FromEmail",true);
        startActivity(intent);
        finish();
    }

    /**
     * Reverse of the shrink: width grows from a quarter back to buttonDefaultWidth. The sign-up stops
     * waiting for the intro. The spinner is hidden as growth starts, and the label is restored when
     * it ends.
     */
    private void buttonClickDisable(final Button btn) {
        // currentRef is non-null here, because buttonClicked only becomes true after a tap has set
        // it, and onCancelled only fires on a listener that was registered.
        introHandler.removeCallbacksAndMessages(null);
        currentRef.removeEventListener(signUpListener);
        // Starts from the same quarter width the shrink ended at, e.g. 100 px back up to 400 px.
        int initialWidth = buttonDefaultWidth/4;
        int finalWidth = buttonDefaultWidth;
        ValueAnimator valueAnimator  = ValueAnimator.ofInt(initialWidth,finalWidth);

        valueAnimator.addUpdateListener(valueAnimator1 -> {
            int val = (Integer) valueAnimator1.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = btn.getLayoutParams();
            layoutParams.width = val;
            btn.requestLayout();
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                signInButton.setText("Take Me In");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        // Flipped back before the animation, so the next tap starts a new sign-up.
        buttonClicked = !buttonClicked;
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    private boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private String getUid() {
        Log.e(TAG,"getUid()");
        // Random UUID in its 36-character text form, which onCreate stores the first time.
        return UUID.randomUUID().toString();
    }

    /**
     * Recurring job for NotificationJobService, set to persist across reboots. Each run falls in a
     * window from 4.5 to 5 hours and needs any network, with linear backoff on retry.
     */
    public static Job createJob(FirebaseJobDispatcher dispatcher){
        // 4 × 3600 + 30 × 60 = 16200 s, the earliest start of each window.
        final int RESTART_THRESHOLD = (int) TimeUnit.HOURS.toSeconds(4)+(int) TimeUnit.MINUTES.toSeconds(30);
        // 5 × 3600 = 18000 s, the latest end of each window.
        int fiveHours = (int) TimeUnit.HOURS.toSeconds(5);
        return dispatcher.newJobBuilder()
                .setLifetime(Lifetime.FOREVER)
                // [required] Which service will be called
                .setService(NotificationJobService.class)
                .setTag("NotificationJob")
                .setReplaceCurrent(true)
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(RESTART_THRESHOLD, fiveHours))
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                // Run only when a network is available
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();
    }

    public void showInterestitial() {
        InterstitialAdSingleton.getInstance(this).showInterstitial();
    }

}
