// Stand-in for the job library's logger: logs under its tag.
package com.evernote.android.job.b;

public class e {
    private final String tag;

    public e(String tag) {
        this.tag = tag;
    }
}
