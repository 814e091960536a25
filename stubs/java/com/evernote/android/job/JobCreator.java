// Stand-in for the job library's JobCreator: makes the Job for a tag, or null.
package com.evernote.android.job;

public interface JobCreator {
    Job create(String tag);
}
