package com.netease.ntunisdk.unifix_hotfix_library.util;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * The value of key as a string, or null when the key is missing.
     */
    public static String getString(JSONObject json, String key) {
        return json.optString(key, null);
    }
}
