package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's triggers (not served here): a window, in seconds from scheduling, in
 * which the job is to run.
 */
public final class Trigger {

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /**
     * Takes any numbers here, unlike JobDispatcher, which throws IllegalArgumentException for a
     * negative start or an end before the start.
     */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
