/*
 * Gathers helpers used across the SDK: paths under the app's private files dir, MD5 hex strings,
 * app and device facts read from PackageManager, Build and system services, and the patch-event
 * record. Many readers log and return a fallback such as 0 or "" instead of throwing.
 * callbackPatchEvent and callbackRecordStr build the same JSON shape through eventInfo; the first
 * hands it to the registered listener, the second returns it so it can be stored.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.listener.UFPatchEventListener;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Directories, app and device facts, and the patch-event callback.
 */
public final class UniFixUtils {

    private UniFixUtils() {
    }

    /**
     * The unifix dir: files/unifix in the app's private storage.
     */
    public static String getDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "unifix";
    }

    /**
     * Where the new APK and its split libs live: getDir/getHashHex(new_apk_md5).
     */
    public static String getNewApkDir(Context context) {
        // The prop is hashed again rather than used as the folder name, so the name is always 32
        // hex characters whatever the prop holds; a missing prop falls back to "" and still yields
        // a path.
        return getDir(context) + File.separator + getHashHex(ShareFunc.getPropStr("new_apk_md5", ""));
    }

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String getHashHex(String text) {
        try {
            // String.valueOf turns a null text into the word "null", so null is hashed as that
            // word instead of throwing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            return toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            LogUtil2.error("UniFixUtils", "getHashHex : " + e.getMessage());
            // MD5 is a digest every Java platform must provide, so this branch is not expected; ""
            // would make getNewApkDir return the unifix dir plus a trailing separator.
            return "";
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255, so -1 prints as ff rather than
            // a sign-extended value; %02x pads to two digits (10 becomes 0a) and Locale.US keeps
            // the digits ASCII.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * True when any argument is null or empty; with no arguments the loop never runs and the
     * result is false.
     */
    public static boolean isNullOrNil(String... values) {
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each candidate's equals is called, so candidates must hold no null entries; a null value
     * simply matches nothing.
     */
    public static boolean isEqualsAnyone(String value, String[] candidates) {
        for (String candidate : candidates) {
            if (candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * "debug" for a debuggable build, "" otherwise, so debug and release installs of one package
     * get different unifix device ids.
     */
    public static String getDebugSuffix(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debug" : "";
    }

    /**
     * Returns 0 when the package cannot be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil2.error("UniFixUtils", "getAppVersionCode : " + e.getMessage());
            return 0;
        }
    }

    /**
     * Returns "" when the package cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is optional in the manifest, so null is mapped to "" just like a failed
            // lookup.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil2.error("UniFixUtils", "getAppVersionName : " + e.getMessage());
            return "";
        }
    }

    /**
     * The application's meta-data value as text, "" when absent.
     */
    public static String getAppMetaDataValue(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares none, and get returns the typed value,
            // so a number or boolean comes back through String.valueOf, e.g. an integer 5 becomes
            // "5".
            if (metaData != null && metaData.get(name) != null) {
                return String.valueOf(metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil2.error("UniFixUtils", "getAppMetaDataValue : " + e.getMessage());
        }
        return "";
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The device's first non-loopback IPv4 address, "" when there is none.
     */
    public static String getNetIp() {
        try {
            // getNetworkInterfaces may return null; Collections.list then throws and the broad
            // catch turns that into "". Interfaces are walked in system order, so with several
            // networks up the first listed IPv4 address wins, and IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil2.error("UniFixUtils", "getNetIp : " + e.getMessage());
        }
        return "";
    }

    /**
     * Path of the installed APK of packageName, "" when it is not installed.
     */
    public static String getSourceApkPath(Context context, String packageName) {
        try {
            // sourceDir names only the base APK; split APKs of the package are not included.
            return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil2.error("UniFixUtils", "getSourceApkPath : " + e.getMessage());
            return "";
        }
    }

    public static String getSourceApkPath(Context context) {
        return getSourceApkPath(context, context.getPackageName());
    }

    /**
     * Free bytes on the data partition.
     */
    public static long getAvailableInternalMemorySize() {
        // getAvailableBytes counts only the space usable by the app, which can be less than the
        // raw free space.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static boolean isWifiState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // getActiveNetwork gives only the default network, so Wi-Fi that is connected but not
        // default reports false; no active network or no capabilities also gives false.
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * True when the device's preferred ABI is an x86 one.
     */
    public static boolean isX86Equipment() {
        // SUPPORTED_ABIS is ordered by preference, so only the first entry decides; both x86 and
        // x86_64 match the substring, and an empty array gives false.
        return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].contains("x86");
    }

    /**
     * True when the APK holds no lib/x86* native libraries.
     */
    public static boolean isNoExistX86So(String apkPath) {
        // An APK that cannot be opened also reports true, since the catch falls through to the
        // final return; the prefix matches both lib/x86/ and lib/x86_64/ entries.
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/x86") && name.endsWith(".so")) {
                    return false;
                }
            }
        } catch (IOException e) {
            LogUtil2.error("UniFixUtils", "isNoExistX86So : " + e.getMessage());
        }
        return true;
    }

    /**
     * Last part of the app's native library dir, e.g. "arm64" for .../lib/arm64.
     */
    public static String getUseAbiFromNativeLibraryDir(Activity activity) {
        String dir = activity.getApplicationInfo().nativeLibraryDir;
        return dir == null ? "" : new File(dir).getName();
    }

    private static String eventInfo(int type, int versionCode, String versionName, boolean success) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("versionCode", versionCode);
            // org.json's put with a null value removes the key, so "" keeps versionName present in
            // every record.
            json.put("versionName", versionName == null ? "" : versionName);
            // put only throws for a null key or a non-finite double, neither possible here, so the
            // catch at worst leaves a partly filled object.
            json.put("success", success);
        } catch (JSONException e) {
            LogUtil2.error("UniFixUtils", "eventInfo JSONException : " + e.getMessage());
        }
        return json.toString();
    }

    /**
     * Hands the patch event (type 1: already the base version, 2: patch ready) to
     * UniFixBase.eventListener as a JSON object string.
     */
    public static void callbackPatchEvent(int type, int versionCode, String versionName, boolean success) {
        String info = eventInfo(type, versionCode, versionName, success);
        LogUtil2.debug("UniFixUtils", "callbackPatchEvent : " + info);
        // The listener is read at call time, so events sent before it is set are only logged; the
        // callback runs on the caller's thread.
        UFPatchEventListener listener = UniFixBase.getInstance().eventListener;
        if (listener == null) {
            return;
        }
        // The same JSON goes to both callbacks; success only chooses which one, and it is also
        // inside the JSON.
        if (success) {
            listener.patchSuccess(info);
        } else {
            listener.patchFail(info);
        }
    }

    /**
     * The event record kept in unifixApplication.info. It carries the version code this run
     * presents (the version_code prop, else worked out from the saved config as compareVersion
     * does), which the next start compares against.
     */
    public static String callbackRecordStr(int type, boolean success) {
        // -1 marks the prop as absent, so a stored value of -1 also takes the fallback path.
        int versionCode = ShareFunc.getPropInt("version_code", -1);
        if (versionCode == -1) {
            Context app = currentApplication();
            // Without an application context the version code falls back to 0 instead of reading
            // the saved config.
            versionCode = app == null ? 0 : PostRequestHelper.getInstance().getPresentVersionCode(ConfigParser.readConfigInfo(app), app);
        }
        return eventInfo(type, versionCode, ShareFunc.getPropStr("version_name", ""), success);
    }

    private static Context currentApplication() {
        try {
            // Reflects into ActivityThread.currentApplication so the Application is reached
            // without a Context argument; any reflection failure is logged and gives null.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            LogUtil2.error("UniFixUtils", "currentApplication : " + e.getMessage());
            return null;
        }
    }

    /**
     * Starts the app's launch activity in a fresh task and finishes the calling activity.
     */
    public static void restartApplication(Context context) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity, which
        // ends the restart early.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            LogUtil2.warn("UniFixUtils", "restartApplication: no launch intent");
            return;
        }
        // CLEAR_TASK needs NEW_TASK and removes the task's old activities before the launch
        // activity starts; NEW_TASK also lets a non-Activity context start it. The process itself
        // is not killed here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
