/*
 * Puts the user in a random one-to-one call by pairing them with another user through a shared
 * waiting list in Firebase Realtime Database, then hands the call to VideoCallActivity. Pressing
 * Start runs checkForOtherPerson, which reads the list under rootRef. If someone is waiting,
 * callThisPerson claims them in a transaction and joins the room named by their temp uid. If
 * nobody is waiting, our own node is written as waiting, a 10 second timeout starts, and the
 * listener on currentRef joins our own room once another user marks that node taken.
 * callButtonCancellable, timeoutArmed, _calling and callTempUid are shared by all these paths and
 * reset in onActivityResult.
 */
package com.telneria.livechat.app_rtc_sample.call;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telneria.livechat.R;
import com.telneria.livechat.ads.AnalyticSingaltonClass;
import com.telneria.livechat.ads.AppController;
import com.telneria.livechat.ads.GoogleAds;
import com.telneria.livechat.ads.InterstitialAdSingleton;
import com.telneria.livechat.app_rtc_sample.web_rtc.Certification;
import com.telneria.livechat.models.User;
import com.telneria.livechat.pushNotificationFCM.NotificationJobService;
import com.telneria.livechat.utils.Connection;
import com.telneria.livechat.utils.PreferenceHandler;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class VideoCallWaitActivity extends AppCompatActivity {

    /**
     * Result code from the call activity that means a call was connected; any other result code
     * for a call is treated as not connected.
     */
    private final int CONNECTED_FLAG = 112;
    private final int ERROR_FLAG = -112;
    /**
     * Request code for launching VideoCallActivity, so its result reaches onActivityResult.
     */
    private static final int CONNECTION_REQUEST = 1;
    private static final int RC_CALL = 111;
    private static final int RC_CALL2 = 222;
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    DatabaseReference currentRef;
    /**
     * Waiting list for this call type; each child is keyed by a user's permanent uid.
     */
    DatabaseReference rootRef = null;
    /**
     * Stored in preferences, so it stays the same across launches; it keys our own node on the
     * waiting list.
     */
    private String perm_uid;
    /**
     * Fresh for each launch and after each connected call. It names the room that callers join
     * when they pick us.
     */
    private String temp_uid;
    private String callTempUid;
    /**
     * True until the first existing snapshot of our node is delivered; that first snapshot only
     * clears it and never starts a call.
     */
    private boolean calledListenerInitial = true;
    /**
     * True while a search or wait is running and the button reads "Cancel"; the node listener
     * joins a call only while it is true.
     */
    private boolean callButtonCancellable = false;
    /**
     * Set true when we claim another user and false when another user claims us; nothing shown
     * here reads it.
     */
    private boolean weCalling = false;
    /**
     * Gates stopWaiting. It is set when a search starts and cleared by connectToRoom, cancel and
     * an incoming phone call, so a stale timeout does nothing.
     */
    private boolean timeoutArmed = false;
    private String otherUid = "";
    /**
     * True between launching the call activity and getting its result, so onStop keeps our node
     * while the call screen covers this one.
     */
    private boolean _calling = false;
    private TelephonyManager tm;
    private String TAG = "VideoCallWaitActivity";
    Button startCallButton;
    SpinKitView spinKitView;
    AppController controller;
    private GoogleAds googleAds;
    private DrawerLayout mDrawer;
    private NavigationView navigationView;
    private PreferenceHandler preferenceHandler;
    private CallStateListener phoneStateListener;
    private ValueEventListener currentListener;
    /**
     * Holds only the waiting timeout, so removeCallbacksAndMessages(null) on it drops that timeout
     * and nothing else.
     */
    private final Handler stopWaitingHandler = new Handler();


    /**
     * callback called when first activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_callwait);
        preferenceHandler = new PreferenceHandler(this);
        // The token is only logged; every device also joins the "all" topic so broadcast messages
        // reach it.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("Firebase", "token " + token);
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        boolean serverNotification = getIntent().getBooleanExtra("SERVER_NOTIFICATION", false);
        // A SERVER_NOTIFICATION launch opens the "packagename" extra as a URI, where there is one
        // and an app opens it, before the normal setup continues.
        if (serverNotification && getIntent().getStringExtra("packagename") != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getIntent().getStringExtra("packagename"))));
            } catch (ActivityNotFoundException anfe) {
                Log.e(TAG, "No app opens " + getIntent().getStringExtra("packagename"));
            }
        }

        // The "default" value marks that no permanent uid is stored yet, so a new random UUID is
        // created and saved once.
        if (preferenceHandler.getUID().equalsIgnoreCase("default")) {
            perm_uid = getUid();
            preferenceHandler.setUID(perm_uid);
        } else {
            perm_uid = preferenceHandler.getUID();
        }
        Log.e(TAG, "permanentUID = " + perm_uid);
        // A new temp uid on each create means a new room name, even though perm_uid stays the
        // same.
        temp_uid = getUid();
        // callTempUid starts as our own room id. callThisPerson replaces it with the callee's temp
        // uid, and the call's result sets it back.
        callTempUid = temp_uid;
        // All setup below runs only after both uids are set, because setUpFirebase and the
        // listeners need perm_uid.
        checkAppSource();
    }


    /**
     * Order matters: init must run before anything that uses tm or the views, and setUpFirebase
     * must run before setCurrentFirebaseListeners, which reads currentRef.
     */
    private void checkAppSource() {

        init();
        initScheduler();
        initializeAds();
        sendAnalyticsData();
        setUpFirebase();
        setCurrentFirebaseListeners();
        initialPermission();
        // Each certificate failure is logged and swallowed, so the screen still opens without the
        // certificate setup.
        try {
            setCertificate();
        } catch (CertificateException e) {
            Log.e(TAG, "Certification exception");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Log.e(TAG, "KeyStoreException");
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Log.e(TAG, "KeyManagementException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "IOException");
            e.printStackTrace();
        }


    }




    /**
     * AudioCallWaitActivity answers false: audio callers wait on their own list and call with video
     * off.
     */
    protected boolean isVideoCall() {
        // Selects the waiting-list path, the analytics screen name and the EXTRA_VIDEO_CALL flag
        // passed to the call screen.
        return true;
    }


    private void setCertificate() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        Certification.setCertificates(this);
    }


    /**
     * Casts the application context to AppController, so the app's Application class must be
     * AppController.
     */
    public void init() {
        controller = (AppController) getApplicationContext();
        startCallButton = findViewById(R.id.call_button);
        spinKitView = findViewById(R.id.spin_kit);
        mDrawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nvView);
        setupDrawerContent(navigationView);
        phoneStateListener = new CallStateListener();
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Registers for call-state changes so an incoming phone call takes us off the waiting
        // list; onDestroy unregisters with LISTEN_NONE.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void setupDrawerContent(NavigationView navigationView) {
        // Each drawer choice except share and intro counts toward showNavAd, which shows an
        // interstitial on every second such choice.
        navigationView.setNavigationItemSelectedListener(
                menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.audio_call:
                            startActivity(new Intent(VideoCallWaitActivity.this, AudioCallWaitActivity.class));
                            mDrawer.closeDrawer(GravityCompat.START);
                            showNavAd();
                            break;
                        case R.id.share_menu:
                            try {
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_SUBJECT, "Live Chat");
                                String shareText = "\nCheck out this awesome app\n\n";
                                shareText = shareText + "https://play.google.com/store/apps/details?id=" + getPackageName() + " ";
                                i.putExtra(Intent.EXTRA_TEXT, shareText);
                                startActivity(Intent.createChooser(i, "Select an App"));
                            } catch (Exception e) {
                                e.toString();
                            }
                            break;
                        // This screen is already the video call screen, so the choice only closes
                        // the drawer.
                        case R.id.video_call:
                            mDrawer.closeDrawer(GravityCompat.START);
                            showNavAd();
                            break;
                        // Returning false keeps the item from being shown as selected; the drawer
                        // is left open.
                        case R.id.privacy_menu:
                            startActivity(new Intent(VideoCallWaitActivity.this, AboutActivity.class));
                            showNavAd();
                            return false;
                        case R.id.intro_menu:
                            startActivity(new Intent(VideoCallWaitActivity.this, IntroActivity.class));
                            showNavAd();
                            return true;
                        default:
                            break;
                    }

                    return true;
                });
    }


    private void initializeAds() {
        AdView mAdView = findViewById(R.id.adView);
        googleAds = new GoogleAds(this, mAdView);
    }


    private void setUpFirebase() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_hamburger);

        // Both branches pick the same waiting-list path. A pending from_email flag is turned into
        // signed_up, and then cleared so this runs once.
        SharedPreferences prefs = getSharedPreferences("sign_up_pref", MODE_PRIVATE);
        boolean fromEmail = prefs.getBoolean("from_email", false);
        if (fromEmail) {
            Log.e(TAG, "from email true");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("signed_up", true);
            editor.putBoolean("from_email", false);
            editor.apply();
            // Our own node is the child of the waiting list keyed by the permanent uid, so another
            // user can find it by that uid.
            rootRef = FirebaseDatabase.getInstance().getReference(isVideoCall() ? "waitingusers/users" : "waitingusers/audiousers");
            currentRef = rootRef.child(perm_uid);

        } else {
            Log.e(TAG, "from email false");
            Log.e(TAG, "setUpFirebase: creating firebase instance");
            rootRef = FirebaseDatabase.getInstance().getReference(isVideoCall() ? "waitingusers/users" : "waitingusers/audiousers");
            currentRef = rootRef.child(perm_uid);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        // Ads are paused and resumed with the activity; destroyAds in onDestroy releases them.
        googleAds.stopAdsCall();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes our node and its listener, so a closed screen leaves no waiting entry behind.
        if (currentRef != null) {
            currentRef.removeEventListener(currentListener);
            currentRef.removeValue();
        }
        // Stops phone-state callbacks, which would otherwise still touch this activity's views.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        googleAds.destroyAds();

    }


    /**
     * The screen name depends on isVideoCall, so each call type is reported as its own screen.
     */
    private void sendAnalyticsData() {
        //Analytics
        AnalyticSingaltonClass.getInstance(VideoCallWaitActivity.this).sendScreenAnalytics(isVideoCall() ? "Video Call Index activity" : "Audio Call Index activity");


    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        googleAds.startAdsCall();

    }


    /**
     * Watches our own node, which is how the waiting side learns that a caller claimed it.
     */
    private void setCurrentFirebaseListeners() {

        Log.e(TAG, "setCurrentFirebase");
        // Kept in currentListener so onDestroy can detach this exact listener.
        currentRef.addValueEventListener(currentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                log("setCurrentFirebaseListeners onChange");
                // A missing node, such as after a removal, does nothing. Only existing snapshots
                // can start a call.
                if (dataSnapshot.exists()) {
                    User value = dataSnapshot.getValue(User.class);
                    Log.e(TAG + "setCurrentFirebase ", "datachange Value is: " + value.getUid_perm());
                    // The first existing snapshot is normally our own write of waiting=true, so it
                    // is skipped. Later, a snapshot whose waiting flag is false while a search is
                    // active means another user claimed us.
                    if (!calledListenerInitial) {
                        if (value.isWaiting()) {
                            Log.e(TAG, "value is not waiting");
                            calledListenerInitial = false;
                        } else {
                            if (callButtonCancellable) {
                                Log.e(TAG, "value is waiting");
                                // other person has taken us off the waiting list
                                weCalling = false;
                                otherUid = value.getOtheruid();
                                // Joins callTempUid, which is still our own temp uid here, so both
                                // sides meet in the room named after our temp uid.
                                connect();
                            } else {
                                Log.e(TAG, "value is not waiting");
                                calledListenerInitial = false;
                            }
                        }
                    } else {
                        Log.e(TAG, "value is not waiting");
                        calledListenerInitial = false;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "setCurrentFirebase Failed to read value.", error.toException());
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home icon is the hamburger, so it opens the drawer instead of
                // going up.
                mDrawer.openDrawer(GravityCompat.START);
                return true;

            case R.id.share_menu: {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "Live Chat");
                    String shareText = "\nCheck out this awesome app\n\n";
                    shareText = shareText + "https://play.google.com/store/apps/details?id=" + getPackageName() + " ";
                    i.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(i, "Select an App"));
                } catch (Exception e) {

                }
                return true;
            }

            case R.id.privacy_menu:
                startActivity(new Intent(VideoCallWaitActivity.this, AboutActivity.class));
                showInterestitial();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions run connect again after an RC_CALL grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, VideoCallWaitActivity.this);
    }


    /**
     * Runs connectToRoom only when camera, phone-state and microphone permissions are all held.
     * Otherwise it asks for them, and EasyPermissions calls this method again once all are
     * granted.
     */
    @AfterPermissionGranted(RC_CALL)
    private void connect() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Uses callTempUid, not temp_uid. As caller it holds the callee's temp uid; as callee
            // it holds our own.
            connectToRoom(callTempUid);
        } else {
            EasyPermissions.requestPermissions(this, "Need some permissions", RC_CALL, perms);
        }
    }

    private void initialPermission() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};
        // Asks up front with code 232. No method here is annotated for 232, so granting it starts
        // nothing.
        ActivityCompat.requestPermissions(this, perms, 232);
    }

    /**
     * The parameter is the room id passed to the call screen; the name hides the temp_uid field.
     */
    private void connectToRoom(String temp_uid) {

        try {
            Intent intent = new Intent(this, VideoCallActivity.class);
            intent.putExtra("org.appspot.apprtc.ROOMID", temp_uid);
            intent.putExtra(VideoCallActivity.EXTRA_VIDEO_CALL, isVideoCall());
            // Set before launching, so the onStop that follows the launch does not delete our
            // node, and a pending timeout is disarmed.
            _calling = true;
            timeoutArmed = false;
            startActivityForResult(intent, CONNECTION_REQUEST);
            // We are now in a call, so our waiting entry is removed and no other searcher can
            // claim us.
            removeNode(perm_uid);
        } catch (Exception e) {
            log("exception while connecting to room : " + e.getMessage());
        }
    }

    /**
     * Claims the given waiting user. On commit it joins their room; if someone else got them
     * first, it searches again.
     */
    public void callThisPerson(User user) {
        Log.e(TAG, "call this person" + user.getUid_perm() + " and is " + user.isWaiting());
        DatabaseReference toCallRef = rootRef.child(user.getUid_perm());
        otherUid = perm_uid;
        weCalling = true;
        Log.e(TAG, "other person ref " + toCallRef.toString());
        // Marking the other user as not waiting, with our perm uid as their otheruid, is what
        // fires their listener on their own node and makes them join the call. The transaction
        // does so only while they still wait; if another searcher took them first, the search
        // goes on.
        User takenUser = new User(user.getUid_perm(), user.getUid_temp(), otherUid, false);
        toCallRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                // Aborts when the node is gone or no longer waiting. Only one of several searchers
                // can change a given user from waiting to taken.
                User current = currentData.getValue(User.class);
                if (current == null || !current.isWaiting()) {
                    return Transaction.abort();
                }
                currentData.setValue(takenUser);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // On commit the room becomes the callee's temp uid, the same room their listener
                // joins through its own callTempUid.
                if (committed) {
                    Log.e(TAG, "update other person");
                    callTempUid = user.getUid_temp();
                    connect();
                } else if (error == null) {
                    checkForOtherPerson();
                }
            }
        });
    }



    /**
     * Toggles between starting a search and cancelling it. When the policy dialog is due, the same
     * toggle runs only after the user agrees.
     */
    public void startCallClicked(View view) {
        if (preferenceHandler.showAgreementDialog()) {
            new MaterialDialog.Builder(this)
                    .title("POLICY AGREEMENT")
                    .content("Please Note that you cannot engage in any activity involving spam, nudity, sexual or abusive material on Live Chat app. Violations of this policy may result in immediate termination from using this app.\n\nIf you are under the age of 13, you may not download or use Live Chat.\n\nApplication does not store or share any of this information for any third party. We strongly advise our users not to share any personal information on video calls.\n\nThis is a very secure application. It does not collect any information and allows you to be complete anonymous.\n\nHave fun!")
                    .positiveText("I AGREE")
                    .positiveColor(Color.parseColor("#07A9F9"))
                    .negativeText("DISAGREE")
                    .negativeColor(Color.parseColor("#CE0011"))
                    .onPositive((dialog, which) -> {
                        // Calls insertAgreement(false) first, then runs the same start/cancel
                        // toggle as the branch without the dialog.
                        preferenceHandler.insertAgreement(false);
                        if (!callButtonCancellable) {
                            Log.e(TAG, "start clicked");
                            if (Connection.isConnected(VideoCallWaitActivity.this)) {
                                callButtonCancellable = true;
                                spinKitView.setVisibility(View.VISIBLE);
                                startCallButton.setText("Cancel");
                                // Firebase delivers the listener callback later on the main
                                // thread, so setting timeoutArmed after this call still comes
                                // before any result.
                                checkForOtherPerson();
                                // Arms the 10 second timeout for this search.
                                timeoutArmed = true;
                            } else {
                                Toast.makeText(VideoCallWaitActivity.this, "Check Your Internet Connectivitiy", Toast.LENGTH_SHORT).show();
                            }


                        } else {
                            Log.e(TAG, "cancle clicked");
                            spinKitView.setVisibility(View.INVISIBLE);
                            // Flips true to false: the search ends, our waiting node is removed
                            // and any pending timeout is disarmed.
                            callButtonCancellable = !callButtonCancellable;
                            startCallButton.setText("Start");
                            removeNode(perm_uid);
                            timeoutArmed = false;

                        }

                    })
                    .onNegative((dialog, which) -> {
                        showInterestitial();
                        Toast.makeText(VideoCallWaitActivity.this, "You Cannot Make Calls Without Agreeing to Policy", Toast.LENGTH_SHORT).show();
                    })
                    .show();

        } else {
            // Same toggle as in the dialog path, except that cancelling here also shows an
            // interstitial.
            if (!callButtonCancellable) {
                Log.e(TAG, "start clicked");
                if (Connection.isConnected(VideoCallWaitActivity.this)) {
                    callButtonCancellable = true;
                    spinKitView.setVisibility(View.VISIBLE);
                    startCallButton.setText("Cancel");
                    checkForOtherPerson();
                    timeoutArmed = true;
                } else {
                    Toast.makeText(VideoCallWaitActivity.this, "Check Your Internet Connectivitiy", Toast.LENGTH_SHORT).show();
                }

            } else {
                Log.e(TAG, "cancel clicked");
                spinKitView.setVisibility(View.INVISIBLE);
                callButtonCancellable = !callButtonCancellable;
                startCallButton.setText("Start");
                removeNode(perm_uid);
                timeoutArmed = false;
                showInterestitial();
            }
        }
    }




    /**
     * Reads the waiting list once. It claims the first waiting user, or, if none is waiting, adds
     * us as waiting and starts the timeout. Every branch detaches the listener after acting, so it
     * handles one snapshot.
     */
    private void checkForOtherPerson() {
        Log.e(TAG, "check for other person");
        // Drops a timeout left from an earlier search before this search may set a new one.
        stopWaitingHandler.removeCallbacksAndMessages(null);
        rootRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.e(TAG + "datachange", "checkForOtherPerson");
                // Size is used to spot the last child. With 3 children none waiting, count reaches
                // 3 on the last one and we are added as waiting.
                long size = dataSnapshot.getChildrenCount();

                // With an empty list there is nobody to call, so we become the waiting user.
                if (!dataSnapshot.exists() || size < 1) {
                    Log.e(TAG, "not exist add to list");
                    rootRef.removeEventListener(this);
                    // Writes our own entry with an empty otheruid and waiting=true; the currentRef
                    // listener watches this node.
                    rootRef.child(perm_uid).setValue(new User(perm_uid, temp_uid, "", true));
                    startCallStopListener();
                } else {
                    long count = 0;
                    // With children [taken, waiting, taken], count 1 is skipped because it is not
                    // waiting and is not last, and count 2 is claimed.
                    for (DataSnapshot singleSnapshot : dataSnapshot.getChildren()) {
                        User waitingUser = singleSnapshot.getValue(User.class);
                        count += 1;
                        if (waitingUser != null && waitingUser.isWaiting()) {
                            callThisPerson(waitingUser);
                            rootRef.removeEventListener(this);
                            break;
                        } else if (count == size) {
                            Log.e(TAG, "not exist add to list");
                            rootRef.removeEventListener(this);
                            rootRef.child(perm_uid).setValue(new User(perm_uid, temp_uid, "", true));
                            startCallStopListener();
                            break;
                        }

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Failed to read value.", databaseError.toException());

            }
        });
    }


    /**
     * Builds a recurring job that replaces any job with the same tag. It runs
     * NotificationJobService within a window and needs a network connection of any kind.
     */
    @NonNull
    public static Job createJob(@NonNull FirebaseJobDispatcher dispatcher) {
        // Window start is 4 hours plus 30 minutes, so 14400 + 1800 = 16200 seconds; the end is 5
        // hours, or 18000 seconds.
        int hour = (int) TimeUnit.HOURS.toSeconds(4);
        int min = (int) TimeUnit.MINUTES.toSeconds(30);
        int start = hour + min;
        int end = (int) TimeUnit.HOURS.toSeconds(5);
        return dispatcher.newJobBuilder()
                .setLifetime(Lifetime.FOREVER)
                .setService(NotificationJobService.class)
                .setTag("NotificationJob")
                .setReplaceCurrent(true)
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(start, end))
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();

    }

    /**
     * The counter is a static on AppController, so it survives across activities: 0 to 1 shows
     * nothing, and 1 to 2 shows an ad and resets it to 0.
     */
    public void showNavAd() {
        AppController.navAdPosition++;
        if (AppController.navAdPosition >= 2) {
            showInterestitial();
            AppController.navAdPosition = 0;
        }

    }




    /**
     * Leaving the screen without a call removes our waiting entry, so nobody claims a user who is
     * no longer looking.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!_calling) {
            if (currentRef != null) {
                currentRef.removeValue();
            }
        }
    }


    private void initScheduler() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        // Scheduling on each create is fine, because the job replaces the current one with its
        // tag.
        dispatcher.mustSchedule(createJob(dispatcher));
    }


    /**
     * Each call gives a new random UUID string; it serves both permanent and temp uids.
     */
    private String getUid() {
        Log.e(TAG, "getUid()");
        return UUID.randomUUID().toString();
    }

    /**
     * Deletes the given user's entry on the waiting list; this only removes that node.
     */
    private void removeNode(String perm_node) {
        Log.e(TAG, "removeNode()" + perm_node);
        rootRef.child(perm_node).removeValue();
    }

    private void log(String message) {
        Log.e(TAG, message);
    }


    /**
     * Handles the return from both the call screen and the rating screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first, so a later onStop removes our node again.
        _calling = false;
        log("onActivityResult with request : " + requestCode);
        // 201 is the rating screen launched below; coming back from it only shows an ad.
        if (requestCode == 201) {
            showInterestitial();
        } else if (resultCode == CONNECTED_FLAG) {
            currentRef.removeValue();
            Log.e(TAG, "Connected");
            temp_uid = getUid();
            callTempUid = temp_uid;
            startCallButton.setText("Start");
            spinKitView.setVisibility(View.INVISIBLE);
            callButtonCancellable = false;
            startActivityForResult(new Intent(VideoCallWaitActivity.this, RatingActivity.class), 201);
            showInterestitial();
        } else {
            currentRef.removeValue();
            startCallButton.setText("Start");
            spinKitView.setVisibility(View.INVISIBLE);
            callButtonCancellable = false;
            callTempUid = temp_uid;
            Log.e(TAG, "onActivityResult Not Connected " + resultCode + requestCode);
        }
    }


    /**
     * Prepares a new room name, then starts a search after an 8 second delay. When offline it only
     * resets the button.
     */
    public void startNewCall() {
        Log.e(TAG, "startNewCall called");
        temp_uid = getUid();
        callTempUid = temp_uid;
        timeoutArmed = true;
        // timeoutArmed is set now, before the delay, so stopWaiting can act once this search has
        // added us as waiting.
        new Handler().postDelayed(() -> {
            Log.e(TAG, "inside handler");
            callButtonCancellable = true;
            if (Connection.isConnected(VideoCallWaitActivity.this)) {
                spinKitView.setVisibility(View.VISIBLE);
                startCallButton.setText("Cancel");
                checkForOtherPerson();
            } else {
                startCallButton.setText("Start");
                spinKitView.setVisibility(View.INVISIBLE);
            }
        }, 8000);
    }


    /**
     * Schedules stopWaiting 10 seconds after we join the waiting list.
     */
    private void startCallStopListener() {
        Log.e(TAG, "startCallStopListener()");
        // The timeout is cancelled when the next search starts. Until then stopWaiting acts only if
        // timeoutArmed is still true, and connectToRoom, cancel and an incoming phone call all
        // clear that flag, which turns a pending timeout into a no-op.
        stopWaitingHandler.postDelayed(() -> stopWaiting(), 10 * 1000);
    }

    /**
     * Ends a wait that nobody answered: it removes our entry and resets the button. It does this
     * only while timeoutArmed is still set.
     */
    private void stopWaiting() {
        Log.e(TAG, "stopWaiting()");
        if (timeoutArmed) {
            Log.e(TAG, "stopWaiting() _calling is false");
            Toast.makeText(VideoCallWaitActivity.this, "All users are busy, try again after a moment", Toast.LENGTH_SHORT).show();
            removeNode(perm_uid);
            callButtonCancellable = false;
            startCallButton.setText("Start");
            spinKitView.setVisibility(View.INVISIBLE);
        }
    }


    public void showInterestitial() {
        InterstitialAdSingleton.getInstance(this).showInterstitial();
    }


    /**
     * On an incoming phone call it ends any search or wait, so nobody can claim us while the phone
     * rings.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Only ringing is handled. Other call states change nothing, and timeoutArmed is
                // cleared, so a pending timeout does nothing.
                case TelephonyManager.CALL_STATE_RINGING:
                    removeNode(perm_uid);
                    callButtonCancellable = false;
                    startCallButton.setText("Start");
                    spinKitView.setVisibility(View.INVISIBLE);
                    timeoutArmed = false;
                    Toast.makeText(VideoCallWaitActivity.this, "Incoming: " + incomingNumber, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
