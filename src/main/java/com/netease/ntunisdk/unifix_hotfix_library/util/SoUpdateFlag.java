package com.netease.ntunisdk.unifix_hotfix_library.util;

/**
 * Set at start-up by UniFixLoader.soFix when a so update was loaded, read by PostRequestHelper to
 * report it. Both reach it by reflection through the app's class loader.
 */
public class SoUpdateFlag {
    public static boolean soUpdateFlag;
    public static int soVersionCodeOld;
    public static int soVersionCode;
}
