/*
 * Serves two separate jobs, and the constructor decides which one an instance can do. An instance
 * built from bytes wraps a crash dump in a little-endian buffer, and readMinidump turns it into a
 * JSON summary, with resolveFrame mapping addresses to modules. An instance built from a
 * RuntimeInstaller downloads a release APK. The download reuses a saved copy whose hash matches;
 * otherwise it streams into a read-only partial file, checks the hash and the package, then
 * renames the file into place. describeError turns network exceptions into messages for the user.
 */
package com.norvovex.loader.code;

import android.os.SystemClock;

import com.norvovex.loader.security.AppTrust;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeDumpParser {
    // Holds the dump buffer when parsing, or the installer when downloading.
    public final Object data;

    /**
     * Wraps the array without copying it, so the stream zeroing done by readMinidump changes the
     * caller's bytes; little-endian matches the dump's integer layout.
     */
    public NativeDumpParser(byte[] bytes) {
        data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Instances made this way are only for download; readMinidump and checkRange cast data to
     * ByteBuffer and throw ClassCastException on them.
     */
    public NativeDumpParser(RuntimeInstaller installer) {
        data = installer;
    }

    public static JSONObject parseNativeDump(byte[] bytes) throws IOException, JSONException {
        try {
            return new NativeDumpParser(bytes).readMinidump();
        } catch (IndexOutOfBoundsException | IllegalArgumentException exception) {
            throw new IOException("Invalid or incomplete native dump", exception);
        }
    }

    /**
     * The checks run in this order because ConnectException and NoRouteToHostException extend
     * SocketException; testing SocketException first would hide their message. Any other exception
     * falls back to getMessage, which may be null.
     */
    public static String describeError(Exception exception) {
        if (exception instanceof SocketTimeoutException) {
            return "The update server didn't respond in time. Please retry.";
        }
        if (exception instanceof UnknownHostException) {
            return "Couldn't find the update server. Check your connection or DNS settings and retry.";
        }
        if (exception instanceof ConnectException || exception instanceof NoRouteToHostException) {
            return "Couldn't connect to the update server. Check your connection and retry.";
        }
        if (exception instanceof SocketException) {
            return "The connection to the update server was interrupted. Please retry.";
        }
        if (exception instanceof SSLException) {
            return "Couldn't establish a secure connection to the update server. Check your connection and device date, then retry.";
        }
        return exception.getMessage();
    }

    /**
     * Needs an instance built from a RuntimeInstaller. The finally block removes the partial file
     * on every exit; after a successful rename the file no longer exists, so nothing is deleted.
     */
    public File download(ReleaseInfo release, ProgressReporter listener) throws IOException {
        RuntimeInstaller installer = (RuntimeInstaller) data;
        File directory = installer.runtimeDirFor(release);
        long size = release.size;
        String kind = release.kind;
        File apk = new File(directory, kind + ".apk");
        // Passes -1 for steps that have no percentage, unlike the 0 to 100 values sent while
        // downloading.
        listener.reportProgress(-1, "Verifying saved " + kind);
        if (RuntimeInstaller.verifyHash(release, apk)) {
            return apk;
        }
        File part = new File(directory, "download.part");
        // Clears a partial file left by an earlier attempt, so the new download starts empty and
        // setReadOnly applies to a fresh file.
        Files.deleteIfExists(part.toPath());
        // The path is keyed by the expected SHA-256, which ReleaseInfo restricts to 64 lowercase
        // hex characters.
        String path = "/api/app/download/" + release.sha256;
        HttpURLConnection connection = AppTrust.connect(path);
        try {
            // Start time for the five-minute (300000 ms) cap that the read loop checks.
            long started = SystemClock.elapsedRealtime();
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("The update server is unavailable (" + responseCode + "). Please retry.");
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(part)) {
                // The open descriptor stays writable after the file is marked read-only.
                if (!part.setReadOnly()) {
                    throw new IOException("Could not protect the downloaded APK.");
                }
                byte[] buffer = new byte[65536];
                long total = 0L;
                int lastPercent = -1;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Aborts as soon as the count passes the declared size, the thread is
                    // interrupted, or five minutes pass; checking before the write keeps the file
                    // at or under size bytes and keeps percent at or below 100.
                    if (total > size || Thread.currentThread().isInterrupted()
                            || SystemClock.elapsedRealtime() - started > 300000L) {
                        throw new IOException("The update download was interrupted or exceeded its limit.");
                    }
                    output.write(buffer, 0, read);
                    // ReleaseInfo guarantees size is at least 4, so there is no division by zero.
                    // For size 2000000 and total 500000 this gives 25, and a report goes out only
                    // when the whole percent changes, so at most 101 reports are sent.
                    int percent = (int) (100L * total / size);
                    if (percent != lastPercent) {
                        listener.reportProgress(percent, "Downloading " + kind);
                        lastPercent = percent;
                    }
                }
                // Forces the written bytes to the storage device before the file is hashed and
                // renamed.
                output.getFD().sync();
            }
            listener.reportProgress(-1, "Verifying your update");
            // Hashing the finished file catches a body that is short or altered; a stream that
            // ends early passes the size check but fails here.
            if (!RuntimeInstaller.verifyHash(release, part)) {
                throw new IOException("The download is incomplete or changed. Please retry.");
            }
            installer.verifyPackage(release, part);
            // The rename happens only after both the hash and the package checks pass, so this
            // method never renames an unverified file to apk.
            if (!part.renameTo(apk)) {
                throw new IOException("Could not save the downloaded update.");
            }
            return apk;
        } finally {
            connection.disconnect();
            Files.deleteIfExists(part.toPath());
        }
    }

    public void checkRange(int offset, int size) throws IOException {
        // Rejects a negative offset or size, or a range past the end of the buffer. Comparing
        // offset with capacity - size avoids the int overflow that offset + size could hit. With
        // capacity 100, offset 90 and size 20, 90 > 80 throws, while offset 80 passes.
        if (offset < 0 || size < 0 || offset > ((ByteBuffer) data).capacity() - size) {
            throw new IOException("Native dump range is outside the file");
        }
    }

    /**
     * Needs an instance built from a byte array. Besides building the summary, it zeroes two
     * stream types in the backing array.
     */
    public JSONObject readMinidump() throws IOException, JSONException {
        ByteBuffer data = (ByteBuffer) this.data;
        // Checks the signature word and the low 16 bits of the version word; the high 16 bits of
        // the version are ignored.
        if (data.getInt(0) != 0x504d444d || (data.getInt(4) & 0xffff) != 0xa793) {
            throw new IOException("Invalid minidump header");
        }
        int streams = data.getInt(8);
        int directory = data.getInt(12);
        // Caps the directory at 64 entries of 12 bytes each: type, size and RVA.
        if (streams < 1 || streams > 64) throw new IOException("Invalid minidump directory");
        int exceptionRva = 0, modulesRva = 0, threadsRva = 0, systemInfoRva = 0;
        for (int i = 0; i < streams; i++) {
            int entry = directory + i * 12;
            int streamType = data.getInt(entry);
            int streamSize = data.getInt(entry + 4);
            int streamRva = data.getInt(entry + 8);
            // Every stream's range is checked, even for streams that are later ignored, so one
            // out-of-bounds entry rejects the whole dump.
            checkRange(streamRva, streamSize);
            // Wipe the Linux command line and environment streams.
            if (streamType == 0x47670006
                    || streamType == 0x47670007) {
                Arrays.fill(data.array(), streamRva, streamRva + streamSize, (byte) 0);
                // Zeroing the directory entry too leaves type, size and RVA at 0, so the scrubbed
                // buffer no longer points at the wiped bytes.
                data.putInt(entry, 0);
                data.putInt(entry + 4, 0);
                data.putInt(entry + 8, 0);
                continue;
            }
            // If a type appears twice, the later entry wins. An RVA of 0 counts as absent, so the
            // check below rejects a required stream placed at offset 0.
            switch (streamType) {
                case 6 -> exceptionRva = streamRva;
                case 4 -> modulesRva = streamRva;
                case 3 -> threadsRva = streamRva;
                case 7 -> systemInfoRva = streamRva;
                default -> { }
            }
        }
        if (exceptionRva == 0 || systemInfoRva == 0 || modulesRva == 0 || threadsRva == 0) {
            throw new IOException("Missing native crash streams");
        }
        // Offsets in the exception stream are: thread id at 0, code at 8, fault address at 24, and
        // the context's size and RVA at 160 and 164.
        int crashedThread = data.getInt(exceptionRva);
        int exceptionCode = data.getInt(exceptionRva + 8);
        int architecture = Short.toUnsignedInt(data.getShort(systemInfoRva));
        int contextSize = data.getInt(exceptionRva + 160);
        int context = data.getInt(exceptionRva + 164);
        checkRange(context, contextSize);
        // The fault address is written as unsigned hex so that high addresses don't appear
        // negative; the bits 0xffffff8000001000 give "ffffff8000001000".
        JSONObject summary = new JSONObject()
                .put("crashedThread", crashedThread)
                .put("signal", exceptionCode)
                .put("faultAddress", Long.toUnsignedString(data.getLong(exceptionRva + 24), 16))
                .put("architecture", architecture);

        JSONArray modules = new JSONArray();
        // The module list is a 4-byte count followed by 108-byte records: base at 0, size at 8,
        // name RVA at 20, and CodeView record size and RVA at 76 and 80.
        int moduleCount = data.getInt(modulesRva);
        if (moduleCount < 0 || moduleCount > 8192) throw new IOException("Invalid native module count");
        for (int i = 0; i < moduleCount; i++) {
            int module = modulesRva + 4 + i * 108;
            checkRange(module, 108);
            int nameRva = data.getInt(module + 20);
            int nameBytes = data.getInt(nameRva);
            checkRange(nameRva + 4, nameBytes);
            if (nameBytes > 8192) throw new IOException("Invalid native module name");
            // The name is stored as a 4-byte byte length followed by UTF-16LE text. Only the part
            // after the last '/' is kept, so "/system/lib64/libc.so" gives "libc.so", and a name
            // without '/' is kept whole.
            String path = new String(data.array(), nameRva + 4, nameBytes,
                    StandardCharsets.UTF_16LE);
            String name = path.substring(path.lastIndexOf('/') + 1);
            int recordSize = data.getInt(module + 76);
            int recordRva = data.getInt(module + 80);
            checkRange(recordRva, recordSize);
            StringBuilder codeView = new StringBuilder();
            // Only records of 5 to 260 bytes are hex-encoded, at two lowercase digits per byte
            // (0x3A gives "3a"), so a 260-byte record yields 520 characters; other sizes leave
            // codeView empty.
            if (recordSize > 4 && recordSize <= 260) {
                for (int index = 0; index < recordSize; index++) {
                    int digit = Byte.toUnsignedInt(data.get(recordRva + index));
                    codeView.append(Character.forDigit(digit >>> 4, 16));
                    codeView.append(Character.forDigit(digit & 15, 16));
                }
            }
            // resolveFrame reads these objects, so the keys file, base, size and codeView must
            // stay in step with it.
            modules.put(new JSONObject()
                    .put("file", DiagnosticsUtil.redact(200, name))
                    .put("base", data.getLong(module))
                    .put("size", Integer.toUnsignedLong(data.getInt(module + 8)))
                    .put("codeView", codeView.toString()));
        }

        JSONArray frames = new JSONArray();
        boolean arm64 = architecture == 12
                || architecture == 0x8003;
        boolean amd64 = architecture == 9;
        // Register offsets inside the context differ per architecture. For any other architecture
        // pc and frame stay 0, so no context frame is added and the stack walk is skipped.
        long pc = 0, frame = 0, stack = 0;
        if (arm64) {
            pc = data.getLong(context + 264);
            frame = data.getLong(context + 240);
            stack = data.getLong(context + 256);
        } else if (amd64) {
            pc = data.getLong(context + 248);
            frame = data.getLong(context + 160);
            stack = data.getLong(context + 152);
        }
        // The first frame is the crash-time program counter itself, labelled "context".
        if (pc != 0) frames.put(resolveFrame(modules, pc, "context"));

        int threadCount = data.getInt(threadsRva);
        if (threadCount < 0 || threadCount > 4096) {
            throw new IOException("Invalid native thread count");
        }
        // Only the thread whose id matches the crashed thread is walked, and the loop ends after
        // it; when frame is 0, every thread is skipped. Each 48-byte record has the id at 0, stack
        // start at 24, stack size at 32 and stack RVA at 36.
        for (int index = 0; index < threadCount; index++) {
            int thread = threadsRva + 4 + index * 48;
            checkRange(thread, 48);
            if (data.getInt(thread) != crashedThread || frame == 0) continue;
            long stackStart = data.getLong(thread + 24);
            int stackSize = data.getInt(thread + 32);
            int stackRva = data.getInt(thread + 36);
            checkRange(stackRva, stackSize);
            // Follows the frame-pointer chain, where each record holds the next frame pointer and
            // then the return address. The walk stops after 32 frames, when frame drops below the
            // stack pointer or the stack start, or when it leaves the captured stack, isn't 8-byte
            // aligned, or fails to grow; that last rule rules out cycles.
            for (int depth = 0; depth < 32 && frame >= stack
                    && frame >= stackStart; depth++) {
                long offset = frame - stackStart;
                // Subtracting 16 keeps both 8-byte reads inside the captured stack. With
                // stackStart 0x7000, stackSize 0x100 and frame 0x70f0, offset 0xf0 equals 0x100 -
                // 16, and the reads end exactly at the stack's end.
                if (offset > stackSize - 16 || (frame & 7) != 0) break;
                int value = stackRva + (int) offset;
                long nextFrame = data.getLong(value);
                long returnAddress = data.getLong(value + 8);
                // Clears the top byte of arm64 return addresses before the module lookup.
                if (arm64) returnAddress &= 0x00ff_ffff_ffff_ffffL;
                if (returnAddress == 0) break;
                // Stepping back 4 bytes on arm64 or 1 byte on amd64 moves from the return address
                // into the calling instruction, so the frame resolves to the call site.
                frames.put(resolveFrame(modules, returnAddress - (arm64 ? 4 : 1),
                        "frame-pointer"));
                if (nextFrame <= frame) break;
                frame = nextFrame;
            }
            break;
        }
        // The identity is the signal followed by each frame's JSON on its own line. With fewer
        // than two frames, it also gets the header word at offset 20 and the crashed thread id.
        StringBuilder identity = new StringBuilder(Integer.toString(exceptionCode));
        for (int index = 0; index < frames.length(); index++) {
            identity.append('\n').append(frames.getJSONObject(index));
        }
        if (frames.length() < 2) {
            identity.append('\n').append(data.getInt(20)).append(':').append(crashedThread);
        }
        return summary
                .put("frames", frames)
                .put("moduleCount", moduleCount)
                .put("threadCount", threadCount)
                .put("unwind", "frame pointers only; full dump available for offline unwind")
                .put("identity", identity.toString());
    }

    /**
     * A linear scan returns the first module where base <= pc < base + size. relativePc is pc -
     * base, so pc 0x5010 in a module at 0x5000 gives 16. With no match, only file "unknown" and
     * trust are set.
     */
    public static JSONObject resolveFrame(JSONArray modules, long pc, String trust)
            throws JSONException {
        for (int index = 0; index < modules.length(); index++) {
            JSONObject module = modules.getJSONObject(index);
            long base = module.getLong("base");
            if (pc >= base && pc - base < module.getLong("size")) {
                return new JSONObject()
                        .put("file", module.getString("file"))
                        .put("codeView", module.getString("codeView"))
                        .put("relativePc", pc - base)
                        .put("trust", trust);
            }
        }
        return new JSONObject().put("file", "unknown").put("trust", trust);
    }

}
