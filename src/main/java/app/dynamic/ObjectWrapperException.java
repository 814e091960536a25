/*
 * Checked exception for wrapper failures, carrying a message and, optionally, the underlying
 * cause.
 */
package app.dynamic;

public final class ObjectWrapperException extends Exception {
    public ObjectWrapperException(String str) {
        super(str);
    }

    public ObjectWrapperException(String str, Throwable th) {
        super(str, th);
    }
}
