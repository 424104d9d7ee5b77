/*
 * Helpers that step Robolectric's paused main looper. idle advances its clock so delayed posts
 * run. waitUntil alternates idling with real sleeps while another thread works. read listens once
 * on a database path and idles so the callback can land.
 */
package com.telneria.livechat;

import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: running the main thread's clock and reading the database. */
final class Support {

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main thread while another thread, such as the network's, works; at most 10 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s cap; the closing assert turns a timeout into a
        // failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static DataSnapshot read(String path) {
        DataSnapshot[] value = new DataSnapshot[1];
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference(path);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        reference.addValueEventListener(listener);
        // One idle must deliver the first onDataChange. If it does not, or onCancelled fires
        // instead, read returns null.
        shadowOf(Looper.getMainLooper()).idle();
        reference.removeEventListener(listener);
        return value[0];
    }
}
