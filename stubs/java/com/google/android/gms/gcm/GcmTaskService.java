// Stand-in for the services library's GcmTaskService: a Service that binds to nothing.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
