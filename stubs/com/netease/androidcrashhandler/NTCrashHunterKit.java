/*
 * Stand-in for NetEase's crash-report kit (com.netease.androidcrashhandler.NTCrashHunterKit): keeps
 * the extension info that goes along with every crash report.
 */
package com.netease.androidcrashhandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public final class NTCrashHunterKit {
    private static final NTCrashHunterKit KIT = new NTCrashHunterKit();
    private final JSONObject extensionInfo = new JSONObject();

    private NTCrashHunterKit() {
    }

    public static NTCrashHunterKit sharedKit() {
        return KIT;
    }

    /** Merges the given keys into the extension info; a key given again replaces the old value. */
    public synchronized void addExtensionInfo(JSONObject info) throws JSONException {
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            extensionInfo.put(key, info.get(key));
        }
    }
}
