package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * So-fix state shared by the SDK (SoFixUtils) and the start-up loader. Everything lives under
 * files/unifixSoFix, outside the unifix dir that patch clean-ups empty:
 * - unifixSoOtherConfig.info: {"current_ctrl": ...}, the ctrl whose libs are loaded;
 * - unifixSoFixConfig.info: so-fix values (abis, crash, tolerance, declined and last reported versions);
 * - &lt;ctrl&gt;/unifixSoReadyConfig.info and &lt;ctrl&gt;/lib/&lt;abi&gt;/: the so fix kept in each of the two ctrl dirs.
 */
public class HotfixStateUtil {
    private static final String SO_FIX_DIR = "unifixSoFix";
    private static final String CTRL_CONFIG = "unifixSoOtherConfig.info";
    private static final String VALUE_CONFIG = "unifixSoFixConfig.info";
    private static final String READY_CONFIG = "unifixSoReadyConfig.info";
    private static final String[] CTRLS = {"so_ctrl_a", "so_ctrl_b"};

    /**
     * Set when the loader hands out the so-fix dir: the so version loaded, and for the first start
     * after a fix, the pending flag and the version it replaced.
     */
    public static volatile boolean soUpdateFlag;
    public static volatile int soFixVersionCode;
    public static volatile int soVersionCodeOld;

    public static File getSoFixDir(Context context) {
        return new File(context.getFilesDir(), SO_FIX_DIR);
    }

    /**
     * The ctrl that is not in use; with none in use ("no_so_fixed") the first one.
     */
    public static String getOtherCtrl(String ctrl) {
        return CTRLS[0].equals(ctrl) ? CTRLS[1] : CTRLS[0];
    }

    public static JSONObject getCtrlConfig(Context context) {
        return TextFileUtil.readJsonFile(new File(getSoFixDir(context), CTRL_CONFIG));
    }

    /**
     * Path of a ctrl's config, relative to the so-fix dir.
     */
    public static String getConfigFileName(String ctrl) {
        return ctrl + File.separator + READY_CONFIG;
    }

    /**
     * A file or dir under the so-fix dir, null when it does not exist.
     */
    public static File getConfigFile(Context context, String name) {
        File file = new File(getSoFixDir(context), name);
        return file.exists() ? file : null;
    }

    /**
     * Writes a ctrl's config into its dir.
     */
    public static boolean writeConfig(File ctrlDir, Map<String, Object> config) {
        return writeJson(new File(ctrlDir, READY_CONFIG), new JSONObject(config));
    }

    public static boolean updateConfigFile(File configFile, String key, Object value) {
        JSONObject config = TextFileUtil.readJsonFile(configFile);
        if (config == null) {
            return false;
        }
        try {
            config.put(key, value);
        } catch (JSONException e) {
            return false;
        }
        return writeJson(configFile, config);
    }

    /**
     * Config of the so fix in use, null when there is none.
     */
    public static JSONObject readSoFixInfo(Context context) {
        String ctrl = readCurrentCtrl(context);
        return ctrl == null ? null : TextFileUtil.readJsonFile(new File(getSoFixDir(context), getConfigFileName(ctrl)));
    }

    public static Object getReadyConfigValue(Context context, String key) {
        JSONObject info = readSoFixInfo(context);
        return info == null ? null : info.opt(key);
    }

    /**
     * Configs of both ctrls; an entry is null where a ctrl holds none.
     */
    public static List<JSONObject> getSoFixInfoList(Context context) {
        List<JSONObject> list = new ArrayList<>();
        for (String ctrl : CTRLS) {
            list.add(TextFileUtil.readJsonFile(new File(getSoFixDir(context), getConfigFileName(ctrl))));
        }
        return list;
    }

    /**
     * The so-fix values; empty when none are stored yet, null when the file is unreadable.
     */
    public static JSONObject getSoFixConfig(Context context) {
        if (context == null) {
            return null;
        }
        File file = new File(getSoFixDir(context), VALUE_CONFIG);
        return file.exists() ? TextFileUtil.readJsonFile(file) : new JSONObject();
    }

    public static Object getSoFixValue(Context context, String key) {
        JSONObject config = getSoFixConfig(context);
        return config == null ? null : config.opt(key);
    }

    public static synchronized void saveConfigValue(Context context, String key, Object value) {
        JSONObject config = getSoFixConfig(context);
        if (config == null) {
            config = new JSONObject();
        }
        try {
            config.put(key, value);
        } catch (JSONException e) {
            LogUtil.e("HotfixStateUtil", "saveConfigValue: " + e.getMessage());
            return;
        }
        writeJson(new File(getSoFixDir(context), VALUE_CONFIG), config);
    }

    public static void deleteConfigFiles(Context context, Set<String> fileNames) {
        for (String name : fileNames) {
            File file = new File(getSoFixDir(context), name);
            if (file.exists() && !file.delete()) {
                LogUtil.w("HotfixStateUtil", "deleteConfigFiles: can not delete " + name);
            }
        }
    }

