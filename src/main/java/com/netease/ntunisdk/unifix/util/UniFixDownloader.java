/*
 * Builds a one-file download request for either a diff patch or a full APK from ShareFunc
 * properties and hands it to the DownloadProxy singleton. It then turns the proxy's JSON progress
 * and finish events into UI updates, status reports and the next patching step. downloadDiff and
 * downloadFullApk each reset the throttle counters and choose their own listener. Each listener
 * either drives the activity's progress bar or, when pendingFiles is set, tracks per-file results
 * for SoFixUtils and reports once through callback. On success the file goes to the shared
 * UniFixHandlerThread for matching; on failure a status is recorded, reports are posted and a
 * retry dialog calls back into these download methods.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.downunifix.downloader.DownloadProxy;
import com.netease.downunifix.listener.DownloadListener;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.UniFixHandlerThread;
import com.netease.ntunisdk.unifix.UniFixPatchActivity;
import com.netease.ntunisdk.unifix.impl.NetworkCallbackImpl;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix.view.UniFixAlertDialog;
import com.netease.ntunisdk.unifix_hotfix_library.util.HotfixConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one screen. The constructor captures the context and, if that context is a
 * UniFixPatchActivity, the activity whose progressBar and statusText the UI branches write to. UI
 * updates are skipped wherever activity is null.
 */
