/*
 * Tests the matching screens against the database list of waiting users. Each entry under
 * waitingusers/users/<uid> (audiousers for the audio screen) is a User built as uid, room,
 * otheruid, waiting. A searcher claims an entry by clearing waiting and setting otheruid, then
 * joins the entry's room. setUp grants permissions, empties the list, turns the agreement dialog
 * off and fixes our uid. The helpers open a screen and discard its permission request, tap the
 * call button and run due main-looper work, and check that the call screen started.
 */
package com.telneria.livechat;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telneria.livechat.ads.AppController;
import com.telneria.livechat.ads.InterstitialAdSingleton;
import com.telneria.livechat.app_rtc_sample.call.AboutActivity;
import com.telneria.livechat.app_rtc_sample.call.AudioCallWaitActivity;
import com.telneria.livechat.app_rtc_sample.call.RatingActivity;
import com.telneria.livechat.app_rtc_sample.call.VideoCallActivity;
import com.telneria.livechat.app_rtc_sample.call.VideoCallWaitActivity;
import com.telneria.livechat.models.User;
import com.telneria.livechat.utils.PreferenceHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.telneria.livechat.Support.idle;
import static com.telneria.livechat.Support.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaitScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set to "me" in setUp and stored in preferences, so every path the screen writes for us is
     * known in advance.
     */
    private String uid;

    @Before
    public void setUp() {
        // Even with these granted, the screen still files a permission request, which open takes
        // out of the started activities.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
        // Clears entries left by earlier tests in this process before any screen reads the list.
        FirebaseDatabase.getInstance().getReference("waitingusers").removeValue();
        PreferenceHandler preferences = new PreferenceHandler(app);
        // false keeps the agreement dialog off, so start goes straight to the search; the
        // agreement test writes true to bring it back.
        preferences.insertAgreement(false);
        uid = "me";
        preferences.setUID(uid);
    }

    /** Opens the screen and takes out its request for permissions, which Robolectric starts as an activity. */
    private static <T extends VideoCallWaitActivity> T open(Class<T> type, Intent launch) {
        T screen = Robolectric.buildActivity(type, launch).setup().get();
        // Consuming this first started activity lets later getNextStartedActivity calls see only
        // what the test provokes.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
        return screen;
    }

    private static void start(VideoCallWaitActivity screen) {
        screen.findViewById(R.id.call_button).performClick();
        // idle(0) runs work that is already due, such as database callbacks, without moving the
        // clock, so no timeout can fire here.
        idle(0);
    }

    private static Intent startedCall(VideoCallWaitActivity screen) {
        // Consumes the next started activity and fails unless it is the call screen.
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        return call;
    }

    /** Another user takes us off the list; we join the room our entry names. */
    private Intent pickedByAnother(VideoCallWaitActivity screen) {
        // Reads our entry to learn the room we created (uid_temp), then rewrites it with waiting
        // false and otheruid "caller". This is the shape a searcher's claim leaves behind.
        User waiting = read("waitingusers/users/" + uid).getValue(User.class);
        FirebaseDatabase.getInstance().getReference("waitingusers/users/" + uid)
                .setValue(new User(uid, waiting.getUid_temp(), "caller", false));
        idle(0);
        Intent call = startedCall(screen);
        assertEquals(waiting.getUid_temp(), call.getStringExtra("org.appspot.apprtc.ROOMID"));
        return call;
    }

    @Test
    public void waitScreenSubscribesAsksForPermissionsAndOpensANotificationLink() {
        // With SERVER_NOTIFICATION set, the screen starts an intent whose data is this link, right
        // after the permission request.
        Intent launch = new Intent(app, VideoCallWaitActivity.class).putExtra("SERVER_NOTIFICATION", true)
                .putExtra("packagename", "https://example.com/app");
        VideoCallWaitActivity screen = open(VideoCallWaitActivity.class, launch);
        assertEquals(232, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertTrue(FirebaseMessaging.getInstance().topics.contains("all"));
        assertEquals("https://example.com/app", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.getSupportActionBar() != null);
    }

    @Test
    public void aNotificationLinkThatNoAppOpensOrNoLinkStillOpensTheScreen() {
        ResolveInfo permissionScreen = new ResolveInfo();
        permissionScreen.activityInfo = new ActivityInfo();
        permissionScreen.activityInfo.packageName = "android";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                app.getPackageManager().buildRequestPermissionsIntent(new String[] {Manifest.permission.CAMERA}), permissionScreen);
        shadowOf(app).checkActivities(true);
        open(VideoCallWaitActivity.class, new Intent(app, VideoCallWaitActivity.class).putExtra("SERVER_NOTIFICATION", true)
                .putExtra("packagename", "nothing-opens://this"));
        // Both opens completing shows that the screen survives a link nothing opens, and also a
        // missing link.
        open(VideoCallWaitActivity.class, new Intent(app, VideoCallWaitActivity.class).putExtra("SERVER_NOTIFICATION", true));
    }

    @Test
    public void theAgreementIsAskedUntilAgreedAndThenStartsTheSearch() {
        new PreferenceHandler(app).insertAgreement(true);
        VideoCallWaitActivity screen = open(VideoCallWaitActivity.class, null);
        start(screen);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("You Cannot Make Calls Without Agreeing to Policy", ShadowToast.getTextOfLatestToast());
        assertFalse(read("waitingusers/users/" + uid).exists());

        start(screen);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After agreeing, idle(0) lets the search start, and the flag is cleared so the dialog is
        // not shown again.
        idle(0);
        assertFalse(new PreferenceHandler(app).showAgreementDialog());
        assertTrue(read("waitingusers/users/" + uid).getValue(User.class).isWaiting());
    }

    @Test
    public void withNobodyWaitingTheUserWaitsTenSecondsThenHearsAllAreBusy() {
        VideoCallWaitActivity screen = open(VideoCallWaitActivity.class, null);
        start(screen);
        idle(5);
        // Cancel then restart at 5 s must reset the timeout. At 10 s, 5 s after the restart,
        // nothing has fired, so the first timer was dropped. The busy toast comes at 15 s, 10 s
        // after the restart, and it removes our entry.
        start(screen);
        start(screen);
        // While searching, the button reads Cancel; the second tap above restarted the search
        // rather than leaving it stopped.
        assertEquals("Cancel", ((Button) screen.findViewById(R.id.call_button)).getText().toString());
        assertTrue(read("waitingusers/users/" + uid).getValue(User.class).isWaiting());
        idle(5);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(read("waitingusers/users/" + uid).exists());
        idle(5);
        assertEquals("All users are busy, try again after a moment", ShadowToast.getTextOfLatestToast());
        assertFalse(read("waitingusers/users/" + uid).exists());
        assertEquals("Start", ((Button) screen.findViewById(R.id.call_button)).getText().toString());
    }

    @Test
    public void startCallsAWaitingUserInItsRoomAndAConnectedCallIsRated() {
        // Someone is already waiting, so start claims that entry instead of adding ours.
        FirebaseDatabase.getInstance().getReference("waitingusers/users/other").setValue(new User("other", "room-of-other", "", true));
        VideoCallWaitActivity screen = open(VideoCallWaitActivity.class, null);
        start(screen);
        // The claim clears the other user's waiting flag and records our uid as otheruid; we then
        // join that user's room, with video.
        User other = read("waitingusers/users/other").getValue(User.class);
        assertFalse(other.isWaiting());
        assertEquals(uid, other.getOtheruid());
        Intent call = startedCall(screen);
        assertEquals("room-of-other", call.getStringExtra("org.appspot.apprtc.ROOMID"));
        assertTrue(call.getBooleanExtra(VideoCallActivity.EXTRA_VIDEO_CALL, false));

        // A result with code 112 makes the screen open RatingActivity.
        shadowOf(screen).receiveResult(call, 112, null);
        assertEquals(RatingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWaitingUserPickedByAnotherJoinsItsOwnRoomAndAFailedCallIsNotRated() {
        VideoCallWaitActivity screen = open(VideoCallWaitActivity.class, null);
        start(screen);
        // Nobody waits, so start adds our own entry and pickedByAnother claims it. The 10 s idle
        // shows that being picked cancelled the busy timeout.
        Intent call = pickedByAnother(screen);
        idle(10);
        assertNull(ShadowToast.getTextOfLatestToast());

        // With code -112 no screen opens and the button returns to Start.
        shadowOf(screen).receiveResult(call, -112, null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Start", ((Button) screen.findViewById(R.id.call_button)).getText().toString());
    }

    @Test
    public void afterAFailedCallToAWaitingUserAUserWhoIsPickedJoinsItsOwnRoom() {
        FirebaseDatabase.getInstance().getReference("waitingusers/users/other").setValue(new User("other", "room-of-other", "", true));
        VideoCallWaitActivity screen = open(VideoCallWaitActivity.class, null);
        start(screen);
        // After a failed call to the other user, whose entry is no longer waiting, a new start
        // must list us and still react to being picked.
        shadowOf(screen).receiveResult(startedCall(screen), -112, null);
        start(screen);
        pickedByAnother(screen);
    }

    @Test
    public void aWaitingUserTakenByAnotherSearcherFirstIsNotCalledAndTheSearchGoesOn() {
        DatabaseReference users = FirebaseDatabase.getInstance().getReference("waitingusers/users");
        users.child("other").setValue(new User("other", "room-of-other", "", true));
        VideoCallWaitActivity screen = open(VideoCallWaitActivity.class, null);
        // Registered before start, this one-shot listener fires during start's idle and marks the
        // other user taken by someone. The screen must then leave that entry alone, start no call,
        // and wait itself.
        users.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                users.removeEventListener(this);
                users.child("other").setValue(new User("other", "room-of-other", "someone", false));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        start(screen);
        assertEquals("someone", read("waitingusers/users/other").getValue(User.class).getOtheruid());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(read("waitingusers/users/" + uid).getValue(User.class).isWaiting());
    }

    @Test
    public void cancelAPhoneCallOrLeavingTakesTheUserOffTheList() {
        // Built without open, so the permission request stays queued; this test never reads
        // started activities.
        ActivityController<VideoCallWaitActivity> controller = Robolectric.buildActivity(VideoCallWaitActivity.class).setup();
        VideoCallWaitActivity screen = controller.get();
        start(screen);
        // Start then cancel must delete our entry.
        start(screen);
        assertFalse(read("waitingusers/users/" + uid).exists());

        start(screen);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle(0);
        assertFalse(read("waitingusers/users/" + uid).exists());
        assertEquals("Start", ((Button) screen.findViewById(R.id.call_button)).getText().toString());

        start(screen);
        // Pausing and stopping while waiting must remove the entry too.
        controller.pause().stop();
        idle(0);
        assertFalse(read("waitingusers/users/" + uid).exists());
    }

    @Test
    public void drawerOpensScreensSharesTheAppAndShowsAnAdEverySecondAction() {
        VideoCallWaitActivity screen = open(VideoCallWaitActivity.class, null);
        NavigationView drawer = screen.findViewById(R.id.nvView);
        // interstitialAd is private on the singleton, so it is read by reflection.
        InterstitialAd ad = ReflectionHelpers.getField(InterstitialAdSingleton.getInstance(app), "interstitialAd");
        // navAdPosition is static and shared across tests. Reset to 0, the first drawer action
        // loads no ad and the second loads one.
        AppController.navAdPosition = 0;
        int loads = ad.loadsRequested;

        drawer.getMenu().performIdentifierAction(R.id.audio_call, 0);
        assertEquals(AudioCallWaitActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(loads, ad.loadsRequested);
        drawer.getMenu().performIdentifierAction(R.id.privacy_menu, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(loads + 1, ad.loadsRequested);

        drawer.getMenu().performIdentifierAction(R.id.share_menu, 0);
        // Share starts a chooser that wraps the share intent; its text must hold a details?id=
        // link for this package.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.telneria.livechat"));
    }

    @Test
    public void audioScreenCallsOnlyAudioCallersWithVideoOff() {
        // Video and audio callers sit in separate lists, and the audio screen must claim only from
        // audiousers.
        FirebaseDatabase.getInstance().getReference("waitingusers/users/video").setValue(new User("video", "video-room", "", true));
        FirebaseDatabase.getInstance().getReference("waitingusers/audiousers/audio").setValue(new User("audio", "audio-room", "", true));
        AudioCallWaitActivity screen = open(AudioCallWaitActivity.class, null);
        assertEquals(app.getString(R.string.audio_call), screen.getTitle().toString());
        start(screen);
        Intent call = startedCall(screen);
        assertEquals("audio-room", call.getStringExtra("org.appspot.apprtc.ROOMID"));
        // The default is true so that a missing extra fails the check.
        assertFalse(call.getBooleanExtra(VideoCallActivity.EXTRA_VIDEO_CALL, true));
        assertTrue(read("waitingusers/users/video").getValue(User.class).isWaiting());
    }
}
