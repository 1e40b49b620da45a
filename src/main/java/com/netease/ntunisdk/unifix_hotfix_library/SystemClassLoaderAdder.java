package com.netease.ntunisdk.unifix_hotfix_library;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

/**
 * Puts the dex of an APK ahead of the app's own in the app's class loader: the APK's dex elements,
 * made by a DexClassLoader, go in front of the loader's pathList.dexElements.
 */
public class SystemClassLoaderAdder {
    private static final String TAG = "SystemClassLoaderAdder";

    /**
     * The class loader the patch went into, or null while no patch is installed.
     */
    private static ClassLoader patchedClassLoader;

    public static ClassLoader getPatchedClassLoader() {
        return patchedClassLoader;
    }

    public static void installDex(ClassLoader loader, File apk, File optimizedDir) throws Exception {
        Object pathList = ShareReflectUtil.findField(loader.getClass(), "pathList").get(loader);
        Field dexElementsField = ShareReflectUtil.findField(pathList.getClass(), "dexElements");

        DexClassLoader patchLoader = new DexClassLoader(apk.getAbsolutePath(), optimizedDir.getAbsolutePath(), null, loader.getParent());
        Object patchPathList = ShareReflectUtil.findField(patchLoader.getClass(), "pathList").get(patchLoader);
        Object[] patchElements = (Object[]) dexElementsField.get(patchPathList);
        if (patchElements.length == 0) {
            throw new IOException("no dex loaded from " + apk);
        }
        Object[] oldElements = (Object[]) dexElementsField.get(pathList);

        Object[] elements = (Object[]) Array.newInstance(oldElements.getClass().getComponentType(),
                patchElements.length + oldElements.length);
        System.arraycopy(patchElements, 0, elements, 0, patchElements.length);
        System.arraycopy(oldElements, 0, elements, patchElements.length, oldElements.length);
        dexElementsField.set(pathList, elements);
        patchedClassLoader = loader;
        LogUtil.i(TAG, "installDex: " + patchElements.length + " dex elements from " + apk);
    }
}