public final class UniFixDownloader {
    /**
     * Set just before each download is handed to the proxy; onFinish subtracts it from the current
     * time only to log how long the download took.
     */
    long startTimeMillis;
    private DownloadProxy downloadProxy = null;
    int retryTimes;
    /**
     * Null unless the constructor's context is a UniFixPatchActivity; the retry and exit dialog
     * listeners reach the activity through this field.
     */
    UniFixPatchActivity activity = null;
    /**
     * Records which of the two listeners the latest download call passed to the proxy.
     */
    DownloadListener currentListener;
    /**
     * Listener for downloadFullApk. Its progress handling and marker mapping are the same as
     * diffListener's; its onFinish differs in how a success continues.
     */
    DownloadListener fullApkListener = new DownloadListener() {

        @Override
        public void onProgress(JSONObject jsonObject) {
            LogUtil2.info("DownloadUtil", "DLApk onProgress jsonObject : " + jsonObject.toString());
            // A null pendingFiles means single-file mode: update the bar from this event and
            // return. Otherwise the multi-file branch below is used.
            if(pendingFiles == null) {
                try {
                    // The casts require exact types: a missing key throws JSONException, which is
                    // caught below, while a value of another type, such as an Integer size, throws
                    // ClassCastException.
                    String progress = (String) jsonObject.get("progress");
                    long size = (Long) jsonObject.get("size");
                    long bytes = (Long) jsonObject.get("bytes");
                    jsonObject.get("filename");
                    jsonObject.get("filepath");
                    // Throttles UI updates: the bar only moves once the byte count has grown by
                    // more than progressStep since the last update. Example: a size of 4,000,000
                    // gives progressStep 10,000. An event at 10,001 bytes updates the bar and sets
                    // downloadedBytes to 10,001; a later event at 15,000 is skipped.
                    if (bytes - downloadedBytes > progressStep) {
                        downloadedBytes = bytes;
                        LogUtil2.info("DownloadUtil", "inc | max : " + downloadedBytes + " | " + progressStep);
                        if(activity != null) {
                            // progress arrives as a fraction string: "0.37" becomes 37 on the
                            // 0–100 bar that the download call set up.
                            float fraction = Float.parseFloat(progress);
                            int percent = (int) (100 * fraction);
                            activity.progressBar.setProgress(percent);
                            LogUtil2.info("DownloadUtil", "Progress | max : " + activity.progressBar.getProgress() + " | " + activity.progressBar.getMax());
                        }
                    }
                } catch (JSONException e) {
                    LogUtil2.error("DownloadUtil", "downloadFullApk$onProgress JSONException : " + e.getMessage());
                }
                return;
            }
            try {
                // In multi-file mode the bar only moves when isMultiFile is also set; otherwise
                // progress events are ignored.
                if(isMultiFile) {
                    String progress = (String) jsonObject.get("progress");
                    String filepath = (String) jsonObject.get("filepath");
                    float fraction = Float.parseFloat(progress);
                    if (fraction > 0 && filepath.contains("_")){
                        // Drops the part from the last underscore on to get the key, e.g.
                        // "dir/libfoo_2" becomes "dir/libfoo". Only keys present in pendingFiles
                        // move the bar, and events with fraction 0 are ignored.
                        String filename = filepath.substring(0, filepath.lastIndexOf('_'));
                        if(pendingFiles.containsKey(filename)) {
                            int percent = (int) (100 * fraction);
                            activity.progressBar.setProgress(percent);
                        }
                    }

                }

            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onFinish(JSONObject jsonObject) {
            LogUtil2.info("DownloadUtil", "DLApk onFinish jsonObject : " + jsonObject.toString());
            try {
                // If any of these keys is missing, JSONException ends the handler and nothing is
                // reported. error and sessionid are read but not used.
                int code = (Integer) jsonObject.get("code");
                long size = (Long) jsonObject.get("size");
                long bytes = (Long)jsonObject.get("bytes");
                String filename = (String) jsonObject.get("filename");
                String filePath = (String)jsonObject.get("filepath");
                if (jsonObject.has("error")) {
                    jsonObject.get("error");
                }
                jsonObject.get("sessionid");

                //如果为空，单文件
                if(pendingFiles != null) {
                    //设置文件下载结果
                    if (code != 0 || !jsonObject.optBoolean("finished")) {
                        // Any failed or unfinished file marks the whole batch unsuccessful, and
                        // errorCode keeps the first non-zero code: failures with codes 5 then 7
                        // leave 5. The entry mapped from this file path is queued back into
                        // SoFixUtils.pendingFiles for another fetch; a success removes it instead.
                        isAllSuccess = false;
                        //只记第一个错误
                        errorCode = errorCode != 0 ? errorCode : code;
                        //任何一个获取失败，都要去重新获取,就重新获取了吧
                        SoFixUtils.pendingFiles.add(pendingFiles.get(filePath));
                        LogUtil2.info("DownloadUtil", "need renew filepath: " + filePath);
                    } else {
                        //成功就不要了
                        SoFixUtils.pendingFiles.remove(pendingFiles.get(filePath));
                    }
                    // The end marker closes the batch. The callback gets the combined result, then
                    // pendingFiles, errorCode and isAllSuccess are reset, so the next download
                    // starts in single-file mode with clean state.
                    if (filename.equals("__DOWNLOAD_END__")) {
                        callback.onDownloadResult(isAllSuccess, errorCode);
                        //清空
                        pendingFiles = null;
                        errorCode = 0;
                        isAllSuccess = true;
                    }
                } else {
                    // Marker events: a config marker with code 0 is ignored, otherwise it is
                    // reported as code 16. Network-lost and parameter-error markers are reported
                    // as 99 and 100, whatever their own code.
                    if ("__DOWNLOAD_CONFIG__".equals(filename) || "__DOWNLOAD_CONFIG__".equals(filePath)) {
                        if (code == 0) {
                            return;
                        }
                        code = 16;

                    }
                    if ("__DOWNLOAD_NETWORK_LOST__".equals(filename) || "__DOWNLOAD_NETWORK_LOST__".equals(filePath)){
                        code = 99;
                    }

                    if("__DOWNLOAD_PARAM_ERROR__".equals(filename) || "__DOWNLOAD_PARAM_ERROR__".equals(filePath)) {
                        code = 100;
                    }

                    // Drops the remaining markers: start, end, DNS and cache events, and any other
                    // name containing "__DOWNLOAD_" apart from the three mapped above. Only the
                    // real file or a mapped error marker reaches the result handling.
                    if (UniFixUtils.isEqualsAnyone(filename, new String[]{"__DOWNLOAD_DNS_RESOLVED__", "__DOWNLOAD_CLEAN_CACHE__", "__DOWNLOAD_END__", "__DOWNLOAD_START__"}) ||
                            (filename.contains("__DOWNLOAD_") && !UniFixUtils.isEqualsAnyone(filename, new String[]{"__DOWNLOAD_CONFIG__", "__DOWNLOAD_NETWORK_LOST__", "__DOWNLOAD_PARAM_ERROR__"}))) {
                        return;
                    }

                    LogUtil2.info("DownloadUtil", "downloadFullApkFinish code : " + code + "");

                    // Elapsed time since startTimeMillis, used only for the log line.
                    long time = System.currentTimeMillis() - startTimeMillis;
                    LogUtil2.info("DownloadUtil", "downloadFullApkFinish speed time = " + time);

                    // Going on to the match step needs both code 0 and an attached activity. Any
                    // other case, including success with no activity, takes the failure branch.
                    if (activity != null && code == 0) {//成功
                        String info = ResourceUtil.getString(contextRef.get(), "unifix_progress_bar_info_download_success");
                        activity.statusText.setText(info);
                        //设置最大值 - 下载进度无问题
                        activity.progressBar.setProgress(activity.progressBar.getMax());
                        // The handler thread is shared through UniFixBase and created on first
                        // use. The UI handler is set before start, and initWorkerHandler is called
                        // after start and before the match request.
                        if (UniFixBase.mUniFixHandlerThread == null){
                            UniFixBase.mUniFixHandlerThread= UniFixHandlerThread.getInstance();
                        }
                        UniFixBase.mUniFixHandlerThread.setUiHandler(activity.patchHandler);
                        UniFixBase.mUniFixHandlerThread.start();
                        UniFixBase.mUniFixHandlerThread.initWorkerHandler();
                        // The path is built the same way as the filepath sent in downloadFullApk:
                        // the directory, the hash of apk_md5, then apk_name.
                        UniFixBase.mUniFixHandlerThread.matchApk(ShareFunc.getPropStr("apk_md5"),
                                UniFixUtils.getDir(activity) + File.separator + UniFixUtils.getHashHex(ShareFunc.getPropStr("apk_md5")) + File.separator +
                                        ShareFunc.getPropStr("apk_name"));
                        String matchApkStr = ResourceUtil.getString(contextRef.get(), "unifix_progress_bar_info_file_matching");
                        activity.statusText.setText(matchApkStr);
                        // The bar is reset to 0 of 100 for the matching phase that follows.
                        activity.progressBar.setProgress(0);
                        activity.progressBar.setMax(100);
                    } else {
                        // On failure, status 4 is written to the unifix_status file and two
                        // reports are posted with the new version code, before any dialog is
                        // shown.
                        FileUtils.writeInfo(UniFixUtils.getDir(contextRef.get()), "unifix_status", 4);
                        PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""),
                                4, ShareFunc.getPropInt("new_apk_version_code", 0));
                        PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""),
                                7, ShareFunc.getPropInt("new_apk_version_code", 0));
                        if (activity != null) {
                            LogUtil2.info("DownloadUtil", "downloadFullApkFinish: 文件下载错误 code = " + code);
                            //文件下载错误
                            String info = ResourceUtil.getString(contextRef.get(), "unifix_progress_bar_info_file_download_failed") + code;
                            activity.statusText.setText(info);

                            String msg = ResourceUtil.getString(activity, "unifix_alert_dialog_info_download_fail");
                            String title = ResourceUtil.getString(activity, "unifix_alert_dialog_tips");
                            String retryStr = ResourceUtil.getString(activity, "unifix_alert_dialog_positive_retry_download");
                            // fault_tolerance is read from the stored config string and defaults
                            // to 0. Only the value 1 gives the next-download cancel label; any
                            // other value uses the exit label and the exit message.
                            int faultTolerance = ConfigParser.getInt("fault_tolerance", ShareFunc.getPropStr("config_info_str", ""), 0);
                            String exitStr = "";
                            if(faultTolerance == 1) {//容错更新
                                exitStr = ResourceUtil.getString(activity, "unifix_alert_dialog_cancel_next_download") ;
                            } else {
                                exitStr = ResourceUtil.getString(activity, "unifix_alert_dialog_cancel_exit") ;
                                msg = ResourceUtil.getString(activity, "unifix_alert_dialog_info_download_fail_exit") ;
                            }

                            // Retry restarts downloadFullApk on this same instance. Cancel goes to
                            // FullApkExitListener with the same faultTolerance, which either
                            // finishes the activity or exits the app.
                            new UniFixAlertDialog(activity).show(title, msg,retryStr, new RetryFullApkListener(UniFixDownloader.this), exitStr, new FullApkExitListener(UniFixDownloader.this, faultTolerance));
                        } else {
                            // With no activity no dialog is shown; only the
                            // IS_EXECUTE_QUERY_UPDATE flag is cleared.
                            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Batch state for multi-file mode: isAllSuccess and errorCode collect the results until the
     * end marker, when both are reset.
     */
    boolean isAllSuccess = true;
    int errorCode;
    /**
     * A non-null value switches both listeners to multi-file mode. Its values are the entries
     * moved in and out of SoFixUtils.pendingFiles, looked up by the finished file path.
     */
    HashMap<String, String> pendingFiles;
    boolean isMultiFile;
    /**
     * Held weakly so this object does not keep the context alive; get() can return null, which the
     * download methods check before starting.
     */
    WeakReference<Context> contextRef = null;
    /**
     * Receives the batch result once per end marker in multi-file mode.
     */
    SoFixManager.DownloadCallback callback;


    /**
     * Byte count at the last bar update; reset to 0 each time a download starts.
     */
    long downloadedBytes = 0;
    /**
     * Minimum byte growth between bar updates, computed as size / 400. It keeps its previous value
     * when no activity is attached.
     */
    int progressStep = 0;
    /**
     * Listener for downloadDiff. Its progress handling and marker mapping match fullApkListener;
     * its onFinish also stores the final code and can go on to matching without an activity.
     */
    private DownloadListener diffListener = new DownloadListener() {
        @Override
        public void onProgress(JSONObject jsonObject) {
            LogUtil2.info("DownloadUtil", "onProgress jsonObject : " + jsonObject.toString() + "inc = " + downloadedBytes);
            // Single-file mode, throttled by progressStep exactly as in fullApkListener.
            if(pendingFiles == null) {
                try {
                    String progress = (String) jsonObject.get("progress");
                    long size = (Long) jsonObject.get("size");
                    long bytes = (Long) jsonObject.get("bytes");
                    jsonObject.get("filename");
                    jsonObject.get("filepath");
                    if (bytes - downloadedBytes > progressStep) {
                        downloadedBytes = bytes;
                        LogUtil2.info("DownloadUtil", "inc | max : " + downloadedBytes + " | " + progressStep);
                        if(activity != null) {
                            float fraction = Float.parseFloat(progress);
                            int percent = (int) (100 * fraction);
                            activity.progressBar.setProgress(percent);
                            LogUtil2.info("DownloadUtil", "Progress | max : " + activity.progressBar.getProgress() + " | " + activity.progressBar.getMax());
                        }
                    }
                } catch (JSONException e) {
                    LogUtil2.error("DownloadUtil", "downloadDiff$onProgress JSONException : " + e.getMessage());
                }
                return;
            }
            try {
                if(isMultiFile) {
                    String progress = (String) jsonObject.get("progress");
                    String filepath = (String) jsonObject.get("filepath");
                    float fraction = Float.parseFloat(progress);
                    // Same key stripping as in fullApkListener: the part before the last
                    // underscore must be a key of pendingFiles.
                    if (fraction > 0 && filepath.contains("_")){
                        String filename = filepath.substring(0, filepath.lastIndexOf('_'));
                        if(pendingFiles.containsKey(filename)) {
                            int percent = (int) (100 * fraction);
                            activity.progressBar.setProgress(percent);
                        }
                    }

                }

            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinish(JSONObject jsonObject) {
            LogUtil2.info("DownloadUtil", "onFinish jsonObject : " + jsonObject.toString());
            try {
                // Required keys: a missing one raises JSONException and nothing is reported.
                int code = (Integer) jsonObject.get("code");
                long size = (Long) jsonObject.get("size");
                long bytes = (Long)jsonObject.get("bytes");
                String filename = (String) jsonObject.get("filename");
                String filePath = (String)jsonObject.get("filepath");
                if (jsonObject.has("error")) {
                    jsonObject.get("error");
                }
                jsonObject.get("sessionid");

                //如果为空，单文件
                if(pendingFiles != null) {
                    //设置文件下载结果
                    if (code != 0 || !jsonObject.optBoolean("finished")) {
                        // Batch bookkeeping identical to fullApkListener: the first non-zero code
                        // is kept, failed entries are requeued and successful ones removed.
                        isAllSuccess = false;
                        //只记第一个错误
                        errorCode = errorCode != 0 ? errorCode : code;
                        //任何一个获取失败，都要去重新获取,就重新获取了吧
                        SoFixUtils.pendingFiles.add(pendingFiles.get(filePath));
                        LogUtil2.info("DownloadUtil", "need renew filepath: " + filePath);
                    } else {
                        //成功就不要了
                        SoFixUtils.pendingFiles.remove(pendingFiles.get(filePath));
                    }
                    // End marker: report once, then reset the batch state.
                    if (filename.equals("__DOWNLOAD_END__")) {
                        callback.onDownloadResult(isAllSuccess, errorCode);
                        //清空
                        pendingFiles = null;
                        errorCode = 0;
                        isAllSuccess = true;
                    }
                } else {
                    // Same marker mapping as before: config becomes 16 when its code is non-zero,
                    // network lost becomes 99, parameter error becomes 100.
                    if ("__DOWNLOAD_CONFIG__".equals(filename) || "__DOWNLOAD_CONFIG__".equals(filePath)) {
                        if (code == 0) {
                            return;
                        }
                        code = 16;

                    }
                    if ("__DOWNLOAD_NETWORK_LOST__".equals(filename) || "__DOWNLOAD_NETWORK_LOST__".equals(filePath)){
                        code = 99;
                    }

                    if("__DOWNLOAD_PARAM_ERROR__".equals(filename) || "__DOWNLOAD_PARAM_ERROR__".equals(filePath)) {
                        code = 100;
                    }

                    // Non-error markers and any other "__DOWNLOAD_" names end the handler here.
                    if (UniFixUtils.isEqualsAnyone(filename, new String[]{"__DOWNLOAD_DNS_RESOLVED__", "__DOWNLOAD_CLEAN_CACHE__", "__DOWNLOAD_END__", "__DOWNLOAD_START__"}) ||
                            (filename.contains("__DOWNLOAD_") && !UniFixUtils.isEqualsAnyone(filename, new String[]{"__DOWNLOAD_CONFIG__", "__DOWNLOAD_NETWORK_LOST__", "__DOWNLOAD_PARAM_ERROR__"}))) {
                        return;
                    }

                    LogUtil2.info("DownloadUtil", "downLoad diff finish request code = " + code + "");
                    long time = System.currentTimeMillis() - startTimeMillis;
                    LogUtil2.info("DownloadUtil", "downLoad diff speed time = " + time);
                    // Stores the final code, including mapped marker codes, in diff_download_code;
                    // this happens for both outcomes.
                    ShareFunc.setPropInt("diff_download_code", code);

                    if (code == 0) {//成功
                        // With an activity, the match runs with its patchHandler and the bar is
                        // reset for the matching phase.
                        if(activity != null) {
                            String info = ResourceUtil.getString(contextRef.get(), "unifix_progress_bar_info_download_success");
                            activity.statusText.setText(info);
                            //设置最大值 - 下载进度无问题
                            activity.progressBar.setProgress(activity.progressBar.getMax());
                            if (UniFixBase.mUniFixHandlerThread == null){
                                UniFixBase.mUniFixHandlerThread= UniFixHandlerThread.getInstance();
                            }
                            UniFixBase.mUniFixHandlerThread.setUiHandler(activity.patchHandler);
                            UniFixBase.mUniFixHandlerThread.start();
                            UniFixBase.mUniFixHandlerThread.initWorkerHandler();
                            // Matching gets diff_md5, the diff_name stored by downloadDiff and the
                            // download directory.
                            UniFixBase.mUniFixHandlerThread.matchDiff(ShareFunc.getPropStr("diff_md5"),
                                    ShareFunc.getPropStr("diff_name", ""),
                                    UniFixUtils.getDir(activity));
                            //请求合并进度条
                            String matchDiffStr = ResourceUtil.getString(contextRef.get(), "unifix_progress_bar_info_file_matching");
                            activity.statusText.setText(matchDiffStr);
                            activity.progressBar.setProgress(0);
                            activity.progressBar.setMax(100);
                        } else {
                            // Without an activity the match still runs if the context is alive,
                            // using UniFixBase's UI handler when one exists; nothing is shown on
                            // screen.
                            if(contextRef != null && contextRef.get() != null) {
                                if (UniFixBase.mUniFixHandlerThread == null){
                                    UniFixBase.mUniFixHandlerThread= UniFixHandlerThread.getInstance();
                                }
                                if (UniFixBase.getInstance().mUIHandler != null) {
                                    UniFixBase.mUniFixHandlerThread.setUiHandler(UniFixBase.getInstance().mUIHandler);
                                }
                                UniFixBase.mUniFixHandlerThread.start();
                                UniFixBase.mUniFixHandlerThread.initWorkerHandler();
                                UniFixBase.mUniFixHandlerThread.matchDiff(ShareFunc.getPropStr("diff_md5"),
                                        ShareFunc.getPropStr("diff_name", ""),
                                        UniFixUtils.getDir(contextRef.get()));
                            }
                        }
                    } else {
                        // Failure handling mirrors the full APK path: the status file, two
                        // reports, then either a dialog or the flag reset.
                        FileUtils.writeInfo(UniFixUtils.getDir(contextRef.get()), "unifix_status", 4);
                        PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""),
                                4, ShareFunc.getPropInt("new_apk_version_code", 0));
                        PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""),
                                7, ShareFunc.getPropInt("new_apk_version_code", 0));
                        if (activity != null) {
                            LogUtil2.info("DownloadUtil", "downloadDiffFinish: 文件下载错误 code = " + code);
                            //文件下载错误
                            String info = ResourceUtil.getString(contextRef.get(), "unifix_progress_bar_info_file_download_failed") + code;
                            activity.statusText.setText(info);

                            String msg = ResourceUtil.getString(activity, "unifix_alert_dialog_info_download_fail") ;
                            String title = ResourceUtil.getString(activity, "unifix_alert_dialog_tips") ;
                            String retryStr = ResourceUtil.getString(activity, "unifix_alert_dialog_positive_retry_download") ;
                            // fault_tolerance 1 picks the next-download cancel label; any other
                            // value uses the exit label and the exit message.
                            int faultTolerance = ConfigParser.getInt("fault_tolerance", ShareFunc.getPropStr("config_info_str", ""), 0);
                            String exitStr = "";
                            if(faultTolerance == 1) {//容错更新
                                exitStr = ResourceUtil.getString(activity, "unifix_alert_dialog_cancel_next_download");
                            } else {
                                exitStr = ResourceUtil.getString(activity, "unifix_alert_dialog_cancel_exit");
                                msg = ResourceUtil.getString(activity, "unifix_alert_dialog_info_download_fail_exit") ;
                            }

                            // Retry calls downloadDiff again; cancel goes to DiffExitListener with
                            // this faultTolerance.
                            new UniFixAlertDialog(activity).show(title, msg,retryStr, new RetryDiffListener(UniFixDownloader.this), exitStr, new DiffExitListener(UniFixDownloader.this, faultTolerance));
                        } else {
                            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Seconds since the epoch as a decimal string, e.g. 12,345,678 ms gives "12345". Two calls
     * within the same second produce the same id.
     */
    private static String getDownloadId() {
        long num = System.currentTimeMillis() / 1000;
        return num + "";
    }

    /**
     * Wraps the context weakly, takes the proxy singleton and keeps the context as the UI target
     * when it is a UniFixPatchActivity. It then registers itself in SoFixUtils.downloaderRef, so
     * the newest instance replaces any earlier one there.
     */
    public UniFixDownloader(Context context) {
        contextRef = new WeakReference<>(context);
        downloadProxy = DownloadProxy.getInstance();
        if (contextRef != null && contextRef.get() != null && contextRef.get() instanceof UniFixPatchActivity) {
            activity = (UniFixPatchActivity) contextRef.get();
        }
        SoFixUtils.downloaderRef = new WeakReference<>(UniFixDownloader.this);
    }

    /**
     * Posts report 5, builds a one-entry download request for the diff from stored properties and
     * starts it with diffListener. Nothing starts if the context has been collected, the proxy is
     * null or building the JSON fails.
     */
    public final void downloadDiff() {
        PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""), 5,
                ShareFunc.getPropInt("new_apk_version_code", 0));
        JSONObject request = null;
        try {
            request = new JSONObject();
            request.putOpt("methodId", "download");
            request.putOpt("projectid", "unifix");
            // network_limitation 0 requests wifi only; any other value, including the default 1,
            // allows any network.
            request.putOpt("wifionly", ShareFunc.getPropInt("network_limitation", 1)==0?"true":"false");
            request.putOpt("logopen", LogUtil2.logOpen?"true":"false");
            request.putOpt("oversea", "0");
            request.putOpt("downloadid", getDownloadId());
            String netlimit;
            String threadNumKey;
            int type = NetworkCallbackImpl.netType;
            LogUtil2.info("DownloadUtil", "netType : " + type);
            // netType 1 selects the download_net_limit and download_thread_num keys; any other
            // value selects the _wifi variants. Defaults are "1572864" or "0" for the limit and 1
            // thread.
            if(type == 1) {
                netlimit = ShareFunc.getPropStr("download_net_limit", "1572864");
                threadNumKey = "download_thread_num";
            } else {
                netlimit = ShareFunc.getPropStr("download_net_limit_wifi", "0");
                threadNumKey = "download_thread_num_wifi";
            }
            // threadnum is sent as a string here, whereas downloadFullApk sends an int.
            request.putOpt("threadnum", ShareFunc.getPropInt(threadNumKey, 1)+"");
            request.putOpt("netlimit", netlimit);
            request.putOpt("notusecdn", "false");

            JSONArray jsonArray = new JSONArray();
            JSONObject json = new JSONObject();
            String address = ShareFunc.getPropStr("diff_address", "");
            json.putOpt("targeturl", address);
            String filePath = UniFixUtils.getDir(contextRef.get());
            String fileName = ShareFunc.getPropStr("diff_name");
            // If no diff_name is stored, it is taken from the address path after the last
            // separator, e.g. path "/p/patch.diff" gives "patch.diff". The name is saved so
            // onFinish passes the same name to matchDiff; a malformed address leaves it unset.
            if (TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(address)) {
                try {
                    URL url = new URL(address);
                    fileName = url.getFile().substring(url.getFile().lastIndexOf(File.separatorChar) + 1);
                    ShareFunc.setPropStr("diff_name", fileName);
                } catch (MalformedURLException e) {
                    LogUtil2.error("DownloadUtil", "MalformedURLException downloadDiff: " + e.getMessage());
                }
            }
            json.putOpt("filepath", filePath + File.separator + fileName);
            String size = String.valueOf(ShareFunc.getPropInt("diff_size", 0));
            json.putOpt("size", size);
            if(activity != null) {
                activity.progressBar.setMax(100);
                // The bar updates every 1/400 of the size: diff_size 4,000,000 gives a step of
                // 10,000 bytes. A size below 400 gives 0, so any growth updates the bar.
                progressStep = Integer.parseInt(size) / 400;
            }
            String md5 = ShareFunc.getPropStr("diff_md5", "");
            json.putOpt("md5", md5);
            jsonArray.put(json);
            request.putOpt("downfile", jsonArray);

            LogUtil2.info("DownloadUtil", "downloadDiff : " + request);
            // The start time, the counter reset and the listener choice all happen before
            // downloadFunc, so the first callbacks see fresh values.
            if(contextRef != null && contextRef.get() != null && downloadProxy != null) {
                LogUtil2.info("DownloadUtil", "downloadDiff: start download");
                startTimeMillis = System.currentTimeMillis();
                downloadedBytes = 0;
                currentListener = diffListener;
                downloadProxy.downloadFunc(contextRef.get(), request, diffListener);
                // Name, md5 and size are written to the directory only after the download has been
                // started.
                FileUtils.writeInfo(filePath, "diff_name", fileName);
                FileUtils.writeInfo(filePath, "diff_md5", md5);
                FileUtils.writeInfo(filePath, "diff_size", size);
            }
        } catch (JSONException e) {
            LogUtil2.error("DownloadUtil", "downloadDiff JSONException : " + e.getMessage());
        }
    }

    /**
     * Same flow as downloadDiff, but for the full APK. The file goes into a subdirectory named by
     * the hash of apk_md5, and fullApkListener receives the events; unlike downloadDiff, no info
     * files are written.
     */
    public final void downloadFullApk() {
        PostRequestHelper.getInstance().sendPostRequest(contextRef.get(), ShareFunc.getPropStr("post_url_path", ""), 5,
                ShareFunc.getPropInt("new_apk_version_code", 0));
        JSONObject request = null;
        try {
            request = new JSONObject();
            request.putOpt("methodId", "download");
            // projectid comes from HotfixConfig with default "unifix", whereas downloadDiff always
            // sends "unifix".
            request.putOpt("projectid", HotfixConfig.getString("projectid", "unifix"));
            request.putOpt("wifionly", ShareFunc.getPropInt("network_limitation", 1)==0?"true":"false");
            request.putOpt("logopen", LogUtil2.logOpen?"true":"false");
            request.putOpt("oversea", "0");
            request.putOpt("downloadid", getDownloadId());
            String netlimit;
            String threadNumKey;
            int type = NetworkCallbackImpl.netType;
            LogUtil2.info("DownloadUtil", "netType : " + type);
            if(type == 1) {
                netlimit = ShareFunc.getPropStr("download_net_limit", "1572864");
                threadNumKey = "download_thread_num";
            } else {
                netlimit = ShareFunc.getPropStr("download_net_limit_wifi", "0");
                threadNumKey = "download_thread_num_wifi";
            }
            request.putOpt("threadnum", ShareFunc.getPropInt(threadNumKey, 1));

            request.putOpt("netlimit", netlimit);
            request.putOpt("notusecdn", "false");

            JSONArray jsonArray = new JSONArray();

            JSONObject item = new JSONObject();
            String address = ShareFunc.getPropStr("apk_download_address", "");
            item.putOpt("targeturl", address);

            String filePath = UniFixUtils.getDir(contextRef.get());
            String fileName = ShareFunc.getPropStr("apk_name", "");
            // An empty apk_name is derived from the address as in downloadDiff. Here this is tried
            // even for an empty address, which throws MalformedURLException and is only logged.
            if (TextUtils.isEmpty(fileName)) {
                try {
                    URL url = new URL(address);
                    fileName = url.getFile().substring(url.getFile().lastIndexOf(File.separatorChar) + 1);
                    ShareFunc.setPropStr("apk_name", fileName);
                } catch (MalformedURLException e) {
                    LogUtil2.error("DownloadUtil", "MalformedURLException downloadDiff: " + e.getMessage());
                }
            }
            String md5 = ShareFunc.getPropStr("apk_md5", "");
            item.putOpt("md5", md5);
            // The hash subdirectory separates files with different md5 values; fullApkListener
            // rebuilds this same path for matchApk.
            item.putOpt("filepath", filePath + File.separator + UniFixUtils.getHashHex(md5) + File.separator + fileName);
            String size = String.valueOf(ShareFunc.getPropInt("apk_size", 0));
            item.putOpt("size", size);
            if(activity != null) {
                activity.progressBar.setMax(100);
                // Same 1/400 throttle step as the diff download.
                progressStep = Integer.parseInt(size)/400;
            }
            jsonArray.put(item);
            request.putOpt("downfile", jsonArray);

            LogUtil2.info("DownloadUtil", "downloadFullApk : " + request);
            if(contextRef != null && contextRef.get() != null && downloadProxy != null) {
                LogUtil2.info("DownloadUtil", "downloadFullApk: start download");
                startTimeMillis = System.currentTimeMillis();
                downloadedBytes = 0;
                currentListener = fullApkListener;
                // Callbacks from here on go to fullApkListener.
                downloadProxy.downloadFunc(contextRef.get(), request, fullApkListener);
            }
        } catch (JSONException e) {
            LogUtil2.error("DownloadUtil", "downloadDiff JSONException : " + e.getMessage());
        }
    }
}
