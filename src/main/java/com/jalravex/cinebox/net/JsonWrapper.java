/*
 * Wraps a JSONObject that may be null, so lookups give a fallback instead of throwing when the
 * object, the key or its value is missing or JSON null. The parsers in ApiCache read every field
 * through it.
 */
package com.jalravex.cinebox.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWrapper {
    private JSONObject json = null;

    public JsonWrapper(JSONObject inst) {
        json = inst;
    }

    public int optInt(String key, int value_else) throws JSONException {
        // A present value that isn't numeric still makes getInt throw JSONException.
        return (json == null || !json.has(key) || json.isNull(key) ) ? value_else : json.getInt(key);
    }

    public String optString(String key) throws JSONException  {
        return optStringOr(key, null);
    }

    public String optStringOr(String key, String value_else) throws JSONException  {
        return (json == null || !json.has(key) || json.isNull(key) ) ? value_else : json.getString(key);
    }

    public int optIntOrZero(String key) throws JSONException {
        return optInt(key, 0);
    }

    public JSONArray optArray(String key) throws JSONException {
        // isNull is also true for an absent key, so a missing key gives null; a present value that
        // isn't an array makes getJSONArray throw.
        return (json != null && !json.isNull(key)) ? json.getJSONArray(key) : null;
    }

    @Override
    public String toString() {
        return (json != null) ? json.toString() : "null";
    }
}
