/*
 * Each run of the job posts one notification and finishes at once. Tapping the notification opens
 * SplashActivity and removes it.
 */
package com.telneria.livechat.pushNotificationFCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.telneria.livechat.R;
import com.telneria.livechat.app_rtc_sample.call.SplashActivity;

/**
 * The recurring "NotificationJob": reminds the user with a notification that opens the app.
 */
public class NotificationJobService extends JobService {

    private static final String CHANNEL_ID = "reminder";
    /**
     * A fixed id, so each reminder replaces the previous one instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public boolean onStartJob(JobParameters job) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel. Repeating the call with an existing id
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_UPDATE_CURRENT reuses any earlier pending intent for this screen and replaces its
        // extras. FLAG_IMMUTABLE stops the receiving side from changing the intent.
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text))
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build());
        // Nothing is left running: the job is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // False, so a job stopped early is not rescheduled.
        return false;
    }
}
