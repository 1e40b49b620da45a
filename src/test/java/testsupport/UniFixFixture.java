package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer;

/**
 * The update flow's test fixture: an "old" APK installed as the app's package, a "new" APK, the
 * stub server's data folder built from them, and the stub server on 127.0.0.1:18923 (the address
 * in src/test/assets/unifix_debug_info).
 *
 * <pre>
 *   fx = UniFixFixture.start(new JSONObject().put("forced_installation", 1));  // in @Before
 *   StubServer.Request launch = fx.server.await("/report", 3, 5000);
 *   fx.writeSettings(new JSONObject().put("code", 410));                       // next answer
 *   fx.stop();                                                                 // in @After
 * </pre>
 *
 * Old APK (installedApk, the package's sourceDir): versionCode 100 / "1.0.0" as in the manifest,
 * AndroidManifest.xml, classes.dex, lib/arm64-v8a/libunifix.so and libstable.so. New APK
 * (newApk, named hyxd-1.0.1.apk): 101 / "1.0.1", another classes.dex and libunifix.so, the same
 * libstable.so. The data folder's so/arm64-v8a/ holds the so version's libraries: a third
 * libunifix.so (so SO_VERSION_CODE 102 / "1.0.2") and the same libstable.so. The package is
 * signed with CERT and the server's sign_md5 / sign_sha1 are its digests. Settings given to
 * start/writeSettings are merged over the defaults: the four version keys and
 * "so": {"target_so_version_code": 102, "target_so_version_name": "1.0.2"}. The file system
 * reports 1 GB free (ShadowStatFs). If another test run on this machine holds the port, start
 * waits for it (up to two minutes).
 *
 * The SDK keeps static state (UniFixBase, ShareFunc): a test that inits it calls exit() before
 * the next test. Downloads report on the main looper: idle it while waiting for the flow.
 */
public final class UniFixFixture {
    public static final int PORT = 18923;
    public static final String ABI = "arm64-v8a";
    public static final int OLD_VERSION_CODE = 100;
    public static final String OLD_VERSION_NAME = "1.0.0";
    public static final int NEW_VERSION_CODE = 101;
    public static final String NEW_VERSION_NAME = "1.0.1";
    public static final int SO_VERSION_CODE = 102;
    public static final String SO_VERSION_NAME = "1.0.2";
    /** A self-signed X.509 certificate (DER), the package's signature. */
    public static final byte[] CERT = Base64.getDecoder().decode("MIIBhDCCASmgAwIBAgIUFpFXs4o8fsKEycpHskPFqXqAvRkwCgYIKoZIzj0EAwIwFjEUMBIGA1UEAwwLdW5p"
            + "Zml4LXRlc3QwIBcNMjYxMjE2MTY0NTAwWhgPMjEyNjExMjIxNjQ1MDBaMBYxFDASBgNVBAMMC3VuaWZpeC10ZXN0MFkwEwYHKoZIzj0C"
            + "AQYIKoZIzj0DAQcDQgAEUYqxISX0X56+jkddz3RtoRwd5q23naqdhX9B2Iy5/DC8NUCrVN7qUXTGyALG1EEhPrpSTxsIGWyukN2wHgU4"
            + "LKNTMFEwHQYDVR0OBBYEFDv8M8wmguoAydHJH2FQRUoSw69dMB8GA1UdIwQYMBaAFDv8M8wmguoAydHJH2FQRUoSw69dMA8GA1UdEwEB"
            + "/wQFMAMBAf8wCgYIKoZIzj0EAwIDSQAwRgIhAPk0GjKkTDA5MEUN8tvBrBebV5c1ClohLT8hJzfloydHAiEAsxq9ib+0Es5Yr8VuzZM2"
            + "mC3MxXXHWkeKO4J3Z+ct2cY=");

    private final File root;
    public final File dataDir;
    public final File installedApk;
    public final File newApk;
    public final StubServer server;

