/*
 * Both modes change the journal object passed to onResult in place. Mode 0 creates the versions
 * and processes maps if missing, stamps the install time once and adds an entry for this process
 * keyed by its pid. Mode 1 stores a crash time under the build key in nativeCrashes. The two
 * constructors differ only in parameter order, and that order picks the mode.
 */
package com.norvovex.loader.code;

import com.norvovex.loader.diagnostics.Diagnostics;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Journal update that registers the current process (mode 0), evicting the oldest entry once
 * 128 are stored, or records the time of a native crash (mode 1).
 */
public final class ProcessRegistrar implements JsonCallback {
	public final int mode;
	public final long timestamp;
	public final String build;

	public ProcessRegistrar(long timestamp, String build) {
		this.mode = 0;
		this.timestamp = timestamp;
		this.build = build;
	}

	public ProcessRegistrar(String build, long timestamp) {
		this.mode = 1;
		this.build = build;
		this.timestamp = timestamp;
	}

	@Override
	public void onResult(JSONObject json) throws JSONException {
		switch (mode) {
			case 0: {
				long ts = timestamp;
				String b = build;
				Set set = Diagnostics.registeredApps;
				// installedAt is written only on the first registration, so later calls keep the
				// original time.
				if (!json.has("installedAt")) {
					json.put("installedAt", ts);
				}
				JSONObject versions = json.optJSONObject("versions");
				if (versions == null) {
					versions = new JSONObject();
					json.put("versions", versions);
				}
				versions.put("loader:4", "1.8 (4)");
				JSONObject processes = json.optJSONObject("processes");
				if (processes == null) {
					processes = new JSONObject();
					json.put("processes", processes);
				}
				// Eviction happens before the put, so a full map of 128 drops its oldest entry and
				// the new one brings it back to 128.
				if (processes.length() >= 128) {
					Iterator<String> keys = processes.keys();
					String victim = null;
					long oldest = Long.MAX_VALUE;
					while (keys.hasNext()) {
						String key = keys.next();
						JSONObject entry = processes.getJSONObject(key);
						// optLong yields 0 for a missing startedAt, so such entries count as
						// oldest. On equal times the first key met wins, because the comparison is
						// strict.
						long startedAt = entry.optLong("startedAt");
						if (startedAt < oldest) {
							oldest = startedAt;
							victim = key;
						}
					}
					if (victim != null) {
						processes.remove(victim);
					}
				}
				String processKey = Integer.toString(android.os.Process.myPid());
				processes.put(processKey,
					new JSONObject()
						.put("name", Diagnostics.processName)
						.put("build", b)
						.put("startedAt", ts));
				break;
			}
			default: {
				String b = build;
				long ts = timestamp;
				JSONObject nativeCrashes = json.optJSONObject("nativeCrashes");
				if (nativeCrashes == null) {
					nativeCrashes = new JSONObject();
					json.put("nativeCrashes", nativeCrashes);
				}
				nativeCrashes.put(b, ts);
				break;
			}
		}
	}
}
