/*
 * Holds one release's description read from JSON and rejects any release outside the accepted
 * shape. fromSignedProof takes a server envelope, passes its proof string to AppTrust.signed with
 * "release", parses the result, and puts the proof back into it before validation.
 */
package com.norvovex.loader.code;

import com.norvovex.loader.security.AppTrust;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseInfo {
    public final JSONObject json;
    public final String kind, sha256, versionName, packageName;
    public final long versionCode, size, minLoaderVersion;

    public ReleaseInfo(JSONObject json) throws IOException, JSONException {
        this.json = json;
        kind = json.getString("kind");
        packageName = json.getString("packageName");
        sha256 = json.getString("sha256");
        versionName = json.getString("versionName");
        versionCode = json.getLong("versionCode");
        size = json.getLong("size");
        minLoaderVersion = json.getLong("minLoaderVersion");
        // kind must be runtime or loader, and packageName must match it, so kind "loader" requires
        // "com.norvovex.loader". size must be from 4 bytes to 128 MiB, and the hash must be 64
        // lowercase hex characters.
        if (json.getInt("format") != 1
                || !(kind.equals("runtime") || kind.equals("loader"))
                || !packageName.equals("com.norvovex." + kind)
                || !sha256.matches("[a-f0-9]{64}") || versionCode < 1
                || versionName.isEmpty() || versionName.length() > 80
                || size < 4 || size > 134217728L || minLoaderVersion < 1) {
            throw new IOException("This release is not compatible with KuroLoader.");
        }
    }

    public static ReleaseInfo fromSignedProof(JSONObject envelope) throws IOException {
        try {
            // The 16 KiB limit applies to the serialized envelope before the proof is checked;
            // missing keys or bad values become IOException below.
            if (envelope.toString().length() > 16 * 1024) {
                throw new IOException("The release information is too large.");
            }
            String signed = envelope.getString("proof");
            JSONObject body = new JSONObject(AppTrust.signed(signed, "release"));
            body.put("proof", signed);
            return new ReleaseInfo(body);
        } catch (JSONException | IllegalArgumentException exception) {
            throw new IOException("The server returned invalid release information.", exception);
        }
    }
}
