package com.evernote.android.job.a;

import com.evernote.android.job.b.e;
import com.google.android.gms.gcm.GcmTaskService;

public class c extends GcmTaskService {
    private static final e CAT;

    static {
        // CAT is created once, when the class loads, from this name.
        CAT = new e("PlatformGcmService");
    }
}
