/*
 * Gives a file's last-modified time as a long, or zero when the file is missing.
 */
package com.norvovex.loader.code;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedFunction implements ToLongFunction<File> {
    @Override
    public final long applyAsLong(File file) {
        return file.lastModified();
    }
}
