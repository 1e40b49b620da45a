/*
 * Loads a hot-fix patch at app start: replacement dex code, resources and native libraries, each
 * checked against several config files before it is applied. tryLoad is the entry point. It only
 * acts on Android versions from LOLLIPOP to S, inclusive, and only when the unifix directory
 * exists. From there it takes one of two paths. The so-only path (toSo) runs when there is no APK
 * config file or the stored state is 1. The full path validates the config files, versions and
 * signatures, then runs dexFix, resFix and soFix in that order, each step only if the one before
 * it succeeded. Both paths first refuse to load if the recent crash-time record looks like a crash
 * loop. HotfixStateUtil's static fields soFixVersionCode, soUpdateFlag and soVersionCodeOld are
 * shared state: soFix copies them into the patch class loader, and setSoCrashStatus persists and
 * then resets them.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.ntunisdk.atr.CrashTimeRecord;
import com.netease.ntunisdk.unifix_hotfix_library.util.ConfigUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.HotfixStateUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.PackageManagerProxyHandler;
import com.netease.ntunisdk.unifix_hotfix_library.util.ReflectUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.TextFileUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields. All state the methods rely on lives in HotfixStateUtil statics and in
 * the config files under the unifix directory, so calling the same methods on separate instances
 * behaves identically.
 */
public class UniFixLoader {

    /**
     * Runs on a new thread started at the end of soFix, so clearing the load state does not delay
     * startup. It can therefore finish after soFix has returned.
     */
    private static void cleanUpAfterLoad(Application application) {
        HotfixStateUtil.clearLoadState(application);
    }

