/*
 * Declares a GcmTaskService subclass that adds only a static logger tagged PlatformGcmService.
 */
package com.evernote.android.job.gcm;

import com.evernote.android.job.util.JobCat;
import com.google.android.gms.gcm.GcmTaskService;

public class PlatformGcmService extends GcmTaskService {
    private static final JobCat CAT;

    static {
        CAT = new JobCat("PlatformGcmService");
    }
}
