package com.norvovex.loader.code;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Journal update for exit history (mode 0: the recorded exit identities) or for delivered
 * failures (mode 1: each accepted id is added to "sent").
 */
public final class ExitHistoryUpdate implements JsonCallback {
    public final JSONArray items;
    public final int mode;

    public ExitHistoryUpdate(JSONArray items, int mode) {
        this.items = items;
        this.mode = mode;
    }

    @Override
    public void onResult(JSONObject state) throws JSONException {
        if (mode == 0) {
            state.put("exits", items);
            return;
        }
        JSONObject sent = state.optJSONObject("sent");
        if (sent == null) state.put("sent", sent = new JSONObject());
        for (int i = 0; i < items.length(); i++) sent.put(items.getString(i), System.currentTimeMillis());
    }
}
