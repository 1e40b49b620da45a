/*
 * Maps the hotfix library's three log levels one to one onto LogUtil2's info, warn and error
 * calls, passing the tag and message through unchanged.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import com.netease.ntunisdk.unifix.util.LogUtil2;

/**
 * The hotfix library's log calls, written through LogUtil2.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void i(String tag, String msg) {
        LogUtil2.info(tag, msg);
    }

    public static void w(String tag, String msg) {
        LogUtil2.warn(tag, msg);
    }

    public static void e(String tag, String msg) {
        LogUtil2.error(tag, msg);
    }
}
