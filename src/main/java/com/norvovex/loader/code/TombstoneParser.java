/*
 * Checks signed server envelopes and turns a protocol-buffer-encoded native crash tombstone into
 * JSON. parseTombstone walks the top-level tags with ProtoReader and hands nested messages to
 * parseSignal, parseThread and parseMap. It then builds an identity string from the signal, the
 * abort message and the crashed thread's top frames. Each parser loops until readTag returns 0 and
 * skips unknown tags, so extra fields in the input are ignored.
 */
package com.norvovex.loader.code;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TombstoneParser {

    /**
     * LoaderFeatures sets this to 1 or 0; none of the static methods here read it.
     */
    public final int profile;

    public TombstoneParser(int profile) {
        this.profile = profile;
    }

    /**
     * Accepts only an envelope of the form KS2.payload.signature, with both parts in unpadded
     * URL-safe Base64. It verifies a SHA256withECDSA signature against the given X.509-encoded EC
     * key and returns the decoded payload. Every rejection surfaces as a GeneralSecurityException,
     * and a bad key from generatePublic also surfaces as one.
     */
    public static byte[] verifySignedResponse(String envelope, String loaderVersionName,
                                              byte[] publicKey) throws GeneralSecurityException {
        // Envelopes longer than 4,194,304 characters are rejected before any parsing or pattern
        // matching.
        if (envelope == null || envelope.length() > 4_194_304 || !envelope.startsWith("KS2.")) {
            throw new GeneralSecurityException("The server response is not signed by Kuro.");
        }
        // The search starts at index 4, past the prefix. separator is -1 when there is no second
        // dot and 4 when the payload is empty, and both fail the test below 5.
        int separator = envelope.indexOf('.', 4);
        // A third dot is refused. Length minus separator above 100 caps the signature at 99
        // characters.
        if (separator < 5 || envelope.indexOf('.', separator + 1) != -1
                || envelope.length() - separator > 100) {
            throw new GeneralSecurityException("Invalid signed response.");
        }
        // Example: "KS2.abcd.xyz" has separator 8, giving payload "abcd" and signature "xyz".
        String payload = envelope.substring(4, separator);
        String signature = envelope.substring(separator + 1);
        // An unpadded Base64 text can never have a length of 1 mod 4, so that case is refused here
        // rather than by the decoder.
        if (!payload.matches("[A-Za-z0-9_-]+") || !signature.matches("[A-Za-z0-9_-]+")
                || payload.length() % 4 == 1 || signature.length() % 4 == 1) {
            throw new GeneralSecurityException("Invalid signed response encoding.");
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(publicKey)));
            // The signed text is a fixed prefix carrying the loader version name and "/2", then a
            // newline, then the payload still in its encoded form. The signature therefore covers
            // the exact characters received.
            verifier.update(("Kuro/" + loaderVersionName + "/2\n" + payload)
                    .getBytes(StandardCharsets.US_ASCII));
            // Base64.decode throws IllegalArgumentException on bad input, and the catch below
            // rewraps it so callers see a single exception type.
            if (!verifier.verify(Base64.decode(signature, Base64.URL_SAFE | Base64.NO_PADDING
                    | Base64.NO_WRAP))) {
                throw new GeneralSecurityException("The server signature does not match Kuro.");
            }
            // The payload is decoded only after the signature has matched.
            return Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("Invalid signed response encoding.", error);
        }
    }

    /**
     * Builds a JSON object with pid, signal, crashedThread, threads, libraries, abort and identity
     * keys. truncated and captureError are added when input ends early but enough was read. The
     * reader's ProtoException is caught as an IOException, so a failure inside a nested signal,
     * thread or map message follows the same truncation rule.
     */
    public static JSONObject parseTombstone(byte[] data) throws ProtoException, JSONException {
        ProtoReader reader = ProtoReader.forBytes(data);
        JSONObject tombstone = new JSONObject();
        JSONArray threads = new JSONArray();
        JSONArray libraries = new JSONArray();
        try {
            while (true) {
                int tag = reader.readTag();
                if (tag == 0) {
                    break;
                }
                switch (tag) {
                    case 40:
                        tombstone.put("pid", reader.readInt());
                        break;
                    case 82:
                        tombstone.put("signal", parseSignal(reader.readBytes()));
                        break;
                    case 48:
                        tombstone.put("crashedThread", reader.readInt());
                        break;
                    case 130: {
                        // The thread table is its own nested message; only its tag 18 entries are
                        // threads, and other entries are skipped.
                        ProtoReader threadTable = ProtoReader.forBytes(reader.readBytes());
                        while (true) {
                            int innerTag = threadTable.readTag();
                            if (innerTag == 0) {
                                break;
                            }
                            if (innerTag == 18) {
                                threads.put(parseThread(threadTable.readBytes()));
                            } else {
                                threadTable.skipField(innerTag);
                            }
                        }
                        break;
                    }
                    case 114:
                        // The abort message is passed through redact with a 4096 limit.
                        tombstone.put("abort", DiagnosticsUtil.redact(4096, reader.readString()));
                        break;
                    case 138:
                        // Each tag 138 entry adds one library, so repeated tags build the list in
                        // input order.
                        libraries.put(parseMap(reader.readBytes()));
                        break;
                    default:
                        reader.skipField(tag);
                        break;
                }
            }
        } catch (IOException throwable) {
            // A truncated tombstone is kept once the signal and at least one thread were read.
            if (!tombstone.has("signal") || threads.length() == 0) {
                throw throwable;
            }
            // captureError holds the reader's message passed through redact with a 300 limit, and
            // every field already parsed stays in place.
            tombstone.put("truncated", true)
                    .put("captureError", DiagnosticsUtil.redact(300, throwable.getMessage()));
        }
        // threads and libraries are attached only after the loop, so a truncated parse still
        // carries everything read before the failure.
        tombstone.put("threads", threads).put("libraries", libraries);
        JSONObject signal = tombstone.optJSONObject("signal");
        // Example: a signal named SIGSEGV with number 11 and code 1 starts the identity as
        // SIGSEGV:11:1; without a signal it starts with native.
        StringBuilder identity = new StringBuilder(signal == null ? "native"
                : signal.optString("name") + ':' + signal.optInt("number")
                + ':' + signal.optInt("code"));
        identity.append('\n').append(DiagnosticsUtil.scrubMessage(tombstone.optString("abort")));
        for (int threadIndex = 0; threadIndex < threads.length(); threadIndex++) {
            JSONObject thread = threads.getJSONObject(threadIndex);
            // Frames come from every thread whose id equals crashedThread. optInt gives 0 for a
            // missing key, so a tombstone without crashedThread matches threads with id 0 or with
            // no id.
            if (thread.optInt("id") != tombstone.optInt("crashedThread")) {
                continue;
            }
            JSONArray frames = thread.getJSONArray("frames");
            // Only the first 16 frames are used, each adding a line of file, buildId and
            // relativePc joined by colons.
            for (int frameIndex = 0; frameIndex < Math.min(frames.length(), 16); frameIndex++) {
                JSONObject frame = frames.getJSONObject(frameIndex);
                identity.append('\n').append(frame.optString("file")).append(':')
                        .append(frame.optString("buildId")).append(':')
                        .append(frame.optString("relativePc"));
            }
        }
        tombstone.put("identity", identity.toString());
        return tombstone;
    }

    /**
     * Reads number, name, code and codeName directly. The fault address is kept in locals until
     * the loop ends and is emitted only when tag 64 held a nonzero value, so tags 64 and 72 may
     * arrive in either order.
     */
    public static JSONObject parseSignal(byte[] data) throws ProtoException, JSONException {
        ProtoReader reader = ProtoReader.forBytes(data);
        JSONObject signal = new JSONObject();
        long faultAddress = 0;
        boolean hasFaultAddress = false;
        while (true) {
            int tag = reader.readTag();
            if (tag == 0) {
                break;
            }
            switch (tag) {
                case 8:
                    signal.put("number", reader.readInt());
                    break;
                case 18:
                    signal.put("name", reader.readString());
                    break;
                case 24:
                    signal.put("code", reader.readInt());
                    break;
                case 34:
                    signal.put("codeName", reader.readString());
                    break;
                case 64:
                    hasFaultAddress = reader.readLong() != 0;
                    break;
                case 72:
                    faultAddress = reader.readLong();
                    break;
                default:
                    reader.skipField(tag);
                    break;
            }
        }
        if (hasFaultAddress) {
            // Unsigned hex keeps high addresses positive: -1L becomes ffffffffffffffff.
            signal.put("faultAddress", Long.toUnsignedString(faultAddress, 16));
        }
        return signal;
    }

    /**
     * Each tag 26 entry becomes one register with a name and an unsigned hex value, and each tag
     * 34 entry becomes one frame. Both arrays keep input order and are present even when empty,
     * which parseTombstone relies on when it reads frames.
     */
    public static JSONObject parseThread(byte[] data) throws ProtoException, JSONException {
        ProtoReader reader = ProtoReader.forBytes(data);
        JSONObject thread = new JSONObject();
        JSONArray frames = new JSONArray();
        JSONArray registers = new JSONArray();
        while (true) {
            int tag = reader.readTag();
            if (tag == 0) {
                break;
            }
            switch (tag) {
                case 8:
                    thread.put("id", reader.readInt());
                    break;
                case 18:
                    // Thread names are passed through redact with a 120 limit.
                    thread.put("name", DiagnosticsUtil.redact(120, reader.readString()));
                    break;
                case 26: {
                    ProtoReader table = ProtoReader.forBytes(reader.readBytes());
                    JSONObject register = new JSONObject();
                    while (true) {
                        int innerTag = table.readTag();
                        if (innerTag == 0) {
                            break;
                        }
                        if (innerTag == 10) {
                            register.put("name", table.readString());
                        } else if (innerTag == 16) {
                            register.put("value", Long.toUnsignedString(table.readLong(), 16));
                        } else {
                            table.skipField(innerTag);
                        }
                    }
                    registers.put(register);
                    break;
                }
                case 34: {
                    ProtoReader frameReader = ProtoReader.forBytes(reader.readBytes());
                    JSONObject frame = new JSONObject();
                    while (true) {
                        int innerTag = frameReader.readTag();
                        if (innerTag == 0) {
                            break;
                        }
                        switch (innerTag) {
                            case 8:
                                frame.put("relativePc", Long.toUnsignedString(frameReader.readLong(), 16));
                                break;
                            case 34:
                                frame.put("function", DiagnosticsUtil.redact(1000, frameReader.readString()));
                                break;
                            case 40:
                                frame.put("functionOffset", Long.toUnsignedString(frameReader.readLong(), 16));
                                break;
                            case 50:
                                // Only the last path element is kept, so /a/b/libfoo.so is stored
                                // as libfoo.so.
                                frame.put("file", new File(frameReader.readString()).getName());
                                break;
                            case 66:
                                frame.put("buildId", frameReader.readString());
                                break;
                            default:
                                frameReader.skipField(innerTag);
                                break;
                        }
                    }
                    frames.put(frame);
                    break;
                }
                default:
                    reader.skipField(tag);
                    break;
            }
        }
        return thread.put("frames", frames).put("registers", registers);
    }

    /**
     * Reads one library mapping: start and end addresses as unsigned hex, the file's base name and
     * its build id.
     */
    public static JSONObject parseMap(byte[] data) throws ProtoException, JSONException {
        ProtoReader reader = ProtoReader.forBytes(data);
        JSONObject map = new JSONObject();
        while (true) {
            int tag = reader.readTag();
            if (tag == 0) {
                break;
            }
            switch (tag) {
                case 8:
                    map.put("start", Long.toUnsignedString(reader.readLong(), 16));
                    break;
                case 16:
                    map.put("end", Long.toUnsignedString(reader.readLong(), 16));
                    break;
                case 58:
                    map.put("file", new File(reader.readString()).getName());
                    break;
                case 66:
                    map.put("buildId", reader.readString());
                    break;
                default:
                    reader.skipField(tag);
                    break;
            }
        }
        return map;
    }

    /* True unless the byte is a UTF-8 continuation byte (0x80 to 0xBF). */
    public static boolean isNotContinuation(byte value) {
        // Java bytes are signed, so 0x80 to 0xBF read as -128 to -65. For example, 0xBF is -65 and
        // gives false, 0xC0 is -64 and gives true, and ASCII bytes are positive and give true.
        return value > -65;
    }
}
