/*
 * Stand-in for the UniSDK base class (com.netease.ntunisdk.base.SdkBase) that a channel plug-in
 * extends: the host's props and features, config values, lifecycle hooks and the extendFunc
 * callback to the game.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SdkBase {
    private static final String TAG = "UniSDK Base";
    /** Config keys the base stores itself before a channel picks its own ones. */
    private static final String[] BASE_CONFIG_KEYS = {"JF_GAMEID", "DEBUG_MODE"};

    /** Receives what the channel sends to the game through extendFuncCall. */
    public interface ExtendFuncCallback {
        void onExtendFuncCall(String json);
    }

    protected Context myCtx;
    private final Map<String, String> props = new ConcurrentHashMap<>();
    private final Map<String, Boolean> features = new ConcurrentHashMap<>();
    private ExtendFuncCallback extendFuncCallback;

    public SdkBase(Context context) {
        myCtx = context;
    }

    /** The host's hook for the game's replies. */
    public void setExtendFuncCallback(ExtendFuncCallback callback) {
        extendFuncCallback = callback;
    }

    /** The host hands over the game's config: common keys first, then the channel's own. */
    public void setConfig(JSONObject config) {
        for (String key : BASE_CONFIG_KEYS) {
            doConfigVal(config, key);
        }
        doSepcialConfigVal(config);
    }

    protected void doSepcialConfigVal(JSONObject config) {
    }

    /** Copies one config value, when present, into the props. */
    protected void doConfigVal(JSONObject config, String key) {
        if (config != null && config.has(key)) {
            setPropStr(key, config.optString(key));
        }
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public int getPropInt(String key, int defValue) {
        String value = props.get(key);
        try {
            return value == null ? defValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void setPropStr(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public void setFeature(String feature, boolean enabled) {
        features.put(feature, enabled);
    }

    /** Sends a JSON reply to the game through the host's callback. */
    protected void extendFuncCall(String json) {
        if (extendFuncCallback != null) {
            extendFuncCallback.onExtendFuncCall(json);
        } else {
            UniSdkUtils.w(TAG, "extendFuncCall without a host callback: " + json);
        }
    }

    public abstract String getChannel();

    public abstract String getSDKVersion();

    protected abstract String getUniSDKVersion();

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void openManager();

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    public abstract void upLoadUserInfo();

    public abstract void checkOrder(OrderInfo info);

    public abstract void extendFunc(String json);

    public void sdkOnCreate(Bundle savedInstanceState) {
    }

    public void sdkOnStart() {
    }

    public void sdkOnRestart() {
    }

    public void sdkOnResume() {
    }

    public void sdkOnPause() {
    }

    public void sdkOnStop() {
    }

    public void sdkOnNewIntent(Intent intent) {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void exit() {
        UniSdkUtils.i(TAG, "exit " + getChannel());
    }
}
