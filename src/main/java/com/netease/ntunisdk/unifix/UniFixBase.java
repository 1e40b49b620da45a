/*
 * Drives an in-app APK update flow. init records device and version state, starts the shared
 * UniFixHandlerThread and registers a network callback, and initWorkerThread posts a query message
 * (what 1000) to that thread's worker handler. Results come back to UpdateHandler on the main
 * looper, which chains the stages by message code: diff md5 check (3002), patch (4002), apk md5
 * check (5002) and split (6002), then dex optimisation, an optional so-library step through
 * SoFixManager, and either a restart prompt or an overlay install through ApkInstaller. State is
 * shared through ShareFunc props and through key/value info files written into the
 * UniFixUtils.getDir directory. The prop IS_EXECUTE_QUERY_UPDATE is set to 1 when a query starts
 * and put back to 0 on the end and refusal paths, which stops a second query while one is in
 * flight.
 */
package com.netease.ntunisdk.unifix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dev.storagespeed.Tester;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.impl.NetworkCallbackHelper;
import com.netease.ntunisdk.unifix.impl.NetworkCallbackImpl;
import com.netease.ntunisdk.unifix.cps.ApkChannelExtractor;
import com.netease.ntunisdk.unifix.listener.CheckBoxListener;
import com.netease.ntunisdk.unifix.listener.UFPatchEventListener;
import com.netease.ntunisdk.unifix.listener.UFVersionChangeListener;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix.util.ApkInstaller;
import com.netease.ntunisdk.unifix.util.ConfigParser;
import com.netease.ntunisdk.unifix.util.DexOptimizer;
import com.netease.ntunisdk.unifix.util.FileSizeUtil;
import com.netease.ntunisdk.unifix.util.FileUtils;
import com.netease.ntunisdk.unifix.util.LogUtil2;
import com.netease.ntunisdk.unifix.util.ResourceUtil;
import com.netease.ntunisdk.unifix.util.SoFixManager;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.UniFixDownloader;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix.view.NotificationHelper;
import com.netease.ntunisdk.unifix.view.UniFixAlertDialog;
import com.netease.ntunisdk.unifix_hotfix_library.util.TextFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holding the activity reference and the init state. The static fields
 * outlive a single instance until quit clears them.
 */
public class UniFixBase {

    /**
     * Worker thread shared by every instance. Both init and initWorkerThread create it only while
     * it is null, and quit nulls it so the next init builds a new one.
     */
    public static UniFixHandlerThread mUniFixHandlerThread;
    /**
     * Created lazily by getInstance and set back to null by quit, so the object after a quit
     * starts with isInitialized false.
     */
    private static UniFixBase sInstance;
    /**
     * Reported as "unifix_level" in the JSON built by unifixVersionInfo.
     */
    public static final String UNIFIX_VERSION = "1.1.4";
    /**
     * Set from the first activity passed to setContext and cleared by quit.
     */
    public static Class activityClass;
    public static String activityClassName;
    /**
     * Built once inside the init block and passed to the worker thread as its UI handler.
     * UpdateHandler also hands it back to the thread before each new stage.
     */
    public UpdateHandler mUIHandler = null;

    /**
     * Replaced only by a non-null listener, so a later init call that passes null keeps the
     * earlier listener.
     */
    public UFPatchEventListener eventListener;
    /**
     * Weak, so the SDK does not keep the activity alive. setContext fills it only while it is
     * null, and quit sets it back to null, which lets a later init store a new activity.
     */
    private WeakReference<Activity> activityRef = null;
    /**
     * Becomes true at the end of the first complete init. It makes later init calls skip the setup
     * block, makes getVersionChangeCode return -1, and gates unifixCustomUpdate.
     */
    private boolean isInitialized = false;
    /**
     * True until the first query result has been handled. handleMessage clears it, so the
     * forced-install prompt for code 0 appears only for the first query after launch.
     */
    public boolean isAppLaunchStatus = true;

    /**
     * Filled by compareVersion and passed to the version listener in init. Both start as the
     * installed version code when no stored record exists.
     */
    private int presentVersionCode;
    private int cachedVersionCode;
    /**
     * Set by setIsDebug. When it is still false, init switches LogUtil2 debug output off, so
     * setIsDebug must be called before init for debug logs to stay on.
     */
    public boolean isCallDebug = false;

    private UniFixBase() {
    }

    /**
     * Creates the instance on first use, and again after quit has nulled it.
     */
    public static UniFixBase getInstance() {
        if (sInstance == null) {
            sInstance = new UniFixBase();
        }
        return sInstance;
    }

