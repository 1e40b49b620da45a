/*
 * Looks up key in the shared static map and returns defaultValue when the map is unset or has no
 * such key.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

/**
 * Reads the values kept in HotfixInfo.info.
 */
public class HotfixConfig {

    public static String getString(String key, String defaultValue) {
        if (HotfixInfo.info == null) {
            return defaultValue;
        }
        String value = HotfixInfo.info.get(key);
        return value == null ? defaultValue : value;
    }
}
