package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's job parameters (not served here).
 */
public interface JobParameters {

    /**
     * Only tag and service here, unlike JobDispatcher's JobParameters, which also gives extras,
     * trigger and constraints.
     */
    String getTag();

    String getService();
}
