package com.norvovex.loader.code;

/**
 * Holds one shared TombstoneParser whose profile is chosen once, at class initialization.
 */
public abstract class LoaderFeatures {

    /* Variant 1 needs both unsafe capabilities and a host that is not a real Android device. */
    public static final TombstoneParser features = UnsafeSupport.hasArrayOperations
            && UnsafeSupport.hasBufferOperations
            && (PlatformProbe.memoryClass == null || PlatformProbe.robolectricPresent)
            ? new TombstoneParser(1)
            : new TombstoneParser(0);
}