    /**
     * Compares the version code stored in the patch event record with the current one. It returns
     * 0 when they are equal, when the info file or record is missing, or when parsing fails. It
     * returns 1 when the current version is higher and 2 when it is lower. For example, a stored
     * 100 with a current 102 gives 1. As a side effect it also fills cachedVersionCode and
     * presentVersionCode.
     */
    private int compareVersion(String directory) {
        String cacheInfoPath = directory + File.separator + "unifixApplication.info";
        String cacheInfoStr = ConfigParser.readFile(cacheInfoPath);
        String key = "unifix_patch_and_hotfix_event";
        // Both fields start as the installed app version code, so the listener receives two equal
        // values when the early return of 0 is taken.
        cachedVersionCode = UniFixUtils.getAppVersionCode(activityRef.get());
        presentVersionCode = cachedVersionCode;
        if (!TextUtils.isEmpty(cacheInfoStr)) {
            String patchEventRecord = ConfigParser.getString(key, cacheInfoStr, "");
            if (!TextUtils.isEmpty(patchEventRecord)) {
                try {
                    JSONObject jsonObject = new JSONObject(patchEventRecord);
                    cachedVersionCode = jsonObject.optInt("versionCode");
                    // A version_code prop already set, for example by unifixVersionInfo, wins. -1
                    // means it was never set, and the code falls back to the value derived from
                    // the saved config info.
                    presentVersionCode = ShareFunc.getPropInt("version_code", -1);
                    if (presentVersionCode == -1) {
                        String configInfoStr = ConfigParser.readConfigInfo(activityRef.get());
                        presentVersionCode = PostRequestHelper.getInstance().getPresentVersionCode(configInfoStr, activityRef.get());
                    }
                    // Only reached when the record parsed. Any exception in this block, such as
                    // malformed JSON, is printed and falls through to the final return of 0.
                    if (presentVersionCode == cachedVersionCode) {
                        return 0;
                    } else if (presentVersionCode > cachedVersionCode) {
                        return 1;
                    } else {
                        return 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Builds the channel base URL as prefix + "/api/v1/project/" + UNIFIX_PROJECT + "/channel/" +
     * UNIFIX_CHANNEL_ID + "/". Both values come from manifest meta-data, and callers append
     * "report", "uniconfig" or "latest_version" to the result.
     */
    private static String buildServerUrl(Context context) {
        String projectName = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_PROJECT");
        String channelID = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_CHANNEL_ID");
        String prefix = "https://update-server.example";
        //进行link切换（外网）
        String unifixDebugInfo = readAssetFile(context, "unifix_debug_info");
        // The asset text is used as the prefix exactly as read, with no trimming. readAssetFile
        // returns "" when the asset is missing, and "" does not start with http, so the default
        // prefix stays.
        if (unifixDebugInfo.startsWith("http")) {
            prefix = unifixDebugInfo;
        }
        return prefix + "/api/v1/project/" + projectName + "/channel/" + channelID + "/";
    }

    /**
     * Stores the report URL in the post_url_path prop as a side effect. Later stages read it from
     * there instead of rebuilding it, so this must run before any report is sent.
     */
    private static String buildReportUrl(Context context) {
        String postUrlPath = buildServerUrl(context) + "report";
        ShareFunc.setPropStr("post_url_path", postUrlPath);
        return postUrlPath;
    }

    /**
     * Failure bookkeeping shared by the patch, match and split paths. It writes unifix_status 2,
     * sends report types 2 and 7 for the new version code, and copies the current diff and apk
     * identity props into the info store.
     */
    protected static void postAndWriteOtherInfo(String directory, Context context) {
        LogUtil2.debug("UniFixBase", "postAndWriteOtherInfo: ");
        // The status is written before the reports are sent, so the file reflects the failure even
        // if a report cannot be delivered.
        FileUtils.writeInfo(directory, "unifix_status", 2);
        String postUrlPath = ShareFunc.getPropStr("post_url_path", "");
        PostRequestHelper.getInstance().sendPostRequest(context, postUrlPath, 2, ShareFunc.getPropInt("new_apk_version_code", 0));
        PostRequestHelper.getInstance().sendPostRequest(context, postUrlPath, 7, ShareFunc.getPropInt("new_apk_version_code", 0));
        //把configInfo 写入 其它信息到本地
        FileUtils.writeInfo(directory, "diff_md5", ShareFunc.getPropStr("diff_md5", ""));
        FileUtils.writeInfo(directory, "diff_name", ShareFunc.getPropStr("diff_name", ""));
        FileUtils.writeInfo(directory, "diff_size", ShareFunc.getPropInt("diff_size", 0));

        FileUtils.writeInfo(directory, "new_apk_md5", ShareFunc.getPropStr("new_apk_md5", ""));
        FileUtils.writeInfo(directory, "old_apk_md5", ShareFunc.getPropStr("old_apk_md5", ""));
        FileUtils.writeInfo(directory, "sign_md5", ShareFunc.getPropStr("sign_md5", ""));
        FileUtils.writeInfo(directory, "sign_sha1", ShareFunc.getPropStr("sign_sha1", ""));
    }

    /**
     * Stores the activity only once. The call is ignored when the activity is null or a reference
     * is already held, so a second activity passed to init or getVersionChangeCode does not
     * replace the first until quit.
     */
    private void setContext(Activity activity) {
        if (activity == null || activityRef != null) {
            LogUtil2.debug("UniFixBase", "setContext: context instance is not null");
            return;
        }
        activityRef = new WeakReference<>(activity);

        // activityClass and activityClassName come from the stored activity, which is the first
        // one ever passed in, not necessarily the caller's current one.
        activityClass = activityRef.get().getClass();
        activityClassName = activityClass.getName();

        ModulesManager.getInst().init(activity);
        Tester.preCheck(activity);
    }

    /**
     * Entry point. It stores the activity, derives and saves the device id, reports the version
     * comparison to versionListener, and on the first complete run sets up props, the worker
     * thread, the first query (for default update) and the network callback. Repeat calls only log
     * "already init".
     */
    public void init(Activity activity, boolean isDefaultUpdate, UFPatchEventListener listener,UFVersionChangeListener versionListener) {

        LogUtil2.debug("UniFixBase", "begin init ... ");
        // Must run first. Every later step reads the activity through activityRef, and the null
        // check just below covers a null activity passed on the very first call.
        setContext(activity);
        Activity context = activityRef.get();
        if (context == null) {
            LogUtil2.warn("UniFixBase", "context instance is null");
            return;
        }

        // ModulesManager is initialised again with the stored activity, which can differ from the
        // argument when an earlier call already set the reference.
        ModulesManager.getInst().init(context);

        String deviceId = UniFixUtils.getAndroidId(context);
        LogUtil2.debug("UniFixBase", "init device id : " + deviceId);
        String packageName = UniFixUtils.getAppPackageName(context);
        LogUtil2.debug("UniFixBase", "init package name : " + packageName);
        String cid = UniFixUtils.getDebugSuffix(context);
        // The device id is a hash of the Android id, package name and debug suffix joined
        // together. The same recipe is repeated in unifixVersionInfo when the prop is empty, so
        // both places must change together.
        String uniDeviceId = UniFixUtils.getHashHex(deviceId + packageName + cid);
        ShareFunc.setPropStr("unifix_device_id", uniDeviceId);
        // Also mirrored to a text file in external files storage, see writeUniFixDeviceId2Device.
        writeUniFixDeviceId2Device(activity, uniDeviceId);
        LogUtil2.debug("UniFixBase", "init unifix_device_id : " + uniDeviceId);
        Log.i("unifix", "hide unifix_device_id : " + uniDeviceId);

        //校验sdk版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtil2.debug("UniFixBase", "sdk version is " + Build.VERSION.SDK_INT + ",too low");
            return;
        }

        // On API levels below 21 init returns before this point, so no listener is stored and
        // isInitialized stays false.
        if (listener != null)
            this.eventListener = listener;
        
        // Runs before the init block writes a fresh record under the same key and before
        // isInitialized becomes true, since getVersionChangeCode returns -1 once initialized.
        if(versionListener != null){
            int versionChangeCode = getVersionChangeCode(activity);
            versionListener.result(versionChangeCode, cachedVersionCode, presentVersionCode);
        }

        // Everything inside this block runs once per instance. After quit creates a new instance
        // through getInstance, it runs again.
        if (!isInitialized) {
            // Report type 3 is sent on every first init, and buildReportUrl also stores
            // post_url_path for the later stages.
            PostRequestHelper.getInstance().sendPostRequest(activity, buildReportUrl(activity), 3, 0);

            // Writes a new patch event record after the comparison above has read the old one.
            FileUtils.writeAppInfo(UniFixUtils.getDir(activity), "unifix_patch_and_hotfix_event", UniFixUtils.callbackRecordStr(0, true));
            
            // Debug logging stays on only if setIsDebug was called before this point.
            if(!isCallDebug) {
                LogUtil2.setDebug(false);
            }

            // These three flags reset the query, download and launch state for this process.
            // IS_EXECUTE_QUERY_UPDATE must be 0 for the default-update branch below and for
            // unifixCustomUpdate to start a query.
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
            ShareFunc.setPropInt("IS_DOWNLOAD_STATUS", 0);
            ShareFunc.setPropInt("IS_APP_LAUNCH_STATUS", 0);
            ShareFunc.setPropInt("is_unifix_default_update", isDefaultUpdate ? 1 : 0);

            // The handler runs on the main looper, so the dialogs it shows are created on the UI
            // thread.
            mUIHandler = new UniFixBase.UpdateHandler(activityRef.get(), this);
            // The order matters: the UI handler is registered before start, and initWorkerHandler
            // runs after start so the worker thread exists. initWorkerThread repeats the same
            // sequence if the thread was cleared.
            if (mUniFixHandlerThread == null) {
                mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                UniFixHandlerThread.setUiHandler(mUIHandler);
                mUniFixHandlerThread.start();
                mUniFixHandlerThread.initWorkerHandler();
            }

            // isWifiState gives 1 for Wi-Fi, and the prop stores the XOR with 1. Wi-Fi becomes
            // net_type 0 and any other network becomes 1, the encoding that handleMessage tests
            // against.
            int netType = UniFixUtils.isWifiState(activityRef.get().getApplicationContext()) ? 1 : 0;
            LogUtil2.debug("UniFixBase", "init: isWifi = " + (netType != 0));
            // wifi 连接状态 0:wifi  1:非wifi
            ShareFunc.setPropInt("net_type", netType ^ 1);

            // 自定义的更新逻辑不需要首次执行查询,在调用unifixCustomUpdate之后再执行查询
            if (isDefaultUpdate) {
                // The flag was just reset to 0 above, so on a first init with isDefaultUpdate the
                // query always starts here. Custom-update mode leaves it for unifixCustomUpdate.
                int queryFlag = ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                if (queryFlag == 0) {
                    ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 1);
                    initWorkerThread();
                }
            }

            //监听网络变化
            if (activityRef.get() != null) {
                // The callback object is stored on the helper singleton so that quit can
                // unregister the same instance.
                NetworkCallbackHelper callbackHelper = NetworkCallbackHelper.getInstance();
                Context applicationContext = activityRef.get().getApplicationContext();
                LogUtil2.debug("NetworkCallbackHelper", "registerNetworkCallback");
                callbackHelper.callback = new NetworkCallbackImpl(applicationContext);
                // A request built with no capabilities or transports added, passed to
                // ConnectivityManager.registerNetworkCallback.
                NetworkRequest request = new NetworkRequest.Builder().build();
                ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.registerNetworkCallback(request, callbackHelper.callback);
                }
            }
            // Set only after the whole setup block, so an early return above (such as the SDK
            // level check) leaves init repeatable.
            isInitialized = true;
        }else{
            LogUtil2.debug("UniFixBase", "init: already init");
        }
    }

    /**
     * Starts a query. It ensures the worker thread exists, builds and stores the report, config
     * and latest-version URLs, creates the update directory, and posts message 1000 carrying the
     * activity and a bundle of postUrlPath, getUrlPath and directory.
     */
    public void initWorkerThread() {
        LogUtil2.debug("UniFixBase", "initWorkerThread...");
        // Covers a call after quit nulled the thread. mUIHandler is whatever the current instance
        // holds, which is null after quit until init runs again.
        if (mUniFixHandlerThread == null) {
            mUniFixHandlerThread = UniFixHandlerThread.getInstance();
            UniFixHandlerThread.setUiHandler(mUIHandler);
            mUniFixHandlerThread.start();
            mUniFixHandlerThread.initWorkerHandler();
        }

        // Without a stored activity nothing is sent. The callers set IS_EXECUTE_QUERY_UPDATE to 1
        // before calling here.
        if (activityRef == null || activityRef.get() == null) {
            LogUtil2.error("UniFixBase", "WeakReference is null / activity instance by WeakReference is null");
            return;
        }
        Context context = activityRef.get();

        // Each URL is rebuilt from manifest meta-data on every query and saved in props, where the
        // worker-side code reads get_config_url_path and get_uncontrollable_url_path.
        String postUrlPath = buildReportUrl(context);
        String getUrlPath = buildServerUrl(context) + "uniconfig";
        ShareFunc.setPropStr("get_config_url_path", getUrlPath);
        String getUncontrollablePath = buildServerUrl(context) + "latest_version";
        ShareFunc.setPropStr("get_uncontrollable_url_path", getUncontrollablePath);
        String directory = UniFixUtils.getDir(context);
        LogUtil2.debug("UniFixBase", "initWorkerThread directory : " + directory);

        // mkdirs creates missing parent directories too. Its result is not checked, so a failure
        // only shows up later when files are written.
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Stored so that code without the activity can find the same update directory.
        ShareFunc.setPropStr("directory", directory);

        // 向工作线程发送查询更新消息
        UniFixHandlerThread handlerThread = mUniFixHandlerThread;
        if (context == null) {
            LogUtil2.error("UniFixHandlerThread", "queryUpdate: context is null");
            return;
        }
        LogUtil2.debug("UniFixHandlerThread", "queryUpdate...postUrlPath | getUrlPath | directory | configInfoFileName : " + postUrlPath + " | " + getUrlPath + " | " + directory);
        // what 1000 is the query message. The same code comes back to UpdateHandler as "query
        // finished", with the result in arg1.
        Message message = Message.obtain();
        message.what = 1000;
        message.obj = context;
        Bundle bundle = new Bundle();
        bundle.putString("postUrlPath", postUrlPath);
        bundle.putString("getUrlPath", getUrlPath);
        bundle.putString("directory", directory);
        message.setData(bundle);
        // When the worker handler is missing, the message is dropped and only an error is logged.
        if (handlerThread.workerHandler != null) {
            handlerThread.workerHandler.sendMessage(message);
            return;
        }
        LogUtil2.error("UniFixHandlerThread", "queryUpdate: mWorkerHandler is null");
    }

    //读取assets默认配置文件
    private static String readAssetFile(Context context, String cfgName) {
        // Reads a whole asset file into a String using the platform default charset. It returns ""
        // for a null context and for any IOException, such as a missing asset. The buffer is sized
        // from available(), and the stream is closed in finally whatever the outcome.
        if (context == null) return "";
        InputStream cfgInput = null;
        try {
            cfgInput = context.getAssets().open(cfgName);
            // available() is used as the full file length, and a single read fills the buffer.
            int available = cfgInput.available();
            byte[] buf = new byte[available];
            cfgInput.read(buf);
            return new String(buf);
        } catch (IOException e) {
            LogUtil2.warn("UniFixBase", e.getMessage() + "");
        } finally {
            if (cfgInput != null) {
                try {
                    cfgInput.close();
                } catch (IOException ioex) {
                    LogUtil2.warn("UniFixBase", ioex.getMessage() + "");
                }
            }
        }
        // Reached only after an IOException, because the try block returns on success.
        return "";
    }

    /**
     * Returns -1 once init has completed. Before that it stores the activity if none is held yet
     * and returns compareVersion's 0, 1 or 2 for the update directory.
     */
    public int getVersionChangeCode(Activity activity) {
        // After initialization the stored record has already been overwritten by init, so no
        // comparison is attempted.
        if(isInitialized){
            return -1;
        }
        setContext(activity);
        String directory = UniFixUtils.getDir(activityRef.get());
        return compareVersion(directory);
    }

    /**
     * Handles the result of the installer request. RESULT_OK records overlay_install_status 4 and
     * calls ApkInstaller.install again with the same apk path. Any other result records 5 and,
     * when forced installation or overlay update is set, re-prompts through
     * handleOverlayInstallApkForce, otherwise frees the query flag.
     */
    public void unifixOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil2.debug("UniFixBase", "requestCode | resultCode : " + requestCode + " | " + resultCode);
        // Other request codes are ignored, so the host activity can forward every result here.
        if (requestCode == ApkInstaller.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String directory = UniFixUtils.getDir(activity);
            FileUtils.writeInfo(directory, "overlay_install_status", 4);
            String newApkPath = UniFixUtils.getNewApkDir(activity) + File.separator + ShareFunc.getPropStr("new_apk_name", "");
            ApkInstaller.install(activity, newApkPath);
        } else if (requestCode == ApkInstaller.REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            // The apk path used below is rebuilt from getNewApkDir plus the new_apk_name prop, the
            // same recipe used by every install call in this file.
            LogUtil2.debug("UniFixBase", "unifixOnActivityResult...");
            String directory = UniFixUtils.getDir(activity);
            FileUtils.writeInfo(directory, "overlay_install_status", 5);

            // The same two flags drive unifixOnResume. Either one set to 1 makes the install
            // prompt come back instead of letting the user skip it.
            int forced_installation = ShareFunc.getPropInt("forced_installation", 0);
            int is_overlay_update = ShareFunc.getPropInt("is_overlay_update", 0);
            if (forced_installation == 1 || is_overlay_update == 1) {
                handleOverlayInstallApkForce(UniFixUtils.getDir(activity), activity);
            } else {
                // Only the query flag is reset here, so a later query may offer the update again.
                ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
            }
        }
    }

    /**
     * Only acts while the overlay_install_status prop is 2, the value set right before
     * ApkInstaller.install is called. It then repeats the install prompt or frees the query flag,
     * following the same flags as unifixOnActivityResult.
     */
    public void unifixOnResume(Activity activity) {
        LogUtil2.debug("UniFixBase", "unifixOnResume...");

        // Reads the prop, not the info file, so only a status set in this process since the last
        // ShareFunc.reset counts.
        int overlay_install_status = ShareFunc.getPropInt("overlay_install_status", 0);
        if (overlay_install_status != 2) {
            return;
        }

        int forced_installation = ShareFunc.getPropInt("forced_installation", 0);
        int is_overlay_update = ShareFunc.getPropInt("is_overlay_update", 0);
        if (forced_installation == 1 || is_overlay_update == 1) {
            String directory = UniFixUtils.getDir(activity);
            handleOverlayInstallApkForce(directory, activity);
        } else {
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
        }
    }

    /**
     * Ends the process with System.exit(0) whichever activity is passed in. For
     * UniFixPatchActivity it first finishes that activity and the activity held in activityRef.
     */
    public void exitApp(Activity activity) {
        LogUtil2.debug("UniFixBase", "context : " + activity);
        // Both branches end in System.exit(0). The patch activity branch only adds the two finish
        // calls before it.
        if (activity instanceof UniFixPatchActivity) {
            //UniFixPatchActivity finish
            activity.finish();
            if (activityRef != null) {
                LogUtil2.debug("UniFixBase", "exitApp : " + activity);
                activityRef.get().finish();
            }
            System.exit(0);
        } else {
            System.exit(0);
        }
    }

    /**
     * Forced overlay install used by the resume and activity-result paths and by query code 14. It
     * records the pending apk, then installs at once or through a confirm-or-exit dialog. Unlike
     * UpdateHandler.handleOverlayInstallApk, cancel ends the process.
     */
    public void handleOverlayInstallApkForce(final String directory, final Activity activity) {
        // Status 1 marks a prompt in progress. The name and md5 values are written as well, so the
        // pending apk is known even if the process ends before installation.
        FileUtils.writeInfo(directory, "overlay_install_status", 1);
        FileUtils.writeInfo(directory, "new_apk_name", ShareFunc.getPropStr("new_apk_name", ""));
        FileUtils.writeInfo(directory, "new_apk_md5", ShareFunc.getPropStr("new_apk_md5", ""));
        FileUtils.writeInfo(directory, "new_apk_md5_hex", ShareFunc.getPropStr("new_apk_md5_hex", ""));
        // 1.获取prompt_after 值, 读取config info 文本内容
        String configInfo = ShareFunc.getPropStr("config_info_str", "");
        // prompt_after comes from the saved config info string here, not from the prompt_after
        // prop used by notifyFixOver. A missing key gives 0, which installs without a dialog.
        int promptAfter = ConfigParser.getInt("prompt_after", configInfo, 0);
        LogUtil2.debug("UniFixBase", "handlerOverlayInstallApkForce: promptAfter : " + promptAfter);
        // Both the info file and the prop are set to 2 before the installer is launched.
        // unifixOnResume checks the prop value 2.
        if (promptAfter == 0) {
            FileUtils.writeInfo(directory, "overlay_install_status", 2);
            ShareFunc.setPropInt("overlay_install_status", 2);
            String newApkPath = UniFixUtils.getNewApkDir(activity) + File.separator + ShareFunc.getPropStr("new_apk_name", "");
            ApkInstaller.install(activity, newApkPath);
        } else {
            // 对话框提示，并确定后安装
            String title = ResourceUtil.getString(activity, "unifix_alert_dialog_tips");
            // Button texts and the default content are app string resources looked up by name
            // through ResourceUtil.
            String btn = ResourceUtil.getString(activity, "unifix_alert_dialog_positive_confirm");

            // default string
            String tempContent = ResourceUtil.getString(activity, "unifix_alert_dialog_info_overlay_install_after_update");
            // If the remote configuration is available, remote configuration is preferred.
            String content = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_INFO_OVERLAY_INSTALL_AFTER_UPDATE");
            // The remote text is used as is, without the %s size substitution that getPromptText
            // performs, and only in custom-update mode (is_unifix_default_update 0).
            if (!TextUtils.isEmpty(content) && ShareFunc.getPropInt("is_unifix_default_update", 1) == 0) {
                tempContent = content;
            }

            String cancelExit = ResourceUtil.getString(activity, "unifix_alert_dialog_cancel_exit");

            UniFixAlertDialog alertDialog = new UniFixAlertDialog(activity);
            alertDialog.show(title, tempContent, btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FileUtils.writeInfo(directory, "overlay_install_status", 2);
                    ShareFunc.setPropInt("overlay_install_status", 2);
                    String newApkPath = UniFixUtils.getNewApkDir(activity) + File.separator + ShareFunc.getPropStr("new_apk_name", "");
                    ApkInstaller.install(activity, newApkPath);
                }
            }, cancelExit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel leaves the app, so a forced install cannot be postponed within this
                    // process.
                    exitApp(activity);
                }
            });
        }
    }

    /**
     * Enables or disables LogUtil2 right away and marks that the caller chose. init then no longer
     * forces debug logging off.
     */
    public void setIsDebug(boolean debug) {
        LogUtil2.setDebug(debug);
        isCallDebug = true;
    }

    /**
     * Describes the pending so-library update when one exists. It returns null when the activity
     * is gone, when no record or so_fix_flag is not 1, when the so version is not newer than
     * versionCode, or when a required key is missing. For example, so_version_code 105 against
     * versionCode 104 returns an object, and 104 returns null.
     */
    public JSONObject getSoFixInfo(int versionCode) {
        // Reads activityRef.get() directly, so init must have stored the activity first.
        if (activityRef.get() == null) {
            return null;
        }
        JSONObject curSoFixInfo = null;
        JSONObject jsonObject = SoFixUtils.readSoFixInfo(activityRef.get());
        try {
            // optInt yields 0 when the flag is absent, so records without it are treated as no
            // pending so update and null is returned.
            if (jsonObject != null && jsonObject.optInt("so_fix_flag") == 1) {
                int soVersionCode = jsonObject.getInt("so_version_code");
                // Equal codes also return null, so only a strictly newer so version is reported.
                if (soVersionCode <= versionCode) {
                    return null;
                }
                // The getInt, getString and getBoolean calls below throw JSONException on a
                // missing key. That case is logged and turned into null.
                curSoFixInfo = new JSONObject();
                String soVersionName = jsonObject.getString("so_version_name");
                int fullFixApkVersionCode = jsonObject.getInt("full_fix_apk_version_code");
                String fullFixApkVersionName = jsonObject.getString("full_fix_apk_version_name");
                boolean isCompatible = jsonObject.getBoolean("compatible");
                curSoFixInfo.put("so_version_code", soVersionCode);
                curSoFixInfo.put("so_version_name", soVersionName);
                // The full_fix_apk_* fields are exposed to callers under base_* names, together
                // with is_compatible.
                curSoFixInfo.put("base_version_code", fullFixApkVersionCode);
                curSoFixInfo.put("base_version_name", fullFixApkVersionName);
                curSoFixInfo.put("is_compatible", isCompatible);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil2.error("UniFixBase", "getSoFixInfo Exception: " + e.getMessage());
            return null;
        }
        return curSoFixInfo;
    }

    /**
     * Starts a query on demand in custom-update mode. It requires a completed init,
     * is_unifix_default_update 0 and no query already running (IS_EXECUTE_QUERY_UPDATE 0).
     * Otherwise it only logs.
     */
    public void unifixCustomUpdate() {
        if (isInitialized) {
            int queryFlag = ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
            int defaultFlag = ShareFunc.getPropInt("is_unifix_default_update", 1);
            //执行query,default=0
            if (queryFlag == 0 && defaultFlag == 0) {
                // The flag is raised before the query is posted, and the UpdateHandler end paths
                // lower it again, so repeated calls during one update are refused with the "In the
                // process of updating" warning.
                ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 1);
                initWorkerThread();
            } else {
                LogUtil2.warn("UniFixBase", "In the process of updating");
                return;
            }
        } else {
            LogUtil2.warn("UniFixBase", "must be init");
        }
    }

    /**
     * Builds a JSON summary of system, SDK, base and effective app versions, the unifix device id
     * and an optional so_fix_info. Each value is cached in props on first use. It returns null if
     * any JSONObject.put throws.
     */
    public String unifixVersionInfo() {
        try {
            Context context = activityRef.get();
            JSONObject jsonObject = new JSONObject();
            // The pattern here and below is read the prop, compute on a miss, store the result.
            // Later calls in the process, and other code reading these props, see the same value.
            String system_level = ShareFunc.getPropStr("system_level");
            if (TextUtils.isEmpty(system_level)) {
                system_level = UniFixUtils.getSystemVersion();
                ShareFunc.setPropStr("system_level", system_level);
            }
            jsonObject.put("system_level", system_level);
            jsonObject.put("unifix_level", UNIFIX_VERSION);

            // -1 marks a prop that was never set. The installed version code of the running APK is
            // used and stored.
            int base_version_code = ShareFunc.getPropInt("base_version_code", -1);
            if (base_version_code == -1) {
                base_version_code = UniFixUtils.getAppVersionCode(context);
                ShareFunc.setPropInt("base_version_code", base_version_code);
            }
            jsonObject.put("base_version_code", base_version_code);
            String base_version_name = ShareFunc.getPropStr("base_version_name");
            if (TextUtils.isEmpty(base_version_name)) {
                base_version_name = UniFixUtils.getAppVersionName(context);
                ShareFunc.setPropStr("base_version_name", base_version_name);
            }
            jsonObject.put("base_version_name", base_version_name);

            // When saved config info exists, it overrides the cached is_unifix prop, so the file
            // on disk wins over an older prop value.
            String configInfo = ConfigParser.readConfigInfo(context);
            int is_unifix = ShareFunc.getPropInt("is_unifix", 0);
            if (!TextUtils.isEmpty(configInfo)) {
                is_unifix = ConfigParser.getInt("is_unifix", configInfo, 0);
                ShareFunc.setPropInt("is_unifix", is_unifix);
            }
            jsonObject.put("is_unifix", is_unifix);
            // A version_code prop of 0 counts as unset, and the default of 0 here means a missing
            // prop behaves the same.
            int version_code = ShareFunc.getPropInt("version_code", 0);
            // Without unifix config, or when is_unifix is 0, the effective version is the
            // installed one. Otherwise it is the cached prop or, failing that,
            // new_apk_version_code from the config. For example, is_unifix 1 with no prop and a
            // config value of 120 gives 120.
            if (is_unifix == 0 || TextUtils.isEmpty(configInfo)) {
                //版本号不是unifix版本号 ,configInfo 文件不存在
                version_code = UniFixUtils.getAppVersionCode(context);
            } else {
                if (version_code == 0) {
                    version_code = ConfigParser.getInt("new_apk_version_code", configInfo, 0);
                }
            }
            // Stored back in props, so compareVersion sees this value instead of falling back to
            // its own config lookup.
            ShareFunc.setPropInt("version_code", version_code);
            jsonObject.put("version_code", version_code);
            // The version name follows the same choice as the code above, with "" standing for
            // unset.
            String version_name = ShareFunc.getPropStr("version_name", "");
            if (is_unifix == 0 || TextUtils.isEmpty(configInfo)) {
                version_name = UniFixUtils.getAppVersionName(context);
            } else {
                if ("".equals(version_name)) {
                    version_name = ConfigParser.getString("new_apk_version_name", configInfo, "");
                }
            }
            ShareFunc.setPropStr("version_name", version_name);
            jsonObject.put("version_name", version_name);

            // Recomputed with the same recipe as init when the prop is empty, for example after
            // quit reset the props.
            String uniFixDeviceId = ShareFunc.getPropStr("unifix_device_id");
            if(TextUtils.isEmpty(uniFixDeviceId)) {
                String deviceId = UniFixUtils.getAndroidId(activityRef.get());
                String packageName = UniFixUtils.getAppPackageName(activityRef.get());
                String cid = UniFixUtils.getDebugSuffix(activityRef.get());
                uniFixDeviceId = UniFixUtils.getHashHex(deviceId + packageName + cid);
                ShareFunc.setPropStr("unifix_device_id", uniFixDeviceId);
            }
            jsonObject.put("unifix_device_id", uniFixDeviceId);

            // The effective version code chosen above is the bar a so version must exceed to be
            // included.
            JSONObject soFixInfo = getSoFixInfo(version_code);
            if (soFixInfo != null) {
                jsonObject.put("so_fix_info", soFixInfo);
            }
            LogUtil2.debug("UniFixBase", "unifixVersionInfo json = " + jsonObject.toString());
            // The same JSON string is both logged at debug level and returned.
            return jsonObject.toString();
        }catch (JSONException e){
            LogUtil2.error("UniFixBase", "unifixVersionInfo JSONException : " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the prop through ShareFunc.getPropStr without a default value.
     */
    public String unifixGetProp(String name) {
        return ShareFunc.getPropStr(name);
    }

    /**
     * The default's runtime type chooses the accessor: a String reads a string prop, an Integer
     * reads an int prop. Any other type, null included, returns null with a warning.
     */
    public Object unifixGetProp(String name, Object defVal) {
        if (defVal instanceof String){
            return ShareFunc.getPropStr(name, (String) defVal);
        } else if (defVal instanceof Integer){
            return ShareFunc.getPropInt(name, (Integer) defVal);
        } else {
            LogUtil2.warn("UniFixBase", "unifixGetProp : Unsupported type");
            return null;
        }
    }

    /**
     * Writes a String or Integer prop. Any other type, including Long or null, is ignored with a
     * warning.
     */
    public void  unifixSetProp(String name, Object value) {
        if (value instanceof String){
            ShareFunc.setPropStr(name, (String) value);
        } else if (value instanceof Integer){
            ShareFunc.setPropInt(name, (Integer) value);
        } else {
            LogUtil2.warn("UniFixBase", "unifixSetProp : Unsupported type");
        }
    }

    /**
     * Tears everything down in order: resets all props, stops and drops the worker thread,
     * unregisters the network callback, and clears the activity reference, the singleton and the
     * static class fields. The next getInstance and init start from scratch.
     */
    public void quit() {
        LogUtil2.debug("UniFixBase", "quit");
        // Clearing the props also clears IS_EXECUTE_QUERY_UPDATE and the stored URLs, so state
        // from an update in flight is not carried into the next init.
        ShareFunc.reset();
        //destroy unifix worker thread handler

        if (mUniFixHandlerThread != null) {
            // Nulling the static field lets init or initWorkerThread create a fresh thread later.
            LogUtil2.debug("UniFixBase", "quit mUniFixHandlerThread is not null");
            mUniFixHandlerThread.quit();
            mUniFixHandlerThread = null;
        }

        // The callback is unregistered only while the activity is still reachable, because its
        // application context supplies the ConnectivityManager.
        if (activityRef != null && activityRef.get() != null) {
            LogUtil2.debug("UniFixBase", "quit context instance is not null");
            //解除监听网络变化
            NetworkCallbackHelper callbackHelper = NetworkCallbackHelper.getInstance();
            ConnectivityManager connectivityManager = (ConnectivityManager) activityRef.get().getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null && callbackHelper.callback != null) {
                LogUtil2.debug("NetworkCallbackHelper", "unregisterNetworkCallback");
                connectivityManager.unregisterNetworkCallback(callbackHelper.callback);
            }
            // Cleared inside this branch, so a reference whose activity has already been collected
            // stays non-null.
            activityRef = null;
        }

        // This instance keeps isInitialized true, but getInstance now returns a new object, so
        // callers must not hold on to the old one.
        sInstance = null;
        mUIHandler = null;
        activityClass = null;
        activityClassName = null;
    }

    /**
     * Keeps the text file UniFixDeviceId.txt in the app's external files directory holding one
     * "unifix_device_id:<id>" line. It returns at once for a null context and rewrites the file
     * only when the content differs.
     */
    public void writeUniFixDeviceId2Device(Context context, String uniFixDeviceId) {
        if (context == null) {
            return;
        }
        String idKey = "unifix_device_id";
        String deviceIdLine = idKey + ":" + uniFixDeviceId;
        String fileSuffix = ".txt";
        // getExternalFilesDir("") is the app-specific external files directory itself, with no
        // subfolder.
        File dir = context.getExternalFilesDir("");

        File file = new File(dir, "UniFixDeviceId" + fileSuffix);
        // Comparing content first avoids a rewrite on every init when the id has not changed.
        if (file.exists() && deviceIdLine.equals(TextFileUtil.readText(file))) {
            LogUtil2.debug("UniFixBase","writeUniFixDeviceId2Device file exists");
        } else {
            TextFileUtil.writeText(file, deviceIdLine);
        }
    }

    /**
     * Main-thread side of the pipeline. It receives stage results from the worker thread as
     * messages, shows the dialogs, starts the next worker stage, and also receives SoFixManager
     * results through onFixResult. It holds the activity and the UniFixBase weakly, so either can
     * be collected while messages are pending.
     */
    public static final class UpdateHandler extends Handler implements SoFixManager.FixResultListener {
        /**
         * Separate from UniFixBase.activityRef, though both are built from the same activity in
         * init.
         */
        WeakReference<Activity> activityRef;
        /**
         * Stage in which a so-library update was started, read by onFixResult: 0 after dex
         * optimisation, 1 for a so-only update from the query, 2 before an overlay install. The
         * starting value -1 matches no branch, so a result arriving then is ignored.
         */
        int stage = -1;
        /**
         * Checkbox state of the so-update dialog. It is read only when the user cancels, to decide
         * whether to remember the skipped version.
         */
        boolean notNextTimeChecked = false;
        /**
         * Weak reference to UniFixBase, read for isAppLaunchStatus, mUIHandler and
         * handleOverlayInstallApkForce.
         */
        private WeakReference<UniFixBase> baseRef;

        UpdateHandler(Activity activity, UniFixBase base) {
            // Binding to the main looper runs handleMessage on the UI thread whatever thread sends
            // the message, which the dialog code requires.
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
            baseRef = new WeakReference<>(base);
        }

        /**
         * Formats a byte count for prompts. GB uses one decimal, while MB and KB use one decimal
         * up to 100 and none above. For example 1536 gives "1.5 KB" and 157286400 gives "150 MB".
         * Exactly 1024 bytes stays "1024 B", because the KB branch requires more than 1024.
         */
        private static String formatSize(long sizeByte) {
            // The thresholds are int expressions. 1024 * 1024 * 1024 fits in an int, so no
            // overflow occurs before the comparison with the long.
            if (sizeByte >= 1024 * 1024 * 1024) { //大于1g
                return String.format(Locale.US, "%.1f GB", ((float) sizeByte) / (1024 * 1024 * 1024));
            } else if (sizeByte >= 1024 * 1024) { //大于1m
                // The MB and KB branches format with the default locale, so the decimal separator
                // can be a comma, while the GB and byte branches force Locale.US.
                float sizeMb = ((float) sizeByte) / (1024 * 1024);
                return String.format(sizeMb > 100 ? "%.0f MB" : "%.1f MB", sizeMb);
            } else if (sizeByte > 1024) { //大于1k
                // For example 204800 bytes gives 200.0 KB, which is over 100, so "%.0f KB" prints
                // "200 KB".
                float sizeKb = ((float) sizeByte) / 1024;
                return String.format(sizeKb > 100 ? "%.0f KB" : "%.1f KB", sizeKb);
            } else {
                // Covers 0 to 1024 bytes. A negative size also ends here and prints as a negative
                // byte count.
                return String.format(Locale.US, "%d B", sizeByte);
            }
        }

        /**
         * Returns the prefix and suffix resource strings that surround the size in a download
         * prompt. net_type 0 (Wi-Fi) selects the plain pair, any other value the "unwifi" pair.
         */
        private static List<String> getUpdatePromptTexts(Context context, int netType) {
            String prompt1 = "";
            String prompt2 = "";
            // 1 是非wifi
            if(netType == 0){
                // The list always has exactly two entries, which callers read by index.
                prompt1 = ResourceUtil.getString(context, "unifix_alert_dialog_info_before_update_prefix");
                prompt2 = ResourceUtil.getString(context, "unifix_alert_dialog_info_before_update_suffix");
            } else {
                prompt1 = ResourceUtil.getString(context, "unifix_alert_dialog_info_unwifi_before_update_prefix");
                prompt2 = ResourceUtil.getString(context, "unifix_alert_dialog_info_unwifi_before_update_suffix");
            }
            return Arrays.asList(prompt1, prompt2);
        }

        /**
         * Confirm-or-exit dialog used for forced installs from query code 0. Confirm opens
         * UniFixPatchActivity, cancel ends the process.
         */
        private void showInstallConfirmDialog(final Context context, String tempContent) {
            String title = ResourceUtil.getString(context, "unifix_alert_dialog_tips");
            String btn = ResourceUtil.getString(context, "unifix_alert_dialog_positive_confirm");
            String cancelExit = ResourceUtil.getString(context, "unifix_alert_dialog_cancel_exit");
            UniFixAlertDialog alertDialog = new UniFixAlertDialog(context);
            alertDialog.show(title, tempContent, btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startPatchActivity(context);
                }
            }, cancelExit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The process ends without quit, so props and files stay as they are on disk
                    // for the next launch.
                    System.exit(0);
                }
            });
        }

        /**
         * Non-forced overlay install. It records the pending apk, saves the config for later when
         * pre-download is active offline, and otherwise installs at once or after a dialog whose
         * cancel only defers. isCallFinish runs the split-finish bookkeeping first, for callers
         * coming from a completed match.
         */
        private void handleOverlayInstallApk(final Context context, final String directory, boolean isCallFinish) {
            LogUtil2.debug("UniFixBase", "handlerOverlayInstallApk...");
            // Query codes 12 and 13 pass false here, so this route does not delete the diff or
            // send the finish report.
            if (isCallFinish) {
                onSplitApkFinish(directory);
            }

            // overlay_install_status is written as 1 before prompting. It becomes 2 once the
            // installer is launched, and cancelling records 3 in the info file and the props.
            FileUtils.writeInfo(directory, "overlay_install_status", 1);
            FileUtils.writeInfo(directory, "new_apk_name", ShareFunc.getPropStr("new_apk_name", ""));
            FileUtils.writeInfo(directory, "new_apk_md5", ShareFunc.getPropStr("new_apk_md5", ""));
            FileUtils.writeInfo(directory, "new_apk_md5_hex", ShareFunc.getPropStr("new_apk_md5_hex", ""));

            // pre_download 1 with online_status 0 means only keep the downloaded result: the
            // config is written to unifixPreDownload.info and no install prompt appears.
            int preDownload = ShareFunc.getPropInt("pre_download", 0);
            int onlineStatus = ShareFunc.getPropInt("online_status", 0);
            if (preDownload == 1 && onlineStatus == 0) {
                // 把返回的config-info数据写入文本记录下
                String unifixPreDownloadPath = "unifixPreDownload.info";
                LogUtil2.debug("UniFixBase", "write " + unifixPreDownloadPath + " file");
                String configInfoStr = ShareFunc.getPropStr("config_info_str", "");
                FileUtils.writeFile(directory, unifixPreDownloadPath, configInfoStr);
                return;
            }

            // 1. 获取prompt_after 值
            String configInfo = ShareFunc.getPropStr("config_info_str", "");
            // The config's prompt_after and the so_prompt_after prop both count. A prompt is
            // skipped only when both are 0.
            int promptAfter = ConfigParser.getInt("prompt_after", configInfo, 0);
            LogUtil2.debug("UniFixBase", "handlerOverlayInstallApkForce: promptAfter : " + promptAfter);
            // A missing so_prompt_after prop reads as 0.
            int soPromptAfter = ShareFunc.getPropInt("so_prompt_after", 0);

            // Installing at once still sets status 2 first, so unifixOnResume can re-prompt if the
            // user leaves the system installer.
            if (promptAfter == 0 && soPromptAfter == 0) {
                // 直接安装
                FileUtils.writeInfo(directory, "overlay_install_status", 2);
                ShareFunc.setPropInt("overlay_install_status", 2);
                String apk = UniFixUtils.getNewApkDir(context) + File.separator + ShareFunc.getPropStr("new_apk_name", "");
                ApkInstaller.install((Activity) context, apk);
            } else {
                // 对话框提示，并确定后安装
                String title = ResourceUtil.getString(context, "unifix_alert_dialog_tips");
                String btn = ResourceUtil.getString(context, "unifix_alert_dialog_positive_confirm");
                // Unlike the forced variant, this dialog's negative button cancels instead of
                // exiting.
                String cancelCancel = ResourceUtil.getString(context, "unifix_alert_dialog_cancel_cancel");

                String tempContent = ResourceUtil.getString(context, "unifix_alert_dialog_info_overlay_install_after_update");
                // getPromptText returns remote text, with %s replaced by the size, only in
                // custom-update mode. Otherwise the resource text stays.
                String content = getPromptText("UNIFIX_ALERT_DIALOG_INFO_OVERLAY_INSTALL_AFTER_UPDATE");
                if (!TextUtils.isEmpty(content)) {
                    tempContent = content;
                }

                // The context is cast to Activity for ApkInstaller.install, so this method needs
                // an Activity.
                UniFixAlertDialog alertDialog = new UniFixAlertDialog(context);
                alertDialog.show(title, tempContent, btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileUtils.writeInfo(directory, "overlay_install_status", 2);
                        ShareFunc.setPropInt("overlay_install_status", 2);
                        String apk = UniFixUtils.getNewApkDir(context) + File.separator + ShareFunc.getPropStr("new_apk_name", "");
                        ApkInstaller.install((Activity) context, apk);
                    }
                }, cancelCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel records status 3 in both places and frees the query flag, so the
                        // next query can offer the install again.
                        FileUtils.writeInfo(directory, "overlay_install_status", 3);
                        ShareFunc.setPropInt("overlay_install_status", 3);
                        ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                    }
                });
            }
        }

        /**
         * Sends patch event 2 for the new version and then shows the restart prompt. This is
         * skipped for an offline pre-download (online_status 0 with pre_download 1), which only
         * stores the result.
         */
        private void continueHandle(boolean isSuccess) {
            LogUtil2.debug("UniFixBase", "continueHandle");
            int onlineStatus = ShareFunc.getPropInt("online_status", 0);
            int preDownload = ShareFunc.getPropInt("pre_download", 0);
            // The test is the negation of the pre-download-offline check used elsewhere, so
            // exactly one of the two branches applies for any flag values.
            if (onlineStatus != 0 || preDownload == 0) {
                UniFixUtils.callbackPatchEvent(2, ShareFunc.getPropInt("new_apk_version_code", 1), ShareFunc.getPropStr("new_apk_version_name"), true);
                notifyFixOver(isSuccess);
            }
        }

        /**
         * Runs after dex optimisation, whether it succeeded or failed. It hops to the UI thread
         * and then does the split-finish bookkeeping, saves the config to unifixPreDownload.info
         * or unifixApkConfig.info, and either starts a so-library update or goes straight to
         * continueHandle.
         */
        private void handleDex2OatSucOrFail(final String directory) {
            LogUtil2.debug("UniFixBase", "handlerDex2OatSucOrFail");
            // Called from the dex optimisation background thread, so the work is posted to the
            // activity's UI thread, where the dialogs that may follow must run.
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSplitApkFinish(directory);
                    //pre_download ==1 写入预下载的配置文件

                    int pre_download = ShareFunc.getPropInt("pre_download", 0);
                    // When pre-downloading offline, the config goes to the pre-download file and
                    // neither the so step nor the restart prompt runs.
                    int onlineStatus = ShareFunc.getPropInt("online_status", 0);
                    if (pre_download == 1 && onlineStatus == 0) {
                        String unifixPreDownloadPath = "unifixPreDownload.info";
                        LogUtil2.debug("UniFixBase", "write " + unifixPreDownloadPath + " file");
                        String configInfoStr = ShareFunc.getPropStr("config_info_str", "");
                        FileUtils.writeFile(directory, unifixPreDownloadPath, configInfoStr);
                    } else {
                        //把configInfo 写入unifixApkConfig 到本地
                        String path = "unifixApkConfig.info";
                        // Saving under unifixApkConfig.info is what separates a completed update
                        // from a pre-downloaded one.
                        LogUtil2.debug("UniFixBase", "write " + path + " file");
                        String configInfoStr = ShareFunc.getPropStr("config_info_str", "");
                        FileUtils.writeFile(directory, path, configInfoStr);
                        // -1 is the default when the query never set the flag. Only an explicit 1
                        // starts the so step.
                        int isSoFixFlag = ShareFunc.getPropInt("is_so_fix_flag", -1);
                        LogUtil2.debug("UniFixBase", "isSoFixFlag: " + isSoFixFlag);
                        // Set before startSoFix, so onFixResult routes its result to
                        // continueHandle.
                        stage = 0;
                        // startSoFix gets the update directory and this handler as its listener.
                        // The other path passes true, because the APK part already succeeded.
                        if (isSoFixFlag == 1 && SoFixUtils.isUpdateSoFix()) {
                            new SoFixManager(activityRef.get()).startSoFix(directory, null, UpdateHandler.this);
                        } else {
                            continueHandle(true);
                        }
                    }
                }
            });
        }

        /**
         * Bookkeeping once a new APK has been split. It deletes the downloaded diff, clears the
         * retry flag, sends report type 1, writes unifix_status 1 and shows the success
         * notification if configured.
         */
        private void onSplitApkFinish(String directory) {
            String diffName = ShareFunc.getPropStr("diff_name", "");
            File diffFile = new File(directory, diffName);
            // A failed delete is only logged. The log text says delete-on-exit is used, which
            // depends on FileUtils.deleteFile.
            boolean isDeleteDiffFile = FileUtils.deleteFile(diffFile);
            if (isDeleteDiffFile) {
                LogUtil2.debug("UniFixBase", "splitApkFinish: delete diff file success");
            } else {
                LogUtil2.error("UniFixBase", "splitApkFinish: delete diff file fail, execute delete on exit");
            }
            //重置重试标志
            FileUtils.writeInfo(directory, "IS_RETRY_PATCH", 0);
            // Clearing IS_RETRY_PATCH resets the two-strike retry counter used by
            // onPatchAndMatchFail.
            PostRequestHelper.getInstance().sendPostRequest(activityRef.get(), ShareFunc.getPropStr("post_url_path", ""), 1, ShareFunc.getPropInt("new_apk_version_code", 0));
            FileUtils.writeInfo(directory, "unifix_status", 1);
            // true lets showNotification defer the notice when a so-library step is still due.
            showNotification(true);
        }

        /**
         * Persists a "not next time" choice with the md5 values it applies to. For the unforced
         * case they are diff_md5 and new_apk_md5, the keys showUnforcedDialog reads back. Unknown
         * types only log a warning.
         */
        private static void notNextTime(String type, Context context) {
            // 不是下次还需更新的配置文件,内容保存
            LogUtil2.debug("UniFixBase", "notNextTime...");
            String directory = UniFixUtils.getDir(context);

            // The uncontrollable-version type stores apk_md5 instead of the diff and new apk md5s.
            if (type.equals("is_not_next_time_uncontrollable_ver")) {
                FileUtils.writeInfo(directory, type, ShareFunc.getPropInt(type, 0));
                FileUtils.writeInfo(directory, "apk_md5", ShareFunc.getPropStr("apk_md5", ""));
            } else if (type.equals("is_not_next_time_unforced")) {
                // The flag value comes from the prop set by the dialog checkbox, so an unchecked
                // box writes 0 and clears an earlier choice.
                FileUtils.writeInfo(directory, type, ShareFunc.getPropInt(type, 0));
                FileUtils.writeInfo(directory, "diff_md5", ShareFunc.getPropStr("diff_md5", ""));
                FileUtils.writeInfo(directory, "new_apk_md5", ShareFunc.getPropStr("new_apk_md5", ""));
            } else {
                LogUtil2.warn("UniFixBase", "type falseness");
                return;
            }
        }

        /**
         * Offers a restart after an update. It shows the dialog when prompt_after is 1, or when
         * so_prompt_after is 1 and the update succeeded. A failed so-only update (stage 1) shows
         * nothing.
         */
        private void notifyFixOver(boolean isFixSuccess) {
            // Stage 1 means nothing else changed, so a failure has nothing to restart for.
            if (stage == 1 && !isFixSuccess) {
                return;
            }
            // Both values are props here, unlike handleOverlayInstallApk, which reads prompt_after
            // from the config string.
            int soPromptAfter = ShareFunc.getPropInt("so_prompt_after", 0);
            int promptAfter = ShareFunc.getPropInt("prompt_after", 0);
            LogUtil2.debug("UniFixBase", "fixOverNotify promptAfter: " + promptAfter + " soPromptAfter: " + soPromptAfter);
            // With both values 0 no dialog appears and the query flag is not reset on this path.
            if (promptAfter == 1 || (soPromptAfter == 1 && isFixSuccess)) {
                //dialog restart
                String tempContent = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_info_after_update");
                String content = getPromptText("UNIFIX_ALERT_DIALOG_INFO_AFTER_UPDATE");
                if (!TextUtils.isEmpty(content)) {
                    tempContent = content;
                }

                String title = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_tips");
                String btn = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_positive_update");
                String cancelNextUpdate = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_cancel_next_update");

                UniFixAlertDialog alertDialog = new UniFixAlertDialog(activityRef.get());
                alertDialog.show(title, tempContent, btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarting loads the newly installed code. The cancel button instead
                        // only frees the query flag.
                        UniFixUtils.restartApplication(activityRef.get());
                    }
                }, cancelNextUpdate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining keeps the update in place and lets a later query run.
                        ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                    }
                });
            }
        }

        /**
         * True when a stored so record with so_fix_flag 1 has exactly the given version code. null
         * entries, records with another flag, and records whose keys fail to parse are skipped.
         * For example, records for 103 and 105 with a request for 105 give true.
         */
        private boolean isSoVersionInstalled(int newSoVersionCode) {
            List<JSONObject> soFixInfoList = SoFixUtils.getSoFixInfoList(activityRef.get());
            for (JSONObject curSoFixInfo : soFixInfoList) {
                if (curSoFixInfo == null) {
                    continue;
                }
                try {
                    // getInt throws when the key is missing. The catch below logs it and moves on
                    // to the next record.
                    if (curSoFixInfo.getInt("so_fix_flag") != 1) {
                        continue;
                    }
                    int soVersionCode = curSoFixInfo.getInt("so_version_code");
                    if (newSoVersionCode == soVersionCode) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil2.error("UniFixBase", "compareSoInfo Exception " + e.getMessage());
                }
            }
            return false;
        }

        /**
         * Size text for download prompts: the diff size plus the given so size. The so size is 0
         * from getPromptText and the half_size_of_all_so prop from query code 0.
         */
        private static String getFileSizeText(int soFullDiffSize) {
            LogUtil2.debug("UniFixBase", "getFileSize");
            // A diff_size of 0 means unknown. The size is then looked up from the diff URL with
            // FileSizeUtil, if a URL is set.
            int diffSize = ShareFunc.getPropInt("diff_size", 0);
            if (diffSize == 0 && !TextUtils.isEmpty(ShareFunc.getPropStr("diff_address"))) {
                diffSize = FileSizeUtil.getFileSize(ShareFunc.getPropStr("diff_address"));
            }
            // For example, diff_size 3145728 plus soFullDiffSize 1048576 gives 4194304 bytes,
            // formatted as "4.0 MB".
            return formatSize(diffSize + soFullDiffSize);
        }

        /**
         * Returns the remote prompt text stored under key, with every "%s" replaced by the diff
         * size. It returns null when the prop is empty or when is_unifix_default_update is not 0,
         * and callers then keep their resource text.
         */
        private static String getPromptText(String key) {
            String result = ShareFunc.getPropStr(key);
            // A missing is_unifix_default_update reads as 1 (default mode), so remote texts apply
            // only when init stored 0.
            if (!TextUtils.isEmpty(result) && ShareFunc.getPropInt("is_unifix_default_update", 1) == 0) {
                if (result.contains("%s")) {
                    String fileSizeStr = getFileSizeText(0);
                    // replaceAll treats "%s" as a regular expression, which here matches the same
                    // literal two characters.
                    result = result.replaceAll("%s", fileSizeStr);
                }
            } else {
                // null is what every caller tests with TextUtils.isEmpty before replacing its
                // default text.
                result = null;
            }
            return result;
        }

        /**
         * Dialog for query codes 10 and 15. It shows the full apk size from the apk_size prop.
         * Confirm opens UniFixPatchActivity with uncontrollable_ver_force 1, and cancel ends the
         * process.
         */
        private void handleUncontrollableVersionUpdate(final Context context) {
            LogUtil2.debug("UniFixBase", "handleUncontrollableVerUpdateInForce...");
            String title = ResourceUtil.getString(context, "unifix_alert_dialog_tips");
            String btn = ResourceUtil.getString(context, "unifix_alert_dialog_positive_confirm");
            String cancelExit = ResourceUtil.getString(context, "unifix_alert_dialog_cancel_exit");

            String prompt1 = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_info_uncontrollable_version_prefix");
            String prompt2 = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_info_uncontrollable_version_suffix");
            // apk_size is formatted directly. Unlike getFileSizeText, no fallback to a remote size
            // lookup is made.
            String fileSizeStr = formatSize(ShareFunc.getPropInt("apk_size", 0));
            String tempContent = prompt1 + fileSizeStr + prompt2;
            // The remote text replaces the whole composed message, and any %s in it gets the diff
            // size from getFileSizeText, not apk_size.
            String content = getPromptText("UNIFIX_ALERT_DIALOG_INFO_UNCONTROLLABLE_VERSION");
            if (!TextUtils.isEmpty(content)) {
                tempContent = content;
            }

            UniFixAlertDialog alertDialog = new UniFixAlertDialog(context);
            alertDialog.show(title, tempContent, btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // startActivity needs an Activity context here. Otherwise only a warning is
                    // logged and the dialog closes with nothing started.
                    if (context instanceof Activity) {
                        Intent intent = new Intent();
                        intent.setClass(context, UniFixPatchActivity.class);
                        intent.putExtra("uncontrollable_ver_force", 1);
                        HookManager.startActivity(context, intent);
                    } else {
                        LogUtil2.warn("UniFixBase", "intentUPActivity: context is not activity instance");
                    }
                }
            }, cancelExit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
        }

        /**
         * Unforced download prompt with a "not next time" checkbox. It is skipped when the user
         * already ticked the box for the same diff and new apk, identified by both md5s. Both
         * buttons persist the checkbox choice, confirm starts the diff download and cancel frees
         * the query flag.
         */
        private void showUnforcedDialog(Context context, String tempContent) {
            LogUtil2.debug("UniFixBase", "showDialogUnforced...");
            // The choice is read from the unifixOther.info file, so it survives restarts, unlike
            // the prop the checkbox writes.
            String otherInfoPath = UniFixUtils.getDir(context) + File.separator + "unifixOther.info";
            String otherInfo = ConfigParser.readFile(otherInfoPath);

            String diffMd5 = ShareFunc.getPropStr("diff_md5", "");
            String newApkMd5 = ShareFunc.getPropStr("new_apk_md5", "");

            // The stored choice is honoured only when UniFixUtils.isNullOrNil returns false for
            // the current md5s.
            if (!UniFixUtils.isNullOrNil(diffMd5, newApkMd5)) {
                // All three conditions must hold. A new diff or a new apk md5 shows the dialog
                // again even after a previous "not next time".
                int isNotNextTimeUnforced = ConfigParser.getInt("is_not_next_time_unforced", otherInfo, 0);
                String cacheDiffMd5 = ConfigParser.getString("diff_md5", otherInfo, "");
                String cacheNewApkMd5 = ConfigParser.getString("new_apk_md5", otherInfo, "");
                //本次下载的补丁diff 包或最新apk相同
                if (isNotNextTimeUnforced == 1 && diffMd5.equals(cacheDiffMd5) && newApkMd5.equals(cacheNewApkMd5)) {
                    // Freeing the flag here lets a later query run, which then hits the same
                    // check.
                    LogUtil2.debug("UniFixBase", "The current version is not prompted");
                    //下载该版本时的状态重置
                    ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                    return;
                }
            }

            String title = ResourceUtil.getString(context, "unifix_alert_dialog_tips");
            String btn = ResourceUtil.getString(context, "unifix_alert_dialog_positive_bg_download");
            String cancelNoUpdate = ResourceUtil.getString(context, "unifix_alert_dialog_cancel_no_update");
            String checkBoxText = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_not_next_time");
            UniFixAlertDialog alertDialog = new UniFixAlertDialog(context);
            // The checkbox only updates the prop, and the buttons call notNextTime to write it to
            // disk. Dismissing without a button press saves nothing.
            alertDialog.showWithCheckBox(title, tempContent, checkBoxText, new CheckBoxListener() {
                @Override
                public void onClick(boolean isChecked) {
                    // 1 for checked and 0 for unchecked, so every button press overwrites the
                    // stored choice.
                    ShareFunc.setPropInt("is_not_next_time_unforced", isChecked ? 1 : 0);
                }
            }, btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saved before the download starts. Once the user accepts, the same md5 pair
                    // is not asked about again if the box was ticked.
                    notNextTime("is_not_next_time_unforced", activityRef.get());
                    new UniFixDownloader(activityRef.get()).downloadDiff();
                }
            }, cancelNoUpdate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining also saves the choice. The flag reset lets later queries continue,
                    // subject to the skip check above.
                    notNextTime("is_not_next_time_unforced", activityRef.get());
                    ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                }
            });
        }

        /**
         * Shows a system notification with the configured title and content when
         * notification_prompt is 1 and online_status is not 0. After a successful APK step that
         * will be followed by a so step with so_notification_prompt 1, it only sets
         * need_notify_full so that onFixResult can show it later.
         */
        private void showNotification(boolean isFixSuccess) {
            int isNotification = ShareFunc.getPropInt("notification_prompt", 0);
            int onlineStatus = ShareFunc.getPropInt("online_status", 0);
            // Offline pre-download (online_status 0) never notifies.
            if (isNotification == 1 && onlineStatus != 0) {
                int soNotificationPrompt = ShareFunc.getPropInt("so_notification_prompt", 0);
                int isSoFixFlag = ShareFunc.getPropInt("is_so_fix_flag", 0);
                // The deferred notice is shown only if the so step later fails. The success path
                // in onFixResult does not show it.
                if (isFixSuccess && isSoFixFlag == 1 && soNotificationPrompt == 1) {
                    ShareFunc.setPropInt("need_notify_full", 1);
                    return;
                }
                String promptTitle = ShareFunc.getPropStr("prompt_title", "");
                String promptContent = ShareFunc.getPropStr("prompt_content", "");
                String channelId = ShareFunc.getPropStr("channel_id", "");

                // Android O and above need a notification channel before posting. The channel_id
                // prop is used as both the id and the name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.createNotificationChannel(activityRef.get(), channelId, channelId);
                }
                // The icon id is looked up by resource name at runtime through ResourceUtil.
                int iconId = ResourceUtil.getIdentifier(activityRef.get(), "ic_dialog_info", "drawable");

                NotificationHelper.showNotification(activityRef.get(), channelId, promptTitle, promptContent, iconId, System.currentTimeMillis());
            }
        }

        /**
         * Opens UniFixPatchActivity with no extras. Other than a warning, nothing happens for a
         * non-Activity context.
         */
        private static void startPatchActivity(Context context) {
            if (context instanceof Activity) {
                Intent intent = new Intent();
                intent.setClass(context, UniFixPatchActivity.class);
                HookManager.startActivity(context, intent);
            } else {
                LogUtil2.warn("UniFixBase", "intentUPActivity: context is not activity instance");
            }
        }

        /**
         * Handles a failed patch, md5 check or split with a two-strike rule. The first failure
         * sets IS_RETRY_PATCH to 1 and keeps the files. The next one sets it back to 0 and deletes
         * the diff and the new apk directory. Either way it reports the failure and frees the
         * query flag.
         */
        private void onPatchAndMatchFail(String directory) {
            LogUtil2.debug("UniFixBase", "patchAndMatchFail... ");
            //添加重试标记,先读取info文件
            String otherInfoPath = directory + File.separator + "unifixOther.info";
            // An unreadable file leaves otherInfo empty, and ConfigParser.getInt then gives the
            // default 0, which counts as a first failure.
            String otherInfo = ConfigParser.readFile(otherInfoPath);

            //然后查看重试标识 retry_patch
            int isRetryPatch = ConfigParser.getInt("IS_RETRY_PATCH", otherInfo, 0);
            // Example: a first failure finds 0 and writes 1. A second failure finds 1, writes 0
            // and deletes the files, so a third attempt starts from a new download.
            if (isRetryPatch == 0) {
                FileUtils.writeInfo(directory, "IS_RETRY_PATCH", 1);
            } else {
                // Resetting before the deletes means the next failure counts as a first strike
                // again, whatever the deletes do.
                FileUtils.writeInfo(directory, "IS_RETRY_PATCH", 0);

                //delete diff file( in dir )
                String diffName = ShareFunc.getPropStr("diff_name", "");
                File diffFile = new File(directory, diffName);
                boolean isDeleteDiffFile = FileUtils.deleteFile(diffFile);
                if (isDeleteDiffFile) {
                    LogUtil2.debug("UniFixBase", "patchAndMatchFail: delete diff file success");
                } else {
                    LogUtil2.error("UniFixBase", "patchAndMatchFail: delete diff file fail, execute deleteOnExit");
                }

                //delete new apk file
                boolean isNewApkFileExists = ConfigParser.fileExists(UniFixUtils.getNewApkDir(activityRef.get()), ShareFunc.getPropStr("new_apk_name", ""));
                // The whole new apk directory is deleted, not just the named file, but only when
                // that file exists.
                if (isNewApkFileExists) {
                    File newApkDir = new File(UniFixUtils.getNewApkDir(activityRef.get()));
                    boolean isDeleteFile = FileUtils.deleteDir(newApkDir);
                    if (isDeleteFile) {
                        LogUtil2.debug("UniFixBase", "patchAndMatchFail: delete apk file success");
                    } else {
                        LogUtil2.error("UniFixBase", "patchAndMatchFail: delete apk file fail, execute deleteOnExit");
                    }
                }
            }
            // Writes unifix_status 2, sends reports 2 and 7, and persists the diff and apk
            // identity props.
            postAndWriteOtherInfo(directory, activityRef.get());
            // Reset last, so a new query cannot start while the cleanup above is still running.
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
        }

        /**
         * SoFixManager callback. It moves to the UI thread, records success or shows any deferred
         * notification on failure, and then continues according to the stage in which the so
         * update was started.
         */
        @Override
        public void onFixResult(final boolean success, final int result) {
            // The callback thread is not known here, and the follow-up steps show dialogs, so
            // everything runs on the activity's UI thread.
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // need_notify_full is set only by showNotification, when it deferred the
                    // notice for this so step.
                    if (success) {
                        SoFixUtils.recordSoFixSuccess(activityRef.get());
                    } else {
                        int needNotifyFull = ShareFunc.getPropInt("need_notify_full", 0);
                        if (needNotifyFull == 1) {
                            showNotification(false);
                        }
                    }
                    // Stage 0 goes on to the post-update prompt, stage 1 to the restart prompt
                    // only, and stage 2 to the overlay install with split-finish bookkeeping. With
                    // -1 nothing follows.
                    if (stage == 0) {
                        continueHandle(success);
                    } else if (stage == 1) {
                        notifyFixOver(success);
                    } else if (stage == 2) {
                        handleOverlayInstallApk(activityRef.get(), UniFixUtils.getDir(activityRef.get()), true);
                    }
                }
            });
        }

        /**
         * Dispatches worker results by message code: 1000 query finished (arg1 holds the result
         * code), 3002 diff md5 checked, 4002 patch done, 5002 apk md5 checked, 6002 split done
         * (arg1 is 0 on success). Anything else only logs.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 查询更新结束
                case 1000: {
                    // arg1 carries the query result code. Codes used below: 6 patch an existing
                    // diff, 12/13 overlay install, 14 forced overlay install, 0 update available,
                    // 10 and 15 uncontrollable version. Any other code only frees the query flag.
                    int code = msg.arg1;
                    LogUtil2.debug("UniFixBase", "handleMessage: query return code = " + code);
                    int isSoFixFlag = ShareFunc.getPropInt("is_so_fix_flag", -1);
                    LogUtil2.debug("UniFixBase", "is_so_fix_flag: " + isSoFixFlag);
                    // The so download size is added to the diff size in the prompts only when a so
                    // update is part of this result.
                    int soSize = 0;
                    if (isSoFixFlag == 1) {
                        soSize = ShareFunc.getPropInt("half_size_of_all_so", 0);
                    }

                    // With neither a diff URL nor a full-apk URL there is no APK update, and only
                    // a pending so-library update can be handled.
                    if (TextUtils.isEmpty(ShareFunc.getPropStr("diff_address", "")) && TextUtils.isEmpty(ShareFunc.getPropStr("apk_download_address", ""))) {
                        LogUtil2.warn("UniFixBase", "The url was not found");
                        ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                        LogUtil2.debug("UniFixBase", "queryUpdateFinish getUpdateSoFix: " + SoFixUtils.isUpdateSoFix());
                        // The update-so flag is cleared first. Every path below that ends without
                        // starting an update or showing the dialog sets it back to true.
                        if (isSoFixFlag == 1) {
                            if (SoFixUtils.isUpdateSoFix()) {
                                SoFixUtils.setUpdateSoFix(false);
                                int newSoVersionCode = ShareFunc.getPropInt("new_so_version_code", 0);
                                // A so version that is already recorded as installed needs no
                                // action.
                                boolean exist = isSoVersionInstalled(newSoVersionCode);
                                if (exist) {
                                    SoFixUtils.setUpdateSoFix(true);
                                    return;
                                }
                                // -1 means the query did not supply the value. Both run versions
                                // must be present and equal for the so update to apply to the
                                // running build.
                                int currentRunVersion = ShareFunc.getPropInt("so_fix_current_run_version", -1);
                                int newRunVersion = ShareFunc.getPropInt("so_fix_new_run_version_code", -1);
                                LogUtil2.debug("UniFixBase", "currentRunVersion: " + currentRunVersion + "  newRunVersion: " + newRunVersion);
                                if (currentRunVersion == -1 || newRunVersion == -1) {
                                    SoFixUtils.setUpdateSoFix(true);
                                    return;
                                }
                                if (currentRunVersion != newRunVersion) {
                                    SoFixUtils.setUpdateSoFix(true);
                                    return;
                                }
                                // net_type 1 is a non-Wi-Fi network. so_network_limitation 0 then
                                // forbids the so download.
                                int netType = ShareFunc.getPropInt("net_type", 1);
                                int netLimitationSo = ShareFunc.getPropInt("so_network_limitation", 0);
                                if (netType == 1 && netLimitationSo == 0) {
                                    SoFixUtils.setUpdateSoFix(true);
                                    return;
                                }
                                // Set before any dialog or start, so onFixResult sends the result
                                // to notifyFixOver.
                                stage = 1;
                                int soFixForce = ShareFunc.getPropInt("is_so_fix_force_flag", 0);
                                int forcedWifi = ShareFunc.getPropInt("so_forced_wifi", 0);
                                int unforcedWifi = ShareFunc.getPropInt("so_unforced_wifi", 0);
                                // && binds tighter than ||, so this reads soFixForce == 1 &&
                                // (forcedWifi == 1 || unforcedWifi == 1). The next two tests group
                                // the same way. A forced fix with a Wi-Fi prompt flag shows a
                                // confirm-or-exit dialog. A forced fix without one opens
                                // UniFixPatchActivity directly. An unforced fix with either flag 0
                                // starts at once. Only unforced with both flags 1 reaches the
                                // checkbox dialog.
                                if (soFixForce == 1 && forcedWifi == 1 || soFixForce == 1 && unforcedWifi == 1) {
                                    final Context context = this.activityRef.get();
                                    int halfSoSize = ShareFunc.getPropInt("half_size_of_all_so", 0);
                                    // A zero size gives no dialog at all, and the method returns
                                    // below without starting the fix, the update flag set back.
                                    if (halfSoSize == 0) {
                                        SoFixUtils.setUpdateSoFix(true);
                                    } else {
                                        // The dialog quotes half_size_of_all_so with the Wi-Fi or
                                        // non-Wi-Fi texts. Confirm opens UniFixPatchActivity with
                                        // uncontrollable_ver_force 11, cancel restores the flag
                                        // and ends the process.
                                        List<String> prompts = getUpdatePromptTexts(context, netType);
                                        String prompt1 = prompts.get(0);
                                        String prompt2 = prompts.get(1);
                                        String fileSizeStr = formatSize(halfSoSize);
                                        String tempContent = prompt1 + fileSizeStr + prompt2;
                                        String title = ResourceUtil.getString(context, "unifix_alert_dialog_tips");
                                        String btn = ResourceUtil.getString(context, "unifix_alert_dialog_positive_confirm");
                                        String cancelExit = ResourceUtil.getString(context, "unifix_alert_dialog_cancel_exit");
                                        new UniFixAlertDialog(context).show(title, tempContent, btn, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (context instanceof Activity) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(context, UniFixPatchActivity.class);
                                                    intent.putExtra("uncontrollable_ver_force", 11);
                                                    HookManager.startActivity(context, intent);
                                                } else {
                                                    LogUtil2.warn("UniFixBase", "intentUPActivity: context is not activity instance");
                                                }
                                            }
                                        }, cancelExit, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                SoFixUtils.setUpdateSoFix(true);
                                                System.exit(0);
                                            }
                                        });
                                    }
                                    return;
                                }
                                // Reached only when neither Wi-Fi flag is 1 under a forced update.
                                // The activity is opened with the same extra 11 as the dialog
                                // path, but without asking.
                                if (soFixForce == 1 && forcedWifi == 0 || soFixForce == 1 && unforcedWifi == 0) {
                                    Intent intent = new Intent();
                                    intent.setClass(activityRef.get(), UniFixPatchActivity.class);
                                    intent.putExtra("uncontrollable_ver_force", 11);
                                    HookManager.startActivity(activityRef.get(), intent);
                                    return;
                                }
                                // Reached with soFixForce 0. At least one Wi-Fi flag being 0
                                // starts the update in the background with no prompt.
                                if (soFixForce == 0 && forcedWifi == 0 || soFixForce == 0 && unforcedWifi == 0) {
                                    new SoFixManager(activityRef.get()).startSoFix(null, null, UpdateHandler.this);
                                    return;
                                }
                                // Only unforced with both so Wi-Fi flags 1 gets here, the case
                                // that asks the user.
                                final Context context = activityRef.get();
                                int halfSoSize = ShareFunc.getPropInt("half_size_of_all_so", 0);
                                if (halfSoSize == 0) {
                                    SoFixUtils.setUpdateSoFix(true);
                                    return;
                                }
                                List<String> prompts = getUpdatePromptTexts(context, netType);
                                String prompt1 = prompts.get(0);
                                String prompt2 = prompts.get(1);
                                String fileSizeStr = formatSize(halfSoSize);
                                String tempContent = prompt1 + fileSizeStr + prompt2;
                                String title = ResourceUtil.getString(context, "unifix_alert_dialog_tips");
                                String btn = ResourceUtil.getString(context, "unifix_alert_dialog_positive_bg_download");
                                String cancelNoUpdate = ResourceUtil.getString(context, "unifix_alert_dialog_cancel_no_update");
                                // SoFixUtils.soUpdateChoice is static, so the answer given in the
                                // dialog below is reused for later queries: 2 starts the update
                                // without asking again, 1 skips to restoring the flag.
                                String checkBoxText = ResourceUtil.getString(context, "unifix_alert_dialog_not_next_time");
                                // 1: 用户已拒绝本次更新, 2: 用户已同意下载
                                if(SoFixUtils.soUpdateChoice != 1){
                                    if(SoFixUtils.soUpdateChoice == 2){
                                        new SoFixManager(context).startSoFix(null, null, UpdateHandler.this);
                                        return;
                                    }
                                    UniFixAlertDialog alertDialog = new UniFixAlertDialog(context);
                                    alertDialog.showWithCheckBox(title, tempContent, checkBoxText, new CheckBoxListener() {
                                        @Override
                                        public void onClick(boolean isChecked) {
                                            // Only remembered on the handler, and it takes effect
                                            // when the user cancels.
                                            notNextTimeChecked = isChecked;
                                        }
                                    }, btn, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Stored before the start, so a later query in the
                                            // process goes straight to startSoFix.
                                            SoFixUtils.soUpdateChoice = 2;
                                            new SoFixManager(context).startSoFix(null, null, UpdateHandler.this);
                                        }
                                    }, cancelNoUpdate, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SoFixUtils.setUpdateSoFix(true);
                                            // Stored together with restoring the update-so flag,
                                            // so this process does not prompt again for the so
                                            // update.
                                            SoFixUtils.soUpdateChoice = 1;
                                            // A ticked box persists target_so_version_code under
                                            // forget_current_so_fix_version_code through
                                            // SoFixUtils.saveConfigValue.
                                            if(notNextTimeChecked){
                                                int targetSoVersionCode = ShareFunc.getPropInt("target_so_version_code", 0);
                                                SoFixUtils.saveConfigValue(context, "forget_current_so_fix_version_code", targetSoVersionCode);
                                            }
                                        }
                                    });
                                    return;
                                }
                                // Reached when the user declined earlier in the process (choice
                                // 1). Nothing is shown and the flag is restored.
                                SoFixUtils.setUpdateSoFix(true);
                            }
                        }
                        // Ends the no-URL case. The IS_EXECUTE_QUERY_UPDATE flag was already freed
                        // at its start.
                        return;
                    }

                    // Without an activity no stage can continue, so the query flag is freed and
                    // nothing else runs. If baseRef is also gone, the check is false and execution
                    // continues with a null activity.
                    if (this.activityRef.get() == null && this.baseRef.get() != null) {
                        LogUtil2.error("UniFixBase", "context instance is null");
                        ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                        return;
                    }
                    // Every branch below works in the same update directory that initWorkerThread
                    // created.
                    String directory = UniFixUtils.getDir(this.activityRef.get());
                    // Code 6 skips the download and goes straight to patching the diff named by
                    // the diff_name prop, using the same thread setup as the other stages.
                    if (code == 6) {
                        if (UniFixBase.mUniFixHandlerThread == null) {
                            UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                        }
                        UniFixBase.mUniFixHandlerThread.setUiHandler(this.baseRef.get().mUIHandler);
                        UniFixBase.mUniFixHandlerThread.start();
                        UniFixBase.mUniFixHandlerThread.initWorkerHandler();
                        UniFixBase.mUniFixHandlerThread.patchApk(this.activityRef.get(), directory + File.separator + ShareFunc.getPropStr("diff_name"));
                    } else if (code == 12 || code == 13) {
                        // false skips the split-finish bookkeeping, because no split happened on
                        // this route.
                        handleOverlayInstallApk(this.activityRef.get(), directory, false);
                    } else if (code == 14) {
                        // Goes through UniFixBase, so cancelling this prompt ends the process
                        // instead of deferring.
                        this.baseRef.get().handleOverlayInstallApkForce(directory, this.activityRef.get());
                    } else {
                        // wifi 连接状态 0:wifi  1:非wifi
                        int netType = ShareFunc.getPropInt("net_type", 1);
                        // network_limitation 0 forbids downloading on a non-Wi-Fi network. A
                        // missing prop reads as 1, which allows it.
                        if (ShareFunc.getPropInt("network_limitation", 1) == 0 && netType == 1) {
                            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                            return;
                        }
                        // Code 0 is the regular update-available case, and the branches below
                        // choose between silent download, unforced prompt and forced install.
                        if (code == 0) {
                            // Offline pre-download only downloads on Wi-Fi. On another network the
                            // query simply ends.
                            if (ShareFunc.getPropInt("pre_download", 0) == 1 && ShareFunc.getPropInt("online_status", 0) == 0) {
                                this.baseRef.get().isAppLaunchStatus = false;
                                // isAppLaunchStatus was cleared just above, so a forced install is
                                // not offered for the same launch later.
                                if (netType == 0) {
                                    new UniFixDownloader(activityRef.get()).downloadDiff();
                                    return;
                                }
                                ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                                return;
                            }
                            // 0为静默安装; 1为重启安装
                            int forced_installation = ShareFunc.getPropInt("forced_installation", 0);
                            int promptNetwork = ShareFunc.getPropInt("prompt_network", 0);
                            // Unforced: on Wi-Fi, unforced_wifi decides between asking and
                            // downloading silently. On another network, prompt_network does.
                            if (forced_installation == 0) {
                                if (netType == 0) {
                                    // The prompt text combines the Wi-Fi prefix, the diff plus so
                                    // size and the suffix, unless a remote text replaces it.
                                    if (ShareFunc.getPropInt("unforced_wifi", 0) != 0) {
                                        String prompt1 = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_info_before_update_prefix");
                                        String prompt2 = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_info_before_update_suffix");
                                        String tempContent = prompt1 + getFileSizeText(soSize) + prompt2;
                                        String content = getPromptText("UNIFIX_ALERT_DIALOG_INFO_BEFORE_UPDATE");
                                        if (!TextUtils.isEmpty(content)) {
                                            tempContent = content;
                                        }
                                        showUnforcedDialog(activityRef.get(), tempContent);
                                    } else {
                                        new UniFixDownloader(activityRef.get()).downloadDiff();
                                    }
                                } else if (promptNetwork != 0) {
                                    // The same dialog as on Wi-Fi, but with the non-Wi-Fi texts
                                    // and the UNIFIX_ALERT_DIALOG_INFO_UNWIFI_BEFORE_UPDATE remote
                                    // key.
                                    String prompt1 = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_info_unwifi_before_update_prefix");
                                    String prompt2 = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_info_unwifi_before_update_suffix");
                                    String tempContent = prompt1 + getFileSizeText(soSize) + prompt2;
                                    String content = getPromptText("UNIFIX_ALERT_DIALOG_INFO_UNWIFI_BEFORE_UPDATE");
                                    if (!TextUtils.isEmpty(content)) {
                                        tempContent = content;
                                    }
                                    showUnforcedDialog(activityRef.get(), tempContent);
                                } else {
                                    // Neither prompt flag is set, so the download starts without
                                    // asking.
                                    new UniFixDownloader(activityRef.get()).downloadDiff();
                                }
                            } else if (forced_installation == 1 && this.baseRef.get().isAppLaunchStatus) {
                                // Forced updates are handled only on the first query result after
                                // launch. The flag is cleared at once so later results cannot
                                // repeat the prompt.
                                this.baseRef.get().isAppLaunchStatus = false;
                                if (netType == 0) {
                                    // forced_wifi decides between a confirm-or-exit dialog and
                                    // opening UniFixPatchActivity directly. For non-Wi-Fi,
                                    // prompt_network plays that role.
                                    if (ShareFunc.getPropInt("forced_wifi", 0) != 0) {
                                        String prompt1 = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_info_before_update_prefix");
                                        String prompt2 = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_info_before_update_suffix");
                                        String tempContent = prompt1 + getFileSizeText(soSize) + prompt2;
                                        String content = getPromptText("UNIFIX_ALERT_DIALOG_INFO_BEFORE_UPDATE");
                                        if (!TextUtils.isEmpty(content)) {
                                            tempContent = content;
                                        }
                                        showInstallConfirmDialog(activityRef.get(), tempContent);
                                    } else {
                                        // Without a prompt flag the patch activity opens directly.
                                        startPatchActivity(activityRef.get());
                                    }
                                } else if (promptNetwork != 0) {
                                    String prompt1 = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_info_unwifi_before_update_prefix");
                                    String prompt2 = ResourceUtil.getString(activityRef.get(), "unifix_alert_dialog_info_unwifi_before_update_suffix");
                                    String tempContent = prompt1 + getFileSizeText(soSize) + prompt2;
                                    String content = getPromptText("UNIFIX_ALERT_DIALOG_INFO_UNWIFI_BEFORE_UPDATE");
                                    if (!TextUtils.isEmpty(content)) {
                                        tempContent = content;
                                    }
                                    showInstallConfirmDialog(activityRef.get(), tempContent);
                                } else {
                                    startPatchActivity(activityRef.get());
                                }
                            } else {
                                // Reached for forced_installation 1 after the first result of the
                                // launch, or for any other value. Only an error is logged on this
                                // path.
                                LogUtil2.error("UniFixBase", "handleMessage: unknown installation status");
                            }
                        } else if (code == 10) {
                            // Code 10 shows the full-apk dialog with the apk_size value.
                            handleUncontrollableVersionUpdate(activityRef.get());
                        } else if (code != 15) {
                            // Codes other than 0, 10 and 15 reach here and only free the query
                            // flag.
                            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                        } else {
                            // Code 15 uses the same dialog as code 10, only with a different log
                            // line.
                            Context context = activityRef.get();
                            LogUtil2.debug("UniFixBase", "handleCrashTimeMoreThan3UpdateInForce...");
                            handleUncontrollableVersionUpdate(context);
                        }
                    }
                    // Paths that return early above skip this line, which leaves isAppLaunchStatus
                    // unchanged.
                    this.baseRef.get().isAppLaunchStatus = false;
                    break;
                }
                // 合成apk结束
                case 4002: {
                    // Patch finished. Success with a known new_apk_md5 moves on to the apk md5
                    // check, and anything else goes to the two-strike failure handler.
                    LogUtil2.debug("UniFixBase", "patchApkFinish...");
                    // A missing activity is only logged. The code below still runs with a null
                    // activity.
                    if (this.activityRef.get() == null) {
                        LogUtil2.error("UniFixBase", "patchApkFinish: context instance is null");
                    }
                    Bundle bundle = msg.getData();
                    boolean isPatchSuccess = bundle.getBoolean("isPatchSuccess");
                    LogUtil2.debug("UniFixBase", "patchApkFinish isPatchSuccess = " + isPatchSuccess);
                    String directory = UniFixUtils.getDir(this.activityRef.get());
                    // Without an expected md5 the new apk cannot be checked, so that case is
                    // handled like a failed patch.
                    if (!isPatchSuccess || TextUtils.isEmpty(ShareFunc.getPropStr("new_apk_md5"))) {
                        onPatchAndMatchFail(directory);
                    } else {
                        // Same thread setup as in init, then matchApk compares the rebuilt apk
                        // under getNewApkDir against new_apk_md5.
                        if (UniFixBase.mUniFixHandlerThread == null) {
                            UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                        }
                        UniFixBase.mUniFixHandlerThread.setUiHandler(this.baseRef.get().mUIHandler);
                        UniFixBase.mUniFixHandlerThread.start();
                        UniFixBase.mUniFixHandlerThread.initWorkerHandler();
                        String originApkMd5 = ShareFunc.getPropStr("new_apk_md5");
                        UniFixBase.mUniFixHandlerThread.matchApk(originApkMd5, UniFixUtils.getNewApkDir(this.activityRef.get()) + File.separator + ShareFunc.getPropStr("new_apk_name", ""));
                    }
                    break;
                }
                // 校验apk结束
                case 5002: {
                    // Apk md5 checked. A match optionally stamps the CPS channel and then either
                    // splits the apk or goes to the so step and overlay install. A mismatch is a
                    // failure.
                    LogUtil2.debug("UniFixBase", "matchApkFinish...");
                    if (activityRef.get() == null && baseRef.get() != null) {
                        LogUtil2.error("UniFixBase", "matchApkFinish: context instance is null");
                    }

                    Bundle bundle = msg.getData();
                    // The flag arrives in the message bundle. A missing key reads as false, which
                    // is handled as a mismatch.
                    boolean isEqualsApkMd5 = bundle.getBoolean("isEqualsApkMd5");
                    String directory = UniFixUtils.getDir(activityRef.get());
                    String newApkDirPath = UniFixUtils.getNewApkDir(activityRef.get());
                    String newApkFilePath = newApkDirPath + File.separator + ShareFunc.getPropStr("new_apk_name", "");

                    if (isEqualsApkMd5) {
                        //add channel for cps
                        String channel = ShareFunc.getPropStr("cps_channel", "");
                        // The channel is written only for CPS apks with a non-empty cps_channel.
                        // Otherwise the apk is left unchanged.
                        int isCpsApk = ShareFunc.getPropInt("is_cps_apk", 0);
                        if (isCpsApk == 1 && !TextUtils.isEmpty(channel)) {
                            try {
                                ApkChannelExtractor.writeChannel(new File(newApkFilePath), channel);
                            } catch (IOException e) {
                                e.printStackTrace();
                                LogUtil2.error("UniFixBase", "matchApkFinish cps IOException : " + e.getMessage());
                                // A failed channel write counts as a failed update and returns
                                // before the split or install.
                                onPatchAndMatchFail(directory);
                                return;
                            }
                        }

                        // overlay_installation 0 continues with splitApk in place, and any other
                        // value installs the new apk through the system installer.
                        int isOverlay = ShareFunc.getPropInt("overlay_installation", 0);
                        if (isOverlay == 0) {
                            if (UniFixBase.mUniFixHandlerThread == null) {
                                UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                            }
                            UniFixBase.mUniFixHandlerThread.setUiHandler(baseRef.get().mUIHandler);
                            UniFixBase.mUniFixHandlerThread.start();
                            UniFixBase.mUniFixHandlerThread.initWorkerHandler();
                            UniFixBase.mUniFixHandlerThread.splitApk(activityRef.get(), newApkFilePath, newApkDirPath);
                        } else {
                            int isSoFixFlag = ShareFunc.getPropInt("is_so_fix_flag", -1);
                            if (isSoFixFlag == 1 && SoFixUtils.isUpdateSoFix()) {
                                // Stage 2 makes onFixResult go on to the overlay install once the
                                // so step ends, whatever its outcome. The apk path is passed to
                                // startSoFix.
                                stage = 2;
                                new SoFixManager(activityRef.get()).startSoFix(null, UniFixUtils.getNewApkDir(activityRef.get()) + File.separator + ShareFunc.getPropStr("new_apk_name", ""), this);
                            } else {
                                handleOverlayInstallApk(activityRef.get(), directory, true);
                            }
                        }
                    } else {
                        // A mismatched md5 uses the same two-strike cleanup as a failed patch.
                        onPatchAndMatchFail(directory);
                    }
                    break;
                }
                // 校验diff结束
                case 3002: {
                    // Diff md5 checked. A match records status 0, sends report 0 and starts
                    // patching. A mismatch records diff_download_code 101 and status 4, sends
                    // reports 4 and 7, deletes the diff and frees the query flag.
                    LogUtil2.debug("UniFixBase", "matchDiffFinish...");
                    if (activityRef.get() == null) {
                        LogUtil2.error("UniFixBase", "matchDiffFinish: context instance is null");
                    }
                    Bundle bundle = msg.getData();
                    boolean isEqualsDiffMd5 = bundle.getBoolean("isEqualsDiffMd5");
                    String directory = UniFixUtils.getDir(activityRef.get());

                    // A missing bundle key reads as false, which takes the mismatch branch.
                    if (isEqualsDiffMd5) {
                        // Written before the report and patch, so the file shows the diff as
                        // verified even if the patch stage stops later.
                        FileUtils.writeInfo(directory, "unifix_status", 0);
                        String postUrlPath = ShareFunc.getPropStr("post_url_path", "");
                        PostRequestHelper.getInstance().sendPostRequest(activityRef.get(), postUrlPath, 0, ShareFunc.getPropInt("new_apk_version_code", 0));
                        if (UniFixBase.mUniFixHandlerThread == null) {
                            UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                        }
                        UniFixBase.mUniFixHandlerThread.setUiHandler(baseRef.get().mUIHandler);
                        UniFixBase.mUniFixHandlerThread.start();
                        UniFixBase.mUniFixHandlerThread.initWorkerHandler();
                        String diffFilePath = directory + File.separator + ShareFunc.getPropStr("diff_name");
                        UniFixBase.mUniFixHandlerThread.patchApk(activityRef.get(), diffFilePath);
                    } else {
                        // Unlike onPatchAndMatchFail there is no retry counter here. A bad diff is
                        // deleted right away.
                        ShareFunc.setPropInt("diff_download_code", 101);
                        FileUtils.writeInfo(UniFixUtils.getDir(activityRef.get()), "unifix_status", 4);
                        String postUrlPath = ShareFunc.getPropStr("post_url_path", "");
                        PostRequestHelper.getInstance().sendPostRequest(activityRef.get(), postUrlPath, 4, ShareFunc.getPropInt("new_apk_version_code", 0));
                        PostRequestHelper.getInstance().sendPostRequest(activityRef.get(), postUrlPath, 7, ShareFunc.getPropInt("new_apk_version_code", 0));
                        //delete diff file
                        File delFile = new File(UniFixUtils.getDir(activityRef.get()), ShareFunc.getPropStr("diff_name", ""));
                        boolean isDeleteFile = FileUtils.deleteFile(delFile);
                        if (isDeleteFile) {
                            LogUtil2.debug("UniFixBase", "matchDiffFinish: delete diff file success");
                        } else {
                            LogUtil2.error("UniFixBase", "matchDiffFinish: delete diff file fail, execute deleteOnExit");
                        }
                        // Freed last, after the reports and the delete, so a new query starts from
                        // a clean directory.
                        ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                    }
                    break;
                }
                // 拆分apk结束
                case 6002: {
                    // Split finished. arg1 0 means success, which starts dex optimisation on a new
                    // thread. Any other code goes to the two-strike failure handler.
                    LogUtil2.debug("UniFixBase", "splitApkFinish: ");
                    if (activityRef.get() == null && baseRef.get() != null) {
                        LogUtil2.error("UniFixBase", "splitApkFinish: context instance is null");
                    }
                    int code = msg.arg1;
                    final String directory = UniFixUtils.getDir(activityRef.get());
                    // DexOptimizer.optimize is given the new apk and an output directory. Running
                    // it on its own thread keeps the main thread free, and both callbacks end in
                    // handleDex2OatSucOrFail, which moves back to the UI thread.
                    if (code == 0) {
                        // 异步多线程dex2oat 的实现
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The same path that splitApk was given, built from
                                    // getNewApkDir and the new_apk_name prop.
                                    String apkFilePath = UniFixUtils.getNewApkDir(activityRef.get()) + File.separator + ShareFunc.getPropStr("new_apk_name");

                                    // 初始化outPutDir
                                    String dexOutputPath = activityRef.get().getFilesDir().getAbsolutePath() + File.separator + "optimize_dex";
                                    // The output folder lives under the app's internal files
                                    // directory and is created if missing.
                                    File dexOutputDir = new File(dexOutputPath);
                                    if (!dexOutputDir.exists()) {
                                        dexOutputDir.mkdirs();
                                    }
                                    // 开始dexopt
                                    DexOptimizer.optimize(activityRef.get(), new File(apkFilePath), dexOutputDir, new DexOptimizer.DexListener() {
                                        // Each listener instance holds its own start time, set in
                                        // onStart and used only for the timing logs.
                                        long startTime;

                                        @Override
                                        public void onStart(File dexFile) {
                                            startTime = System.currentTimeMillis();
                                            LogUtil2.debug("UniFixBase", "onStart : start to parallel optimize dex | size : " + dexFile.getPath() + " | " + dexFile.length());
                                        }

                                        @Override
                                        public void onSuccess(File dexFile, File optimizerOutFile) {
                                            LogUtil2.debug("UniFixBase","success to parallel optimize dex | opt file | opt file size | use time : " + dexFile.getPath() + " | " + optimizerOutFile.getPath() + " | " + optimizerOutFile.length() + " | " + (System.currentTimeMillis() - startTime));
                                            // The clean-up runs only for output inside the
                                            // optimize_dex folder, so deleteDirExcept never
                                            // touches another directory.
                                            if (optimizerOutFile.getPath().contains("optimize_dex")) {
                                                String fileName = optimizerOutFile.getName();
                                                LogUtil2.debug("UniFixBase", "onSuccess fileName : " + fileName);
                                                List<String> outPutDirList = new ArrayList<String>();
                                                outPutDirList.add(fileName);
                                                // Deletes everything in the output folder except the
                                                // file just produced, so outputs from earlier runs
                                                // do not pile up.
                                                FileUtils.deleteDirExcept(optimizerOutFile.getParent(), outPutDirList);
                                            }
                                            handleDex2OatSucOrFail(directory);
                                        }

                                        @Override
                                        public void onFailed(File dexFile) {
                                            LogUtil2.debug("UniFixBase","fail to parallel optimize dex |  use time : " + dexFile.getPath() + " | " + (System.currentTimeMillis() - startTime));
                                            // Failure continues the same way as success. The
                                            // update is saved and finished even without optimised
                                            // dex.
                                            handleDex2OatSucOrFail(directory);
                                        }
                                    });
                                } catch (Exception e) {
                                    // An exception here is only logged. Neither callback runs, so
                                    // handleDex2OatSucOrFail is not reached for this update.
                                    e.printStackTrace();
                                    LogUtil2.error("UniFixBase", "splitApkFinish startDex2Oat IOException : " + e.getMessage());
                                }
                            }
                        }).start();
                    } else {
                        // A split error code uses the same two-strike cleanup as patch and match
                        // failures.
                        onPatchAndMatchFail(directory);
                    }
                    break;
                }
                // Unknown message codes are only logged.
                default: {
                    LogUtil2.debug("UniFixBase", "handleMessage: message code fail");
                }
            }
        }
    }
}
