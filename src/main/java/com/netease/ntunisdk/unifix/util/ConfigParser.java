package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix_hotfix_library.util.TextFileUtil;

import java.io.File;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the unifix info files. Every info file is one JSON object; the readers take its text and
 * fall back to the given default when the text is empty, not JSON, or lacks the key. The hotfix
 * library's ConfigUtil reads through these too.
 */
public final class ConfigParser {

    private static final String APK_CONFIG = "unifixApkConfig.info";
    private static final String OTHER_INFO = "unifixOther.info";
    private static final String APPLICATION_INFO = "unifixApplication.info";
    private static final String PRE_DOWNLOAD_INFO = "unifixPreDownload.info";

    private ConfigParser() {
    }

    private static JSONObject parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns "" when the file is missing or unreadable.
     */
    public static String readFile(String path) {
        String text = TextFileUtil.readText(new File(path));
        return text == null ? "" : text;
    }

    /**
     * Text of unifixApkConfig.info in the unifix dir, "" when there is none.
     */
    public static String readConfigInfo(Context context) {
        return readFile(UniFixUtils.getDir(context) + File.separator + APK_CONFIG);
    }

    public static int getInt(String key, String json, int defVal) {
        JSONObject obj = parse(json);
        return obj == null ? defVal : obj.optInt(key, defVal);
    }

    public static String getString(String key, String json, String defVal) {
        JSONObject obj = parse(json);
        return obj == null || obj.isNull(key) ? defVal : obj.optString(key, defVal);
    }

    /**
     * The raw value (Integer, String, ...) or null when absent.
     */
    public static Object getValue(String key, String json) {
        JSONObject obj = parse(json);
        return obj == null || obj.isNull(key) ? null : obj.opt(key);
    }

    /**
     * Returns json with key set to value; text that is not a JSON object starts a new one.
     */
    public static String putString(String json, String key, Object value) {
        JSONObject obj = parse(json);
        if (obj == null) {
            obj = new JSONObject();
        }
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            LogUtil2.error("ConfigParser", "putString JSONException : " + e.getMessage());
        }
        return obj.toString();
    }

    /**
     * Keys of info are laid over base, so the newer info wins and base keeps the keys only it has.
     */
    public static String mergeInfo(String base, String info) {
        JSONObject merged = parse(base);
        JSONObject update = parse(info);
        if (merged == null) {
            return update == null ? "" : update.toString();
        }
        if (update != null) {
            Iterator<String> keys = update.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    merged.put(key, update.opt(key));
                } catch (JSONException e) {
                    LogUtil2.error("ConfigParser", "mergeInfo JSONException : " + e.getMessage());
                }
            }
        }
        return merged.toString();
    }

    /**
     * True when value equals the string stored under key (a missing key reads as "").
     */
    public static boolean matchValue(String value, String key, String json) {
        return value != null && value.equals(getString(key, json, ""));
    }

    /**
     * True when the digest (algorithm "MD5", "SHA1", ...) of one of the installed package's signing
     * certificates is in expected. Hex case and ':' separators are ignored.
     */
    public static boolean matchSignature(Context context, List<String> expected, String algorithm) {
        try {
            // Both flags: from API 28 the certificates come in signingInfo, before it in signatures.
            int flags = PackageManager.GET_SIGNATURES;
            if (Build.VERSION.SDK_INT >= 28) {
                flags |= PackageManager.GET_SIGNING_CERTIFICATES;
            }
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
            Signature[] signatures = info.signatures;
            if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
                signatures = info.signingInfo.getApkContentsSigners();
            }
            if (signatures == null) {
                return false;
            }
            String name = "SHA1".equalsIgnoreCase(algorithm) ? "SHA-1" : algorithm;
            for (Signature signature : signatures) {
                String digest = UniFixUtils.toHex(MessageDigest.getInstance(name).digest(signature.toByteArray()));
                for (String item : expected) {
                    if (item != null && digest.equalsIgnoreCase(item.replace(":", ""))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil2.error("ConfigParser", "matchSignature Exception : " + e.getMessage());
        }
        return false;
    }

    public static boolean fileExists(String directory, String fileName) {
        return new File(directory, fileName).exists();
    }

    public static boolean hasApkConfigInfo(Context context) {
        return fileExists(UniFixUtils.getDir(context), APK_CONFIG);
    }

    public static boolean hasOtherInfo(Context context) {
        return fileExists(UniFixUtils.getDir(context), OTHER_INFO);
    }

    public static boolean hasApplicationInfo(Context context) {
        return fileExists(UniFixUtils.getDir(context), APPLICATION_INFO);
    }

    public static boolean hasPreDownloadInfo(Context context) {
        return fileExists(UniFixUtils.getDir(context), PRE_DOWNLOAD_INFO);
    }

    /**
     * True when a patched APK is in place: its config is saved and unifixOther.info records
     * unifix_status 1 (patch finished).
     */
    public static boolean isApkFixed(Context context) {
        if (!hasApkConfigInfo(context)) {
            return false;
        }
        String otherInfo = readFile(UniFixUtils.getDir(context) + File.separator + OTHER_INFO);
        return getInt("unifix_status", otherInfo, 0) == 1;
    }
}
