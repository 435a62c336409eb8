/*
 * Wraps a sun.misc.Unsafe instance and exposes its offset queries; subclasses decide through
 * isEnabled whether to use it. isSupported checks reflectively for the three offset methods and
 * get/put for int, long and Object at an (Object, long) address. Callers can then fall back when
 * any of these is absent.
 */
package com.norvovex.loader.code;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public abstract class UnsafeAccess {

  public final Unsafe unsafe;

  public UnsafeAccess(Unsafe unsafe) {
    this.unsafe = unsafe;
  }

  public final int arrayBaseOffsetOf(Class<?> type) {
    return unsafe.arrayBaseOffset(type);
  }

  public final int arrayIndexScaleOf(Class<?> type) {
    return unsafe.arrayIndexScale(type);
  }

  public final long objectFieldOffsetOf(Field field) {
    return unsafe.objectFieldOffset(field);
  }

  public abstract boolean isEnabled();

  // Checks that the Unsafe methods relied upon are all present.
  public boolean isSupported() {
    // A null instance is unsupported and is not reported.
    if (this.unsafe == null) {
      return false;
    }
    try {
      final Class<?> unsafeClass = this.unsafe.getClass();
      unsafeClass.getMethod("objectFieldOffset", Field.class);
      unsafeClass.getMethod("arrayBaseOffset", Class.class);
      unsafeClass.getMethod("arrayIndexScale", Class.class);
      // Each parameter array is complete before its lookup; by the putInt lookup, putIntParams is
      // (Object, long, int).
      Class<?>[] putObjectParams = new Class[3];
      putObjectParams[0] = Object.class;
      Class<?>[] getObjectParams = new Class[2];
      getObjectParams[0] = Object.class;
      Class<?>[] putLongParams = new Class[3];
      putLongParams[0] = Object.class;
      Class<?>[] getLongParams = new Class[2];
      getLongParams[0] = Object.class;
      Class<?>[] putIntParams = new Class[3];
      putIntParams[0] = Object.class;
      Class<?>[] getIntParams = new Class[2];
      getIntParams[0] = Object.class;
      Class<Long> longType = long.class;
      getIntParams[1] = longType;
      putIntParams[1] = longType;
      unsafeClass.getMethod("getInt", getIntParams);
      putIntParams[2] = int.class;
      getLongParams[1] = longType;
      unsafeClass.getMethod("putInt", putIntParams);
      putLongParams[1] = longType;
      putLongParams[2] = longType;
      unsafeClass.getMethod("getLong", getLongParams);
      getObjectParams[1] = longType;
      unsafeClass.getMethod("putLong", putLongParams);
      putObjectParams[1] = longType;
      putObjectParams[2] = Object.class;
      unsafeClass.getMethod("getObject", getObjectParams);
      unsafeClass.getMethod("putObject", putObjectParams);
      return true;
    } catch (Throwable e) {
      ErrorReporter.report(e);
      return false;
    }
  }
}
