// Stand-in for the job library's logger: logs under its tag.
package com.evernote.android.job.util;

public class JobCat {
    private final String tag;

    public JobCat(String tag) {
        this.tag = tag;
    }
}
