package com.norvovex.loader.code;

import java.io.IOException;

/**
 * A unit of I/O work that returns a result.
 */
public interface IoTask {
	/**
	 * The result is untyped; callers cast it themselves, for example to File or Boolean.
	 */
	Object run() throws IOException;
}
