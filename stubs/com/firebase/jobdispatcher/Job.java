package com.firebase.jobdispatcher;

/**
 * Stand-in for a JobDispatcher job (not served here): what the builder was given.
 */
public class Job implements JobParameters {

    private String tag;
    private Class<? extends JobService> service;
    boolean replaceCurrent;
    int lifetime;
    boolean recurring;
    Trigger trigger;
    RetryStrategy retryStrategy;
    int[] constraints;

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getService() {
        return service.getName();
    }

    public static class Builder {

        private final Job job = new Job();

        public Builder setLifetime(int lifetime) {
            job.lifetime = lifetime;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            job.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            job.tag = tag;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            job.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            job.recurring = recurring;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            job.trigger = trigger;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            job.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            job.constraints = constraints;
            return this;
        }

        /**
         * Returns the builder's one Job without checks, unlike JobDispatcher, whose build
         * validates the job and throws on an invalid one. Setters called afterwards still change a
         * job already built.
         */
        public Job build() {
            return job;
        }
    }
}
