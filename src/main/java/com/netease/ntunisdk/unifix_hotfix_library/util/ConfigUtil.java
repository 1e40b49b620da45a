package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix.util.ConfigParser;
import com.netease.ntunisdk.unifix.util.FileUtils;
import com.netease.ntunisdk.unifix.util.UniFixUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loader's view of the unifix dir and its info files. It reads and writes through the update
 * flow's ConfigParser, FileUtils and UniFixUtils, so both sides share one format.
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    public static String getUnifixDir(Context context) {
        return UniFixUtils.getDir(context);
    }

    /**
     * Directory of the patched APK whose md5 is newApkMd5: unifixDir/getHashHex(newApkMd5).
     */
    public static String getApkDir(String unifixDir, String newApkMd5) {
        return unifixDir + File.separator + UniFixUtils.getHashHex(newApkMd5);
    }

    public static String getBaseApkPath(Context context) {
        return UniFixUtils.getSourceApkPath(context);
    }

    public static String getBundleIdentifier(Context context) {
        return UniFixUtils.getAppPackageName(context);
    }

    public static String getMetaData(Context context, String name) {
        return UniFixUtils.getAppMetaDataValue(context, name);
    }

    public static int getAppVersionCode(Context context) {
        return UniFixUtils.getAppVersionCode(context);
    }

    public static String getAppVersionName(Context context) {
        return UniFixUtils.getAppVersionName(context);
    }

    public static boolean checkSignature(Context context, List<String> expected, String algorithm) {
        return ConfigParser.matchSignature(context, expected, algorithm);
    }

    public static boolean isApkConfigExists(Context context) {
        return ConfigParser.hasApkConfigInfo(context);
    }

    public static boolean isOtherInfoExists(Context context) {
        return ConfigParser.hasOtherInfo(context);
    }

    public static String readFile(String path) {
        return ConfigParser.readFile(path);
    }

    public static boolean isJsonString(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static int readInt(String key, String json, int defVal) {
        return ConfigParser.getInt(key, json, defVal);
    }

    public static String readString(String key, String json, String defVal) {
        return ConfigParser.getString(key, json, defVal);
    }

    /**
     * Sets key in unifixApplication.info, the loader's record.
     */
    public static void writeConfig(String unifixDir, String key, Object value) {
        FileUtils.writeAppInfo(unifixDir, key, value);
    }

    /**
     * Sets key in unifixApkConfig.info, the saved patch config.
     */
    public static void updateConfig(String unifixDir, String key, Object value) {
        String path = unifixDir + File.separator + "unifixApkConfig.info";
        FileUtils.writeFile(unifixDir, "unifixApkConfig.info", ConfigParser.putString(readFile(path), key, value));
    }

    /**
     * True when apkDir holds the APK newApkName and its lib dir holds splitApkLibSum files, the
     * count the split recorded.
     */
    public static boolean checkSplitLib(String apkDir, String newApkName, int splitApkLibSum) {
        if (!new File(apkDir, newApkName).isFile()) {
            return false;
        }
        return countFiles(new File(apkDir, "lib")) == splitApkLibSum;
    }

    private static int countFiles(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? 1 : 0;
        }
        int count = 0;
        for (File child : children) {
            count += countFiles(child);
        }
        return count;
    }
}
