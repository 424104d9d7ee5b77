package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's lifetimes (not served here).
 */
public final class Lifetime {

    public static final int FOREVER = 2;
}
