/*
 * Decides once, during class initialization, which unsafe-backed operations are available. lookup
 * fetches the Unsafe instance, array support comes from the inherited isSupported, and buffer
 * support also needs isEnabled. A failure in lookup or isEnabled is logged and yields null or
 * false instead of an exception.
 */
package com.norvovex.loader.code;

import java.nio.Buffer;

import sun.misc.Unsafe;

/**
 * Which unsafe operations this host offers, checked once through UnsafeAccess.
 */
public final class UnsafeSupport extends UnsafeAccess {
    public static final UnsafeSupport access = new UnsafeSupport(lookup());
    public static final boolean hasArrayOperations = access.isSupported();
    public static final boolean hasBufferOperations = hasArrayOperations && access.isEnabled();

    public UnsafeSupport(Unsafe unsafe) {
        super(unsafe);
    }

    public static Unsafe lookup() {
        try {
            return (Unsafe) new UnsafeProvider().run();
        } catch (Throwable e) {
            ErrorReporter.report(e);
            return null;
        }
    }

    /* Buffer operations need the address field of direct buffers. */
    @Override
    public boolean isEnabled() {
        try {
            // If the field is absent, getDeclaredField throws; the catch below turns that into
            // false.
            return unsafe != null && objectFieldOffsetOf(Buffer.class.getDeclaredField("address")) >= 0;
        } catch (Throwable e) {
            ErrorReporter.report(e);
            return false;
        }
    }
}
