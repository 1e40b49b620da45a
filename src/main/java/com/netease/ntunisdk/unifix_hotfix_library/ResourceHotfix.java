/*
 * canLoad looks up each hidden member that load uses, changes nothing, and returns false on any
 * error. load builds an AssetManager on the APK and makes sure its string blocks exist. It then
 * points LoadedApk.mResDir at the APK, puts the new AssetManager into each Resources from
 * liveResources, and refreshes each one. Every Throwable in either method is logged and turned
 * into false.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Swaps the app's resources for the patch APK's: a new AssetManager on the APK goes into every
 * live Resources, and the app's LoadedApk points at the APK so later Resources come from it too.
 */
public class ResourceHotfix {
    private static final String TAG = "ResourceHotfix";

    /**
     * True when every hidden part the swap needs is found on this system.
     */
    public static boolean canLoad(Application application) {
        try {
            ShareReflectUtil.findMethod(AssetManager.class, "addAssetPath", String.class);
            // mPackageInfo on the base context is its LoadedApk, the object whose mResDir load
            // rewrites.
            Object loadedApk = ShareReflectUtil.findField(application.getBaseContext().getClass(), "mPackageInfo")
                    .get(application.getBaseContext());
            ShareReflectUtil.findField(loadedApk.getClass(), "mResDir");
            // The list is thrown away; the call only shows that the ResourcesManager fields can be
            // read here.
            liveResources(application);
            return true;
        } catch (Throwable t) {
            LogUtil.e(TAG, "canLoad: " + t);
            return false;
        }
    }

    public static boolean load(Application application, String apkPath, String dir) {
        LogUtil.i(TAG, "load apk: " + apkPath + " | dir: " + dir);
        try {
            // A bare AssetManager from the no-argument constructor, with no paths until
            // addAssetPath runs.
            AssetManager assets = AssetManager.class.newInstance();
            // addAssetPath returns a cookie for the added path; 0 means the APK could not be
            // added.
            int cookie = (Integer) ShareReflectUtil.findMethod(AssetManager.class, "addAssetPath", String.class)
                    .invoke(assets, apkPath);
            if (cookie == 0) {
                LogUtil.w(TAG, "load: addAssetPath failed");
                return false;
            }
            try {
                // Before API 28 a new AssetManager builds its string blocks only when asked.
                ShareReflectUtil.findMethod(AssetManager.class, "ensureStringBlocks").invoke(assets);
            } catch (NoSuchMethodException e) {
                // API 28+ builds them itself
            }
            Object loadedApk = ShareReflectUtil.findField(application.getBaseContext().getClass(), "mPackageInfo")
                    .get(application.getBaseContext());
            // This is set before the loop, so Resources the framework makes later for this package
            // read from the APK.
            ShareReflectUtil.findField(loadedApk.getClass(), "mResDir").set(loadedApk, apkPath);
            for (Resources resources : liveResources(application)) {
                try {
                    // API 21-23
                    ShareReflectUtil.findField(Resources.class, "mAssets").set(resources, assets);
                } catch (NoSuchFieldException e) {
                    // API 24+: the assets sit in the ResourcesImpl
                    Object impl = ShareReflectUtil.findField(Resources.class, "mResourcesImpl").get(resources);
                    ShareReflectUtil.findField(impl.getClass(), "mAssets").set(impl, assets);
                }
                // Calling updateConfiguration with each Resources' own configuration and metrics
                // makes it refresh against the assets it now holds.
                resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
            }
            return true;
        } catch (Throwable t) {
            LogUtil.e(TAG, "load: " + t);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Resources> liveResources(Application application) throws Exception {
        // ResourcesManager is the process-wide singleton that keeps weak references to the
        // Resources it has made.
        Class<?> managerClass = Class.forName("android.app.ResourcesManager");
        Object manager = ShareReflectUtil.findMethod(managerClass, "getInstance").invoke(null);
        Collection<WeakReference<Resources>> references;
        try {
            // API 24+
            references = (Collection<WeakReference<Resources>>) ShareReflectUtil.findField(managerClass, "mResourceReferences").get(manager);
        } catch (NoSuchFieldException e) {
            // API 21-23
            references = ((Map<Object, WeakReference<Resources>>) ShareReflectUtil.findField(managerClass, "mActiveResources").get(manager)).values();
        }
        List<Resources> list = new ArrayList<>();
        for (WeakReference<Resources> reference : references) {
            // Null references and references whose Resources was already collected are skipped.
            Resources resources = reference == null ? null : reference.get();
            if (resources != null) {
                list.add(resources);
            }
        }
        // The Application's Resources is added if the manager does not track it, so the app's own
        // Resources is always swapped.
        if (!list.contains(application.getResources())) {
            list.add(application.getResources());
        }
        return list;
    }
}
