package com.netease.ntunisdk.unifix.util;

import android.util.Log;

/**
 * Logging for the whole SDK (the hotfix library's LogUtil forwards here). debug lines are written
 * only while logOpen is set; info, warn and error lines always are.
 */
public final class LogUtil2 {

    public static boolean logOpen = false;

    private LogUtil2() {
    }

    public static void setDebug(boolean debug) {
        logOpen = debug;
    }

    public static void debug(String tag, String msg) {
        if (logOpen) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
