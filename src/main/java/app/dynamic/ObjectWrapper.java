/*
 * Declares a binder interface under the descriptor com.google.android.gms.dynamic.IObjectWrapper.
 * The nested stub attaches itself under that descriptor when constructed. Its asInterface factory
 * turns an IBinder back into an ObjectWrapper, choosing the local object or a proxy.
 */
package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.Jl;

public interface ObjectWrapper extends IInterface {

    public static class ObjectWrapperStub extends Jl implements ObjectWrapper {
        public ObjectWrapperStub() {
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder iBinder) {
            // A null binder gives null; a binder that finds an attached ObjectWrapper locally is
            // returned as is, and any other binder is wrapped in a new ObjectWrapperProxy.
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            return queryLocalInterface instanceof ObjectWrapper ? (ObjectWrapper) queryLocalInterface : new ObjectWrapperProxy(iBinder);
        }
    }
}
