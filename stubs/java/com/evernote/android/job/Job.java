// Stand-in for the job library's Job: the work a JobRequest runs when due.
package com.evernote.android.job;

import android.content.Context;

public abstract class Job {
    public enum Result {SUCCESS, FAILURE, RESCHEDULE}

    public static final class Params {
        private final String tag;

        Params(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    Context context;

    protected abstract Result onRunJob(Params params);

    public Context getContext() {
        return context;
    }
}
