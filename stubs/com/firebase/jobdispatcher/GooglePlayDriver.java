package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for JobDispatcher's Google Play services driver (not served here). The host that would
 * run the jobs is not rebuilt: the jobs scheduled in this process are kept by tag and never run on
 * their own. A job with replace-current replaces the one with its tag.
 */
public class GooglePlayDriver {

    public static final Map<String, Job> SCHEDULED = new HashMap<>();

    /**
     * The context is ignored here; the real driver uses it to reach Google Play services.
     */
    public GooglePlayDriver(Context context) {
    }

    void schedule(Job job) {
        if (job.replaceCurrent || !SCHEDULED.containsKey(job.getTag())) {
            SCHEDULED.put(job.getTag(), job);
        }
    }
}
