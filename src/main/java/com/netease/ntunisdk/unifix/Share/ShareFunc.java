package com.netease.ntunisdk.unifix.Share;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide props shared by the update flow. Strings and ints live in one map, so a value set
 * as one type can be read as the other.
 */
public final class ShareFunc {

    private static final Map<String, Object> props = new HashMap<>();

    private ShareFunc() {
    }

    public static synchronized void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public static synchronized void setPropInt(String key, int value) {
        props.put(key, value);
    }

    /**
     * Returns null when the key is unset.
     */
    public static String getPropStr(String key) {
        return getPropStr(key, null);
    }

    public static synchronized String getPropStr(String key, String defVal) {
        Object value = props.get(key);
        return value == null ? defVal : String.valueOf(value);
    }

    /**
     * A string value that is not a whole number reads as defVal.
     */
    public static synchronized int getPropInt(String key, int defVal) {
        Object value = props.get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                return defVal;
            }
        }
        return defVal;
    }

    public static synchronized void reset() {
        props.clear();
    }
}
