/*
 * Drives sign-up under Robolectric and checks the screens around it. A helper fills the email
 * screen and taps its button, but never idles. Each test then advances the main looper's clock
 * with Support.idle and inspects what the screen did, reading the database through Support.read.
 * Together the tests fix when the hop to the intro happens (after 10 s, not 9). They cover the
 * cancel on a second tap or on destroy, and where the intro leads. They also check that opening
 * both first screens leaves a single reminder job, whose notification opens SplashActivity.
 */
package com.telneria.livechat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.telneria.livechat.app_rtc_sample.call.EmailActivity;
import com.telneria.livechat.app_rtc_sample.call.IntroActivity;
import com.telneria.livechat.app_rtc_sample.call.SplashActivity;
import com.telneria.livechat.app_rtc_sample.call.VideoCallWaitActivity;
import com.telneria.livechat.models.Credential;
import com.telneria.livechat.pushNotificationFCM.NotificationJobService;
import com.telneria.livechat.utils.PreferenceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.telneria.livechat.Support.idle;
import static com.telneria.livechat.Support.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * The application Robolectric creates for each test; preferences and system services are all
     * reached through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh EmailActivity through create, start and resume, then signs up on it. Use the
     * controller overload when the test must drive the lifecycle afterwards.
     */
    private EmailActivity signUp(String email, String name) {
        return signUp(Robolectric.buildActivity(EmailActivity.class).setup(), email, name).get();
    }

    /**
     * Works on the screen the controller already holds and returns the same controller. Nothing is
     * idled, so any delayed work the tap posts stays queued on the main looper until the caller
     * advances the clock.
     */
    private ActivityController<EmailActivity> signUp(ActivityController<EmailActivity> controller, String email, String name) {
        EmailActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.email_field)).setText(email);
        ((EditText) screen.findViewById(R.id.name_field)).setText(name);
        // The gender radio is always the female one, which is why the stored credential must read
        // "female".
        screen.findViewById(R.id.female_radio).performClick();
        screen.findViewById(R.id.sign_in_button).performClick();
        return controller;
    }

    @Test
    public void signUpStoresTheCredentialThenOpensTheIntro() {
        EmailActivity screen = signUp("ann@example.com", "Ann");
        // The UID is read from preferences after the tap, so the credential is looked up under
        // whatever key the screen used.
        String uid = new PreferenceHandler(app).getUID();
        Credential stored = read("waitingusers/credentials/" + uid).getValue(Credential.class);
        assertEquals("ann@example.com", stored.getEmail());
        assertEquals("Ann", stored.getName());
        assertEquals("female", stored.getGender());

        // Nine seconds of main-looper time must start nothing and one more second must start the
        // intro. Together the two checks pin the delay in the range (9 s, 10 s].
        idle(9);
        assertNull(shadowOf(screen).getNextStartedActivity());
        idle(1);
        Intent intro = shadowOf(screen).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getBooleanExtra("FromEmail", false));
        // Mode 0 is MODE_PRIVATE; defaulting to false makes the check fail if the flag was never
        // written.
        assertTrue(app.getSharedPreferences("sign_up_pref", 0).getBoolean("signed_up", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signUpRefusesBadCredentialsAndWaitsForAConnection() {
        // Robolectric's network is still active here, so only the malformed email can produce this
        // toast.
        signUp("not an email", "Ann");
        assertEquals("Credentials Not Valid", ShadowToast.getTextOfLatestToast());

        // A null active network makes the connectivity check fail for the rest of this test. The
        // valid sign-up that follows must then toast and write nothing under the credentials path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signUp("ann@example.com", "Ann");
        assertEquals("Check Your Connection", ShadowToast.getTextOfLatestToast());
        assertFalse(read("waitingusers/credentials/" + new PreferenceHandler(app).getUID()).exists());
    }

    @Test
    public void secondTapTurnsTheSpinnerBackIntoTheButtonAndCancelsTheSignUp() {
        EmailActivity screen = signUp("ann@example.com", "Ann");
        Button button = screen.findViewById(R.id.sign_in_button);
        // One second after the tap, the button label is cleared and the spinner shows in its
        // place.
        idle(1);
        assertEquals("", button.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
        // A second tap while waiting restores the label and hides the spinner. The 10 s idle that
        // follows proves the pending move to the intro was cancelled, not just delayed.
        button.performClick();
        idle(1);
        assertEquals("Take Me In", button.getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
        idle(10);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A third tap starts over and yields exactly one intro. The second null read shows that
        // the cancelled attempt left no extra launch queued.
        button.performClick();
        idle(10);
        assertEquals(IntroActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void leavingTheScreenWhileSigningUpOpensNothing() {
        ActivityController<EmailActivity> controller = signUp(Robolectric.buildActivity(EmailActivity.class).setup(), "ann@example.com", "Ann");
        // Destroying the activity inside the 10 s must drop the delayed launch; the idle then
        // gives any leftover work the chance to surface.
        controller.pause().stop().destroy();
        idle(10);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void introAfterSignUpOpensTheWaitScreenOtherwiseItJustCloses() {
        // With FromEmail set, the intro has four slides, and Skip both starts the wait screen and
        // finishes the intro.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(app, IntroActivity.class).putExtra("FromEmail", true)).setup().get();
        assertEquals(4, intro.getSlides().size());
        intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        assertEquals(VideoCallWaitActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // Launched without the extra, Skip only finishes the intro and starts nothing.
        intro = Robolectric.setupActivity(IntroActivity.class);
        intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void oneReminderIsScheduledAndItsNotificationOpensTheApp() {
        // SCHEDULED is static in the stub driver, so it is cleared first; otherwise jobs from
        // earlier tests in this process would count.
        GooglePlayDriver.SCHEDULED.clear();
        Robolectric.setupActivity(EmailActivity.class);
        Robolectric.setupActivity(VideoCallWaitActivity.class);
        // The stub driver keys jobs by tag, so any second scheduling under NotificationJob lands
        // in the same entry, and the count stays 1.
        assertEquals(1, GooglePlayDriver.SCHEDULED.size());
        Job job = GooglePlayDriver.SCHEDULED.get("NotificationJob");
        assertEquals(NotificationJobService.class.getName(), job.getService());

        // The stub driver never runs jobs, so the service is started directly and handed the
        // stored job. A false return means the work is done, so the notification already exists
        // when it is read next.
        assertFalse(Robolectric.setupService(NotificationJobService.class).onStartJob(job));
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_title), shadowOf(reminder).getContentTitle());
        // The content intent must wrap an intent for SplashActivity, so tapping the reminder
        // reopens the app there.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
