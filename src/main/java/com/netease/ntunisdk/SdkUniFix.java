/*
 * Adapts the UniFixBase hot-fix engine to the SdkBase plugin lifecycle. init does several things
 * in order: it adds version data to crash reports and stores the project id in the shared
 * HotfixInfo.info map. It then reads and publishes the version-change code and starts the engine
 * with the two listeners. The resume and activity-result callbacks forward to the engine only
 * after init has set uniFixBase. Patch outcomes and version changes go back to the game as JSON
 * through extendFuncCall. extendFunc accepts JSON commands addressed to channel_unifix to run a
 * custom update, get or set engine properties, or read version info. The IS_UNIFIX_CUSTOM_UPDATE
 * property is shared state: config, the set-prop command, init and the custom-update command all
 * use it.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.listener.UFPatchEventListener;
import com.netease.ntunisdk.unifix.listener.UFVersionChangeListener;
import com.netease.ntunisdk.unifix_hotfix_library.util.HotfixInfo;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUniFix extends SdkBase {

    private static final int REQUEST_CODE_ASK_PERMISSIONS = Math.abs("SdkUniFix".hashCode()) & 0xffff;
    private static final int REQUEST_CODE = REQUEST_CODE_ASK_PERMISSIONS + 1;

    private static final String TAG = "SdkUniFix";
    private static final String CHANNEL = "channel_unifix";
    private static final String VERSION = "1.1.4";
    private static final String UNI_VERSION = "1.1.4";
    private static final String LAST_UPDATE_TIME = "20210318";

    private static final String FEATURE_HAS_CHANNEL_UNIFIX = "FEATURE_HAS_CHANNEL_UNIFIX";
    private static final String IS_UNIFIX_CUSTOM_UPDATE = "IS_UNIFIX_CUSTOM_UPDATE";
    private static final String UNIFIX_VERSION_CHANGE = "UNIFIX_VERSION_CHANGE";

    /**
     * meta-data标志
     */
    private static final String META_DATA_FUNC_NAME = "android.app.func_name";
    private static final String META_DATA_LIB_NAME = "android.app.lib_name";
    /**
     * extendFunc 参数键与方法标识符
     */
    private static final String UNIFIX_KEY = "unifix_key";
    private static final String UNIFIX_VAL = "unifix_val";

    private static final String METHOD_UNIFIX_VERSION_INFO = "unifixVersionInfo";
    private static final String METHOD_UNIFIX_GET_PROP = "unifixGetProp";
    private static final String METHOD_UNIFIX_SET_PROP = "unifixSetProp";
    private static final String METHOD_UNIFIX_CUSTOM_UPDATE = "unifixCustomUpdate";


    private UniFixBase uniFixBase = null;

    /**
     * Both callbacks go through sendPatchEvent, so the engine's info string must be JSON object
     * text, or the event is logged and dropped.
     */
    private final UFPatchEventListener eventListener = new UFPatchEventListener() {

        @Override
        public final void patchSuccess(String info) {
            sendPatchEvent(info, true);
        }

        @Override
        public final void patchFail(String info) {
            sendPatchEvent(info, false);
        }
    };

    /**
     * Builds a new event object instead of parsing engine text, so this report always carries the
     * channel, methodId and all three codes.
     */
    private final UFVersionChangeListener versionChangeListener = new UFVersionChangeListener() {
        @Override
        public final void result(int changeCode, int lastTimeVerCode, int presentVerCode) {
            try {
                JSONObject json = new JSONObject();
                json.putOpt("channel", CHANNEL);
                json.putOpt("methodId", "unifixVersionChangeEvent");
                json.putOpt("changeCode", changeCode);
                json.putOpt("lastTimeVerCode", lastTimeVerCode);
                json.putOpt("presentVerCode", presentVerCode);
                UniSdkUtils.i(TAG, "unifixVersionChangeEvent json = " + json.toString());
                extendFuncCall(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public SdkUniFix(Context context) {
        super(context);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    /**
     * The engine's own fields are kept, and channel, methodId and result are added on top,
     * replacing any keys of the same name. For example, {"patch":"a"} with a failure becomes
     * {"patch":"a","channel":"channel_unifix","methodId":"unifixPatchEvent","result":false}.
     */
    private void sendPatchEvent(String info, boolean isSuc) {
        UniSdkUtils.i(TAG, "info = " + info + " , isSuc = " + isSuc);
        try {
            JSONObject json = new JSONObject(info);
            json.putOpt("channel", CHANNEL);
            json.putOpt("methodId", "unifixPatchEvent");
            json.putOpt("result", isSuc);
            extendFuncCall(json.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "etFuncCall JSONException : " + e.getMessage());
        }
    }

    /**
     * Returns null instead of throwing when the file is null.
     */
    private static String getAbsolutePath(File file) {
        if (file != null) {
            return file.getAbsolutePath();
        }
        return null;
    }

    @Override
    protected void doSepcialConfigVal(JSONObject config) {
        super.doSepcialConfigVal(config);
        // Runs the base handling first, then also applies the IS_UNIFIX_CUSTOM_UPDATE config key.
        doConfigVal(config, IS_UNIFIX_CUSTOM_UPDATE);
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init...");
        setPropInt(FEATURE_HAS_CHANNEL_UNIFIX, 1);
        // Catches Throwable so that a crash-kit failure cannot stop the engine from starting
        // below.
        try {
            JSONObject crashInfo = new JSONObject();
            crashInfo.putOpt("unifix_v", getSDKVersion());
            crashInfo.putOpt("unifix_lut", LAST_UPDATE_TIME);
            NTCrashHunterKit.sharedKit().addExtensionInfo(crashInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        boolean isDebug = getPropInt("DEBUG_MODE", 0) == 1;
        String dlProjectId = getDlPjId();
        // HotfixInfo.info is a static map shared with the hot-fix library, created here on first
        // use; a later init overwrites projectid.
        if (HotfixInfo.info == null) {
            HotfixInfo.info = new HashMap<>();
        }
        HotfixInfo.info.put("projectid", dlProjectId);

        UniFixBase ufbase = UniFixBase.getInstance();
        uniFixBase = ufbase;
        ufbase.setIsDebug(isDebug);

        // myCtx must be an Activity here and in init below, or the casts throw ClassCastException.
        // The change code is read before the engine init so that it is already published as a
        // property when init runs.
        int changeCode = ufbase.getVersionChangeCode((Activity) myCtx);
        setPropInt(UNIFIX_VERSION_CHANGE, changeCode);
        UniSdkUtils.i(TAG, "change code : " + changeCode);

        // This is true only when the property is 0 or unset. For example, a config value of 1
        // passes false to the engine.
        boolean customUpdate = getPropInt(IS_UNIFIX_CUSTOM_UPDATE, 0) == 0;
        ufbase.init((Activity) myCtx, customUpdate, eventListener, versionChangeListener);


        // Init is reported as finished with code 0 as soon as the engine init call returns.
        if (listener != null) {
            listener.finishInit(0);
        }
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    protected String getUniSDKVersion() {
        return UNI_VERSION;
    }

    @Override
    public String getSDKVersion() {
        return VERSION;
    }


    @Override
    public void sdkOnCreate(Bundle savedInstanceState) {
        UniSdkUtils.i(TAG, "sdkOnCreate...");
    }

    @Override
    public void sdkOnStart() {
        UniSdkUtils.i(TAG, "sdkOnStart...");
        super.sdkOnStart();
    }

    @Override
    public void sdkOnResume() {
        UniSdkUtils.i(TAG, "sdkOnResume...");
        // uniFixBase stays null until init runs, so lifecycle calls that come earlier are only
        // logged.
        if (myCtx != null && uniFixBase != null) {
            uniFixBase.unifixOnResume((Activity) myCtx);
        } else {
            UniSdkUtils.i(TAG, "context instent is null");
        }


    }

    @Override
    public void sdkOnRestart() {
        UniSdkUtils.i(TAG, "sdkOnRestart...");
        super.sdkOnRestart();
    }

    @Override
    public void sdkOnPause() {
        UniSdkUtils.i(TAG, "sdkOnPause...");
        super.sdkOnPause();
    }

    @Override
    public void sdkOnStop() {
        UniSdkUtils.i(TAG, "sdkOnStop...");
    }

    @Override
    public void sdkOnNewIntent(Intent intent) {
        UniSdkUtils.i(TAG, "sdkOnNewIntent...");
        super.sdkOnNewIntent(intent);
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult...");
        super.sdkOnActivityResult(requestCode, resultCode, data);
        if (myCtx != null && uniFixBase != null) {
            uniFixBase.unifixOnActivityResult((Activity) myCtx, requestCode, resultCode, data);
        } else {
            UniSdkUtils.i(TAG, "context instent is null");
        }
    }

    @Override
    public void extendFunc(String jsonStr) {
        UniSdkUtils.i(TAG, "extendFunc json : " + jsonStr);
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Messages for any other channel are ignored without a reply.
            if (CHANNEL.equals(json.optString("channel"))) {
                switch (json.optString("methodId")) {
                    case METHOD_UNIFIX_CUSTOM_UPDATE:
                        // The custom update runs only after the property has become 1. Otherwise
                        // the command is dropped silently with no reply.
                        if (uniFixBase != null && getPropInt(IS_UNIFIX_CUSTOM_UPDATE, 0) == 1) {
                            uniFixBase.unifixCustomUpdate();
                        }
                        return;
                    case METHOD_UNIFIX_SET_PROP:
                        // If either key is missing, the switch breaks and no reply is sent. A null
                        // engine also returns with no reply.
                        if (json.has(UNIFIX_KEY) && json.has(UNIFIX_VAL)) {
                            if (uniFixBase != null) {
                                String key = json.optString(UNIFIX_KEY);
                                Object  value = json.opt(UNIFIX_VAL);
                                uniFixBase.unifixSetProp(key, value);
                                // 设置 key 为 is_unifix_default_update 的情况下，若 val 为整数 0，则进行接管，其余情况不接管
                                if (key.equals("is_unifix_default_update") && value instanceof Integer) {
                                    if ((int)value == 0) {
                                        setPropInt(IS_UNIFIX_CUSTOM_UPDATE, 1);
                                    }
                                }
                            }
                            return;
                        }
                        break;
                    case METHOD_UNIFIX_GET_PROP:
                        // The reply echoes the request with unifix_val replaced by the engine's
                        // result. If the engine returns null, putOpt skips it, and any unifix_val
                        // from the request stays.
                        if (json.has(UNIFIX_KEY) && uniFixBase != null) {
                            Object  value = null;
                            if (json.has(UNIFIX_VAL)) {
                                value = uniFixBase.unifixGetProp(json.optString(UNIFIX_KEY), json.opt(UNIFIX_VAL));
                            } else {
                                value = uniFixBase.unifixGetProp(json.optString(UNIFIX_KEY));
                            }
                            json.putOpt(UNIFIX_VAL, value);
                        } else {
                            // The error text names whichever check failed, and the null engine is
                            // checked first.
                            json.put("errMsg", uniFixBase == null ? "unifix base instance is null" : "unifix_key is null");
                        }
                        extendFuncCall(json.toString());
                        return;
                    case METHOD_UNIFIX_VERSION_INFO:
                        if (uniFixBase != null) {
                            // The reply is the request object with the version info added, sent
                            // back through extendFuncCall.
                            json.put("unifix_version_info", uniFixBase.unifixVersionInfo());
                        } else {
                            json.put("errMsg", "unifix base instance is null");
                        }
                        extendFuncCall(json.toString());
                        return;
                    default:
                        UniSdkUtils.i(TAG, "Invalid parameter");
                        break;
                }
            } else {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * 获取 game_id 字段，值为 demo 时返回 g0
     */
    private String getDlPjId() {
        String game_id = getPropStr("JF_GAMEID");
        return TextUtils.equals("demo", game_id) ? "g0" : game_id;
    }

    @Override
    public String getLoginUid() {

        return null;
    }

    @Override
    public String getLoginSession() {

        return null;
    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void exit() {

        // Stops the engine before the base exit, and only if init created it.
        if (uniFixBase != null) {
            uniFixBase.quit();
        }
        super.exit();

    }

    @Override
    public void checkOrder(OrderInfo info) {

    }
}
