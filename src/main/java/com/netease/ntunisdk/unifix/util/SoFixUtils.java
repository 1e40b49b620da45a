/*
 * Static helpers and shared process state for the native-library (so) fix flow. They ask the so
 * server whether a newer so version applies, store the answer's settings as ShareFunc properties,
 * pick the device ABI, report fix results, and switch the ready ctrl config after a successful
 * fix. checkSoFix is the usual entry point: state 0 only sends a report, while any other state
 * lets handleVersionConflict query the server through queryUpdateSo and filter the answer. The
 * public static fields are shared with other classes such as SoDownloadUtil. getCurrentAbi caches
 * its answer in the current_abi property, so later calls skip the APK scan.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.ResponseBody;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.view.NotificationHelper;
import com.netease.ntunisdk.unifix_hotfix_library.util.HotfixStateUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoFixUtils extends HotfixStateUtil{
    /**
     * Written only through setSoFixDone in this class; volatile, so other threads see a change at
     * once.
     */
    public static volatile int state;
    /**
     * Starts true, so a so fix may begin until setUpdateSoFix(false) is called.
     */
    public static volatile boolean running = true;
    /**
     * Not volatile; visibility across threads comes from the synchronized setter and getter, which
     * share the class monitor.
     */
    private static boolean fixEnabled = true;
    /**
     * Held weakly, so a downloader that nothing else references can be collected; SoDownloadUtil
     * then builds a fresh one.
     */
    public static  WeakReference<UniFixDownloader> downloaderRef = new WeakReference<>(null);
    /**
     * A plain HashSet with no locking. SoDownloadUtil checks whether it is empty before clearing
     * the temp directory, and adds the "link_start" marker.
     */
    public static Set<String> activeTasks = new HashSet<>();
    /**
     * Names of the libs whose download failed in the current batch (kept by UniFixDownloader).
     */
    public static Set<String> pendingFiles = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The answer to the optional so update dialog in this process: 1 declined, 2 accepted.
     */
    public static int soUpdateChoice;
    /**
     * So patch flag, reset when the network type changes.
     */
    public static int soPatchFlag;
    /**
     * A loaded so fix is reported once per process.
     */
    public static volatile boolean soFixSuccessFlag = true;

    /**
     * Packs code and step into one int: code 12 at step 3 gives 12003. step must stay below 1000
     * or it runs into the code part, and a code above 2147483 overflows int.
     */
    public static int buildFailureCode(int code, int step) {
        int failureCode = code * 1000 + step;
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "failure code: " + String.valueOf(failureCode));
        return failureCode;
    }

    /**
     * Every listed code except 998 already lies in 1..997. The net effect is that 1 to 998 pass
     * through unchanged and anything else becomes 999: 0 gives 999, 13 gives 13, 1000 gives 999.
     */
    public static int normalizeCode(int code) {
        List<Integer> supportCodeList = Arrays.asList(1, 2, 3, 4, 5, 9, 11, 12, 13, 14, 15, 16, 998);
        if (supportCodeList.contains(code)) {
            return code;
        } else if (code < 998 && code > 0){
            return code;
        } else {
            return 999;
        }
    }

    /**
     * 处理版本号冲突的so更新任务：查询so更新信息并存储更新配置
     */
    public static int handleVersionConflict(Context context, String soInfoUrl, int oldSoVersionCode, int baseVersionCode, int newSoVersionCode) {
        // Returns -1 when there is no usable update: no response, code not 200, no data, a
        // crashed, tolerated or declined target, a rollback, the same version, UniFix not allowed,
        // or a zero size. Otherwise it stores the update settings and returns forced_installation.
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "handleVersionConflict");
        // Written before the query, so it stays set even when the method then returns -1.
        ShareFunc.setPropInt("for_so_fix_version", newSoVersionCode);
        String updateSoInfo = queryUpdateSo(context, soInfoUrl, oldSoVersionCode, baseVersionCode, newSoVersionCode);
        if (TextUtils.isEmpty(updateSoInfo)) {
            LogUtil2.warn(SoFixUtils.class.getSimpleName(), "updateSo == null");
            return -1;
        }
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "update so response: " + updateSoInfo);

        try {
            final JSONObject updateSoJson = new JSONObject(updateSoInfo);
            // getInt throws when code is missing; the catch below then also returns -1.
            if (updateSoJson.getInt("code") != 200) {
                LogUtil2.warn(SoFixUtils.class.getSimpleName(), "code != 200, 获取so更新配置失败！");
                return -1;
            }

            if (!updateSoJson.has("data")) {
                return -1;
            }
            JSONObject data = updateSoJson.getJSONObject("data");
            LogUtil2.debug(SoFixUtils.class.getSimpleName(), "data: " + data.toString());
            int targetSoVersionCode = data.getInt("target_so_version_code");
            // A target of 0 falls back to the caller's newSoVersionCode, e.g. target 0 with
            // newSoVersionCode 57 gives 57.
            targetSoVersionCode = targetSoVersionCode == 0 ? newSoVersionCode : targetSoVersionCode;

            //是否是已记录崩溃的版本
            Object crashVersionCode = getSoFixValue(context, "crash_so_fix_version_code");
            if (crashVersionCode != null && (int) crashVersionCode == targetSoVersionCode) {
                return -1;
            }

            Object toleranceVersionCode = getSoFixValue(context, "so_fix_tolerance_version_code");
            // A target equal to the recorded fault-tolerance version is skipped, like a crashed
            // one.
            if (toleranceVersionCode != null && (int) toleranceVersionCode == targetSoVersionCode) {
                return -1;
            }

            // Read before the declined check because only optional updates (0) honour a version
            // the user declined; a forced update ignores it.
            int forceFlag = data.getInt("forced_installation");
            if (forceFlag == 0) {//forcedInstallation为0表示不是强制更新
                Object declinedVersionCode = getSoFixValue(context, "forget_current_so_fix_version_code");
                if (declinedVersionCode != null && (int) declinedVersionCode == targetSoVersionCode) { // 是否是拒绝过的版本
                    return -1;
                }
            }

            // A target older than the installed so sets so_fix_version_need_go_back to 1 in the
            // current ctrl's config and returns -1.
            if (targetSoVersionCode < oldSoVersionCode) {
                //标记so是否是需要回退的版本
                updateUniFixReadySoConfigInfo(context, "so_fix_version_need_go_back", 1);
                return -1;
            }

            if (targetSoVersionCode == oldSoVersionCode) {
                return -1;
            }

            int allowFlag = data.getInt("allow_unifix");
            if (allowFlag == 0) {//allowUnifix为0表示不允许UniFix更新
                return -1;
            }

            JSONArray soList = data.getJSONArray("so_list");
            int sizeOfAllSo = 0;
            // The server's download_size wins. When it is absent or 0, half the summed so_list
            // sizes is used instead, e.g. sizes 4000 and 6000 give 5000. A result of 0 (empty list
            // or a parse failure) gives -1.
            if (data.has("download_size")) {
                sizeOfAllSo = data.getInt("download_size");
            }
            if (sizeOfAllSo == 0) {
                sizeOfAllSo = getHalfSizeOfAllSo(soList);
            }
            if (sizeOfAllSo == 0) {
                return -1;
            }
            // Stored as half_size_of_all_so even when the value came from download_size rather
            // than from halving.
            ShareFunc.setPropInt("half_size_of_all_so", sizeOfAllSo);

            // From here on, each getInt, getBoolean or getString throws on a missing key. A
            // partial response can therefore leave the properties written before it in place while
            // the catch returns -1.
            boolean hasInstalledApk = data.getBoolean("apk_exist");
            ShareFunc.setPropStr("apk_exist", String.valueOf(hasInstalledApk));
            boolean compatible = data.getBoolean("compatible");
            ShareFunc.setPropStr("compatible", String.valueOf(compatible));
            // The whole response text is stored as well, not only the fields copied one by one.
            ShareFunc.setPropStr("so_fix_config", updateSoInfo);
            ShareFunc.setPropInt("new_so_version_code", targetSoVersionCode);
            ShareFunc.setPropStr("new_so_version_name", data.getString("target_so_version_name"));
            ShareFunc.setPropInt("so_forced_wifi", data.getInt("forced_wifi"));
            ShareFunc.setPropInt("so_unforced_wifi", data.getInt("unforced_wifi"));
            ShareFunc.setPropInt("so_prompt_network", data.getInt("prompt_network"));
            ShareFunc.setPropInt("so_prompt_after", data.getInt("prompt_after"));
            ShareFunc.setPropInt("so_network_limitation", data.getInt("network_limitation"));
            ShareFunc.setPropInt("so_fault_tolerance", data.getInt("fault_tolerance"));

            int notificationPromptFlag = data.getInt("notification_prompt");//是否有通知栏提示，1表示有
            // Title and content are written only when notification_prompt is 1. With 0,
            // so_notification_prompt and any values saved from an earlier answer stay as they
            // were.
            if (notificationPromptFlag == 1) {//notificationPrompt为1表示有通知栏提示
                ShareFunc.setPropInt("so_notification_prompt", data.getInt("notification_prompt"));
                ShareFunc.setPropStr("so_prompt_title", data.getString("prompt_title"));
                ShareFunc.setPropStr("so_prompt_content", data.getString("prompt_content"));
            }
            ShareFunc.setPropInt("target_so_version_code", targetSoVersionCode);

            return forceFlag;//return forcedInstallation为0表示不是强制更新，为1表示强制更新
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil2.error(SoFixUtils.class.getSimpleName(), "handleVersionConflict JSONException: " + e.getMessage());
            return -1;
        }
    }

    // 返回so列表中所有so体积之和的一半，解析失败时按0计算
    private static int getHalfSizeOfAllSo(final JSONArray soArray) {
        // A JSONException midway leaves sizeOfSos at 0, so a partial sum is dropped rather than
        // used.
        int sizeOfSos = 0;
        try {
            int totalSize = 0;
            for (int i = 0; i < soArray.length(); i++) {
                JSONObject soJsonInfo = soArray.getJSONObject(i);
                int size = soJsonInfo.getInt("size");
                totalSize += size;
            }
            sizeOfSos = totalSize;
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil2.error(SoFixUtils.class.getSimpleName(), "getHalfSizeOfAllSo JSONException："  + e.getMessage());
        }
        // Integer division rounds down: a total of 9 gives 4.
        int halfSizeOfSos = sizeOfSos / 2;
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "getHalfSizeOfAllSo size："  + String.valueOf(halfSizeOfSos));
        return halfSizeOfSos;
    }

    /**
     * Uses the cached current_ctrl property first. Only when it is empty is the ctrl config read,
     * and the value found is cached. No config at all yields "no_so_fixed", which is also cached.
     * A config without current_ctrl returns null and caches nothing, so the next call looks again.
     */
    public static String getCurrentCtrl(Context context) {
        String currentCtrl = ShareFunc.getPropStr("current_ctrl", "");
        if (TextUtils.isEmpty(currentCtrl)) {
            JSONObject ctrlConfig = getCtrlConfig(context);
            currentCtrl = ctrlConfig == null ? "no_so_fixed" : JsonUtil.getString(ctrlConfig, "current_ctrl");
            if (currentCtrl == null) {
                return null;
            }
            ShareFunc.setPropStr("current_ctrl", currentCtrl);
        }
        return currentCtrl;
    }

    /**
     * Setter and getter lock the same class monitor, so a value set here is seen by the next
     * isFixEnabled call on any thread.
     */
    public static synchronized void setFixEnabled(boolean enabled) {
        fixEnabled = enabled;
    }

    public static synchronized boolean isFixEnabled() {
        return fixEnabled;
    }

    public static void showNotificationPrompt(final Context context) {
        // Shows nothing unless so_notification_prompt is non-zero, as stored by
        // handleVersionConflict when notification_prompt was 1.
        if (ShareFunc.getPropInt("so_notification_prompt", 0) == 0) {
            return;
        }

        if (context == null) {
            return;
        }

        String promptTitle = ShareFunc.getPropStr("so_prompt_title", "");
        String promptContent = ShareFunc.getPropStr("so_prompt_content", "");

        String channelId = ShareFunc.getPropStr("channel_id");
        // Notification channels exist from API 26; the channel id is also passed as the channel
        // name.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.createNotificationChannel(context, channelId, channelId);
        }
        NotificationHelper.showNotification(context, channelId, promptTitle, promptContent, ResourceUtil.getIdentifier(context, "ic_dialog_info", "drawable"), System.currentTimeMillis());
    }

    /**
     * Writes one key into the config file of the current ctrl. Returns false when the ctrl or its
     * file can't be found, otherwise the result of updateConfigFile.
     */
    public static boolean updateUniFixReadySoConfigInfo(Context context, String key, Object value) {
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "updateUniFixReadySoConfigInfo");
        String currentCtrl = getCurrentCtrl(context);
        if (currentCtrl == null) {
            return false;
        }
        String fileName = getConfigFileName(currentCtrl);
        File readySoConfigFile = getConfigFile(context, fileName);
        if (readySoConfigFile == null) {
            return false;
        }
        return updateConfigFile(readySoConfigFile, key, value);
    }

    public static String getSoUrl(final Context context) {
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "getSoUrl");
        if (context == null) {
            return null;
        }

        // The project comes from the UNIFIX_PROJECT meta-data, and the URL ends in
        // /api/v2/project/<project>/so.
        String project = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_PROJECT");
        String apiPath = "/api/v2/project";
        String soUrl = "https://hotfix.example" + apiPath + "/" + project + "/so";

        // assets中的调试文件内容为地址时，替换默认地址
        String configFileContent = getAssetsFileContent(context, "unifix_debug_info");
        // getAssetsFileContent returns "" when the asset is missing. Only a debug asset whose text
        // starts with http replaces the host; the API path is still appended to it.
        if (configFileContent.startsWith("http")) {
            soUrl = configFileContent + apiPath + "/" + project + "/so";
        }
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "so url: " + soUrl);
        return soUrl;
    }

    /**
     * Reads the asset into a buffer sized by available(). Any IOException, including a missing
     * file, gives an empty string, so the result is never null.
     */
    private static String getAssetsFileContent(Context context, String fileName) {
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "getAssetsFileContent");
        InputStream stream = null;
        try {
            stream = context.getAssets().open(fileName);
            int size = stream.available();
            byte[] bytes = new byte[size];
            stream.read(bytes);
            return new String(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil2.error(SoFixUtils.class.getSimpleName(), "getAssetsFileContent IOException: " + e.getMessage());
            return "";
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从so库查询so更新是否存在，存在则返回更新内容
     */
    private static String queryUpdateSo(Context context, String url, int oldSoVersion, int baseVersionCode, int newSoVersion) {
        // Posts device and version fields as JSON and returns the raw response text. It returns
        // null when the response or its body is missing or when JSON or IO fails. so_version_code
        // carries the old so version and version_code the new one.
        String action = "queryUpdateSo ";
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), action + " getSoInfoUrl: " + url);
        JSONObject jsonObject = new JSONObject();
        Response response;
        ResponseBody body;
        String callResult;
        try {
            jsonObject.put("project", ShareFunc.getPropStr("project"));
            jsonObject.put("appkey", ShareFunc.getPropStr("appkey"));
            jsonObject.put("base_version_code", baseVersionCode);
            jsonObject.put("version_code", newSoVersion);
            jsonObject.put("so_version_code", oldSoVersion);
            // getCurrentAbi may return null, and JSONObject.put with a null value removes the key,
            // so platform is then left out of the request.
            jsonObject.put("platform", getCurrentAbi(context));
            jsonObject.put("device_id", ShareFunc.getPropStr("device_id"));
            jsonObject.put("unifix_device_id", ShareFunc.getPropStr("unifix_device_id"));
            jsonObject.put("net_type", ShareFunc.getPropInt("net_type", 1));
            jsonObject.put("channel_id", ShareFunc.getPropStr("channel_id"));
            jsonObject.put("ip", ShareFunc.getPropStr("ip", ""));
            jsonObject.put("brand", ShareFunc.getPropStr("brand"));
            jsonObject.put("system_level", ShareFunc.getPropStr("system_level"));
            LogUtil2.debug(SoFixUtils.class.getSimpleName(), "获取so更新配置的请求参数: " + jsonObject.toString());

            response = SoHttpClient.getInstance().post(url, jsonObject);
            if (response == null) {
                return null;
            }
            body = response.body();
            if (body == null) {
                return null;
            }
            // string() reads the whole body and can be called only once per response.
            callResult = body.string();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            LogUtil2.error(SoFixUtils.class.getSimpleName(), "queryUpdateSo Exception：" + e.getMessage());
            return null;
        }
        return callResult;
    }

    /**
     * On the main thread the report runs on a new background thread, since network calls are not
     * allowed there. On any other thread it runs synchronously on the caller's thread.
     */
    public static void reportOnMainThread(final Context context, final int unifixStatus, final int soLastVersion, final int currentVersionCode, final int soFixFailureType) {
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "reportOnMainThread");
        if (context == null) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> reportSync(context, unifixStatus, soLastVersion, currentVersionCode, soFixFailureType)).start();
        } else {
            reportInternal(context, unifixStatus, soLastVersion, currentVersionCode, soFixFailureType);
        }
    }

    private static void reportSync(final Context context, final int unifixStatus, final int soLastVersion, final int currentVersionCode, final int soFixFailureType) {
        reportInternal(context, unifixStatus, soLastVersion, currentVersionCode, soFixFailureType);
    }

    private static String getSoReportUrl(final Context context) {
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "getSoReportUrl");
        if (context == null) {
            return null;
        }

        // getSoUrl returns null only for a null context, which is already excluded, so the result
        // is the so URL plus /report.
        String soUrl = getSoUrl(context) + "/report";
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "so report url: " + soUrl);
        return soUrl;
    }

    /**
     * Status 0 also records currentVersionCode as so_fix_last_version_code. This runs after the
     * request returns, whether or not it succeeded, because reportRequest swallows its errors.
     */
    private static void reportInternal(Context context, int unifixStatus, int lastVersion, int currentVersionCode, int soFixFailureType) {
        String reportUrl = getSoReportUrl(context);
        reportRequest(context, reportUrl, unifixStatus, lastVersion, currentVersionCode, UniFixUtils.getAppVersionCode(context), UniFixUtils.getAppVersionName(context), soFixFailureType);
        if (unifixStatus == 0) {
            saveConfigValue(context, "so_fix_last_version_code", currentVersionCode);
        }
    }

    private static void reportRequest(Context context, String reportUrl, int unifixStatus, int lastVersion, int currentVersionCode, int baseVersionCode, String baseVersionName, int soFixFailureType) {
        int versionCode = ShareFunc.getPropInt("version_code", 0);
        String versionName = ShareFunc.getPropStr("version_name");
        String action = "report ";
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), action + "oldSoVersion: " + lastVersion + " newSoVersion: " + currentVersionCode + " baseVersionName: " + baseVersionName + " versionCode:" + versionCode);
        // Sends nothing when the URL is empty or when the version_code or version_name property is
        // unset (0 or empty).
        if (TextUtils.isEmpty(reportUrl) || versionCode == 0 || TextUtils.isEmpty(versionName)) {
            return;
        }
        JSONObject requestJsonObj = new JSONObject();
        try {
            requestJsonObj.put("project", ShareFunc.getPropStr("project"));
            requestJsonObj.put("appkey", ShareFunc.getPropStr("appkey"));
            requestJsonObj.put("bundle_identifier", context.getPackageName());
            requestJsonObj.put("base_version_code", baseVersionCode);
            requestJsonObj.put("base_version_name", baseVersionName);
            requestJsonObj.put("channel_id", ShareFunc.getPropStr("channel_id"));
            requestJsonObj.put("so_version_code", lastVersion);
            requestJsonObj.put("version_code", versionCode);
            requestJsonObj.put("version_name", versionName);
            requestJsonObj.put("target_so_version_code", currentVersionCode);
            requestJsonObj.put("device_id", ShareFunc.getPropStr("device_id"));
            requestJsonObj.put("unifix_device_id", ShareFunc.getPropStr("unifix_device_id"));
            requestJsonObj.put("brand", ShareFunc.getPropStr("brand"));
            requestJsonObj.put("model", ShareFunc.getPropStr("model"));
            requestJsonObj.put("system_level", ShareFunc.getPropStr("system_level"));
            requestJsonObj.put("unifix_level", ShareFunc.getPropStr("unifix_level"));
            requestJsonObj.put("unifix_status", unifixStatus);
            requestJsonObj.put("so_fix_failure_type", soFixFailureType);
            requestJsonObj.put("ip", ShareFunc.getPropStr("ip", ""));
            LogUtil2.debug(SoFixUtils.class.getSimpleName(), "so热更上报参数: " + requestJsonObj.toString());

            // Any exception, runtime ones included, is logged and swallowed, so a failed report
            // never reaches the caller.
            Response response = SoHttpClient.getInstance().post(reportUrl, requestJsonObj);
            if (response == null || response.body() == null) {
                LogUtil2.error(SoFixUtils.class.getSimpleName(), "report  Response null");
                return;
            }
            LogUtil2.debug(SoFixUtils.class.getSimpleName(), "so fix report : " + response.body().string());
        } catch (Exception e) {
            LogUtil2.error(SoFixUtils.class.getSimpleName(), "report Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 选择当前abi
     */
    public static String getCurrentAbi(Context context) {
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "getCurrentAbi");
        String currentAbi = null;

        // Lookup order: the cached current_abi property, then the ready config, then a single ABI
        // directory under the new APK's lib folder, then chooseAbi on the installed APK. The
        // result is cached into current_abi. A null result returns early without caching, so the
        // next call searches again.
        String cachedAbi = ShareFunc.getPropStr("current_abi");
        if (cachedAbi == null) {
            currentAbi = (String) getReadyConfigValue(context, "current_abi");
            if (currentAbi == null) {
                String newApkDir = ShareFunc.getPropStr("so_fix_target_full_dir");
                LogUtil2.debug(SoFixUtils.class.getSimpleName(), " newApkDir：" + (newApkDir));
                File newSoDir = new File(newApkDir, "lib");
                String[] newSoDirList = newSoDir.list();
                // Used only when exactly one ABI directory exists; zero or several fall through to
                // chooseAbi.
                if (newSoDir.exists() && newSoDirList != null && newSoDirList.length == 1) {
                    currentAbi = newSoDirList[0];
                }

                if (currentAbi == null) {
                    currentAbi = chooseAbi(context);
                    if (currentAbi == null) {
                        return null;
                    }
                }
            }
        } else {
            currentAbi = cachedAbi;
        }
        ShareFunc.setPropStr("current_abi", currentAbi);//后续都从这里去取值
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "currentAbi: " + currentAbi);
        return currentAbi;
    }

    /**
     * 从安装包中包含且受支持的abi里选出第一个，x86设备上按实际使用的native库目录特殊处理
     */
    private static String chooseAbi(final Context context) {
        String processApkPath = UniFixUtils.getSourceApkPath(context);
        File apkFile = new File(processApkPath);
        if (!apkFile.exists()) {
            return null;
        }
        Set<String> allAbis = new HashSet<>();
        try (ZipFile zipFile = new ZipFile(apkFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith("lib/") && entryName.endsWith(".so")) {
                    final int entryNameLastSeparatorIndex = entryName.lastIndexOf("/");
                    final int entryNameFirstSeparatorIndex = entryName.indexOf("/");
                    // Takes the text between the first and last slash: lib/arm64-v8a/libx.so gives
                    // arm64-v8a, and a deeper lib/a/b/libx.so would give a/b.
                    final String abiName = entryName.substring(entryNameFirstSeparatorIndex + 1, entryNameLastSeparatorIndex);
                    allAbis.add(abiName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The order of the stored list sets the preference: the first supported ABI that the APK
        // also contains becomes generalAbi.
        JSONArray supportedAbis = (JSONArray) getSoFixValue(context, "abis");
        if (supportedAbis == null || supportedAbis.length() == 0 || allAbis.size() == 0) {
            return null;
        }
        LogUtil2.debug(SoFixUtils.class.getSimpleName(), "supportedAbis " + supportedAbis.toString());

        List<String> availableAbis = new ArrayList<>(allAbis.size());
        for (int i = 0; i < supportedAbis.length(); i++) {
            try {
                String itemName = supportedAbis.getString(i);
                if (allAbis.contains(itemName)) {
                    availableAbis.add(itemName);
                }
            } catch (JSONException e) {
                // One unreadable entry in the supported list makes the whole choice null.
                e.printStackTrace();
                return null;
            }
        }
        if (availableAbis.size() == 0) {
            return null;
        }

        String generalAbi = availableAbis.get(0);
        // On an x86 device the ABI is judged from the app's native library directory, and context
        // must be an Activity on this path. arm64 is tested first because "arm64" also contains
        // "arm". An arm64 directory with arm64-v8a available picks arm64-v8a. A directory matching
        // "arm" with armeabi-v7a available yields null.
        if (Build.SUPPORTED_ABIS[0].contains("x86")) {
            // x86设备特殊处理
            final String useAbi = UniFixUtils.getUseAbiFromNativeLibraryDir((Activity) context);
            if (useAbi.contains("arm64") && availableAbis.contains("arm64-v8a")) {
                generalAbi = "arm64-v8a";
            } else if (useAbi.contains("arm") && availableAbis.contains("armeabi-v7a")) {
                generalAbi = null;
            }
        }
        return generalAbi;
    }

    /**
     * Whether a so fix may still be started; running holds it.
     */
    public static boolean isUpdateSoFix() {
        return running;
    }

    public static void setUpdateSoFix(boolean update) {
        // Writes the volatile running flag that isUpdateSoFix reads.
        running = update;
    }

    /**
     * state is 1 while a so fix runs and 0 once it has finished.
     */
    public static void setSoFixDone(boolean done) {
        state = done ? 0 : 1;
    }

    /**
     * 0 when no ABI can be fixed on this device, so checkSoFix only reports the libs in use;
     * otherwise 1.
     */
    public static int getSoFixState(Context context) {
        // Also fills the current_abi cache, as a side effect of getCurrentAbi.
        return getCurrentAbi(context) == null ? 0 : 1;
    }

    /**
     * State 0 reports the so version in use (status 0, which records so_fix_last_version_code)
     * and returns -1. Otherwise the so update is queried: -1 none, else forced_installation.
     */
    public static int checkSoFix(Context context, int state, int oldSoVersionCode, int baseVersionCode, int newSoVersionCode) {
        if (state == 0) {
            // baseVersionCode is passed as the report's target version, so status 0 stores it as
            // so_fix_last_version_code; the failure type sent is -1.
            reportOnMainThread(context, 0, oldSoVersionCode, baseVersionCode, -1);
            return -1;
        }
        return handleVersionConflict(context, getSoUrl(context), oldSoVersionCode, baseVersionCode, newSoVersionCode);
    }

    /**
     * The query flagged a so update (is_so_fix_flag 1).
     */
    public static boolean checkFlag(Context context, String key, int defaultValue) {
        // True only for a non-null context and a stored value of exactly 1; any other value, or a
        // default that is not 1, gives false.
        return context != null && ShareFunc.getPropInt(key, defaultValue) == 1;
    }

    public static File getAbiDir(File ctrlDir, String abi) {
        // Only builds the path <ctrlDir>/lib/<abi>; nothing on disk is checked or created.
        return new File(new File(ctrlDir, "lib"), abi);
    }

    /**
     * After a successful so fix the ready ctrl becomes the one loaded at the next start, marked
     * with the so version it replaces so that start reports the fix once.
     */
    public static void recordSoFixSuccess(Context context) {
        // ready_ctrl names the config to switch to; without that property or its file, nothing
        // changes.
        String readyCtrl = ShareFunc.getPropStr("ready_ctrl");
        File readyConfig = readyCtrl == null ? null : getConfigFile(context, getConfigFileName(readyCtrl));
        if (readyConfig == null) {
            LogUtil2.warn(SoFixUtils.class.getSimpleName(), "recordSoFixSuccess: no ready config");
            return;
        }
        Object oldSoVersion = getReadyConfigValue(context, "so_version_code");
        // The replaced version comes from the ready config's so_version_code, falling back to the
        // version_code property when absent.
        updateConfigFile(readyConfig, "so_version_code_old", oldSoVersion == null ? ShareFunc.getPropInt("version_code", 0) : oldSoVersion);
        updateConfigFile(readyConfig, "so_update_flag", 1);
        // current_ctrl is cached only when writing the ctrl config succeeds, so getCurrentCtrl
        // keeps returning the old ctrl otherwise.
        if (writeCtrlConfig(getSoFixDir(context), readyCtrl)) {
            ShareFunc.setPropStr("current_ctrl", readyCtrl);
        }
    }

    /**
     * Leaves dir empty, creating it when missing.
     */
    public static void clearDir(File dir) {
        // Deleting first removes every leftover file; mkdirs then recreates the directory along
        // with any missing parents.
        FileUtils.deleteDir(dir);
        dir.mkdirs();
    }
}
