/*
 * Builds one JSON download request for a batch of native libraries and passes it to the shared
 * download proxy, with a UniFixDownloader listener that receives the results. downloadSo first
 * resets the target directory when SoFixUtils.activeTasks is empty. It then checks that each
 * library name stays inside that directory. Before sending, it fills the downloader's per-batch
 * fields. Each early failure (bad name, lost context, missing proxy, JSON error) goes back through
 * the caller's callback with code 998, and nothing is sent.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;

import com.netease.downunifix.downloader.DownloadProxy;
import com.netease.downunifix.listener.DownloadListener;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.impl.NetworkCallbackImpl;
import com.netease.ntunisdk.unifix.model.SoInfoEntity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoDownloadUtil {
    /**
     * 弱引用Context，利于内存回收。
     */
    private WeakReference<Context> contextRef = null;

    /**
     * Taken once from the process-wide DownloadProxy singleton; downloadSo refuses to start when
     * it is null.
     */
    private DownloadProxy downloadProxy = DownloadProxy.getInstance();

    /**
     * Wall-clock milliseconds at which the latest batch was handed to the proxy; package-private,
     * so other classes in this package can read it.
     */
    long downloadStartTime;

    public SoDownloadUtil(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * 下载so文件列表
     */
    public final void downloadSo(final List<SoInfoEntity> soInfoEntities, final File targetDir, final SoFixManager.DownloadCallback downloadCallback, final Context context, boolean showProgress) {
        // An empty activeTasks means no earlier batch is recorded, so wiping the directory here
        // cannot remove files that another batch is still writing.
        if (SoFixUtils.activeTasks.size() == 0) {
            // 没有进行中的任务时清空本地临时so目录
            LogUtil2.debug(SoDownloadUtil.class.getSimpleName(), "clear local temp so dir");
            SoFixUtils.clearDir(targetDir);
        }
        String action = "downloadSo";
        LogUtil2.debug(SoDownloadUtil.class.getSimpleName(), action);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", "download");
            jsonObject.putOpt("projectid", "unifix");
            // so_network_limitation 0 maps to wifionly "true"; any other value, including the
            // default 1, allows downloads on any network.
            jsonObject.putOpt("wifionly", ShareFunc.getPropInt("so_network_limitation", 1) == 0 ? "true" : "false");
            jsonObject.putOpt("logopen", LogUtil2.logOpen ? "true" : "false");
            jsonObject.putOpt("oversea", "0");
            // Seconds since the epoch, so two batches started within the same second get the same
            // download id.
            jsonObject.putOpt("downloadid", String.valueOf(System.currentTimeMillis() / 1000));
            // One thread per library, so every entry of the batch can download in parallel.
            jsonObject.putOpt("threadnum", soInfoEntities.size());
            int netType = NetworkCallbackImpl.netType;
            LogUtil2.debug(SoDownloadUtil.class.getSimpleName(), "netType : " + netType);
            // netType 1 uses the download_net_limit property, default 1572864 (1.5 × 1048576); any
            // other network type uses download_net_limit_wifi, default "0".
            String downloadLimitNum = netType == 1 ? ShareFunc.getPropStr("download_net_limit", "1572864") : ShareFunc.getPropStr("download_net_limit_wifi", "0");
            jsonObject.putOpt("netlimit", downloadLimitNum);
            // Maps each absolute target path back to its library name; the downloader receives
            // this map as pendingFiles.
            HashMap<String, String> filePathToName = new HashMap<>();
            JSONArray jsonArray = new JSONArray();
            for (SoInfoEntity soInfoEntity : soInfoEntities) {
                //并行下载
                JSONObject jsonObjectSub = new JSONObject();

                // Rejects names that resolve outside targetDir, such as "../x.so" or an absolute
                // path. The whole batch is abandoned with 998 before anything is sent.
                if (!isInsideDir(targetDir, soInfoEntity.getName())) {
                    LogUtil2.error("SoDownloadUtil", "downloadSo: invalid so file name : " + soInfoEntity.getName());
                    downloadCallback.onDownloadResult(false, 998);
                    return;
                }
                jsonObjectSub.put("targeturl", soInfoEntity.getRemoteUrl());
                String filePath = targetDir.getAbsolutePath() + File.separator + soInfoEntity.getName();
                LogUtil2.debug(SoDownloadUtil.class.getSimpleName(), "so file " + soInfoEntity.getName());
                filePathToName.put(filePath, soInfoEntity.getName());
                jsonObjectSub.put("filepath", filePath);
                jsonObjectSub.put("size", soInfoEntity.getSize());
                jsonObjectSub.put("md5", soInfoEntity.getHash());
                // startsWith also matches longer names, so for libfoo.so a file named
                // libfoo.so.bak would be deleted as well.
                if (SoFixUtils.activeTasks.contains(soInfoEntity.getName())) {
                    // 该文件已在任务集合中，先删除目录里残留的同名文件
                    LogUtil2.debug(SoDownloadUtil.class.getSimpleName(), "renew filepath: " + filePath);
                    File[] oldFiles = targetDir.listFiles();
                    if (oldFiles != null && oldFiles.length > 0) {
                        for (File oldFile : oldFiles) {
                            if (oldFile.getName().startsWith(soInfoEntity.getName())) {
                                oldFile.delete();
                            }
                        }
                    }
                }
                jsonArray.put(jsonObjectSub);
            }
            LogUtil2.debug(SoDownloadUtil.class.getSimpleName(), action + " jsonArray: " + jsonArray);
            jsonObject.putOpt("downfile", jsonArray);

            // The context is held weakly and may already be collected. This check runs after the
            // JSON is built, so a bad name found above is reported first.
            if (contextRef == null || contextRef.get() == null || downloadProxy == null) {
                downloadCallback.onDownloadResult(false, 998);
                return;
            }
            LogUtil2.debug(SoDownloadUtil.class.getSimpleName(), "downloadSo: start download");
            downloadStartTime = System.currentTimeMillis();
            DownloadListener downloadListener;

            // Reuses the downloader held in SoFixUtils.downloaderRef while it is still alive;
            // otherwise a new one is built for this call.
            UniFixDownloader downloader = SoFixUtils.downloaderRef.get();
            if (downloader == null) {
                downloader = new UniFixDownloader(context);
            }
            // Resets per-batch state on the shared downloader. These fields must be set before
            // downloadFunc, because this batch's results arrive through its listener.
            downloader.retryTimes = 0;
            downloader.pendingFiles = filePathToName;
            downloader.callback = downloadCallback;
            downloader.isMultiFile = showProgress;
            downloader.errorCode = 0;
            // The marker keeps activeTasks non-empty, so later downloadSo calls do not clear the
            // directory while it stays in the set.
            SoFixUtils.activeTasks.add("link_start");
            // currentListener is used when set; fullApkListener is the fallback.
            if (downloader.currentListener != null) {
                downloadListener = downloader.currentListener;
            } else {
                downloadListener = downloader.fullApkListener;
            }
            downloadProxy.downloadFunc(contextRef.get(), jsonObject, downloadListener);
        } catch (JSONException e) {
            LogUtil2.error("SoDownloadUtil", "downloadSo: JSONException : " + e.getMessage());
            downloadCallback.onDownloadResult(false, 998);
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links, so the check compares where the file
     * would really land. A separator is appended to the base so that a sibling such as /data/so2
     * does not pass for /data/so. Null, empty or unresolvable names give false.
     */
    private static boolean isInsideDir(File dir, String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
