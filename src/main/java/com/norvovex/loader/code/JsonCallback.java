/*
 * Callback that receives a JSON object; its handler may throw JSONException.
 */
package com.norvovex.loader.code;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonCallback { void onResult(JSONObject json) throws JSONException; }
