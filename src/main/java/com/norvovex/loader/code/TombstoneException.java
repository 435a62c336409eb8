/*
 * ProtoException subtype that only forwards its message to the parent constructor.
 */
package com.norvovex.loader.code;

public final class TombstoneException extends ProtoException {
    public TombstoneException(String message) {
        super(message);
    }
}
