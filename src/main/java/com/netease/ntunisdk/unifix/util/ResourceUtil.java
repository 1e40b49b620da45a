package com.netease.ntunisdk.unifix.util;

import android.content.Context;

/**
 * Looks resources up by name in the context's own package.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * Returns 0 when no resource of that name and type exists.
     */
    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Returns "" when the string is missing.
     */
    public static String getString(Context context, String name) {
        int id = getIdentifier(context, name, "string");
        if (id == 0) {
            LogUtil2.warn("ResourceUtil", "string not found : " + name);
            return "";
        }
        return context.getResources().getString(id);
    }
}
