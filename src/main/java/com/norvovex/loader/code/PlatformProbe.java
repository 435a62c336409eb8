/*
 * Probes once, during class initialisation, whether two classes load by name. It keeps
 * libcore.io.Memory or null, and records whether Robolectric is present.
 */
package com.norvovex.loader.code;

public abstract class PlatformProbe {

  public static final Class<?> memoryClass = findMemoryClass();

  public static final boolean robolectricPresent;

  static {
    Class<?> robolectric = null;
    try {
      robolectric = Class.forName("org.robolectric.Robolectric");
    } catch (Throwable ignored) {}
    robolectricPresent = robolectric != null;
  }

  private static Class<?> findMemoryClass() {
    Class<?> clazz = null;
    try {
      clazz = Class.forName("libcore.io.Memory");
    } catch (Throwable ignored) {}
    return clazz;
  }
}
