package com.firebase.jobdispatcher;

/**
 * Stand-in for JobDispatcher's job (see GooglePlayDriver).
 */
public final class Job implements JobParameters {
    final Class<? extends JobService> service;
    final String tag;
    final boolean replaceCurrent;
    final boolean recurring;
    final JobTrigger.ExecutionWindowTrigger trigger;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        replaceCurrent = builder.replaceCurrent;
        recurring = builder.recurring;
        trigger = builder.trigger;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean replaceCurrent;
        private boolean recurring;
        private JobTrigger.ExecutionWindowTrigger trigger;

        /**
         * The lifetime, retry strategy and constraints are dropped here, while JobDispatcher's
         * builder keeps them on the job.
         */
        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setTrigger(JobTrigger.ExecutionWindowTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
