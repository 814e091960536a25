/*
 * Maps the job tag "CheckJob" to a new UpdateCheckJob and returns null for every other tag.
 */
package com.talrobex.common;

import com.evernote.android.job.Job;

class CheckJobCreator implements com.evernote.android.job.JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case "CheckJob":
                return new UpdateCheckJob();
            default:
                return null;
        }
    }
}