    private UniFixFixture(JSONObject settings) throws IOException, JSONException {
        root = Files.createTempDirectory("unifix-fixture").toFile();
        dataDir = new File(root, "data");
        installedApk = new File(root, "app/base.apk");
        newApk = new File(dataDir, "new/hyxd-" + NEW_VERSION_NAME + ".apk");
        Map<String, byte[]> oldEntries = apkEntries(1);
        Map<String, byte[]> newEntries = apkEntries(2);
        writeApk(installedApk, oldEntries);
        writeApk(new File(dataDir, "old/base.apk"), oldEntries);
        writeApk(newApk, newEntries);
        for (Map.Entry<String, byte[]> entry : apkEntries(3).entrySet()) {
            if (entry.getKey().startsWith("lib/")) {
                write(new File(dataDir, "so/" + entry.getKey().substring("lib/".length())), entry.getValue());
            }
        }
        write(new File(dataDir, "cert.der"), CERT);
        writeSettings(settings);
        install();
        server = startServer(dataDir);
    }

    /** Waits up to two minutes for the port, which another test run on this machine may hold. */
    private static StubServer startServer(File dataDir) throws IOException {
        for (long end = System.currentTimeMillis() + 120_000; ; ) {
            try {
                return StubServer.start(PORT, dataDir);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    /** Builds the APKs, installs the old one, writes the data folder and starts the server. */
    public static UniFixFixture start(JSONObject settings) throws IOException, JSONException {
        return new UniFixFixture(settings);
    }

    /** Rewrites settings.json: the given keys over the defaults. */
    public void writeSettings(JSONObject settings) throws IOException, JSONException {
        JSONObject all = new JSONObject()
                .put("old_apk_version_code", OLD_VERSION_CODE).put("old_apk_version_name", OLD_VERSION_NAME)
                .put("new_apk_version_code", NEW_VERSION_CODE).put("new_apk_version_name", NEW_VERSION_NAME)
                .put("so", new JSONObject().put("target_so_version_code", SO_VERSION_CODE).put("target_so_version_name", SO_VERSION_NAME));
        if (settings != null) {
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                all.put(key, settings.get(key));
            }
        }
        write(new File(dataDir, "settings.json"), all.toString().getBytes("UTF-8"));
    }

    /** Stops the server and removes the fixture's files. */
    public void stop() {
        server.stop();
        delete(root);
    }

    /** Assets holding an unifix_debug_info that is there but empty. */
    public static AssetManager emptyDebugAssets() throws IOException {
        File apk = File.createTempFile("empty-debug-info", ".apk");
        apk.deleteOnExit();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("assets/unifix_debug_info", new byte[0]);
        writeApk(apk, entries);
        return new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
    }

    /** Writes a plain zip with the given entries in their order. */
    public static void writeApk(File file, Map<String, byte[]> entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
    }

    /** Version 1, 2 or 3 of the APK: dex and libunifix.so differ, libstable.so is shared. */
    private static Map<String, byte[]> apkEntries(int version) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("AndroidManifest.xml", ("<manifest package=\"com.netease.hyxd.vivo\" version=\"" + version + "\"/>").getBytes());
        byte[] dex = bytes(1, 16 * 1024);
        System.arraycopy("dex\n035\0".getBytes(), 0, dex, 0, 8);
        // The new dex changes a stretch in the middle, as a code change would.
        for (int i = 4096; i < 4096 + 512; i++) {
            dex[i] = (byte) (dex[i] * version);
        }
        entries.put("classes.dex", dex);
        entries.put("lib/" + ABI + "/libunifix.so", bytes(100 + version, 8 * 1024));
        entries.put("lib/" + ABI + "/libstable.so", bytes(7, 4 * 1024));
        return entries;
    }

    private static byte[] bytes(long seed, int size) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private void install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = installedApk.getPath();
        app.getApplicationInfo().sourceDir = app.getApplicationInfo().publicSourceDir = installedApk.getPath();
        Signature[] signatures = {new Signature(CERT)};
        info.signatures = signatures;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signatures);
        ShadowStatFs.registerStats("/", 262144, 262144, 262144);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
