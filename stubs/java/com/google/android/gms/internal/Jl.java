// Stand-in for the services library's binder stub base: a local Binder that is its own interface.
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class Jl extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
