package com.netease.ntunisdk.unifix.util;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * Dex optimisation of a new APK ahead of the restart, so the first start after the update does
 * not have to do it. Callers go on after onSuccess and onFailed alike.
 */
public final class DexOptimizer {

    public interface DexListener {
        void onStart(File dexFile);

        void onSuccess(File dexFile, File optimizedFile);

        void onFailed(File dexFile);
    }

    /**
     * Opening the APK in a DexClassLoader makes the runtime optimise it: into outputDir before
     * API 26, into oat/<isa>/ beside the APK from API 26. onSuccess gets the optimised file;
     * onFailed is called when the runtime produced none.
     */
    public static void optimize(Context context, File apk, File outputDir, DexListener listener) {
        listener.onStart(apk);
        String name = apk.getName();
        int dot = name.lastIndexOf('.');
        String baseName = dot > 0 ? name.substring(0, dot) : name;
        File optimized = new File(outputDir, baseName + ".dex");
        try {
            new DexClassLoader(apk.getAbsolutePath(), outputDir.getAbsolutePath(), null, context.getClassLoader());
        } catch (Throwable e) {
            LogUtil2.warn("DexOptimizer", "optimize failed : " + e);
        }
        File[] isaDirs = new File(apk.getParentFile(), "oat").listFiles();
        if (!optimized.exists() && isaDirs != null) {
            for (File isaDir : isaDirs) {
                if (new File(isaDir, baseName + ".odex").exists()) {
                    optimized = new File(isaDir, baseName + ".odex");
                }
            }
        }
        if (optimized.exists()) {
            listener.onSuccess(apk, optimized);
        } else {
            listener.onFailed(apk);
        }
    }
}
