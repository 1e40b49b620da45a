/*
 * Drives SdkUniFix end to end through Robolectric against the stub update server that
 * UniFixFixture starts. Each test builds an activity and a channel whose extend-function callback
 * appends every reply to calls, so tests read JSON events and "init <code>" strings in the order
 * they arrived. Queries are counted from the server's request log, and their end is seen when the
 * IS_EXECUTE_QUERY_UPDATE prop is back at 0, with waitFor idling the main looper while it polls.
 * Teardown waits for any running query, exits the SDK and stops the fixture, so ShareFunc props
 * and the UniFixBase instance start fresh in the next test.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.UniFixHandlerThread;
import com.netease.ntunisdk.unifix.util.FileUtils;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.ConfigUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import testsupport.UniFixFixture;

/**
 * Channel init, version info, props, custom update, network change and exit
 * against the stub update server. The server answers with a config the device rejects (new APK
 * size 0) and no so update, so each query ends without a download.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /**
     * Path suffix of config queries; queries() counts only requests ending in it.
     */
    private static final String UNICONFIG = "/uniconfig";

    private UniFixFixture fx;
    private Activity activity;
    private SdkUniFix sdk;
    /**
     * A CopyOnWriteArrayList, so the test can read calls while another thread appends replies.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The settings JSON is what the stub server replies with;
        // refusedLaunchQueryIsRetriedOnNetworkCallback rewrites it with fx.writeSettings before
        // init.
        fx = UniFixFixture.start(new JSONObject().put("new_apk_size", 0).put("so", JSONObject.NULL));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = newSdk();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (sdk != null) {
            // A query still running would hand its result to the next test's handler.
            waitFor(() -> ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0) == 0);
            // exit stops the worker, drops the network callback, clears props and replaces the
            // UniFixBase instance, as exitStopsWorkerAndResets checks.
            sdk.exit();
        }
        fx.stop();
    }

    /** A game whose debug asset is there but empty. */
    public static class EmptyDebugAssetActivity extends Activity {
        private AssetManager assets;

        @Override
        public AssetManager getAssets() {
            try {
                // Built on the first call and cached, so every later call returns the same empty
                // asset manager.
                return assets != null ? assets : (assets = UniFixFixture.emptyDebugAssets());
            } catch (java.io.IOException e) {
                // getAssets cannot throw a checked exception, so the IOException is wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    private SdkUniFix newSdk() {
        SdkUniFix channel = new SdkUniFix(activity);
        // Every extend-function reply, a JSON string, goes into calls.
        channel.setExtendFuncCallback(calls::add);
        return channel;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline; each round idles the main looper so posted handler work runs, then
        // sleeps 20 ms to give the worker thread time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails the test as soon as the deadline passes while the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** init, then wait until the launch query's result has been handled. */
    private void initAndSettle() throws InterruptedException {
        sdk.init(code -> calls.add("init " + code));
        // The default 1 means a prop that was never set keeps the wait going, so it ends only
        // after the query flag existed and went back to 0; tearDown uses 0 so an absent flag
        // counts as idle.
        waitFor(() -> ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 1) == 0);
    }

    private long queries() {
        // Report posts go to other paths and are not counted.
        return fx.server.requests().stream().filter(r -> r.path.endsWith(UNICONFIG)).count();
    }

    private JSONObject lastReply() throws Exception {
        // Parses the newest entry of calls; an "init <code>" entry there would not parse.
        return new JSONObject(calls.get(calls.size() - 1));
    }

    private void extendFunc(String methodId, String key, Object value) throws Exception {
        // Builds the request extendFunc reads: the channel id and methodId, plus unifix_key and
        // unifix_val only when they are not null.
        JSONObject json = new JSONObject().put("channel", "channel_unifix").put("methodId", methodId);
        if (key != null) {
            json.put("unifix_key", key);
        }
        if (value != null) {
            json.put("unifix_val", value);
        }
        sdk.extendFunc(json.toString());
    }

    private ConnectivityManager.NetworkCallback networkCallback() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first callback the SDK registered with the shadow ConnectivityManager; with
        // none registered, next() throws.
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    /** Makes Wi-Fi the active network and tells the callback its capabilities changed. */
    private void switchToWifi(ConnectivityManager.NetworkCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network info is switched to connected Wi-Fi before the callback runs, so the
        // type read while handling the change is Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated(NetworkCapabilities.TRANSPORT_WIFI));
        callback.onCapabilitiesChanged(cm.getActiveNetwork(), validated(NetworkCapabilities.TRANSPORT_WIFI));
    }

    private static NetworkCapabilities validated(int transport) {
        // Capabilities with one transport plus VALIDATED, the shape of network change these tests
        // feed to the callback.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return caps;
    }

    @Test
    public void initReportsVersionChangeLaunchAndQueries() throws Exception {
        // No waiting follows init: the asserts show the version-change event and the init callback
        // are both in calls, in that order, by the time init returns.
        sdk.init(code -> calls.add("init " + code));

        JSONObject change = new JSONObject(calls.get(0));
        assertEquals("unifixVersionChangeEvent", change.getString("methodId"));
        assertEquals(0, change.getInt("changeCode"));
        assertEquals(UniFixFixture.OLD_VERSION_CODE, change.getInt("presentVerCode"));
        assertEquals("init 0", calls.get(1));
        assertTrue(UniFixBase.mUniFixHandlerThread.isAlive());

        // The device id stored in props must match both the launch report's body and the id file
        // written under the external files directory.
        String deviceId = ShareFunc.getPropStr("unifix_device_id");
        StubServer.Request launch = fx.server.await("/report", 3, 5000);
        assertNotNull(launch);
        assertEquals(deviceId, launch.body.getString("unifix_device_id"));
        assertNotNull(fx.server.await(UNICONFIG, -1, 5000));
        File idFile = new File(activity.getExternalFilesDir(""), "UniFixDeviceId.txt");
        // The id file holds exactly "unifix_device_id:" followed by the id, in UTF-8.
        assertEquals("unifix_device_id:" + deviceId, new String(Files.readAllBytes(idFile.toPath()), "UTF-8"));
    }

    // An empty debug asset keeps the default server, and init returns.
    @Test
    public void emptyDebugAssetKeepsDefaultServer() throws Exception {
        activity = Robolectric.buildActivity(EmptyDebugAssetActivity.class).setup().get();
        sdk = newSdk();

        sdk.init(code -> calls.add("init " + code));

        assertEquals("init 0", calls.get(1));
        assertTrue(ShareFunc.getPropStr("post_url_path").startsWith("https://update-server.example/api/v1/project/"));
    }

    // The record init leaves is what the next start compares against.
    @Test
    public void nextInitAfterUpgradeReportsVersionChange() throws Exception {
        initAndSettle();
        // After exit the installed version code is raised, so the next init compares
        // NEW_VERSION_CODE against the OLD_VERSION_CODE recorded by the first init.
        sdk.exit();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode =
                UniFixFixture.NEW_VERSION_CODE;
        // Clearing calls makes the version-change event of the second init the first entry again.
        calls.clear();

        sdk = newSdk();
        sdk.init(code -> calls.add("init " + code));

        JSONObject change = new JSONObject(calls.get(0));
        assertEquals(1, change.getInt("changeCode"));
        assertEquals(UniFixFixture.OLD_VERSION_CODE, change.getInt("lastTimeVerCode"));
        assertEquals(UniFixFixture.NEW_VERSION_CODE, change.getInt("presentVerCode"));
    }

    // A patch the loader marked as loaded (is_unifix in the saved config) is what gets reported.
    @Test
    public void versionInfoReportsLoadedPatch() throws Exception {
        String dir = UniFixUtils.getDir(activity);
        // The patch config and is_unifix are written before init, so version info reports the
        // patch's code and name while the base fields keep the installed app's.
        FileUtils.writeFile(dir, "unifixApkConfig.info", new JSONObject()
                .put("new_apk_version_code", UniFixFixture.NEW_VERSION_CODE)
                .put("new_apk_version_name", UniFixFixture.NEW_VERSION_NAME).toString());
        ConfigUtil.updateConfig(dir, "is_unifix", 1);
        initAndSettle();

        extendFunc("unifixVersionInfo", null, null);

        JSONObject info = new JSONObject(lastReply().getString("unifix_version_info"));
        assertEquals("1.1.4", info.getString("unifix_level"));
        assertEquals(UniFixFixture.OLD_VERSION_CODE, info.getInt("base_version_code"));
        assertEquals(UniFixFixture.OLD_VERSION_NAME, info.getString("base_version_name"));
        assertEquals(1, info.getInt("is_unifix"));
        assertEquals(UniFixFixture.NEW_VERSION_CODE, info.getInt("version_code"));
        assertEquals(UniFixFixture.NEW_VERSION_NAME, info.getString("version_name"));
        assertEquals(ShareFunc.getPropStr("unifix_device_id"), info.getString("unifix_device_id"));
        assertFalse(info.getString("system_level").isEmpty());
    }

    @Test
    public void setPropIsEchoedAndZeroDefaultUpdateHandsOver() throws Exception {
        initAndSettle();

        // Props set through extendFunc are echoed back: the getProp reply carries the stored value
        // in unifix_val.
        extendFunc("unifixSetProp", "server_name", "hyxd_s2");
        extendFunc("unifixGetProp", "server_name", null);
        assertEquals("hyxd_s2", lastReply().getString("unifix_val"));

        extendFunc("unifixSetProp", "is_unifix_default_update", 0);
        // A unifix_val of 1 is sent with the get, yet the stored 0 comes back.
        extendFunc("unifixGetProp", "is_unifix_default_update", 1);
        assertEquals(0, lastReply().getInt("unifix_val"));
        // Storing integer 0 for the default-update prop also turns on IS_UNIFIX_CUSTOM_UPDATE on
        // the channel.
        assertEquals(1, sdk.getPropInt("IS_UNIFIX_CUSTOM_UPDATE", 0));
    }

    // Only a JSON integer 0 hands updates over; the custom update queries only after that.
    @Test
    public void customUpdateQueriesOnlyAfterTakeover() throws Exception {
        initAndSettle();
        // Only the launch query has run so far.
        assertEquals(1, queries());

        // With the string "0" the custom update starts no query; the flag reads 0 right after the
        // call.
        extendFunc("unifixSetProp", "is_unifix_default_update", "0");
        extendFunc("unifixCustomUpdate", null, null);
        assertEquals(0, ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0));

        extendFunc("unifixSetProp", "is_unifix_default_update", 0);
        extendFunc("unifixCustomUpdate", null, null);
        // After the integer 0 the flag is already 1 when extendFunc returns, before the query has
        // run on the worker.
        assertEquals(1, ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0));
        // Waits for the second config query and for the flag to fall back to 0, so tearDown finds
        // no query in flight.
        waitFor(() -> queries() == 2 && ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 1) == 0);
    }

    @Test
    public void networkTypeChangeRequeries() throws Exception {
        initAndSettle();
        // False after an accepted launch query, unlike
        // refusedLaunchQueryIsRetriedOnNetworkCallback, where it stays true.
        assertFalse(UniFixBase.getInstance().isAppLaunchStatus);
        ConnectivityManager.NetworkCallback callback = networkCallback();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A validated cellular report right after init starts no query, so the flag stays 0.
        callback.onCapabilitiesChanged(cm.getActiveNetwork(), validated(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals(0, ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0));

        switchToWifi(callback);
        // net_type reads 0 after the switch; the default 1 makes a missing prop fail the assert.
        assertEquals(0, ShareFunc.getPropInt("net_type", 1));
        waitFor(() -> queries() == 2 && ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 1) == 0);
    }

    // A launch query the server refused (no update URL yet) is retried on the next
    // validated network, even without a type change.
    @Test
    public void refusedLaunchQueryIsRetriedOnNetworkCallback() throws Exception {
        fx.writeSettings(new JSONObject().put("code", 404).put("so", JSONObject.NULL));
        initAndSettle();
        assertTrue(UniFixBase.getInstance().isAppLaunchStatus);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The same cellular report that starts nothing in networkTypeChangeRequeries starts a
        // query here, because the launch query is still pending.
        networkCallback().onCapabilitiesChanged(cm.getActiveNetwork(), validated(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals(1, ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0));
        waitFor(() -> queries() == 2 && ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 1) == 0);
    }

    @Test
    public void exitStopsWorkerAndResets() throws Exception {
        initAndSettle();
        // Kept before exit, because exit clears the static thread field and getInstance then
        // returns a new object.
        UniFixHandlerThread worker = UniFixBase.mUniFixHandlerThread;
        UniFixBase base = UniFixBase.getInstance();

        sdk.exit();

        // Waits up to 5 s for the worker thread to end.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertNull(UniFixBase.mUniFixHandlerThread);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // exit unregistered the network callback from the ConnectivityManager.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertNull(ShareFunc.getPropStr("unifix_device_id"));
        // getInstance builds a new UniFixBase after exit rather than returning the old one.
        assertNotSame(base, UniFixBase.getInstance());
    }
}
