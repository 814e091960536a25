/*
 * Wraps any object in a binder stub so it can travel as an ObjectWrapper, and recovers it
 * afterwards. wrap and unwrap form a pair: a local ObjectWrapperImpl hands back its field
 * directly, while any other wrapper falls back to reflection on its binder's class.
 */
package app.dynamic;

import android.os.IBinder;

import java.lang.reflect.Field;

public final class ObjectWrapperImpl<T> extends ObjectWrapper.ObjectWrapperStub {
    private final T wrappedObject;

    private ObjectWrapperImpl(T t) {
        wrappedObject = t;
    }

    public static <T> ObjectWrapper wrap(T t) {
        return new ObjectWrapperImpl<>(t);
    }

    /**
     * For a foreign binder, its class must declare exactly one non-synthetic field, and that field
     * must report not accessible; any other shape throws IllegalArgumentException.
     */
    public static <T> T unwrap(ObjectWrapper objectWrapper) {
        if (objectWrapper instanceof ObjectWrapperImpl) {
            return (T) ((ObjectWrapperImpl) objectWrapper).wrappedObject;
        }
        // Remote binder: read the single private field that holds the wrapped object
        IBinder asBinder = objectWrapper.asBinder();
        Field[] declaredFields = asBinder.getClass().getDeclaredFields();
        Field field = null;
        int i = 0;
        // Counts the non-synthetic fields and keeps the last one seen, so a class with two such
        // fields ends with i equal to 2 and fails the check below.
        for (Field declaredField : declaredFields) {
            if (!declaredField.isSynthetic()) {
                i++;
                field = declaredField;
            }
        }
        if (i != 1) {
            throw new IllegalArgumentException(new StringBuilder(64).append("Unexpected number of IObjectWrapper declared fields: ").append(declaredFields.length).toString());
        } else if (field.isAccessible()) {
            throw new IllegalArgumentException("IObjectWrapper declared field not private!");
        } else {
            // Reading a private field through reflection needs setAccessible first, otherwise get
            // throws IllegalAccessException.
            field.setAccessible(true);
            try {
                return (T) field.get(asBinder);
            } catch (NullPointerException e) {
                throw new IllegalArgumentException("Binder object is null.", e);
            } catch (IllegalAccessException e2) {
                throw new IllegalArgumentException("Could not access the field in remoteBinder.", e2);
            }
        }
    }
}
