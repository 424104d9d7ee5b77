package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's constraints (not served here).
 */
public final class Constraint {

    public static final int ON_ANY_NETWORK = 2;
}
