/*
 * Finds the Unsafe instance by scanning Unsafe's declared fields, making each accessible and
 * returning the first value that is an Unsafe, or null if none is. The run method exposes the same
 * lookup as a privileged action.
 */
package com.norvovex.loader.code;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

import sun.misc.Unsafe;

/**
 * This helps with some Unsafe use cases on Android
 */
public final class UnsafeProvider implements PrivilegedExceptionAction {
    public static Unsafe getUnsafe() throws IllegalAccessException {
        Unsafe unsafe = null;
        for (Field field : Unsafe.class.getDeclaredFields()) {
            field.setAccessible(true);
            final Object object = field.get(null);
            if (Unsafe.class.isInstance(object)) {
                unsafe = Unsafe.class.cast(object);
                break;
            }
        }
        return unsafe;
    }

    @Override
    public final Object run() throws IllegalAccessException {
        return getUnsafe();
    }
}