    /**
     * The config of the so fix in use (it holds so_fix_version_need_go_back). Never null; it may
     * not exist.
     */
    public static File getSoFixConfigFile(Context context) {
        String ctrl = readCurrentCtrl(context);
        return new File(getSoFixDir(context), getConfigFileName(ctrl == null ? "no_so_fixed" : ctrl));
    }

    /**
     * The other ctrl dir, which keeps the so fix used before the current one.
     */
    public static String getSoFixBackupPath(Context context) {
        String ctrl = readCurrentCtrl(context);
        if (ctrl == null) {
            return null;
        }
        return new File(getSoFixDir(context), getOtherCtrl(ctrl)).getAbsolutePath();
    }

    /**
     * Drops the current so fix and goes back to the backup one when it holds a so fix, otherwise
     * to the APK's own libs.
     */
    public static void goBackSoFixVersion(String backupPath) {
        if (backupPath == null) {
            return;
        }
        File backupDir = new File(backupPath);
        File soFixDir = backupDir.getParentFile();
        File current = new File(new File(soFixDir, getOtherCtrl(backupDir.getName())), READY_CONFIG);
        current.delete();
        JSONObject backup = TextFileUtil.readJsonFile(new File(backupDir, READY_CONFIG));
        if (backup != null && backup.optInt("so_fix_flag") == 1) {
            writeCtrlConfig(soFixDir, backupDir.getName());
            LogUtil.i("HotfixStateUtil", "goBackSoFixVersion: back to " + backupDir.getName());
        } else {
            new File(soFixDir, CTRL_CONFIG).delete();
            LogUtil.i("HotfixStateUtil", "goBackSoFixVersion: back to the apk libs");
        }
    }

    /**
     * 0 no usable so fix, 1 a so fix made on the installed APK (only it is loaded), 3 a so fix made
     * on a patched version (loaded with the patch).
     */
    public static int getUnifixState(Context context) {
        JSONObject info = getUsableSoFixInfo(context);
        if (info == null) {
            return 0;
        }
        return info.optInt("full_fix_apk_version_code") == ConfigUtil.getAppVersionCode(context) ? 1 : 3;
    }

    /**
     * The so-fix lib dir when no patch is installed: only a so fix made on the installed APK.
     */
    public static String getApkSoFixedDir(Context context) {
        return getUnifixState(context) == 1 ? getSoFixedDirPath(context) : null;
    }

    /**
     * The lib dir (lib/&lt;abi&gt;/*.so) of the usable so fix, or null. Records the loaded version and
     * the pending first-start flag for the loader.
     */
    public static String getSoFixedDirPath(Context context) {
        JSONObject info = getUsableSoFixInfo(context);
        if (info == null) {
            return null;
        }
        soFixVersionCode = info.optInt("so_version_code");
        if (info.optInt("so_update_flag") == 1) {
            soUpdateFlag = true;
            soVersionCodeOld = info.optInt("so_version_code_old");
        }
        return new File(new File(getSoFixDir(context), readCurrentCtrl(context)), "lib").getAbsolutePath();
    }

    /**
     * After the first load of a new so fix its pending flag is cleared, so it is reported once.
     */
    public static void clearLoadState(Context context) {
        String ctrl = readCurrentCtrl(context);
        if (ctrl == null) {
            return;
        }
        File config = new File(getSoFixDir(context), getConfigFileName(ctrl));
        JSONObject info = TextFileUtil.readJsonFile(config);
        if (info != null && info.has("so_update_flag")) {
            info.remove("so_update_flag");
            writeJson(config, info);
        }
    }

    // A so fix counts only while so_fix_flag is 1 and the APK it was made for is the installed one.
    private static JSONObject getUsableSoFixInfo(Context context) {
        JSONObject info = readSoFixInfo(context);
        if (info == null || info.optInt("so_fix_flag") != 1
                || info.optInt("base_apk_version_code") != ConfigUtil.getAppVersionCode(context)) {
            return null;
        }
        return info;
    }

    /**
     * Makes ctrl the one loaded at the next start.
     */
    protected static boolean writeCtrlConfig(File soFixDir, String ctrl) {
        JSONObject ctrlConfig = new JSONObject();
        try {
            ctrlConfig.put("current_ctrl", ctrl);
        } catch (JSONException e) {
            return false;
        }
        return writeJson(new File(soFixDir, CTRL_CONFIG), ctrlConfig);
    }

    private static String readCurrentCtrl(Context context) {
        JSONObject ctrlConfig = getCtrlConfig(context);
        return ctrlConfig == null ? null : ctrlConfig.optString("current_ctrl", null);
    }

    private static boolean writeJson(File file, JSONObject json) {
        return TextFileUtil.writeText(file, json.toString());
    }
}
