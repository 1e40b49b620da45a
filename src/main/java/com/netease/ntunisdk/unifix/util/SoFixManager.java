/*
 * Builds a ready copy of the app's native libraries by comparing a local library set with a remote
 * list and downloading only the entries that differ. startSoFix checks a flag, then on a new
 * thread picks where the local set comes from (a given APK, the already fixed APK directory, or
 * the installed APK, chosen by version codes), parses the remote list from a shared property,
 * diffs the two and hands the diff to SoDownloadUtil. The download callback starts another thread
 * that calls applyDownloadedSo, which fills the ready ABI directory with unchanged local copies,
 * moves the downloaded files in, re-hashes and re-diffs, then writes a config map. The steps share
 * errorCode, the two lists and the progress counters, so they must run in this order, with
 * progress shown only when an activity is held. After the flag check passes, the outcomes end in
 * notifyResult.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixPatchActivity;
import com.netease.ntunisdk.unifix.model.SoInfoEntity;
import com.netease.ntunisdk.unifix_hotfix_library.util.ConfigUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.TextFileUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoFixManager {
    /**
     * Remote list parsed in startSoFix; copyLocalSo reads its size for the progress total, so it
     * must be set before applyDownloadedSo runs.
     */
    List<SoInfoEntity> newSoInfos;
    /**
     * -1 means no failure recorded yet; most steps only write it while it is still -1, so the
     * earliest failure code is the one reported.
     */
    int errorCode;
    private final String logTag = "SoFix";
    /**
     * Local list from whichever source startSoFix chose; applyDownloadedSo uses its size for the
     * progress total when the local and ready directories are the same.
     */
    List<SoInfoEntity> localSoInfos = new ArrayList<>();
    private final int mode = 1;
    /**
     * Set only when the constructor's context is a UniFixPatchActivity; otherwise it stays null
     * and every UI update is skipped through isActivityAlive.
     */
    WeakReference<UniFixPatchActivity> activityRef;
    final WeakReference<Context> contextRef;
    private FixResultListener resultListener;
    /**
     * Steps finished so far in the apply phase; copyLocalSo sets it and updateSo adds to it, so
     * later steps resume the bar from there.
     */
    private int progressDone;
    /**
     * Denominator for apply-phase progress, sized either in copyLocalSo or in applyDownloadedSo
     * before any file is moved.
     */
    private int progressTotal;
    /**
     * Number of matching libraries found in the last APK extraction; createSoInfo with type 0 uses
     * it to continue the bar where extraction stopped.
     */
    private int localSoCount;

    /**
     * Receives the final outcome from notifyResult, with errorCode still -1 only if no step
     * recorded a code.
     */
    public interface FixResultListener {
        void onFixResult(boolean success, int errorCode);
    }

    public SoFixManager(Context context) {
        this.errorCode = -1;
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Turns a 0..1 fraction into a percent, holding it at 99 until finished so the bar never shows
     * full early; for example 1.0 with finished false shows 99. A fraction of -1 gives -100, which
     * is out of range, so only the text changes. Needs activityRef to hold a live activity.
     */
    private void updateProgressView(String text, float progress, boolean finished) {
        int percent = (int) (progress * 100);
        if (!finished && percent == 100) {
            percent = 99;
        }

        if (!TextUtils.isEmpty(text)) {
            activityRef.get().statusText.setText(text);
        }
        if (percent <= 100 && percent >= 0) {
            activityRef.get().progressBar.setProgress(percent);
        }
    }

    /**
     * Runnable target used by updateActivityProgress when it has to hop onto the UI thread.
     */
    private void postProgressView(String text, float progress, boolean finished) {
        updateProgressView(text, progress, finished);
    }


    /**
     * Returns the remote entries that are missing locally or whose hash or size differs, in remote
     * order; entries that exist only locally are ignored. Example: local a(h1,10), remote a(h1,10)
     * and b gives [b]; an empty remote list gives an empty result. If two local entries share a
     * name, the later one wins in the index.
     */
    public static List<SoInfoEntity> getDiffSoInfo(List<SoInfoEntity> localSoInfoEntities, List<SoInfoEntity> remoteSoInfoEntities) {
        String logStr;
        LogUtil2.debug("SoFix", "getDiffSo");
        List<SoInfoEntity> diffSoInfoEntities = new ArrayList<>();
        // 按名称建立索引，便于查找本地so
        Map<String, SoInfoEntity> localByName = new HashMap<>(localSoInfoEntities.size());
        for (SoInfoEntity localEntity : localSoInfoEntities) {
            localByName.put(localEntity.getName(), localEntity);
        }

        for (SoInfoEntity remoteEntity : remoteSoInfoEntities) {
            SoInfoEntity localEntity = localByName.get(remoteEntity.getName());

            if (localEntity != null) {
                // A match needs both hash and size to be equal; either one differing marks the
                // remote entry for download.
                if (localEntity.getHash().equals(remoteEntity.getHash()) && localEntity.getSize() == remoteEntity.getSize()) {
                    continue;
                } else {
                    logStr = "getDiffSo " + remoteEntity.getName();
                    LogUtil2.debug("SoFix", logStr);
                    logStr = "getDiffSo " + "remoteEntity hash: " + remoteEntity.getHash() + " local hash: " + localEntity.getHash();
                    LogUtil2.debug("SoFix", logStr);
                    logStr = "getDiffSo " + "remoteEntity size: " + remoteEntity.getSize() + " local size: " + localEntity.getSize();
                    LogUtil2.debug("SoFix", logStr);
                }
            } else {
                logStr = "getDiffSo local null " + remoteEntity.getName();
                LogUtil2.debug("SoFix", logStr);
            }
            // Reached both for a changed entry and for one with no local counterpart.
            diffSoInfoEntities.add(remoteEntity);
        }
        return diffSoInfoEntities;
    }

    /**
     * Maps each JSON object's name, size, md5 and address onto an entity. One element missing a
     * key makes the whole result null, not a shorter list; null input also gives null, and an
     * empty array gives an empty list.
     */
    public static List<SoInfoEntity> parseSoInfoList(JSONArray soInfoList) {
        LogUtil2.debug("SoFix", "getSoInfoFromJson");
        if (soInfoList == null) {
            return null;
        }
        try {
            List<SoInfoEntity> remoteSoInfoEntities = new ArrayList<>(soInfoList.length());
            for (int j = 0; j < soInfoList.length(); ++j) {
                JSONObject object = soInfoList.getJSONObject(j);
                SoInfoEntity entity = new SoInfoEntity(object.getString("name"));
                entity.setSize(object.getLong("size"));
                entity.setHash(object.getString("md5"));
                entity.setRemoteUrl(object.getString("address"));
                remoteSoInfoEntities.add(entity);
            }
            return remoteSoInfoEntities;
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil2.error("SoFix", "getSoInfoFromJson JSONException: " + e.getMessage());
            return null;
        }
    }

    /**
     * Moves every downloaded file into the ready directory, deleting a same-named file first so
     * renameTo can take its place. Any failed delete or rename returns false at once, leaving the
     * ready directory partly updated and the diff directory in place. Both directories must
     * already exist, otherwise listFiles is null and the result is false.
     */
    private boolean updateSo(File diffSoDir, File readySoDir) {
        LogUtil2.debug("SoFix", "updateSo");
        File[] localSoFiles = readySoDir.listFiles();
        File[] diffSoFiles = diffSoDir.listFiles();

        if (localSoFiles == null || diffSoFiles == null) {
            return false;
        }
        Map<String, File> localSoMap = new HashMap<>();

        for (File soFile : localSoFiles) {
            localSoMap.put(soFile.getName(), soFile);
        }

        for (int i = 0; i < diffSoFiles.length; i++) {
            File diffSoFile = diffSoFiles[i];
            File localFile = localSoMap.get(diffSoFile.getName());
            if (localFile != null) {
                if (localFile.delete()) {
                    if (!diffSoFile.renameTo(localFile)) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                File targetFile = new File(readySoDir, diffSoFile.getName());
                LogUtil2.debug(logTag, "updateSo file " + targetFile.getName());

                if (!diffSoFile.renameTo(targetFile)) {
                    return false;
                }
            }

            // Progress continues from the copy phase: progressDone plus the index of this file.
            if (isActivityAlive()) {
                updateActivityProgress(null, ((float) (progressDone + i)) / progressTotal, false);
            }
        }

        // The diff directory is removed only after every file has moved.
        FileUtils.deleteDir(diffSoDir);
        progressDone += diffSoFiles.length;
        return true;
    }

    /**
     * Copies each local library into the ready directory except the names in specialNames, which
     * updateSo will supply from the download. Returns false if the source cannot be listed, the
     * target cannot be created, or any copy fails.
     */
    private boolean copyLocalSo(File localSoDir, File readySoDir, HashSet<String> specialNames) {
        LogUtil2.debug(logTag, "copyFile dirFrom: " + localSoDir.getAbsolutePath() + "  dirTo: " + readySoDir.getAbsolutePath());
        File[] listFiles = localSoDir.listFiles();
        if (listFiles == null) {
            return false;
        }
        // mkdirs returns false if the directory already exists, which is why applyDownloadedSo
        // deletes it before calling here.
        if (!readySoDir.mkdirs()) {
            return false;
        }

        // Leaves room for the later move and hash steps, which resume from progressDone; for
        // example 40 local files and 42 remote entries give 85.
        progressTotal = Math.max(listFiles.length, newSoInfos.size()) * 2 + 1;
        int count = 0;
        for (File localSoFile : listFiles) {
            if (specialNames.contains(localSoFile.getName())) {
                continue;
            }

            File targetSoFile = new File(readySoDir, localSoFile.getName());
            if (!TextFileUtil.copyFile(localSoFile, targetSoFile)) {
                return false;
            }
            count++;
            if (isActivityAlive()) {
                updateActivityProgress(null, ((float) count) / progressTotal, false);
            }
        }
        // Skipped names are not counted, so updateSo's moves pick up right after the real copies.
        progressDone = count;

        return true;
    }

    /**
     * Clears readySoDir, then writes every APK entry of the form lib/<abi>/<name>.so whose ABI
     * equals abi into readySoDir/<abi>/<name>.so. Returns true only when at least one matching
     * library was found and every one was written.
     */
    private boolean unzipSoFromApk(String abi, File apkPath, File readySoDir) {
        if (!apkPath.exists() || abi == null) {
            return false;
        }
        // Starts from an empty directory so files left over from an earlier run cannot join the
        // hashed set.
        if (!FileUtils.deleteDir(readySoDir) || !readySoDir.mkdirs()) {
            return false;
        }

        LogUtil2.debug(logTag, readySoDir.getAbsolutePath());
        ZipFile zipFile = null;
        boolean hasExtractSo = false;
        boolean disposeFileOk;

        try {
            List<File> soLocalFileList = new LinkedList<File>();
            List<ZipEntry> soLocalZipEntryList = new LinkedList<ZipEntry>();

            zipFile = new ZipFile(apkPath);
            Enumeration entries = zipFile.entries();
            String realAbi = null;

            // First pass only collects the matching entries, so their count is known before
            // writing begins and can size the progress bar.
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                String name = zipEntry.getName();
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    int lastSlash = name.lastIndexOf("/");
                    int firstSlash = name.indexOf("/");
                    // The ABI is the text between the first and last slash;
                    // "lib/arm64-v8a/libx.so" gives "arm64-v8a", while a deeper path gives a value
                    // with a slash that never equals a plain ABI.
                    String entryAbi = name.substring(firstSlash + 1, lastSlash);

                    if (entryAbi.equals(abi)) {
                        hasExtractSo = true;
                        File soTempFileDir = new File(readySoDir, entryAbi);
                        // The name keeps its leading slash, and File treats it as a child of
                        // soTempFileDir.
                        File soTempFile = new File(soTempFileDir, name.substring(lastSlash));
                        LogUtil2.debug("SoFix", "local so name  " + soTempFile.getName());

                        soLocalFileList.add(soTempFile);
                        soLocalZipEntryList.add(zipEntry);
                        realAbi = entryAbi;
                    }
                }
            }
            localSoCount = soLocalFileList.size();

            if (hasExtractSo) {
                Iterator<File> localFileListIterator = soLocalFileList.iterator();
                Iterator<ZipEntry> localZipEntryListIterator = soLocalZipEntryList.iterator();

                File abiDir = new File(readySoDir, realAbi);
                // disposeFileOk is set even when no write follows, so a directory that cannot be
                // created fails the call.
                disposeFileOk = abiDir.exists() || abiDir.mkdirs();

                if (abiDir.exists()) {
                    int count = 0;
                    while (localFileListIterator.hasNext() && localZipEntryListIterator.hasNext()) {
                        File targetFile = localFileListIterator.next();
                        ZipEntry targetZipEntry = localZipEntryListIterator.next();
                        disposeFileOk = TextFileUtil.writeToFile(targetFile, zipFile.getInputStream(targetZipEntry));
                        // Stops at the first failed write; the false value reaches the return.
                        if (!disposeFileOk) {
                            break;
                        }
                        count++;

                        if (isActivityAlive()) {
                            // Extraction fills about half the bar: 20 libraries give a denominator
                            // of 41, so the last write shows about 0.49.
                            updateActivityProgress(null, ((float) count) / (localSoCount * 2 + 1), false);
                        }
                    }
                }
            } else {
                // No matching library is not treated as an error here, but the return still fails
                // because hasExtractSo is false.
                disposeFileOk = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.warn(logTag, "unzip4So Exception " + e.getMessage());
            disposeFileOk = false;
        } finally {
            // The zip is closed on every path, including after an exception.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return disposeFileOk && hasExtractSo;
    }

    /**
     * Records the name, file MD5 and length of every file in directory. Type 0 continues the
     * extraction bar past localSoCount, type 1 continues the apply bar from progressDone, and any
     * other type shows no progress. Returns null only when the directory cannot be listed.
     */
    private List<SoInfoEntity> createSoInfo(File directory, int type) {
        LogUtil2.debug(logTag, "createSoInfo");
        File[] files = directory.listFiles();
        if (files == null) {
            return null;
        }
        List<SoInfoEntity> soInfoEntities = new ArrayList<>(files.length);

        for (int i = 0; i < files.length; i++) {
            File tempFile = files[i];
            SoInfoEntity soInfoEntity = new SoInfoEntity(tempFile.getName());

            soInfoEntity.setHash(FileUtils.getFileMd5(tempFile.getAbsolutePath()));
            soInfoEntity.setSize(tempFile.length());
            soInfoEntities.add(soInfoEntity);

            if (isActivityAlive()) {
                if (type == 0) {
                    // Example: localSoCount 20, 20 files, file index 5 gives 25/41. When no
                    // extraction ran, localSoCount is 0 and this is simply i over the file count
                    // plus one.
                    updateActivityProgress(null, ((float) (localSoCount + i)) / (files.length + 1 + localSoCount), false);
                } else if (type == 1) {
                    updateActivityProgress(null, ((float) (progressDone + i)) / progressTotal, false);
                }
            }
        }
        return soInfoEntities;
    }

    /**
     * Reads the so_fix_config property and expects {"data":{"so_list":[...]}}. A missing property
     * or a malformed structure gives null, which leads startSoFix to record failure 11/6.
     */
    public static JSONArray getSoListFromShareFunc() {
        LogUtil2.debug("SoFix", "getSoListFromShareFunc");
        String configRaw = ShareFunc.getPropStr("so_fix_config");
        if (configRaw == null) {
            return null;
        }

        JSONArray soList = null;
        try {
            JSONObject config = new JSONObject(configRaw);
            JSONObject data = config.getJSONObject("data");
            soList = data.getJSONArray("so_list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return soList;
    }

    /**
     * Runs up to the flag check on the caller's thread, then does the rest on a new thread. If the
     * flag is not set it returns silently: the listener is never called and the done flag stays
     * false.
     */
    public final void startSoFix(final String fixedApkDir, final String newApkPath, FixResultListener listener) {
        SoFixUtils.setSoFixDone(false);

        LogUtil2.debug(logTag, "<<<<<< so fix link start >>>>>>");
        LogUtil2.debug(logTag, "handle: dir: " + fixedApkDir + " apkPath: " + newApkPath);
        LogUtil2.debug(logTag, "handle: Thread: " + Thread.currentThread().getName());
        boolean needFix = SoFixUtils.checkFlag(contextRef.get(), "is_so_fix_flag", 0);
        if (!needFix) {
            return;
        }

        // Reports state 5, the start of the attempt, before any work.
        SoFixUtils.reportOnMainThread(contextRef.get(), 5, ShareFunc.getPropInt("for_so_fix_version", 0), ShareFunc.getPropInt("new_so_version_code", 0), -1);
        // Progress UI exists only when the context is the patch activity; otherwise every later UI
        // step is skipped.
        if (contextRef.get() instanceof UniFixPatchActivity) {
            activityRef = new WeakReference<>((UniFixPatchActivity) contextRef.get());
            updateActivityProgress(ResourceUtil.getString(activityRef.get(), "unifix_ufActivity_so_fix_compare"), 0, false);
        }
        // Stored before the worker starts so notifyResult can reach it from any thread.
        resultListener = listener;
        new Thread(new Runnable() {
            private void showLowStorageToast() {
                Toast.makeText(contextRef.get().getApplicationContext(), "存储空间不足，无法进行热更。", Toast.LENGTH_LONG).show();
            }

            @Override
            public final void run() {
                LogUtil2.debug(logTag, "handle soFixLinkStart");

                // The requirement is three times the property value, e.g. 40 gives 120, compared
                // with available internal memory.
                int storage = ShareFunc.getPropInt("half_size_of_all_so", 0) * 3;
                if (UniFixUtils.getAvailableInternalMemorySize() < storage) {
                    // The toast is shown only when there is no UI and neither path was given, and
                    // it is posted to the main looper because the worker thread has none.
                    if (!isActivityAlive() && newApkPath == null && fixedApkDir == null) {
                        new Handler(Looper.getMainLooper()).post(() -> showLowStorageToast());
                    }
                    notifyResult(false, SoFixUtils.buildFailureCode(10, 1));
                    return;
                }

                // Only newApkPath set means libraries come from that APK, which is marked as an
                // overlay install. Only fixedApkDir set means they come from the already fixed APK
                // directory. Both null or both set means the installed version code decides.
                if (newApkPath != null && fixedApkDir == null) {
                    LogUtil2.debug(logTag, "handle 0");
                    // Read later in applyDownloadedSo to choose the base APK version code written
                    // to the config.
                    ShareFunc.setPropInt("will_overlay_install", 1);
                    localSoInfos = getLocalSoByApkPath(new File(newApkPath), 1);
                    // getLocalSoByApkPath may already have stored 11/1 or 11/2; this fills in 11/5
                    // only when it did not.
                    if (localSoInfos == null && errorCode == -1) {
                        errorCode = SoFixUtils.buildFailureCode(11, 5);
                    }
                } else if (newApkPath == null && fixedApkDir != null) {
                    LogUtil2.debug(logTag, "handle 1");
                    LogUtil2.debug(logTag, "getLocalSoJustApkFixed");
                    localSoInfos = getLocalSoJustApkFixed(ConfigUtil.readFile(TextFileUtil.joinPath(UniFixUtils.getDir(contextRef.get()), "unifixApkConfig.info")));

                    if (localSoInfos == null && errorCode == -1) {
                        errorCode = SoFixUtils.buildFailureCode(11, 5);
                    }
                } else {
                    // Without an installed version code there is nothing to compare, so the
                    // attempt ends here with 11/7.
                    int installVersionCode = ConfigUtil.getAppVersionCode(contextRef.get());
                    if (installVersionCode == 0) {
                        notifyResult(false, SoFixUtils.buildFailureCode(11, 7));
                        return;
                    }

                    int apkVersionCode = -1;
                    String unifixApkInfo = null;
                    // apkVersionCode stays -1 when the app has not been fixed, so that case goes
                    // to the installed APK below.
                    if (ConfigParser.isApkFixed(contextRef.get())) {
                        unifixApkInfo = TextFileUtil.joinPath(ConfigUtil.getUnifixDir(contextRef.get()), "unifixApkConfig.info");
                        unifixApkInfo = ConfigUtil.readFile(unifixApkInfo);
                        apkVersionCode = ConfigUtil.readInt("old_apk_version_code", unifixApkInfo, 0);
                    }

                    // A matching version means the fixed APK was built on the installed one, so
                    // its extracted libraries are the local set.
                    if (apkVersionCode == installVersionCode) {
                        LogUtil2.debug(logTag, "handle 2");
                        localSoInfos = getLocalSoJustApkFixed(unifixApkInfo);

                        if (localSoInfos == null && errorCode == -1) {
                            errorCode = SoFixUtils.buildFailureCode(11, 4);
                        }
                    } else {
                        LogUtil2.debug(logTag, "handle 3");
                        localSoInfos = getLocalSoByApk();

                        if (localSoInfos == null && errorCode == -1) {
                            errorCode = SoFixUtils.buildFailureCode(11, 3);
                        }
                    }
                }

                // The remote list is read even if the local list failed, so the error order is
                // local first, remote second.
                JSONArray soList = getSoListFromShareFunc();
                newSoInfos = parseSoInfoList(soList);
                if (newSoInfos == null && errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(11, 6);
                }
                LogUtil2.debug(logTag, "is localSoInfoEntities null: " + (localSoInfos == null) + " is newSoInfoEntities null: " + (newSoInfos == null));
                // Both lists are needed to diff; otherwise the attempt fails without downloading.
                if (localSoInfos != null && newSoInfos != null) {
                    List<SoInfoEntity> downloadSoInfoList = getDiffSoInfo(localSoInfos, newSoInfos);
                    if (isActivityAlive()) {
                        String tips = ResourceUtil.getString(activityRef.get(), "unifix_ufActivity_so_fix_compare_complete");
                        updateActivityProgress(tips, 1, true);
                    }

                    SoDownloadUtil soDiffDownload = new SoDownloadUtil(contextRef.get());
                    // Captured before the download because the downloader takes this flag as its
                    // own argument.
                    boolean isGUI = isActivityAlive();
                    // The result is handled on a new thread so applying files, hashing and
                    // reporting stay off whatever thread delivers the callback.
                    DownloadCallback downloadCallback = new DownloadCallback() {
                        @Override
                        public final void onDownloadResult(boolean result, int code) {
                            /*
                              把结果处理放在子线程
                             */
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    LogUtil2.debug(logTag, "download code " + code);
                                    // per is 1 for a full bar on success and -1 on failure, which
                                    // updates the text but leaves the bar unchanged.
                                    int per = 0;
                                    String warn = "";

                                    if (isActivityAlive()) {
                                        boolean needFinish = false;
                                        if (result) {
                                            warn = ResourceUtil.getString(activityRef.get(), "unifix_ufActivity_so_fix_download_complete");
                                            needFinish = true;
                                            per = 1;
                                        } else {
                                            warn = ResourceUtil.getString(activityRef.get(), "unifix_ufActivity_so_fix_download_failed");
                                            per = -1;
                                        }
                                        updateActivityProgress(warn, per, needFinish);
                                    }

                                    // so fix log
                                    int state = result ? 1 : 2;
                                    // The download reports state 1 on success or 2 on failure,
                                    // with the failure code built from category 12 and the
                                    // normalized download code.
                                    int errCode = -1;
                                    if (!result) {
                                        errCode = SoFixUtils.buildFailureCode(12, SoFixUtils.normalizeCode(code));
                                    }
                                    SoFixUtils.reportOnMainThread(contextRef.get(), state, ShareFunc.getPropInt("for_so_fix_version", 0), ShareFunc.getPropInt("new_so_version_code", 0), errCode);
                                    LogUtil2.debug(logTag, "handle downloadSo result: " + result);

                                    boolean success = false;
                                    if (result) {
                                        // fixedApkDir is set only for the fixed-APK path, and that is
                                        // what gets recorded as so_fix_after_overlay_install.
                                        success = applyDownloadedSo(downloadSoInfoList, newSoInfos, fixedApkDir == null ? false : true);
                                    } else {
                                        // A download failure replaces any code recorded earlier,
                                        // unlike the other steps.
                                        errorCode = errCode;
                                    }
                                    // The download worked but applying it failed, so the UI
                                    // switches to the fix-failed text.
                                    if (result && !success && isActivityAlive()) {
                                        String content = ResourceUtil.getString(activityRef.get(), "unifix_ufActivity_so_fix_failed");
                                        per = -1;
                                        updateActivityProgress(content, per, false);
                                    }
                                    // 13/5 covers apply failures that returned false without
                                    // recording their own code, such as a missing property.
                                    if (!success && errorCode == -1) {
                                        errorCode = SoFixUtils.buildFailureCode(13, 5);
                                    }
                                    notifyResult(success, errorCode);
                                }
                            }).start();
                        }
                    };
                    if (isActivityAlive()) {
                        String tips = ResourceUtil.getString(activityRef.get(), "unifix_ufActivity_so_fix_downloading");
                        updateActivityProgress(tips, 0, false);
                    }
                    // Downloads into temp_diff_so under the so-fix directory, the same path
                    // applyDownloadedSo later reads from.
                    soDiffDownload.downloadSo(downloadSoInfoList, new File(SoFixUtils.getSoFixDir(contextRef.get()), "temp_diff_so"), downloadCallback, contextRef.get(), isGUI);
                } else {
                    if (isActivityAlive()) {
                        String tips = ResourceUtil.getString(activityRef.get(), "unifix_ufActivity_so_fix_compare_failed");
                        updateActivityProgress(tips, -1, false);
                    }
                    // 11/7 is the fallback when neither list step recorded its own code.
                    if (errorCode == -1) {
                        errorCode = SoFixUtils.buildFailureCode(11, 7);
                    }
                    notifyResult(false, errorCode);
                }
            }
        }).start();
    }

    /**
     * Only true while the weak reference still holds an activity; a plain context or a collected
     * activity gives false.
     */
    public final boolean isActivityAlive() {
        if (activityRef != null && activityRef.get() != null) {
            return true;
        }
        return false;
    }

    /**
     * Depends on the ready_ctrl and local_so_dir_flag properties written by the local-list
     * methods, returning false without a code when either is missing. It rebuilds the ready ABI
     * directory, moves the download in, checks the result against newSoInfos, and writes the
     * config only when everything matches.
     */
    public final boolean applyDownloadedSo(List<SoInfoEntity> diffSoInfo, List<SoInfoEntity> newSoInfos, boolean overlayInstall) {
        LogUtil2.debug(logTag, "afterDownloadingSo");
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }

        boolean result = false;
        File diffSoDir = new File(SoFixUtils.getSoFixDir(contextRef.get()), "temp_diff_so");
        // These names are skipped by copyLocalSo, since the downloaded versions replace them.
        HashSet<String> diffSoNames = new HashSet<>();
        for (SoInfoEntity entity : diffSoInfo) {
            diffSoNames.add(entity.getName());
        }

        String readySo = ShareFunc.getPropStr("ready_ctrl");
        if (readySo == null) {
            return false;
        }

        File readySoDir = new File(SoFixUtils.getSoFixDir(contextRef.get()), readySo);
        String abi = SoFixUtils.getCurrentAbi(contextRef.get());
        if (abi == null) {
            return false;
        }
        File readySoAbiDir = SoFixUtils.getAbiDir(readySoDir, abi);

        String localSoDir = ShareFunc.getPropStr("local_so_dir_flag");
        if (localSoDir == null) {
            return false;
        }
        File localSoAbiDir = new File(localSoDir);
        if (isActivityAlive()) {
            String content = ResourceUtil.getString(activityRef.get(), "unifix_ufActivity_so_fix_fixing");
            updateActivityProgress(content, 0, false);
        }
        // When the local and ready ABI directories differ, the ready one is rebuilt from local
        // copies. When they are the same path, the local files are already in place, so only the
        // downloaded files are moved in.
        if (!localSoDir.equals(readySoAbiDir.getAbsolutePath())) {
            // Clearing first lets copyLocalSo's mkdirs succeed and removes stale files from an
            // earlier attempt.
            boolean delete = FileUtils.deleteDir(readySoAbiDir);
            if (!delete) {
                return false;
            }
            boolean copyOk = copyLocalSo(localSoAbiDir, readySoAbiDir, diffSoNames);
            if (!copyOk) {
                if (isActivityAlive()) {
                    String content = ResourceUtil.getString(activityRef.get(), "unifix_ufActivity_so_fix_fix_failed");
                    updateActivityProgress(content, -1, false);
                }
                if (errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(13, 1);
                }
                return false;
            }
        } else {
            // The bar is sized from the list sizes instead; 40 local, 42 remote and 3 diff entries
            // give 46.
            progressTotal = Math.max(localSoInfos.size(), newSoInfos.size()) + diffSoInfo.size() + 1;
        }
        boolean updateOk = updateSo(diffSoDir, readySoAbiDir);
        List<SoInfoEntity> soNowInfo = null;

        if (updateOk) {
            // The finished directory is hashed again to prove the result, not trusted from the
            // copy and move steps.
            soNowInfo = createSoInfo(readySoAbiDir, 1);
            if (soNowInfo == null && errorCode == -1) {
                errorCode = SoFixUtils.buildFailureCode(13, 3);
            }

            // Any remote entry still missing or different fails with 13/4; extra local files not
            // on the remote list do not cause a failure here.
            List<SoInfoEntity> soNowDiff = getDiffSoInfo(soNowInfo, newSoInfos);
            if (soNowDiff.size() != 0) {
                if (isActivityAlive()) {
                    String content = ResourceUtil.getString(activityRef.get(), "unifix_ufActivity_so_fix_fix_failed");
                    updateActivityProgress(content, -1, false);
                }
                if (errorCode == -1) {
                    errorCode = SoFixUtils.buildFailureCode(13, 4);
                }

                return false;
            }

            int apkVersionCode = ShareFunc.getPropInt("so_fix_new_run_version_code", 0);
            String apkVersionName = ShareFunc.getPropStr("so_fix_new_run_version_name", "");
            int newSoVersionCode = ShareFunc.getPropInt("new_so_version_code", 0);
            // Both version codes must have been published as properties, or no config is written.
            if (apkVersionCode == 0 || newSoVersionCode == 0) {
                return false;
            }

            File readyDestDir = SoFixUtils.getConfigFile(contextRef.get(), readySo);
            if (readyDestDir == null) {
                return false;
            }

            int overlayInstallFlag = ShareFunc.getPropInt("will_overlay_install", 0);
            String abiFlag = ShareFunc.getPropStr("current_abi");
            HashMap<String, Object> signMap = new HashMap<>();
            signMap.put("current_ctrl", readySo);
            signMap.put("current_abi", abiFlag);
            signMap.put("so_version_code", newSoVersionCode);
            signMap.put("so_version_name", ShareFunc.getPropStr("new_so_version_name"));
            signMap.put("full_fix_apk_version_code", apkVersionCode);
            signMap.put("full_fix_apk_version_name", apkVersionName);
            // After an overlay install the base is the new run version; otherwise it is the
            // installed app's version code.
            signMap.put("base_apk_version_code", overlayInstallFlag == 1 ? apkVersionCode : UniFixUtils.getAppVersionCode(contextRef.get()));
            signMap.put("compatible", ShareFunc.getPropStr("compatible"));
            signMap.put("so_fix_after_overlay_install", overlayInstall);
            signMap.put("so_fix_flag", 1);
            // The call's result is the config write result; everything before only decides whether
            // the write happens.
            result = SoFixUtils.writeConfig(readyDestDir, signMap);
        } else if (errorCode == -1) {
            // updateSo failed partway, so 13/2 is recorded and nothing is written.
            errorCode = SoFixUtils.buildFailureCode(13, 2);
        }

        LogUtil2.debug(logTag, "<<<<<< so fix over >>>>>>");
        return result;
    }

    /**
     * Extracts the APK's libraries for the current ABI into the lib directory of the other control
     * slot, hashes them, and on success stores that directory and slot name as the properties
     * applyDownloadedSo reads. type 0 means the installed APK and records 11/1 on extraction
     * failure, type 1 records 11/2, and both overwrite any earlier code.
     */
    public final List<SoInfoEntity> getLocalSoByApkPath(File apkPath, int type) {
        LogUtil2.debug(logTag, "getLocalSoByApkPath");
        if (contextRef.get() == null) {
            return null;
        }

        if (!apkPath.exists()) {
            return null;
        }

        String currentCtrl = SoFixUtils.getCurrentCtrl(contextRef.get());
        if (currentCtrl == null) {
            return null;
        }

        // Extracting into the other slot keeps the libraries of the current slot untouched.
        String readyCtrl = SoFixUtils.getOtherCtrl(currentCtrl);
        File extractDir = TextFileUtil.getFile(SoFixUtils.getSoFixDir(contextRef.get()).getAbsolutePath(), readyCtrl, "lib");

        // A null ABI makes the extraction return false, so that case records the failure code too.
        boolean isSuccess = unzipSoFromApk(SoFixUtils.getCurrentAbi(contextRef.get()), apkPath, extractDir);

        if (!isSuccess) {
            errorCode = type == 0 ? SoFixUtils.buildFailureCode(11, 1) : SoFixUtils.buildFailureCode(11, 2);
            return null;
        }

        String currentAbi = SoFixUtils.getCurrentAbi(contextRef.get());
        if (currentAbi == null) {
            return null;
        }
        File abiDir = new File(extractDir, currentAbi);

        List<SoInfoEntity> localSoInfo = createSoInfo(abiDir, 0);
        if (localSoInfo == null) {
            return null;
        }
        // The properties are written only after hashing succeeds, so a failed call leaves the
        // values from the last success.
        ShareFunc.setPropStr("local_so_dir_flag", abiDir.getAbsolutePath());
        ShareFunc.setPropStr("ready_ctrl", readyCtrl);
        return localSoInfo;
    }

    /**
     * Finds the fixed APK's directory from the new_apk_md5 value in the config text and hashes the
     * first entry of its lib directory as the ABI directory. listFiles gives no order, so this
     * relies on lib holding a single ABI directory.
     */
    public final List<SoInfoEntity> getLocalSoJustApkFixed(String unifixApkInfo) {
        LogUtil2.debug(logTag, "justApkFixed infoStr");
        String currentCtrl = SoFixUtils.getCurrentCtrl(contextRef.get());
        if (contextRef.get() == null || currentCtrl == null || TextUtils.isEmpty(unifixApkInfo)) {
            return null;
        }

        String newApkMd5 = ConfigUtil.readString("new_apk_md5", unifixApkInfo, "");
        String soPath = TextFileUtil.joinPath(ConfigUtil.getApkDir(UniFixUtils.getDir(contextRef.get()), newApkMd5), "lib");
        File targetDir = new File(soPath);
        File[] libEntries = targetDir.listFiles();
        if (libEntries == null) {
            return null;
        }

        File abiDir = libEntries[0];

        // The ABI comes from the directory name and is later copied into the config's current_abi
        // field.
        ShareFunc.setPropStr("current_abi", abiDir.getName());
        List<SoInfoEntity> localSoInfo = createSoInfo(abiDir, 0);
        if (localSoInfo == null) {
            LogUtil2.warn(logTag, "getLocalSoJustApkFixed localSoInfo == null");
            return null;
        }
        ShareFunc.setPropStr("local_so_dir_flag", abiDir.getAbsolutePath());
        // The ready slot is the one other than the current one, as in getLocalSoByApkPath.
        ShareFunc.setPropStr("ready_ctrl", SoFixUtils.getOtherCtrl(currentCtrl));
        return localSoInfo;
    }

    // 从当前安装的apk中获取本地so列表
    private List<SoInfoEntity> getLocalSoByApk() {
        // Type 0 selects the installed-APK failure code 11/1.
        LogUtil2.debug(logTag, "getLocalSoByApk");
        String installApkPath = UniFixUtils.getSourceApkPath(contextRef.get());
        return getLocalSoByApkPath(new File(installApkPath), 0);
    }

    /**
     * Updates the views directly on the main thread and otherwise posts the update there through
     * the activity. Callers check isActivityAlive first, because the activity is dereferenced
     * here.
     */
    public final void updateActivityProgress(String hint, float progress, boolean done) {
        LogUtil2.debug(logTag, "updatePathActivityProgress  text: " + hint + "  progress: " + progress);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgressView(hint, progress, done);
        } else {
            activityRef.get().runOnUiThread(() -> postProgressView(hint, progress, done));
        }
    }

    /**
     * A failure is reported as state 4 before the done flag is set, and the listener, if any, gets
     * the same code.
     */
    public final void notifyResult(boolean success, int errorCode) {
        if (!success) {
            SoFixUtils.reportOnMainThread(contextRef.get(), 4, ShareFunc.getPropInt("for_so_fix_version", 0), ShareFunc.getPropInt("new_so_version_code", 0), errorCode);
        }
        SoFixUtils.setSoFixDone(true);

        if (resultListener != null) {
            LogUtil2.debug(logTag, " 是否升级成功： " + success);
            resultListener.onFixResult(success, errorCode);
        }
    }

    /**
     * result is whether the download worked; on failure, code is normalized into a category 12
     * failure code.
     */
    public interface DownloadCallback {
        void onDownloadResult(boolean result, int code);
    }
}
