/*
 * Checks ObjectWrapperImpl.wrap and unwrap together with
 * ObjectWrapper.ObjectWrapperStub.asInterface, using Binder subclasses that differ only in their
 * declared fields. Remote and Inner declare one private field each, Two declares two and None
 * declares none. Together the two tests show that unwrap on a proxy returns the binder's single
 * declared field and rejects any other count with an IllegalArgumentException.
 */
package app.dynamic;

import static org.junit.Assert.*;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectWrapperTest {
    static class Remote extends Binder {
        private final Object held = "remote";
    }

    static class Two extends Binder {
        private final Object a = null;
        private final Object b = null;
    }

    static class None extends Binder {
    }

    /**
     * Non-static, unlike the other binders; the test still expects unwrap to return its "inner"
     * field.
     */
    class Inner extends Binder {
        private final Object held = "inner";
    }

    // wrap/unwrap in process; asInterface gives null, the local object, or a proxy whose unwrap reads the private field
    @Test
    public void wrapAndUnwrap() {
        Object o = new Object();
        ObjectWrapper w = ObjectWrapperImpl.wrap(o);
        assertSame(o, ObjectWrapperImpl.unwrap(w));
        assertNull(ObjectWrapper.ObjectWrapperStub.asInterface(null));
        // A binder made by wrap is local, so asInterface returns the same wrapper rather than a
        // proxy.
        assertSame(w, ObjectWrapper.ObjectWrapperStub.asInterface(w.asBinder()));
        Remote r = new Remote();
        ObjectWrapper p = ObjectWrapper.ObjectWrapperStub.asInterface(r);
        assertTrue(p instanceof ObjectWrapperProxy);
        assertSame(r, p.asBinder());
        assertEquals("remote", ObjectWrapperImpl.unwrap(p));
        assertEquals("inner", ObjectWrapperImpl.unwrap(ObjectWrapper.ObjectWrapperStub.asInterface(new Inner())));
    }

    // unwrap says why: a binder without exactly one field
    @Test
    public void unwrapErrors() {
        // fail() is reached only if unwrap returns; its AssertionError is not an
        // IllegalArgumentException, so it escapes the catch and fails the test.
        for (Binder b : new Binder[] {new Two(), new None()}) {
            try {
                ObjectWrapperImpl.unwrap(ObjectWrapper.ObjectWrapperStub.asInterface(b));
                fail();
            } catch (IllegalArgumentException e) {
                // The expected message carries the field count: 2 for Two and 0 for None.
                assertEquals("Unexpected number of IObjectWrapper declared fields: " + (b instanceof Two ? 2 : 0), e.getMessage());
            }
        }
    }
}
