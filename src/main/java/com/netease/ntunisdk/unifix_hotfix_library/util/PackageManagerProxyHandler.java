package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stands in front of the process's IPackageManager: every call goes to the original, and the
 * ApplicationInfo of this app (alone or inside a PackageInfo) comes back with the patched native
 * library directory.
 */
public class PackageManagerProxyHandler implements InvocationHandler {
    private final Object packageManager;
    private final String packageName;
    private final String nativeLibraryDir;

    public PackageManagerProxyHandler(Object packageManager, String packageName, String nativeLibraryDir) {
        this.packageManager = packageManager;
        this.packageName = packageName;
        this.nativeLibraryDir = nativeLibraryDir;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            result = method.invoke(packageManager, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (result instanceof ApplicationInfo) {
            replace((ApplicationInfo) result);
        } else if (result instanceof PackageInfo) {
            replace(((PackageInfo) result).applicationInfo);
        }
        return result;
    }

    private void replace(ApplicationInfo info) {
        if (info != null && packageName.equals(info.packageName)) {
            info.nativeLibraryDir = nativeLibraryDir;
        }
    }
}
