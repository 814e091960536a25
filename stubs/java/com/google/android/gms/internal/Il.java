// Stand-in for the services library's binder proxy base: holds the remote binder and its descriptor.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class Il implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected Il(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
