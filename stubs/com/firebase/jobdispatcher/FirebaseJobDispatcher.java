package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher (not served here): hands jobs to its driver.
 */
public class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Never fails in this stub, unlike JobDispatcher, whose mustSchedule throws
     * ScheduleFailedException when scheduling fails.
     */
    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
