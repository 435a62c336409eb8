package com.norvovex.loader.code;

import java.io.IOException;

/**
 * A protobuf message that could not be read.
 */
public class ProtoException extends IOException {
    public ProtoException(String message) {
        super(message);
    }
}
