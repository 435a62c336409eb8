/*
 * An IntFunction that allocates an empty Path array of the requested length.
 */
package com.norvovex.loader.code;

import java.nio.file.Path;
import java.util.function.IntFunction;

public final class PathArrayFactory implements IntFunction<Path[]> {
    @Override
    public final Path[] apply(int i) {
        return new Path[i];
    }
}
