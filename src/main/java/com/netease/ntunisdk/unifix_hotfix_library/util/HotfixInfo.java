package com.netease.ntunisdk.unifix_hotfix_library.util;

import java.util.Map;

/**
 * Values the channel hands to the hotfix library at init (projectid). Created by the first user.
 */
public class HotfixInfo {
    public static Map<String, String> info;
}