    // 两两比较前 14 个参数是否相等
    private static boolean allPairsEqual(String... values) {
        // Steps i by 2 over indexes 0..12, which compares seven pairs: (0,1), (2,3) … (12,13). Any
        // argument past the fourteenth is ignored, and fewer than fourteen would index past the
        // array. Example: "a","a","b","c",… fails at the second pair and returns false before the
        // rest are checked. Ints are passed through String.valueOf, so -1 against -1 compares
        // equal as "-1".
        for (int i = 0; i < 14; i += 2) {
            if (!values[i].equals(values[i + 1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when the given path exists and ResourceHotfix.canLoad also agrees. tryLoad
     * passes the decompressed patch APK path here, not a directory.
     */
    public boolean checkRes(Application application, String resourcesPath) {
        File resourcesFile = new File(resourcesPath);
        if (!resourcesFile.exists()) {
            LogUtil.w("UniFixLoader", "tryLoadPatchFilesInternal: directoryResources is not exist");
            return false;
        }
        // Only the application is passed to canLoad; the path checked above plays no part in this
        // decision.
        boolean loadState = ResourceHotfix.canLoad(application);
        if (!loadState) {
            LogUtil.w("UniFixLoader", "tryLoadPatchFilesInternal: not can load resources");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when the directory exists and SoHotfix.canLoad accepts it for the device's
     * ABI list. Build.SUPPORTED_ABIS is ordered from the most preferred ABI to the least.
     */
    public boolean checkSo(String dir) {
        File directorySoFile = new File(dir);
        if (!directorySoFile.exists()) {
            LogUtil.w("UniFixLoader", "tryLoadPatchFilesInternal: directorySo is not exist");
            return false;
        }
        boolean loadState = SoHotfix.canLoad(dir, Build.SUPPORTED_ABIS);
        if (!loadState) {
            LogUtil.w("UniFixLoader", "tryLoadPatchFilesInternal: not can load native library");
            return false;
        } else {
            return true;
        }
    }


    /**
     * Passes DexHotfix.load's result straight through and adds a log line. The full path passes
     * the patch APK as the base, the unifix dir as the patch dir and the per-md5 APK dir. toSo
     * instead passes the installed APK as the base and the so directory's parent for both
     * directories.
     */
    public boolean dexFix(Application application, String baseApkPath, String patchDir, String apkDir) {
        boolean dexFixResult = DexHotfix.load(application, baseApkPath, patchDir, apkDir);
        if (dexFixResult) {
            LogUtil.i("UniFixLoader", "tryLoadPatchFilesInternal: load dex succeed");
            return true;
        } else {
            LogUtil.w("UniFixLoader", "tryLoadPatchFilesInternal: load dex error");
            return false;
        }
    }

    /**
     * Passes ResourceHotfix.load's result straight through. tryLoad only calls this after dexFix
     * has returned true, and a false result here stops soFix from running.
     */
    public boolean resFix(Application application, String baseApkPath, String directoryResourcesPath) {
        boolean resourcesHotfixResult = ResourceHotfix.load(application, baseApkPath, directoryResourcesPath);
        if (resourcesHotfixResult) {
            LogUtil.i("UniFixLoader", "tryLoadPatchFilesInternal: load resources succeed");
            return true;
        } else {
            LogUtil.w("UniFixLoader", "tryLoadPatchFilesInternal: load resources error");
            return false;
        }
    }

    /**
     * Records which so-fix version was in use when a crash loop was detected, then forgets the
     * pending so update. A soFixVersionCode of 0 means nothing is recorded, so the method returns
     * without touching any file.
     */
    public void setSoCrashStatus(final Application application) {
        if (HotfixStateUtil.soFixVersionCode == 0) {
            return;
        }
        // Must come before the reset below, because the reset zeroes the value being saved.
        HotfixStateUtil.saveConfigValue(application, "crash_so_fix_version_code", HotfixStateUtil.soFixVersionCode);

        // Deletes only the so "other config" file, which removes the stored extra info about the
        // current so fix.
        HashSet<String> fileNames = new HashSet<>();
        fileNames.add("unifixSoOtherConfig.info");
        HotfixStateUtil.deleteConfigFiles(application, fileNames);
        if (HotfixStateUtil.soUpdateFlag) {
            HotfixStateUtil.soUpdateFlag = false;
        }
        // Zeroing the code makes a second call return early at the guard above, so the crash
        // record is written at most once per pending version.
        HotfixStateUtil.soFixVersionCode = 0;
        HotfixStateUtil.soVersionCodeOld = 0;
    }

    /**
     * Tags the version info onto the crash-reporting setter found by reflection, then loads the
     * native libraries from soFixedDirPath. On success it does three things: it writes the
     * resulting native library directory to config, points ApplicationInfo.nativeLibraryDir at it,
     * and wraps the process-wide package manager in a proxy. The pending so-update flag is pushed
     * into the patch class loader whether or not the load succeeded. The so-related version
     * arguments are used only when isSoFixed is true.
     */
    public void soFix(Application application, String soFixedDirPath, String unifixDir, int updateApkVersionCode, String updateApkVersionName,
                      boolean isSoFixed, int soVersionCode, String soVersionName, boolean isCompatible) {
        LogUtil.i("UniFixLoader", "soFix");
        // Read from manifest meta-data. If it is null, the concatenations below contain the text
        // "null".
        String unifixChannelId = ConfigUtil.getMetaData(application, "UNIFIX_CHANNEL_ID");
        // No separator between channel and name. Example: channel "c1", name "2.0", code 20 gives
        // "c12.0(20)". The so value has a space, giving "c1 2.0(20)(isCompatible: true)". Both
        // strings are only logged.
        String crashHunterValue = unifixChannelId + updateApkVersionName + "(" + updateApkVersionCode + ")";
        String soFixCrashHunterValue = unifixChannelId + " " + soVersionName + "(" + soVersionCode + ")"
                + "(isCompatible: " + isCompatible + ")";

        // A null value means no patched loader is available. The lookup below then falls back to
        // the plain forName, which resolves through this class's own loader.
        ClassLoader patchLoader = SystemClassLoaderAdder.getPatchedClassLoader();
        LogUtil.i("UniFixLoader", "tryLoadPatchFilesInternal crashHunterValue : " + crashHunterValue
                + " soFixCrashHunterValue: " + soFixCrashHunterValue);
        try {
            LogUtil.i("UniFixLoader", "tryLoadPatchFilesInternal classloader: " + patchLoader);
            // Passing true initializes the class, so its static initializer runs inside whichever
            // loader is chosen. The copy that receives the values is the one in that loader.
            Class clazz = patchLoader != null ?
                    Class.forName("com.netease.ntunisdk.unifix_hotfix_library.crash.CrashHunterSetting"
                            , true, patchLoader)
                    :
                    Class.forName("com.netease.ntunisdk.unifix_hotfix_library.crash.CrashHunterSetting");
            // The method is static and takes two Strings, so each invoke below passes null as the
            // receiver.
            Method setOnCrashHunterMethod = clazz.getDeclaredMethod("setOnCrashHunter", String.class, String.class);

            // The channel and hotfix version keys are set on every successful lookup. The two so
            // keys are set only for a real so fix, so a patch that uses its own lib folder reports
            // no so version.
            setOnCrashHunterMethod.invoke(null, "hotfix_channel_id", unifixChannelId);
            setOnCrashHunterMethod.invoke(null, "hotfix_version", updateApkVersionName + "(" + updateApkVersionCode + ")");
            if (isSoFixed) {
                setOnCrashHunterMethod.invoke(null, "sofix_version", soVersionName + "(" + soVersionCode + ")");
                setOnCrashHunterMethod.invoke(null, "sofix_is_compatible", String.valueOf(isCompatible));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtil.e("UniFixLoader", "tryLoadPatchFilesInternal crashHunter reflect fail : " + throwable.getMessage());
        }


        LogUtil.i("UniFixLoader", "soFix directorySo: " + soFixedDirPath);
        // SoHotfix.nativeLibDir is read only when load reports success, and it is what gets
        // persisted and installed as the new library path.
        boolean loadState = SoHotfix.load(application, soFixedDirPath);
        if (loadState) {
            // Stored under the unifix dir config key unifix_native_library_dir.
            ConfigUtil.writeConfig(unifixDir, "unifix_native_library_dir", SoHotfix.nativeLibDir);
            // Update the latest nativeLibraryDir.
            application.getApplicationInfo().nativeLibraryDir = SoHotfix.nativeLibDir;
            LogUtil.i("UniFixLoader", "tryLoadPatchFilesInternal: load so succeed"
                    + " | nativeLibraryDir path : " + application.getApplicationInfo().nativeLibraryDir);
            String soPath = SoHotfix.nativeLibDir;
            String packageName = application.getPackageName();
            LogUtil.i("HookPackageManager", "hookPackageManager soPath | packageName : " + soPath + " | " + packageName);

            try {
                // Reads the static sPackageManager from ActivityThread with a null instance, wraps
                // it in a dynamic proxy implementing IPackageManager, and writes the proxy back.
                // Package-manager calls that go through this cached field then reach
                // PackageManagerProxyHandler, which is given the package name and the new so path.
                Object packageManager = ReflectUtil.getFieldValue("android.app.ActivityThread", null, "sPackageManager");
                Class<?> iPackageManagerClass = Class.forName("android.content.pm.IPackageManager");
                Object proxy = Proxy.newProxyInstance(iPackageManagerClass.getClassLoader(), new Class[]{iPackageManagerClass},
                        new PackageManagerProxyHandler(packageManager, packageName, soPath));
                ReflectUtil.setFieldValue("android.app.ActivityThread", "sPackageManager", null, proxy);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("HookPackageManager", "hookPackageManager: " + e.toString());
            }
        } else {
            LogUtil.w("UniFixLoader", "tryLoadPatchFilesInternal: load so error");
        }
        // When an update is pending, the pending flag and both version codes are copied into the
        // static fields of SoUpdateFlag as resolved through patchLoader, or through this class's own
        // loader when there is none. Passing false to forName skips that class's static
        // initializer. Any reflection error is only logged.
        try {
            if (HotfixStateUtil.soUpdateFlag) {
                Class soUpdateFlagClass = Class.forName("com.netease.ntunisdk.unifix_hotfix_library.util.SoUpdateFlag", false,
                        patchLoader != null ? patchLoader : UniFixLoader.class.getClassLoader());
                Field soUpdateFlagField = ShareReflectUtil.findField(soUpdateFlagClass, "soUpdateFlag");
                soUpdateFlagField.setBoolean(null, true);
                Field soVersionCodeOldField = ShareReflectUtil.findField(soUpdateFlagClass, "soVersionCodeOld");
                soVersionCodeOldField.setInt(null, HotfixStateUtil.soVersionCodeOld);
                Field soVersionCodeField = ShareReflectUtil.findField(soUpdateFlagClass, "soVersionCode");
                soVersionCodeField.setInt(null, HotfixStateUtil.soFixVersionCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("UniFixLoader", "record so fix success Exception : " + e.getMessage());
        }
        // 新开线程清理加载状态
        new Thread(() -> cleanUpAfterLoad(application)).start();
    }

    /**
     * The so-only path. It first refuses to load when the crash record shows a crash loop.
     * Otherwise it reads the stored so-fix info and, if that info is flagged, loads dex from the
     * so directory's parent and then the native libraries. If any field is missing, nothing is
     * loaded.
     */
    public void toSo(Application application, String soFixedDirPath) {
        LogUtil.i("UniFixLoader", "toSo");
        // getTimes returns the recorded times. When fewer than three entries exist, the crash test
        // is skipped entirely and loading goes ahead.
        int[] timeArray = CrashTimeRecord.getInstance(null).getTimes();
        if (timeArray.length >= 3) {
            boolean isCrash = true;
            // The first three entries all have to be at most 3000 for the record to count as a
            // crash loop. Example: [1200, 800, 2500] keeps isCrash true, while [1200, 4000, 500]
            // clears it at the second entry.
            for (int i = 0; i < 3; i++) {
                LogUtil.i("UniFixLoader", "tryLoadPatchFilesInternal timeArray" + i + " : " + timeArray[i]);
                if (timeArray[i] > 3000) {
                    isCrash = false;
                }
            }

            // On a crash loop, the so-fix version is persisted and reset through setSoCrashStatus,
            // and nothing is loaded for this launch.
            if (isCrash) {
                LogUtil.w("UniFixLoader", "tryLoadPatchFilesInternal: crash time more than 3");
                setSoCrashStatus(application);
                // 不再往下执行
                return;
            }
        }
        JSONObject soFixInfo = HotfixStateUtil.readSoFixInfo(application);
        // optInt yields 0 for a missing key, so info without so_fix_flag is treated as "no so
        // fix". A null result skips loading as well.
        if (soFixInfo != null && soFixInfo.optInt("so_fix_flag") == 1) {
            // Each get call throws JSONException on a missing or mistyped key. Because all five
            // reads come before dexFix, a bad field skips both loads.
            try {
                int soVersionCode = soFixInfo.getInt("so_version_code");
                String soVersionName = soFixInfo.getString("so_version_name");
                int updateApkVersionCode = soFixInfo.getInt("full_fix_apk_version_code");
                String updateApkVersionName = soFixInfo.getString("full_fix_apk_version_name");
                boolean isCompatible = soFixInfo.getBoolean("compatible");
                // The so directory's parent serves as both the patch directory and the APK directory
                // for dexFix. The installed APK is the base.
                String parent = new File(soFixedDirPath).getParentFile().getAbsolutePath();
                String installedApkPath = application.getPackageResourcePath();
                // dexFix's result is not checked here; soFix runs even when dex loading fails.
                dexFix(application, installedApkPath, parent, parent);
                soFix(application, soFixedDirPath, parent, updateApkVersionCode, updateApkVersionName,
                        true, soVersionCode, soVersionName, isCompatible);
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e("UniFixLoader", "getSoFixInfo Exception: " + e.getMessage());
            }
        }
    }


    /**
     * Entry point. Every outcome is reported through LogUtil rather than through a return value or
     * an exception.
     */
    public void tryLoad(Application application, Context context) {
        LogUtil.i("UniFixLoader", "tryLoad");
        // The elapsed time is logged once at every exit: at the crash-loop return, at the return
        // after the patch checks, or at the end of the method.
        final long start = SystemClock.elapsedRealtime();
        final int SDK_INT = Build.VERSION.SDK_INT;
        // LOLLIPOP and S are inclusive bounds (API 21 to 31). Any other version only logs an error
        // and the elapsed time.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SDK_INT <= Build.VERSION_CODES.S) {
            LogUtil.i("UniFixLoader", "tryLoadPatchFilesInternal");
            String unifixDir = ConfigUtil.getUnifixDir(application);
            File unifixRoot = new File(unifixDir);
            if (unifixRoot.exists()) {
                String basePackagePath = ConfigUtil.getBaseApkPath(application);
                LogUtil.i("UniFixLoader", "tryLoadPatchFilesInternal baseApkPath : " + basePackagePath);
                // The base APK path is recorded before any branch runs, so it is written even when
                // no patch ends up being loaded.
                ConfigUtil.writeConfig(unifixDir, "base_apk_path", basePackagePath);

                File soFixConfigFile = HotfixStateUtil.getSoFixConfigFile(application);
                if (soFixConfigFile.exists()) {
                    JSONObject soFixVersionBackFlagJson = TextFileUtil.readJsonFile(soFixConfigFile);
                    if (soFixVersionBackFlagJson != null) {
                        try {
                            // Checking has first keeps getInt from throwing on a config that lacks
                            // the key. Only the value 1 triggers the rollback to the so-fix backup
                            // path; any other value is ignored.
                            if (soFixVersionBackFlagJson.has("so_fix_version_need_go_back") &&
                                    soFixVersionBackFlagJson.getInt("so_fix_version_need_go_back") == 1) {

                                HotfixStateUtil.goBackSoFixVersion(HotfixStateUtil.getSoFixBackupPath(application));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Stores the device's ABIs as a JSON array in preference order, before deciding
                // whether any patch applies.
                JSONArray abis = new JSONArray();
                for (String abi : Build.SUPPORTED_ABIS) {
                    abis.put(abi);
                }
                HotfixStateUtil.saveConfigValue(application, "abis", abis);
                // These defaults are what soFix receives when no so-fix info is found: code 0, an
                // empty name, and not compatible.
                int soVersionCode = 0;
                String soVersionName = "";
                String soFixedDirPath;
                boolean isCompatible = false;
                String msg = "";
                String LOG_FILE_TAG = "UniFixLoader";
                String directoryResourcesPath, directorySoPath;
                // Without the APK config file, only a so fix can be applied. An empty so-fixed
                // directory means there is nothing to do.
                if (!ConfigUtil.isApkConfigExists(application)) {
                    LogUtil.i("UniFixLoader", "tryLoadPatchFilesInternal: unifixApkConfig.info file is not exist");
                    // 判断是否有so热修
                    soFixedDirPath = HotfixStateUtil.getApkSoFixedDir(application);
                    LogUtil.i(LOG_FILE_TAG, "tryLoadPatchFilesInternal: 不存在UniFixApkConfigInfo， soFixedDirPath: " + soFixedDirPath);

                    if (TextUtils.isEmpty(soFixedDirPath)) {
                        LogUtil.i(LOG_FILE_TAG, "tryLoadPatchFilesInternal:  apkConfigInfo不符合，不需进行so热更。");
                    } else {
                        // canLoad is checked here because toSo does not repeat the ABI check
                        // before loading.
                        if (!SoHotfix.canLoad(soFixedDirPath, Build.SUPPORTED_ABIS)) {
                            msg = "tryLoadPatchFilesInternal soFixedDirPath: not can load native library";
                            LogUtil.w(LOG_FILE_TAG, msg);
                        } else {
                            LogUtil.i(LOG_FILE_TAG, "tryLoadPatchFilesInternal 仅进行so热更，完了直接返回");
                            toSo(application, soFixedDirPath);
                        }
                    }
                } else {
                    LogUtil.i("UniFixLoader", "tryLoadPatchFilesInternal: 存在UniFixApkConfigInfo");

                    // 读取状态信息
                    int state = HotfixStateUtil.getUnifixState(application);
                    LogUtil.i("UniFixLoader", "tryLoadPatchFilesInternal: state: " + state);
                    if (state != 1) {
                        // 仅状态为 3 时带有 so 热更目录
                        soFixedDirPath = state == 3 ? HotfixStateUtil.getSoFixedDirPath(application) : null;
                        LogUtil.i("UniFixLoader", "soFixedDirPath: " + soFixedDirPath);
                        // Both config files, unifixApkConfig.info and unifixOther.info, must
                        // exist. Each check below that fails logs a warning and falls through to
                        // the final timing log, so nothing is loaded.
                        if (ConfigUtil.isOtherInfoExists(application)) {
                            final String apkConfigPath = unifixDir + File.separator + "unifixApkConfig.info";
                            String apkConfigContent = ConfigUtil.readFile(apkConfigPath);

                            /*
                             * 解析 .info 并热加载
                             */
                            if (!ConfigUtil.isJsonString(apkConfigContent)) {
                                msg = "tryLoadPatchFilesInternal: config content is not json string";
                                LogUtil.w(LOG_FILE_TAG, msg);
                            } else {
                                final String otherInfoPath = unifixDir + File.separator + "unifixOther.info";
                                String otherInfoContent = ConfigUtil.readFile(otherInfoPath);
                                if (!ConfigUtil.isJsonString(otherInfoContent)) {
                                    msg = "tryLoadPatchFilesInternal: other info content is not json string";
                                    LogUtil.w(LOG_FILE_TAG, msg);
                                } else {
                                    /*
                                     * 字段1  是否是基准版本号
                                     */
                                    int isBaseVersionCode = ConfigUtil.readInt("is_base_version_code", apkConfigContent, 0);
                                    if (isBaseVersionCode == 1) {
                                        msg = "tryLoadPatchFilesInternal: is base version code";
                                        LogUtil.w(LOG_FILE_TAG, msg);
                                    } else {
                                        /*
                                         * 字段2  是否允许UniFix修复
                                         */
                                        int allowUnifix = ConfigUtil.readInt("allow_unifix", apkConfigContent, 0);
                                        if (allowUnifix == 0) {
                                            msg = "tryLoadPatchFilesInternal: not allow unifix";
                                            LogUtil.w(LOG_FILE_TAG, msg);
                                        } else {
                                            /*
                                             * 字段3 是否是线上环境apk
                                             * 注：如果不是线上环境，不执行热修操作
                                             */
                                            int onlineStatus = ConfigUtil.readInt("online_status", apkConfigContent, 0);
                                            if (onlineStatus == 0) {
                                                msg = "tryLoadPatchFilesInternal: not online status";
                                                LogUtil.w(LOG_FILE_TAG, msg);
                                            } else {
                                                /*
                                                 * 字段4 unifix修复的状态
                                                 */
                                                int unifixStatus = ConfigUtil.readInt("unifix_status", otherInfoContent, 0);
                                                if (unifixStatus != 1) {
                                                    msg = "tryLoadPatchFilesInternal: unifix status is not patch success";
                                                    LogUtil.w(LOG_FILE_TAG, msg);
                                                } else {
                                                    /*
                                                     * 字段5 UniFix 明文名字
                                                     */
                                                    String newApkName = ConfigUtil.readString("new_apk_name", apkConfigContent, "");
                                                    if (TextUtils.isEmpty(newApkName)) {
                                                        msg = "tryLoadPatchFilesInternal: newApkName is null";
                                                        LogUtil.w(LOG_FILE_TAG, msg);
                                                    } else {
                                                        /*
                                                         * 字段6  unifix明文的md5
                                                         */
                                                        final String newApkMd5 = ConfigUtil.readString("new_apk_md5", apkConfigContent, "");
                                                        if (TextUtils.isEmpty(newApkMd5)) {
                                                            msg = "tryLoadPatchFilesInternal: new apk md5 is null";
                                                            LogUtil.w(LOG_FILE_TAG, msg);
                                                        } else {
                                                            String apkDirString = ConfigUtil.getApkDir(unifixDir, newApkMd5);

                                                            File apkDirFile = new File(apkDirString);
                                                            if (!apkDirFile.exists()) {
                                                                msg = "tryLoadPatchFilesInternal: apk dir is not exist";
                                                                LogUtil.w(LOG_FILE_TAG, msg);
                                                            } else {
                                                                /*
                                                                 * 字段7  .info 文件记录的分包总数
                                                                 */
                                                                int splitApkLibSum = ConfigUtil.readInt("split_apk_lib_sum", otherInfoContent, -1);
                                                                /*
                                                                 * 字段8  UniFix明文apk是否存在
                                                                 */
                                                                if (!ConfigUtil.checkSplitLib(apkDirString, newApkName, splitApkLibSum)) {
                                                                    msg = "tryLoadPatchFilesInternal: new apk dir is not exist";
                                                                    LogUtil.w(LOG_FILE_TAG, msg);
                                                                } else {
                                                                    // is_unifix is cleared before any load is attempted.
                                                                    // It is set back to 1 only after dexFix and resFix
                                                                    // both succeed, so any failure in between leaves it
                                                                    // at 0.
                                                                    ConfigUtil.updateConfig(unifixDir, "is_unifix", 0);
                                                                    // unifixApplication.info 与 ApkConfig 的版本信息一致时，不进行代码热修
                                                                    String applicationInfoContent = ConfigUtil.readFile(unifixDir + File.separator + "unifixApplication.info");

                                                                    LogUtil.i(LOG_FILE_TAG, "matchCrashTimeMoreThan3VerInfo dir | uniInfoStr | appInfoStr : "
                                                                            + unifixDir + " | " + apkConfigContent + " | " + applicationInfoContent);
                                                                    String applicationNewApkMd5 = ConfigUtil.readString("new_apk_md5", applicationInfoContent, "");
                                                                    String applicationNewApkMd5Str = ConfigUtil.readString("new_apk_md5", applicationInfoContent, "");
                                                                    int applicationNewApkVersionCode = ConfigUtil.readInt("new_apk_version_code", applicationInfoContent, -1);
                                                                    String applicationNewApkVersionName = ConfigUtil.readString("new_apk_version_name", applicationInfoContent, "");
                                                                    int applicationOldApkVersionCode = ConfigUtil.readInt("old_apk_version_code", applicationInfoContent, -1);
                                                                    String applicationOldApkVersionName = ConfigUtil.readString("old_apk_version_name", applicationInfoContent, "");
                                                                    String applicationDiffMd5 = ConfigUtil.readString("diff_md5", applicationInfoContent, "");

                                                                    String unifixNewApkMd5 = ConfigUtil.readString("new_apk_md5", apkConfigContent, "");
                                                                    String unifixNewApkMd5Str = ConfigUtil.readString("new_apk_md5", apkConfigContent, "");
                                                                    int unifixNewApkVersionCode = ConfigUtil.readInt("new_apk_version_code", apkConfigContent, -1);
                                                                    String unifixNewApkVersionName = ConfigUtil.readString("new_apk_version_name", apkConfigContent, "");

                                                                    // The installed app's own version code and name are
                                                                    // compared against the recorded old version, not
                                                                    // against the values in the APK config.
                                                                    int oldApkVersionCode = ConfigUtil.getAppVersionCode(application);
                                                                    String oldApkVersionName = ConfigUtil.getAppVersionName(application);

                                                                    String unifixDiffMd5 = ConfigUtil.readString("diff_md5", apkConfigContent, "");

                                                                    // When all seven pairs match, the patch is skipped
                                                                    // with only a warning. This covers the md5s, the new
                                                                    // version, the recorded old version against the
                                                                    // installed one, and the diff md5. Example: a
                                                                    // missing application info file gives "" and "-1" on
                                                                    // the left side, which differ from real config
                                                                    // values, so validation continues.
                                                                    if (allPairsEqual(
                                                                            applicationNewApkMd5, unifixNewApkMd5,
                                                                            applicationNewApkMd5Str, unifixNewApkMd5Str,
                                                                            String.valueOf(applicationNewApkVersionCode), String.valueOf(unifixNewApkVersionCode),
                                                                            applicationNewApkVersionName, unifixNewApkVersionName,
                                                                            String.valueOf(applicationOldApkVersionCode), String.valueOf(oldApkVersionCode),
                                                                            applicationOldApkVersionName, oldApkVersionName,
                                                                            applicationDiffMd5, unifixDiffMd5
                                                                    )) {
                                                                        LogUtil.w(LOG_FILE_TAG, "tryLoadPatchFilesInternal: crash time more than 3 version info equal");
                                                                    } else {
                                                                        // Reset to 0 here. Each failed check below sets it
                                                                        // to 1, and a detected crash loop later sets it to
                                                                        // 3.
                                                                        ConfigUtil.writeConfig(unifixDir, "application_match_failed", 0);
                                                                        /*
                                                                         * old_apk_version_code 判断
                                                                         */
                                                                        final int configOldApkVersionCode = ConfigUtil.readInt("old_apk_version_code", apkConfigContent, -1);
                                                                        // The patch must have been built against the
                                                                        // installed version code; otherwise it is rejected.
                                                                        if (configOldApkVersionCode != ConfigUtil.getAppVersionCode(application)) {
                                                                            msg = "tryLoadPatchFilesInternal: old version code is different oldApkVersionCode: " + configOldApkVersionCode + " application code: " + ConfigUtil.getAppVersionCode(application);
                                                                            LogUtil.w(LOG_FILE_TAG, msg);
                                                                            ConfigUtil.writeConfig(unifixDir, "application_match_failed", 1);
                                                                        }
                                                                        /*
                                                                         * old_apk_version_name 判断
                                                                         */
                                                                        else {
                                                                            final String configOldApkVersionName = ConfigUtil.readString("old_apk_version_name", apkConfigContent, "");
                                                                            // An empty name fails as well, so a config without
                                                                            // old_apk_version_name can never match.
                                                                            if (TextUtils.isEmpty(configOldApkVersionName) || !configOldApkVersionName.equals(ConfigUtil.getAppVersionName(application))) {
                                                                                msg = "tryLoadPatchFilesInternal: old version name is different";
                                                                                LogUtil.w(LOG_FILE_TAG, msg);
                                                                                ConfigUtil.writeConfig(unifixDir, "application_match_failed", 1);
                                                                            }
                                                                            /*
                                                                             * bundle_identifier 判断
                                                                             */
                                                                            else {
                                                                                final String bundleIdentifier = ConfigUtil.readString("bundle_identifier", apkConfigContent, "");
                                                                                // The config's bundle identifier must equal the
                                                                                // app's; an empty value fails.
                                                                                if (TextUtils.isEmpty(bundleIdentifier) || !bundleIdentifier.equals(ConfigUtil.getBundleIdentifier(application))) {
                                                                                    msg = "tryLoadPatchFilesInternal: package name is different";
                                                                                    LogUtil.w(LOG_FILE_TAG, msg);
                                                                                    ConfigUtil.writeConfig(unifixDir, "application_match_failed", 1);
                                                                                }
                                                                                /*
                                                                                 * sign_md5 检测 判断unifix的签名信息与App的签名信息是否一致
                                                                                 */
                                                                                else {
                                                                                    // The patch's recorded MD5 signature digest is
                                                                                    // checked with checkSignature, passing a one-element
                                                                                    // list and the algorithm name.
                                                                                    final String signMd5 = ConfigUtil.readString("sign_md5", apkConfigContent, "");
                                                                                    if (TextUtils.isEmpty(signMd5)) {
                                                                                        msg = "tryLoadPatchFilesInternal: sign md5 is null";
                                                                                        LogUtil.w(LOG_FILE_TAG, msg);
                                                                                        ConfigUtil.writeConfig(unifixDir, "application_match_failed", 1);
                                                                                    } else {
                                                                                        List<String> signList = new ArrayList<String>();
                                                                                        signList.add(signMd5);
                                                                                        if (!ConfigUtil.checkSignature(application, signList, "MD5")) {
                                                                                            msg = "tryLoadPatchFilesInternal: sign md5 is not match";
                                                                                            LogUtil.w(LOG_FILE_TAG, msg);
                                                                                            ConfigUtil.writeConfig(unifixDir, "application_match_failed", 1);
                                                                                        } else {
                                                                                            /*
                                                                                             * sign_sha1 检测 判断unifix的签名信息与App的签名信息是否一致
                                                                                             */
                                                                                            final String signSha1 = ConfigUtil.readString("sign_sha1", apkConfigContent, "");
                                                                                            if (TextUtils.isEmpty(signSha1)) {
                                                                                                msg = "tryLoadPatchFilesInternal: sign sha1 is null";
                                                                                                LogUtil.w(LOG_FILE_TAG, msg);
                                                                                                ConfigUtil.writeConfig(unifixDir, "application_match_failed", 1);
                                                                                            } else {
                                                                                                signList = new ArrayList<String>();
                                                                                                signList.add(signSha1);
                                                                                                if (!ConfigUtil.checkSignature(application, signList, "SHA1")) {
                                                                                                    msg = "tryLoadPatchFilesInternal: sign sha1 is not match";
                                                                                                    LogUtil.w(LOG_FILE_TAG, msg);
                                                                                                    ConfigUtil.writeConfig(unifixDir, "application_match_failed", 1);
                                                                                                } else {
                                                                                                    // The same path serves as the resources source for
                                                                                                    // checkRes and resFix, and as the dex base for
                                                                                                    // dexFix.
                                                                                                    String diffApkPath = apkDirString + File.separator + newApkName;

                                                                                                    directoryResourcesPath = diffApkPath;
                                                                                                    if (checkRes(application, directoryResourcesPath)) {
                                                                                                        // The lib folder inside the patch APK directory is
                                                                                                        // the fallback for native libraries.
                                                                                                        directorySoPath = apkDirString + File.separator + "lib";
                                                                                                        boolean isSoFixed = false;
                                                                                                        // The labeled block lets a complete parse break out
                                                                                                        // with isSoFixed set. If a JSONException happens
                                                                                                        // partway through, codes already read stay assigned
                                                                                                        // but isSoFixed remains false. soFix then ignores
                                                                                                        // them apart from its log line.
                                                                                                        soFix:
                                                                                                        if (!TextUtils.isEmpty(soFixedDirPath)) {
                                                                                                            JSONObject soFixInfo = HotfixStateUtil.readSoFixInfo(application);
                                                                                                            if (soFixInfo != null && soFixInfo.optInt("so_fix_flag") == 1) {

                                                                                                                try {
                                                                                                                    soVersionCode = soFixInfo.getInt("so_version_code");
                                                                                                                    soVersionName = soFixInfo.getString("so_version_name");
                                                                                                                    isCompatible = soFixInfo.getBoolean("compatible");
                                                                                                                    isSoFixed = true;
                                                                                                                    break soFix;
                                                                                                                } catch (JSONException e) {
                                                                                                                    e.printStackTrace();
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                        // 未取得so热更信息时改用补丁包内的lib目录
                                                                                                        if (!isSoFixed) {
                                                                                                            soFixedDirPath = directorySoPath;
                                                                                                        }

                                                                                                        // If the chosen directory cannot be loaded, nothing
                                                                                                        // is applied: no dex, no resources, no so. is_unifix
                                                                                                        // stays 0.
                                                                                                        if (checkSo(soFixedDirPath)) {
                                                                                                            boolean isCrash = false;
                                                                                                            // Uses the same crash-loop test as toSo: at least
                                                                                                            // three entries, each of the first three at most
                                                                                                            // 3000.
                                                                                                            int[] timeArray = CrashTimeRecord.getInstance(null).getTimes();
                                                                                                            if (timeArray.length >= 3) {
                                                                                                                isCrash = true;
                                                                                                                for (int i = 0; i < 3; i++) {
                                                                                                                    LogUtil.i(LOG_FILE_TAG, "tryLoadPatchFilesInternal timeArray" + i + " : " + timeArray[i]);
                                                                                                                    if (timeArray[i] > 3000) {
                                                                                                                        isCrash = false;
                                                                                                                    }
                                                                                                                }

                                                                                                                if (isCrash) {
                                                                                                                    LogUtil.w(LOG_FILE_TAG, "tryLoadPatchFilesInternal: crash time more than 3");
                                                                                                                    // Marks the failure as 3 and writes the patch's
                                                                                                                    // identity fields. These are the same key names the
                                                                                                                    // version-equality check above compares.
                                                                                                                    ConfigUtil.writeConfig(unifixDir, "application_match_failed", 3);
                                                                                                                    ConfigUtil.writeConfig(unifixDir, "new_apk_name", newApkName);
                                                                                                                    ConfigUtil.writeConfig(unifixDir, "new_apk_md5", newApkMd5);
                                                                                                                    ConfigUtil.writeConfig(unifixDir, "new_apk_version_code", ConfigUtil.readInt("new_apk_version_code", apkConfigContent, -1));
                                                                                                                    ConfigUtil.writeConfig(unifixDir, "new_apk_version_name", ConfigUtil.readString("new_apk_version_name", apkConfigContent, ""));
                                                                                                                    ConfigUtil.writeConfig(unifixDir, "old_apk_version_code", configOldApkVersionCode);
                                                                                                                    ConfigUtil.writeConfig(unifixDir, "old_apk_version_name", configOldApkVersionName);
                                                                                                                    ConfigUtil.writeConfig(unifixDir, "diff_md5", ConfigUtil.readString("diff_md5", apkConfigContent, ""));

                                                                                                                    // The so-fix version is persisted and reset here
                                                                                                                    // too, and tryLoad returns before any dex, resources
                                                                                                                    // or native code is loaded.
                                                                                                                    setSoCrashStatus(application);
                                                                                                                    LogUtil.i("UniFixLoader", "tryLoad: " + (SystemClock.elapsedRealtime() - start));
                                                                                                                    return;
                                                                                                                }
                                                                                                            }

                                                                                                            // Dex loads first, then resources, then native code.
                                                                                                            // A failure at any step skips every later step.
                                                                                                            if (dexFix(application, diffApkPath, unifixDir, apkDirString)) {
                                                                                                                boolean resFixResult = resFix(application, diffApkPath, unifixDir);
                                                                                                                if (resFixResult) {
                                                                                                                    // Marked as applied only after both dex and
                                                                                                                    // resources succeed. soFix runs after this, so a
                                                                                                                    // failed native library load does not undo the mark.
                                                                                                                    ConfigUtil.updateConfig(unifixDir, "is_unifix", 1);
                                                                                                                    ConfigUtil.writeConfig(unifixDir, "application_fix_failed", 0);
                                                                                                                    // The new version code and name are read again from
                                                                                                                    // the APK config, with defaults of -1 and "", and
                                                                                                                    // passed on for the crash tags.
                                                                                                                    soFix(application, soFixedDirPath, unifixDir,
                                                                                                                            ConfigUtil.readInt("new_apk_version_code", apkConfigContent, -1),
                                                                                                                            ConfigUtil.readString("new_apk_version_name", apkConfigContent, ""),
                                                                                                                            isSoFixed, soVersionCode, soVersionName, isCompatible);
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    // Every path that gets past the APK directory check
                                                                    // ends here with a return, so the final timing log
                                                                    // at the end of the method is not written twice.
                                                                    LogUtil.i("UniFixLoader", "tryLoad: " + (SystemClock.elapsedRealtime() - start));
                                                                    return;
                                                                }
                                                            }

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            msg = "tryLoadPatchFilesInternal: unifixOther.info file is not exist";
                            LogUtil.w(LOG_FILE_TAG, msg);
                        }
                    } else {
                        // State 1 takes the so-only route: it reads the so-fixed directory and
                        // hands it to toSo after the ABI check. It does not read or validate the
                        // APK config at all.
                        soFixedDirPath = HotfixStateUtil.getSoFixedDirPath(application);
                        if (!TextUtils.isEmpty(soFixedDirPath)) {
                            if (!SoHotfix.canLoad(soFixedDirPath, Build.SUPPORTED_ABIS)) {
                                msg = "tryLoadPatchFilesInternal so fix soFixedDirPath: can not load native library";
                                LogUtil.w(LOG_FILE_TAG, msg);
                            } else {
                                msg = "tryLoadPatchFilesInternal: checkComplete";
                                LogUtil.i(LOG_FILE_TAG, msg);
                                toSo(application, soFixedDirPath);
                            }
                        }
                    }
                }
            } else {
                // Without the unifix root directory, nothing is recorded, not even the base APK
                // path or the ABIs.
                LogUtil.w("UniFixLoader", "tryLoadPatchFilesInternal: unifix dir is not exist");
            }
        } else {
            LogUtil.e("UniFixLoader", "tryLoad: android version no support " + SDK_INT);
        }
        // Reached by the so-only paths, by every failed check, and by the early exits, so each
        // tryLoad call logs its duration once.
        LogUtil.i("UniFixLoader", "tryLoad: " + (SystemClock.elapsedRealtime() - start));
    }

}
