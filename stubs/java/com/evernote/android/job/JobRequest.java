// Stand-in for the job library's JobRequest: a tag, an optional period, scheduled with the JobManager.
package com.evernote.android.job;

public final class JobRequest {
    private static int nextId = 1;

    final int id;
    final String tag;
    final long periodMs;
    final boolean updateCurrent;

    private JobRequest(Builder builder) {
        synchronized (JobRequest.class) {
            id = nextId++;
        }
        tag = builder.tag;
        periodMs = builder.periodMs;
        updateCurrent = builder.updateCurrent;
    }

    public int schedule() {
        JobManager.instance().schedule(this);
        return id;
    }

    public static final class Builder {
        private final String tag;
        private long periodMs;
        private boolean updateCurrent;

        public Builder(String tag) {
            this.tag = tag;
        }

        /**
         * Any period is kept as given, while the library rejects periodic intervals below fifteen
         * minutes.
         */
        public Builder setPeriodic(long periodMs) {
            this.periodMs = periodMs;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public JobRequest build() {
            return new JobRequest(this);
        }
    }
}
