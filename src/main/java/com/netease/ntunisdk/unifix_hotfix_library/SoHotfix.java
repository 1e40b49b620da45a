package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.os.Build;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Native libraries of a patch: a lib directory holds one folder per ABI. Loading puts the folder
 * of the device's preferred ABI first in the native library path of the app's class loader, so
 * System.loadLibrary finds the patched libraries before the installed ones.
 */
public class SoHotfix {
    private static final String TAG = "SoHotfix";

    /** The ABI folder last put into the class loader's native library path. */
    public static String nativeLibDir;

    /**
     * True when dir holds a non-empty folder for one of the given ABIs.
     */
    public static boolean canLoad(String dir, String[] abis) {
        return findAbiDir(dir, abis) != null;
    }

    public static boolean load(Application application, String dir) {
        File abiDir = findAbiDir(dir, Build.SUPPORTED_ABIS);
        if (abiDir == null) {
            LogUtil.w(TAG, "load: no library folder for this device in " + dir);
            return false;
        }
        try {
            addNativeLibraryDir(application.getClassLoader(), abiDir);
        } catch (Throwable t) {
            LogUtil.e(TAG, "load: " + t);
            return false;
        }
        nativeLibDir = abiDir.getAbsolutePath();
        LogUtil.i(TAG, "load: " + nativeLibDir);
        return true;
    }

    private static File findAbiDir(String dir, String[] abis) {
        for (String abi : abis) {
            File abiDir = new File(dir, abi);
            String[] files = abiDir.list();
            if (files != null && files.length > 0) {
                return abiDir;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void addNativeLibraryDir(ClassLoader loader, File dir) throws Exception {
        Object pathList = ShareReflectUtil.findField(loader.getClass(), "pathList").get(loader);
        Class<?> pathListClass = pathList.getClass();
        Field dirsField = ShareReflectUtil.findField(pathListClass, "nativeLibraryDirectories");
        Object dirs = dirsField.get(pathList);
        // API 21-22: a plain array of directories.
        if (dirs instanceof File[]) {
            File[] oldDirs = (File[]) dirs;
            File[] newDirs = new File[oldDirs.length + 1];
            newDirs[0] = dir;
            System.arraycopy(oldDirs, 0, newDirs, 1, oldDirs.length);
            dirsField.set(pathList, newDirs);
            return;
        }
        // API 23+: a directory list plus the path elements made from it and the system dirs.
        List<File> libDirs = (List<File>) dirs;
        libDirs.remove(dir);
        libDirs.add(0, dir);
        List<File> allDirs = new ArrayList<>(libDirs);
        allDirs.addAll((List<File>) ShareReflectUtil.findField(pathListClass, "systemNativeLibraryDirectories").get(pathList));
        Object elements;
        try {
            elements = ShareReflectUtil.findMethod(pathListClass, "makePathElements", List.class).invoke(null, allDirs);
        } catch (NoSuchMethodException e) {
            // API 23-25
            elements = ShareReflectUtil.findMethod(pathListClass, "makePathElements", List.class, File.class, List.class)
                    .invoke(null, allDirs, null, new ArrayList<IOException>());
        }
        ShareReflectUtil.findField(pathListClass, "nativeLibraryPathElements").set(pathList, elements);
    }
}
