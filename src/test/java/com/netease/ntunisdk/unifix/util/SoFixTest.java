/*
 * Tests the native-library update flow against the fixture's stub server, with one fresh fixture
 * per test. setUp resets ShareFunc's static properties to the installed APK's project and version
 * and records the device ABI before any query. querySo runs the version check the way the matcher
 * does, and when an update is offered it sets the properties the download step reads. runFix then
 * starts SoFixManager and polls its callback while idling the main looper, because downloads
 * report there. Each test then checks either the files and ready config assembled under
 * unifixSoFix, or a failure code and the server's /so/report requests.
 */
package com.netease.ntunisdk.unifix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix_hotfix_library.util.HotfixStateUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import testsupport.UniFixFixture;

/**
 * The so fix against the stub so server: the installed APK (100) has libunifix.so and libstable.so for
 * arm64-v8a; so version 102 changes libunifix.so only.
 */
@RunWith(RobolectricTestRunner.class)
public class SoFixTest {
    /**
     * Rebuilt in every setUp and stopped in tearDown, so each test gets fresh APKs, a fresh data
     * folder and a fresh settings.json.
     */
    private UniFixFixture fx;
    private Activity activity;
    /**
     * Root of the so fix state under the app's files dir; tests read assembled libs and configs
     * from it, and olderTargetRollsTheSoFixBack seeds it directly.
     */
    private File soFixDir;

