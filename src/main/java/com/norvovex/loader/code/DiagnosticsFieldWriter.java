package com.norvovex.loader.code;

import android.app.Activity;

import com.norvovex.loader.diagnostics.Diagnostics;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Journal update for the current process: records a runtime version (mode 0), the native
 * capture file (mode 1) or the current activity stage (mode 2).
 */
public final class DiagnosticsFieldWriter implements JsonCallback {
	public final int mode;
	public final Object target;
	public final String text;

	public DiagnosticsFieldWriter(Activity activity, String stage) {
		this.mode = 2;
		this.target = activity;
		this.text = stage;
	}

	public DiagnosticsFieldWriter(String text, String value, int i) {
		this.mode = i;
		this.text = text;
		this.target = value;
	}

	@Override
	public void onResult(JSONObject json) throws JSONException {
		switch (mode) {
			case 0: {
				String name = text;
				String build = (String) target;
				Set set = Diagnostics.registeredApps;
				JSONObject versions = json.getJSONObject("versions");
				// Each runtime version is keyed as "runtime:" plus its name, and the build text is
				// passed through DiagnosticsUtil.redact before it is stored.
				versions.put("runtime:".concat(name), DiagnosticsUtil.redact(150, build));
				// optJSONObject: if this process has no entry yet, only the version is written.
				// Modes 1 and 2 use getJSONObject and throw JSONException instead.
				JSONObject process = json.getJSONObject("processes").optJSONObject(Integer.toString(android.os.Process.myPid()));
				if (process != null) {
					String buildId = Diagnostics.buildId;
					process.put("build", buildId);
				}
				break;
			}
			case 1: {
				String file = text;
				String capture = (String) target;
				JSONObject process = json.getJSONObject("processes").getJSONObject(Integer.toString(android.os.Process.myPid()));
				process.put("nativeFile", file).put("nativeCapture", capture);
				break;
			}
			default: {
				Activity activity = (Activity) target;
				String stage = text;
				Set set = Diagnostics.registeredApps;
				JSONObject process = json.getJSONObject("processes").getJSONObject(Integer.toString(android.os.Process.myPid()));
				Class cls = activity.getClass();
				long now = System.currentTimeMillis();
				process.put("activity", cls.getName()).put("activityStage", stage).put("activityAt", now)
					.put("finished", Diagnostics.observedContexts.isEmpty() && activity.isFinishing());
				break;
			}
		}
	}
}
