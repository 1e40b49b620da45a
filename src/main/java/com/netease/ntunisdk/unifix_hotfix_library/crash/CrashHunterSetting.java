package com.netease.ntunisdk.unifix_hotfix_library.crash;

import com.netease.androidcrashhandler.NTCrashHunterKit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the loaded patch's identity into the crash reports. UniFixLoader finds it by reflection
 * through the patched class loader.
 */
public class CrashHunterSetting {

    public static void setOnCrashHunter(String key, String value) {
        try {
            JSONObject info = new JSONObject();
            info.put(key, value);
            NTCrashHunterKit.sharedKit().addExtensionInfo(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
