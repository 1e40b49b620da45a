/*
 * Runs SdkUniFix's update flow against the stub server from UniFixFixture, one scenario per test:
 * a silent patch, the forced update screen through to restarting the game, a full-APK install by
 * way of the unknown-sources setting, a wrong diff md5, a corrupt diff, and reading back a CPS
 * channel written into the installed APK. Tests observe the flow through reports posted to the
 * server, replies gathered in calls, activities started from the host or the update screen, and
 * files under the SDK's directory. waitFor polls while idling the main looper, and tearDown exits
 * the SDK, stops the fixture and resets ShareFunc.
 */
package com.netease.ntunisdk.unifix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.netease.ntunisdk.SdkUniFix;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.cps.ApkChannelExtractor;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix.util.ApkInstaller;
import com.netease.ntunisdk.unifix.util.ConfigParser;
import com.netease.ntunisdk.unifix.util.FileUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.TextFileUtil;
import com.netease.ntunisdk.unifix.util.ResourceUtil;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.ConfigUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import stubserver.StubServer;
import testsupport.UniFixFixture;

/**
 * The update pipeline against the stub server: silent patch, forced update screen,
 * full-APK update, reports and the CPS channel.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchPipelineTest {
    /**
     * Suffix of the report path; report() picks requests by it and by unifix_status.
     */
    private static final String REPORT = "/channel/vivo/report";

    private UniFixFixture fx;
    private SdkUniFix sdk;
    private Activity host;
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.exit();
        }
        if (fx != null) {
            fx.stop();
        }
        // Props are reset even for tests that never started the SDK, such as the CPS test.
        ShareFunc.reset();
    }

    @Test
    public void silentUpdateReachesPatchEventWithMatchingApk() throws Exception {
        // An empty settings object leaves the fixture's default reply in place.
        startSdk(new JSONObject());
        waitFor(() -> patchEvent() != null);

        JSONObject event = new JSONObject(patchEvent());
        assertEquals(2, event.getInt("type"));
        assertEquals(UniFixFixture.NEW_VERSION_CODE, event.getInt("versionCode"));
        assertTrue(event.getBoolean("result"));
        String md5 = FileUtils.getFileMd5(fx.newApk.getPath());
        // The patched APK sits in a directory named by getHashHex of the new APK's md5, under the
        // new APK's file name; matching md5s show the patch rebuilt it byte for byte.
        File apkDir = new File(UniFixUtils.getDir(host), UniFixUtils.getHashHex(md5));
        assertEquals(md5, FileUtils.getFileMd5(new File(apkDir, fx.newApk.getName()).getPath()));
        // The split is what the loader accepts at the next start.
        String otherInfo = ConfigParser.readFile(UniFixUtils.getDir(host) + "/unifixOther.info");
        assertEquals(2, ConfigParser.getInt("split_apk_lib_sum", otherInfo, -1));
        assertTrue(ConfigUtil.checkSplitLib(apkDir.getPath(), fx.newApk.getName(), 2));
        // Download started (5), diff checked (0), patched and split (1; dex optimisation fails on
        // this host and the flow goes on).
        for (int status : new int[]{5, 0, 1}) {
            awaitReport(status);
        }
    }

    @Test
    public void forcedScreenRunsToRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A launcher activity is registered so the restart at the end has a MAIN/LAUNCHER target
        // to resolve to.
        ComponentName game = new ComponentName(app, "com.netease.hyxd.vivo.GameActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // With forced_installation 1, the SDK opens the update screen instead of patching
        // silently.
        startSdk(new JSONObject().put("forced_installation", 1));

        UniFixPatchActivity screen = openScreen();
        // The screen finishes itself after patching; by then it has started the restart intent.
        waitFor(screen::isFinishing);

        // The restart is the first ACTION_MAIN intent started from the screen, aimed at the
        // registered launcher activity.
        assertEquals(game, awaitStarted(shadowOf(screen), Intent.ACTION_MAIN).intent.getComponent());
        // The progress bar and its label both end at full.
        assertEquals(screen.progressBar.getMax(), screen.progressBar.getProgress());
        assertEquals("100%", screen.progressText.getText().toString());
        String md5 = FileUtils.getFileMd5(fx.newApk.getPath());
        File apk = new File(new File(UniFixUtils.getDir(screen), UniFixUtils.getHashHex(md5)), fx.newApk.getName());
        assertEquals(md5, FileUtils.getFileMd5(apk.getPath()));
        awaitReport(1);
    }

    @Test
    public void fullApkUpdateStartsInstaller() throws Exception {
        // The reply's code 410 leads to the uncontrollable-version dialog, whose positive button
        // starts the full-APK path.
        startSdk(new JSONObject().put("code", 410));
        click(awaitDialog("unifix_alert_dialog_info_uncontrollable_version_prefix"), DialogInterface.BUTTON_POSITIVE);

        UniFixPatchActivity screen = openScreen();
        ShadowActivity shadow = shadowOf(screen);
        // Installs are not yet allowed on the shadow package manager, so the screen first asks for
        // the unknown-sources setting, using ApkInstaller.REQUEST_CODE.
        ShadowActivity.IntentForResult ask = awaitStarted(shadow, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals(ApkInstaller.REQUEST_CODE, ask.requestCode);

        // The user allows installs and comes back: the system installer gets the checked APK.
        shadowOf(screen.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning RESULT_OK on the same intent, after installs were allowed, moves the screen on
        // to the install intent.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
        Intent install = awaitStarted(shadow, Intent.ACTION_VIEW).intent;
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's data URI is read through the content resolver and saved, so its md5 can
        // be compared with the new APK's.
        File received = new File(screen.getCacheDir(), "received.apk");
        TextFileUtil.writeToFile(received, screen.getContentResolver().openInputStream(install.getData()));
        assertEquals(FileUtils.getFileMd5(fx.newApk.getPath()), FileUtils.getFileMd5(received.getPath()));
        String otherInfo = ConfigParser.readFile(UniFixUtils.getDir(screen) + "/unifixOther.info");
        assertEquals(4, ConfigParser.getInt("overlay_install_status", otherInfo, -1));
        awaitReport(1);
    }

    @Test
    public void cpsChannelWrittenIntoApkIsReadBack() throws Exception {
        // This test never starts the SDK; it only builds request JSON from the installed APK.
        fx = UniFixFixture.start(null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("UNIFIX_CHANNEL_ID", "netease");

        // v1: the channel is the zip comment.
        ApkChannelExtractor.writeChannel(fx.installedApk, "cps_v1");
        // Building the request reads the channel from the installed APK, sets is_cps_apk to 1 and
        // stores cps_channel in props.
        JSONObject request = new JSONObject(PostRequestHelper.getInstance().getRequestJson(app, "", 3, 0));
        assertEquals(1, request.getInt("is_cps_apk"));
        assertEquals("cps_v1", ShareFunc.getPropStr("cps_channel"));

        // v2: the channel is a pair in the signing block; a second write replaces the first.
        Files.copy(new File(fx.dataDir, "old/base.apk").toPath(), fx.installedApk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The copy just above restored the unmodified APK, so the v1 comment is gone before the
        // signing block is added.
        addSigningBlock(fx.installedApk);
        // The first write is overwritten by the second, so only cps_v2 is read back.
        ApkChannelExtractor.writeChannel(fx.installedApk, "stale");
        ApkChannelExtractor.writeChannel(fx.installedApk, "cps_v2");
        PostRequestHelper.getInstance().getRequestJson(app, "", 3, 0);
        assertEquals("cps_v2", ShareFunc.getPropStr("cps_channel"));
        // No zip comment is left after the v2 writes.
        assertEquals(null, ApkChannelExtractor.readComment(fx.installedApk));
        try (ZipFile zip = new ZipFile(fx.installedApk)) {
            // classes.dex still reads back at its full 16 KiB, so the zip stays readable after the
            // block was inserted.
            assertEquals(16 * 1024, zip.getInputStream(zip.getEntry("classes.dex")).readAllBytes().length);
        }
    }

    @Test
    public void wrongDiffMd5GoesToRetry() throws Exception {
        // An md5 no download can match makes the downloader reject the diff.
        startSdk(new JSONObject().put("forced_installation", 1).put("diff_md5", "0123456789abcdef0123456789abcdef"));
        UniFixPatchActivity screen = openScreen();
        AlertDialog failed = awaitDialog("unifix_alert_dialog_info_download_fail_exit");

        awaitReport(4);
        awaitReport(7);
        // The rejected diff is removed from the SDK directory.
        assertFalse(new File(UniFixUtils.getDir(screen), ShareFunc.getPropStr("diff_name")).exists());
        // 3: the downloader's md5 check refused the file.
        assertEquals(ResourceUtil.getString(screen, "unifix_progress_bar_info_file_download_failed") + 3, screen.statusText.getText().toString());
        click(failed, DialogInterface.BUTTON_POSITIVE);
        // The retry downloads again: a second "download started" report.
        waitFor(() -> fx.server.requests().stream()
                .filter(r -> r.path.endsWith(REPORT) && r.body.optInt("unifix_status") == 5).count() == 2);
        // It fails the same way, so the dialog comes back.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
    }

    @Test
    public void corruptDiffFailsPatchAndMarksRetry() throws Exception {
        fx = UniFixFixture.start(null);
        byte[] garbage = "not a bsdiff patch".getBytes("UTF-8");
        File bad = new File(fx.dataDir, "bad.patch");
        Files.write(bad.toPath(), garbage);
        fx.writeSettings(new JSONObject().put("diff_name", "bad.patch").put("diff_size", garbage.length)
                .put("diff_md5", FileUtils.getFileMd5(bad.getPath()))
                .put("diff_address", "http://127.0.0.1:" + UniFixFixture.PORT + "/files/bad.patch"));
        startSdk(null);

        StubServer.Request failed = awaitReport(2);
        assertEquals(2, failed.body.getInt("patch_result_code"));
        // IS_RETRY_PATCH in unifixOther.info becomes 1 after the failed patch; the file is read
        // again on each poll.
        waitFor(() -> ConfigParser.getInt("IS_RETRY_PATCH",
                ConfigParser.readFile(UniFixUtils.getDir(host) + "/unifixOther.info"), 0) == 1);
        // The failed patch sent no patch event to calls.
        assertEquals(null, patchEvent());
    }

    private void startSdk(JSONObject settings) throws Exception {
        // Tests that start the fixture themselves keep it; the others start one with their
        // settings here.
        if (fx == null) {
            fx = UniFixFixture.start(settings);
        }
        host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new SdkUniFix(host);
        sdk.setExtendFuncCallback(calls::add);
        // The init result is ignored; the tests follow the flow through calls and server reports.
        sdk.init(code -> { });
    }

    /** The update screen the SDK asked for, started with the SDK's intent. */
    private UniFixPatchActivity openScreen() throws Exception {
        // A null action picks the first intent aimed at UniFixPatchActivity, and building the
        // activity with it runs the screen as the SDK asked.
        Intent intent = awaitStarted(shadowOf(host), null).intent;
        return Robolectric.buildActivity(UniFixPatchActivity.class, intent).setup().get();
    }

    /**
     * The next activity started with this action (null: the update screen), skipping others.
     */
    private static ShadowActivity.IntentForResult awaitStarted(ShadowActivity shadow, String action) throws InterruptedException {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            // Each poll drains started activities until one matches; those that do not match are
            // consumed and dropped, so later calls never see them.
            for (ShadowActivity.IntentForResult next; found[0] == null && (next = shadow.getNextStartedActivityForResult()) != null; ) {
                boolean screen = next.intent.getComponent() != null
                        && next.intent.getComponent().getClassName().equals(UniFixPatchActivity.class.getName());
                // With an action, an intent matches on its action; with null, it matches when its
                // component's class is UniFixPatchActivity.
                found[0] = (action == null ? screen : action.equals(next.intent.getAction())) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The report with this status, waited for while the main looper runs. */
    private StubServer.Request awaitReport(int status) throws InterruptedException {
        waitFor(() -> report(status) != null);
        // Looked up again once found, since waitFor returns nothing.
        return report(status);
    }

    private StubServer.Request report(int status) {
        for (StubServer.Request request : fx.server.requests()) {
            // A report without unifix_status counts as -1 and matches none of the statuses used
            // here.
            if (request.path.endsWith(REPORT) && request.body.optInt("unifix_status", -1) == status) {
                return request;
            }
        }
        return null;
    }

    private String patchEvent() {
        for (String call : calls) {
            if (call.contains("unifixPatchEvent")) {
                return call;
            }
        }
        return null;
    }

    /** The latest dialog once it shows the message of this string resource. */
    private AlertDialog awaitDialog(String messageName) throws InterruptedException {
        String message = ResourceUtil.getString(host, messageName);
        waitFor(() -> dialogWith(message) != null);
        return dialogWith(message);
    }

    private static AlertDialog dialogWith(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog counts, and the prefix match lets text added after the resource
        // string still match.
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().startsWith(message) ? dialog : null;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles the main looper so the click's handlers run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Stops at the deadline instead of failing inside the loop; the assert after it fails if
        // the condition never held.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Puts an APK Signing Block with one stand-in signature pair before the central directory and
     * moves the end record's central directory offset past it.
     */
    private static void addSigningBlock(File apk) throws Exception {
        byte[] zip = Files.readAllBytes(apk.toPath());
        // The end-of-central-directory record is taken as the last 22 bytes, which holds only when
        // the zip has no comment; its offset 16 holds the central directory offset.
        int end = zip.length - 22;
        int centralDir = le(zip, end + 16, 4);
        // A pair is an 8-byte length, a 4-byte id and an 8-byte value, so its length field is 12,
        // covering id plus value.
        byte[] pair = new byte[8 + 4 + 8];
        putLe(pair, 0, 12, 8);
        putLe(pair, 8, 0x7109871a, 4);
        // The size field counts everything after itself: the 20-byte pair, the repeated 8-byte
        // size and the 16-byte magic, so 20 + 24 = 44, and the whole block is 8 + 44 = 52 bytes.
        int size = pair.length + 24;
        byte[] block = new byte[8 + size];
        putLe(block, 0, size, 8);
        System.arraycopy(pair, 0, block, 8, pair.length);
        putLe(block, 8 + pair.length, size, 8);
        System.arraycopy("APK Sig Block 42".getBytes("US-ASCII"), 0, block, block.length - 16, 16);
        // The central directory moves forward by the block's 52 bytes, so the end record's offset
        // is raised by that much.
        putLe(zip, end + 16, centralDir + block.length, 4);
        try (RandomAccessFile raf = new RandomAccessFile(apk, "rw")) {
            // Rewrites in place: entries up to the old central directory, then the block, then the
            // central directory and end record; the file only grows, so nothing is left over.
            raf.write(zip, 0, centralDir);
            raf.write(block);
            raf.write(zip, centralDir, zip.length - centralDir);
        }
    }

    /**
     * Reads len bytes little-endian, taking the highest byte first: 0x10 0x00 0x00 0x00 gives 16;
     * len must be at most 4 to fit an int.
     */
    private static int le(byte[] buf, int pos, int len) {
        int value = 0;
        for (int i = len - 1; i >= 0; i--) {
            value = (value << 8) | (buf[pos + i] & 0xff);
        }
        return value;
    }

    /**
     * Writes the low len bytes of value, lowest first; for len 8 a non-negative value fills the
     * upper bytes with zeros.
     */
    private static void putLe(byte[] buf, int pos, long value, int len) {
        for (int i = 0; i < len; i++) {
            buf[pos + i] = (byte) (value >>> (8 * i));
        }
    }
}
