/*
 * Tests UniFixLoader's steps one by one on a DexApp. setUp writes a placeholder APK and a ready
 * config in ctrl a that records so 7 replacing so 5 on base APK 100. It also writes one library
 * for the first supported ABI and clears both static soUpdateFlag fields, so a value left by an
 * earlier test cannot pass a check. It then resolves the fixed lib dir as tryLoad would. Each test
 * calls toSo or the check methods directly, then inspects the class loader, the application info,
 * the stored so fix state and the static flags.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.netease.ntunisdk.unifix_hotfix_library.util.HotfixStateUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.SoUpdateFlag;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import dalvik.system.PathClassLoader;

/**
 * The loader's parts run directly (tryLoad itself stops at SDK 35), on an app whose class loader is a
 * dex class loader as on a device. A so fix made on the installed APK (100) is recorded in ctrl a.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    /** The app as the loader meets it on a device: a PathClassLoader and an installed APK file. */
    static final class DexApp extends Application {
        /**
         * Has an empty dex path and the real loader as parent; toSo adds the fix's lib folder
         * here, so findLibrary shows what was loaded.
         */
        final PathClassLoader loader;
        final File apk;

        DexApp(Application app) {
            // Borrows the Robolectric application's base context, so files dir and application
            // info are the real test ones.
            attachBaseContext(app.getBaseContext());
            loader = new PathClassLoader("", app.getClassLoader());
            // Lies under files dir and is returned as the package resource path, where the loader
            // looks for the installed APK.
            apk = new File(app.getFilesDir(), "base.apk");
        }

        @Override
        public ClassLoader getClassLoader() {
            return loader;
        }

        @Override
        public String getPackageResourcePath() {
            return apk.getPath();
        }
    }

    private DexApp app;
    private String soDir;

    @Before
    public void setUp() throws Exception {
        app = new DexApp(RuntimeEnvironment.getApplication());
        // The content is a placeholder; the loader only needs a file at the package resource path.
        write(app.apk, "dex");
        File soFix = new File(app.getFilesDir(), "unifixSoFix");
        write(new File(soFix, "unifixSoOtherConfig.info"), "{\"current_ctrl\":\"so_ctrl_a\"}");
        write(new File(soFix, "so_ctrl_a/unifixSoReadyConfig.info"), new JSONObject()
                .put("so_fix_flag", 1).put("base_apk_version_code", 100)
                .put("full_fix_apk_version_code", 100).put("full_fix_apk_version_name", "1.0.0")
                .put("so_version_code", 7).put("so_version_name", "1.0.7").put("compatible", true)
                .put("so_update_flag", 1).put("so_version_code_old", 5).toString());
        // Placed under the device's first supported ABI, so the loader's ABI lookup finds it.
        write(new File(soFix, "so_ctrl_a/lib/" + Build.SUPPORTED_ABIS[0] + "/libgame.so"), "so");
        // Both flags are static and toSo may set them, so each test starts from false.
        HotfixStateUtil.soUpdateFlag = false;
        SoUpdateFlag.soUpdateFlag = false;
        // as tryLoad finds it (state 1)
        soDir = HotfixStateUtil.getApkSoFixedDir(app);
    }

    @Test
    public void crashingSoFixIsRecordedAndNothingLoads() throws Exception {
        // With this crash record present, toSo treats the so fix as crashing.
        write(new File(app.getFilesDir(), "unifix_crash_times"), "900\n1200\n2500\n");

        new UniFixLoader().toSo(app, soDir);

        // The failing so version is remembered, the fix's info is cleared and no library is added,
        // so the update flag stays false.
        assertEquals(7, HotfixStateUtil.getSoFixValue(app, "crash_so_fix_version_code"));
        assertNull(HotfixStateUtil.readSoFixInfo(app));
        assertNull(app.loader.findLibrary("game"));
        assertFalse(SoUpdateFlag.soUpdateFlag);
    }

    @Test
    public void checksRefuseMissingDir() {
        String missing = new File(app.getFilesDir(), "missing").getPath();
        UniFixLoader loader = new UniFixLoader();

        // Both checks return false when the folder is missing, instead of failing on it.
        assertFalse(loader.checkSo(missing));
        assertFalse(loader.checkRes(app, missing));
    }

    @Test
    public void recordedSoFixLoadsItsLibs() {
        new UniFixLoader().toSo(app, soDir);

        File abiDir = new File(soDir, Build.SUPPORTED_ABIS[0]);
        // The library name "game" resolves to libgame.so in the ABI folder of the so fix.
        assertEquals(new File(abiDir, "libgame.so").getPath(), app.loader.findLibrary("game"));
        // The application's native library dir is also redirected to the fix's ABI folder.
        assertEquals(abiDir.getPath(), app.getApplicationInfo().nativeLibraryDir);
        // the dex went into the app's loader, and the first start of the so fix is flagged there
        assertEquals(app.loader, SystemClassLoaderAdder.getPatchedClassLoader());
        assertTrue(SoUpdateFlag.soUpdateFlag);
        // Both values come from the ready config's so_version_code_old and so_version_code.
        assertEquals(5, SoUpdateFlag.soVersionCodeOld);
        assertEquals(7, SoUpdateFlag.soVersionCode);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