    @Before
    public void setUp() throws Exception {
        fx = UniFixFixture.start(new JSONObject());
        // ShareFunc is static, so values from an earlier test would otherwise survive into this
        // one.
        ShareFunc.reset();
        ShareFunc.setPropStr("project", "hyxd");
        ShareFunc.setPropInt("version_code", UniFixFixture.OLD_VERSION_CODE);
        ShareFunc.setPropStr("version_name", UniFixFixture.OLD_VERSION_NAME);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the device ABIs, as the loader records them at start-up
        HotfixStateUtil.saveConfigValue(activity, "abis", new JSONArray().put(UniFixFixture.ABI));
        soFixDir = new File(activity.getFilesDir(), "unifixSoFix");
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    @Test
    public void soUpdateDownloadsOnlyChangedLibsAndWritesReadyConfig() throws Exception {
        // Any result other than -1 counts as an offer in querySo; here the server's target 102 is
        // offered over the running 100.
        assertEquals(0, querySo());
        // libstable.so is unchanged, so it must come from the installed APK: the server no longer has it
        assertEquals(true, servedLib("libstable.so").delete());

        // The callback's success flag and code joined by a space; a successful fix reports code
        // -1.
        assertEquals("true -1", runFix());

        // The assembled libraries land in control folder so_ctrl_a, one folder per ABI under lib.
        File abiDir = new File(soFixDir, "so_ctrl_a/lib/" + UniFixFixture.ABI);
        assertArrayEquals(Files.readAllBytes(servedLib("libunifix.so").toPath()), read(new File(abiDir, "libunifix.so")));
        // The served copy was deleted, so a match with the APK's entry shows the unchanged library
        // was taken from the installed APK.
        assertArrayEquals(apkLib("libstable.so"), read(new File(abiDir, "libstable.so")));
        JSONObject config = new JSONObject(new String(read(new File(soFixDir, "so_ctrl_a/unifixSoReadyConfig.info")), "UTF-8"));
        assertEquals(1, config.getInt("so_fix_flag"));
        assertEquals(UniFixFixture.SO_VERSION_CODE, config.getInt("so_version_code"));
        assertEquals(UniFixFixture.ABI, config.getString("current_abi"));
        assertNotNull(fx.server.await("/so/report", 1, 5000));

        // once the success is recorded, the next start's loader finds the assembled libs
        SoFixUtils.recordSoFixSuccess(activity);
        // The loader is pointed at the lib folder, the parent of the ABI folder, not at the ABI
        // folder itself.
        assertEquals(abiDir.getParent(), HotfixStateUtil.getApkSoFixedDir(activity));
    }

    @Test
    public void libWithWrongMd5FailsWithDownloadErrorCode() throws Exception {
        assertEquals(0, querySo());
        // Replacing the served bytes makes the download's md5 check fail while the server still
        // lists the library.
        Files.write(servedLib("libunifix.so").toPath(), "tampered".getBytes("UTF-8"));

        // 12 download failure, 3 the downloader's md5 mismatch
        assertEquals("false 12003", runFix());
        assertNotNull(fx.server.await("/so/report", 2, 5000));
    }

    @Test
    public void declinedOptionalVersionIsNotOfferedAgain() throws Exception {
        assertEquals(0, querySo());
        // "not next time" ticked in the optional so update dialog (UniFixBase)
        SoFixUtils.saveConfigValue(activity, "forget_current_so_fix_version_code", ShareFunc.getPropInt("target_so_version_code", 0));

        // Once the declined target is stored, the same server answer yields -1, so nothing is
        // offered.
        assertEquals(-1, querySo());
    }

    @Test
    public void statusReportRecordsTheVersionInUse() throws Exception {
        // Runs the check without querySo, so only the status report path is exercised.
        SoFixUtils.checkSoFix(activity, 0, UniFixFixture.OLD_VERSION_CODE, UniFixFixture.OLD_VERSION_CODE, -1);

        assertNotNull(fx.server.await("/so/report", 0, 5000));
        // The last version code is stored apart from the report request, so the test polls for it
        // every 20 ms for up to 5 s instead of reading it once.
        long end = System.currentTimeMillis() + 5000;
        while (SoFixUtils.getSoFixValue(activity, "so_fix_last_version_code") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(UniFixFixture.OLD_VERSION_CODE, SoFixUtils.getSoFixValue(activity, "so_fix_last_version_code"));
    }

    @Test
    public void olderTargetRollsTheSoFixBack() throws Exception {
        // so 102 is in use; the server now offers 101
        write(new File(soFixDir, "unifixSoOtherConfig.info"), "{\"current_ctrl\":\"so_ctrl_a\"}");
        // Seeds the state a finished so fix leaves: ctrl a current, so 102 ready on base APK 100.
        write(new File(soFixDir, "so_ctrl_a/unifixSoReadyConfig.info"), new JSONObject().put("so_fix_flag", 1)
                .put("so_version_code", UniFixFixture.SO_VERSION_CODE).put("base_apk_version_code", UniFixFixture.OLD_VERSION_CODE).toString());
        // The server's target 101 is below the 102 in use.
        fx.writeSettings(new JSONObject().put("so", new JSONObject().put("target_so_version_code", 101)));
        Object inUse = SoFixUtils.getReadyConfigValue(activity, "so_version_code");

        // -1 means nothing is downloaded; instead the check marks the installed fix to be undone,
        // as the next assertion shows.
        assertEquals(-1, SoFixUtils.checkSoFix(activity, SoFixUtils.getSoFixState(activity), (Integer) inUse,
                UniFixFixture.OLD_VERSION_CODE, UniFixFixture.OLD_VERSION_CODE));

        // the loader's next start sees the flag and goes back to the APK's own libs
        assertEquals(1, HotfixStateUtil.readSoFixInfo(activity).getInt("so_fix_version_need_go_back"));
        // Performs the rollback the loader would do; afterwards no so fix info is left.
        HotfixStateUtil.goBackSoFixVersion(HotfixStateUtil.getSoFixBackupPath(activity));
        assertNull(HotfixStateUtil.readSoFixInfo(activity));
    }

    @Test
    public void emptyDebugAssetKeepsDefaultSoServer() throws Exception {
        AssetManager empty = UniFixFixture.emptyDebugAssets();
        // The wrapper serves an unifix_debug_info that exists but is empty, in place of the test
        // assets that point at the stub server.
        Context context = new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() {
                return empty;
            }
        };

        // An empty debug file must not replace the server address, so the default URL is kept.
        assertEquals(true, SoFixUtils.getSoUrl(context).startsWith("https://hotfix.example/api/v2/project/"));
    }

    @Test
    public void lowStorageFailsWithStorageCodeWhenStartedOffScreen() throws Exception {
        assertEquals(0, querySo());
        // Same block count as the fixture registers, but with zero free and zero available blocks,
        // so the storage check fails.
        ShadowStatFs.registerStats("/", 262144, 0, 0);

        // started from the application, not the update screen: the toast still shows
        assertEquals("false 10001", runFix(activity.getApplication()));
        // The toast is posted to the main looper, so it only shows after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    /** The query as UniFixMatcher runs it for the running, unpatched version. */
    private int querySo() {
        // The running, base and target versions passed in are all the installed 100, as for an app
        // that has never been patched.
        int flag = SoFixUtils.checkSoFix(activity, SoFixUtils.getSoFixState(activity),
                UniFixFixture.OLD_VERSION_CODE, UniFixFixture.OLD_VERSION_CODE, UniFixFixture.OLD_VERSION_CODE);
        // The download step reads these properties, so they are set only when the check offered an
        // update.
        if (flag != -1) {
            ShareFunc.setPropInt("is_so_fix_flag", 1);
            ShareFunc.setPropInt("so_fix_new_run_version_code", UniFixFixture.OLD_VERSION_CODE);
        }
        return flag;
    }

    private String runFix() throws InterruptedException {
        return runFix(activity);
    }

    private String runFix(Context context) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        // No activity-side arguments are given; the callback turns the outcome into a string such
        // as "false 12003".
        new SoFixManager(context).startSoFix(null, null, (success, code) -> result.set(success + " " + code));
        // Waits up to 20 s, idling the main looper on each round because the download flow reports
        // through it.
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    private File servedLib(String name) {
        // The stub server serves so libraries from data/so/<abi>/ in the fixture's data folder.
        return new File(fx.dataDir, "so/" + UniFixFixture.ABI + "/" + name);
    }

    private byte[] apkLib(String name) throws IOException {
        // Reads the library as stored in the installed APK's lib/<abi>/ entry, for comparison with
        // the assembled copy.
        try (ZipFile apk = new ZipFile(fx.installedApk)) {
            return apk.getInputStream(apk.getEntry("lib/" + UniFixFixture.ABI + "/" + name)).readAllBytes();
        }
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
