/*
 * Wraps a protobuf CodedInputStream so that each read throws only ProtoException. Callers loop on
 * readTag until it returns 0. For each tag they either read the value that fits its wire type or
 * pass it to skipField. Each method catches the stream's IOException and narrows it through
 * failure, which gives callers one checked failure type.
 */
package com.norvovex.loader.code;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * Reads protobuf wire fields one at a time through protobuf's CodedInputStream.
 */
public final class ProtoReader {
    public final CodedInputStream input;

    public ProtoReader(CodedInputStream input) {
        this.input = input;
    }

    public static ProtoReader forBytes(byte[] data) {
        return new ProtoReader(CodedInputStream.newInstance(data));
    }

    /* Returns 0 at the end of the message. */
    public int readTag() throws ProtoException {
        try { return input.readTag(); } catch (IOException e) { throw failure(e); }
    }

    public int readInt() throws ProtoException {
        try { return input.readInt32(); } catch (IOException e) { throw failure(e); }
    }

    public long readLong() throws ProtoException {
        try { return input.readInt64(); } catch (IOException e) { throw failure(e); }
    }

    public byte[] readBytes() throws ProtoException {
        try { return input.readByteArray(); } catch (IOException e) { throw failure(e); }
    }

    public String readString() throws ProtoException {
        try { return input.readString(); } catch (IOException e) { throw failure(e); }
    }

    /**
     * Takes the full tag that readTag returned, because the wire type in the tag's low bits
     * decides how much is skipped.
     */
    public void skipField(int tag) throws ProtoException {
        try { input.skipField(tag); } catch (IOException e) { throw failure(e); }
    }

    /**
     * A ProtoException passes through unchanged. Any other IOException is rebuilt from its message
     * alone, so its cause and stack are not carried over.
     */
    private static ProtoException failure(IOException e) {
        return e instanceof ProtoException ? (ProtoException) e : new ProtoException(e.getMessage());
    }
}
