package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;

import java.io.File;

/**
 * Loads the dex of an APK ahead of the app's own classes. The optimized dex goes to (and is
 * reused from) optimize_dex under the files dir, where the update pipeline pre-optimizes it.
 */
public class DexHotfix {
    private static final String TAG = "DexHotfix";

    public static boolean load(Application application, String apkPath, String patchDir, String apkDir) {
        LogUtil.i(TAG, "load apk: " + apkPath + " | patchDir: " + patchDir + " | apkDir: " + apkDir);
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            LogUtil.w(TAG, "load: apk is not exist");
            return false;
        }
        File optimizedDir = new File(application.getFilesDir(), "optimize_dex");
        optimizedDir.mkdirs();
        try {
            SystemClassLoaderAdder.installDex(application.getClassLoader(), apk, optimizedDir);
            return true;
        } catch (Throwable t) {
            LogUtil.e(TAG, "load: " + t);
            return false;
        }
    }
}
