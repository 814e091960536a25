/*
 * Caller-side ObjectWrapper that sends its calls over the given binder under the IObjectWrapper
 * descriptor; asInterface creates it.
 */
package app.dynamic;

import android.os.IBinder;

import com.google.android.gms.internal.Il;

public final class ObjectWrapperProxy extends Il implements ObjectWrapper {
    ObjectWrapperProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
