/*
 * Starts the room server on the port taken from the room_server_url resource, then walks the
 * screens a new user sees. open resolves an intent's component to an activity class, builds that
 * activity through setup and prints it. next advances the main looper by a fixed number of seconds
 * and opens whatever the previous screen started. Each wait must cover that screen's delayed
 * hand-off, or getNextStartedActivity returns null and open fails.
 */
package com.telneria.livechat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.appspot.apprtc.RoomServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (see README): runs the app in Robolectric from the manifest's launcher
 * activity, with the room server stand-in running, and goes through the screens a first-time user
 * sees, printing each one as it opens. It is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RoomServer server = new RoomServer(URI.create(app.getString(R.string.room_server_url)).getPort());
        server.start();
        // Blocks until the server signals it has started, so no screen can try to reach it
        // earlier.
        server.started.await();
        System.out.println("Application: " + app.getClass().getName() + ", room server on " + server.getAddress());

        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity signUp = next(splash, 5);
        ((EditText) signUp.findViewById(R.id.email_field)).setText("new.user@example.com");
        ((EditText) signUp.findViewById(R.id.name_field)).setText("New User");
        signUp.findViewById(R.id.male_radio).performClick();
        signUp.findViewById(R.id.sign_in_button).performClick();
        System.out.println("  signed up as new.user@example.com");
        // Eleven seconds covers the sign-up hand-off, which SignUpTest pins between 9 and 10 s.
        Activity intro = next(signUp, 11);
        intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        System.out.println("  intro skipped");
        // The screen after the intro is opened and printed but not driven further before the
        // server stops.
        next(intro, 1);
        server.stop();
    }

    private static Activity next(Activity from, int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return open(shadowOf(from).getNextStartedActivity());
    }

    private static Activity open(Intent intent) throws Exception {
        // Only an intent that names a component can be opened; an implicit one has a null
        // component here and fails.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("Screen: " + screen.getSimpleName() + " (" + activity.getTitle() + ")");
        return activity;
    }
}
