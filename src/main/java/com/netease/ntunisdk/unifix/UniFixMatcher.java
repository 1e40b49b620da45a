/*
 * Decides, on each update query, whether a differential APK update can go ahead. It posts the
 * locally stored config to the server and reconciles the reply with the files already in the
 * working directory. queryUpdate is the entry point: it may wipe stale state and evaluates so-fix
 * versions, then walks a fixed order of checks (base version, crash and fix-failure records, an
 * already-downloaded APK, config matching, pre-download, overlay and retry records), each ending
 * in its own integer code. matchConfigInfo validates a reply against the installed app and
 * publishes accepted values as ShareFunc properties, which tryPatchApk later reads to build the
 * new APK from the old one. handleUncontrollableVer is a second query used after a 410 reply or a
 * repeated crash, and deleteNeedlessFile prunes the directory after most outcomes, keeping the
 * info files and whichever hashed APK folders each path still needs.
 */
package com.netease.ntunisdk.unifix;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.dev.storagespeed.Tester;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix.util.DiffPatcher;
import com.netease.ntunisdk.unifix.util.FileSizeUtil;
import com.netease.ntunisdk.unifix.util.FileUtils;
import com.netease.ntunisdk.unifix.util.LogUtil2;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.ConfigParser;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.unifix.PatchRaw;
import com.ntes.tools.ZipPrint;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work happens in static methods, and the singleton from getInstance has no fields of its own.
 * State between calls lives in ShareFunc properties and in the info files under the working
 * directory.
 */
class UniFixMatcher {
    /**
     * Set once under the class lock in getInstance. It is volatile so that a thread seeing it
     * non-null in the unlocked check also sees a fully constructed object.
     */
    private static volatile UniFixMatcher instance;

    /**
     * Private, so the only instance is the one handed out by getInstance.
     */
    private UniFixMatcher() {}

    /**
     * Returns an integer outcome that callers branch on, and every path ends in a literal code.
     * The codes are: 4 for a null context, 5 for an empty URL, 3 for a transport failure or any
     * non-200 reply, 9 for a base-version reply outside pre-download, 1 when the reply does not
     * match this install, and 0 when a fresh download can start. Other codes cover the reuse,
     * pre-download, overlay, retry and crash branches below. An empty directoryPath is allowed.
     */
    static int queryUpdate(Context context, String urlPath, String reportUrlPath, String directoryPath) {
        LogUtil2.debug("UniFixMatchPatch", "queryUpdate...getUrlPath | postUrlPath | directory | configInfoFileName : " + urlPath + " | " + reportUrlPath + " | " + directoryPath);
        LogUtil2.debug("UniFixMatchPatch", "queryUpdate getSourceApkPath = " + UniFixUtils.getSourceApkPath(context));
        if (context == null) {
            return 4;
        }
        if (TextUtils.isEmpty(urlPath)) {
            return 5;
        }
        String uniFixConfigInfoStr;

        // An empty directoryPath falls back to UniFixUtils.getDir. That is the same directory the
        // base-version wipe, so-fix path and pre-download handling use, so callers can omit the
        // argument.
        if (TextUtils.isEmpty(directoryPath)) {
            directoryPath = UniFixUtils.getDir(context);
        }
        String configInfoFilePath = directoryPath + File.separator + "unifixApkConfig.info";

        // hasLocalConfig tracks whether a previous config is still on disk. The config rewrite,
        // the crash and fix-failure records and the reuse of a downloaded APK further down only
        // run while it stays true.
        boolean hasLocalConfig = ConfigParser.hasApkConfigInfo(context);
        LogUtil2.debug("UniFixMatchPatch", "queryUpdate: isExistUniFixApkConfigInfo = " + hasLocalConfig);

        if (hasLocalConfig) {
            uniFixConfigInfoStr = ConfigParser.readFile(configInfoFilePath);
            LogUtil2.debug("UniFixMatchPatch", "queryUpdate: uniFixConfigInfoStr = " + uniFixConfigInfoStr);

            // A stored is_base_version_code of 1 marks the local state as belonging to a base
            // version. The whole working directory is then wiped, except the pre-download info
            // file and the folder named after the hash of its new_apk_md5, so a finished
            // pre-download survives the reset.
            int baseVersionFlag = ConfigParser.getInt("is_base_version_code", uniFixConfigInfoStr, 0);
            if (baseVersionFlag == 1) {
                List<String> exceptions = new ArrayList<>();
                if (ConfigParser.hasPreDownloadInfo(context)) {
                    // The record file name itself is kept, so that a later query can still compare
                    // the pre-download against a new reply.
                    exceptions.add("unifixPreDownload.info");
                    String preConfigInfoFilePath = directoryPath + File.separator + "unifixPreDownload.info";
                    String preInfoStr = ConfigParser.readFile(preConfigInfoFilePath);
                    if (!TextUtils.isEmpty(preInfoStr)) {
                        String fileName = ConfigParser.getString("new_apk_md5", preInfoStr, "");
                        if (!TextUtils.isEmpty(fileName)) {
                            // Downloaded APKs sit in a subfolder named getHashHex(new_apk_md5), so
                            // the exception must be that hashed name rather than the raw md5.
                            fileName = UniFixUtils.getHashHex(fileName);
                            exceptions.add(fileName);
                        }
                    }
                }
                boolean deleteFlag = FileUtils.deleteDirExcept(UniFixUtils.getDir(context), exceptions);
                // Only a successful delete clears the in-memory config. If deletion fails, the old
                // config string is still sent and hasLocalConfig stays true, so the request
                // describes what is still on disk.
                if (deleteFlag) {
                    LogUtil2.info("UniFixMatchPatch", "queryUpdate: delete dir suc");
                    uniFixConfigInfoStr = "";
                    hasLocalConfig = false;
                } else {
                    LogUtil2.info("UniFixMatchPatch", "queryUpdate: delete dir fail");
                }
            }
        } else {
            uniFixConfigInfoStr = "";
        }

        // Publishes the folder of the currently configured APK for the so-fix code, built as dir +
        // separator + getHashHex(new_apk_md5). With no local config, or a config lacking
        // new_apk_md5, the property is left untouched.
        String currentNewApkMd5 = ConfigParser.getString("new_apk_md5", uniFixConfigInfoStr, "");
        if (!TextUtils.isEmpty(currentNewApkMd5)) {
            String hashHex = UniFixUtils.getHashHex(currentNewApkMd5);
            ShareFunc.setPropStr("so_fix_target_full_dir", UniFixUtils.getDir(context) + File.separator + hashHex);
        }

        // The request body is built from the local config string, which is empty on a first run or
        // after a successful wipe.
        String postRequestJson = PostRequestHelper.getInstance().getRequestJson(context, uniFixConfigInfoStr, 3, 0);
        String result = FileSizeUtil.post(urlPath, postRequestJson);
        LogUtil2.debug("UniFixMatchPatch", "queryUpdate: result : " + result);

        int code = -1;
        String msg = "";
        String configInfoStr = "";

        JSONObject dataObj = null;
        int checkResult;
        // FileSizeUtil.post reports a failed request as the string "-1". That maps to outcome 3
        // before any JSON parsing is tried.
        if ("-1".equals(result)) {
            return 3;
        } else {
            // Missing keys keep their defaults (code -1, empty msg and config), and a parse error
            // is only logged. In both cases code stays -1, so the flow reaches the non-200 branch
            // and returns 3. A present data object is also published as config_info_str for other
            // components.
            try {
                JSONObject jsonObject = new JSONObject(result);

                if (jsonObject.has("code")) {
                    code = jsonObject.getInt("code");
                }

                if (jsonObject.has("msg")) {
                    msg = jsonObject.getString("msg");
                }

                if (jsonObject.has("data")) {
                    dataObj = jsonObject.getJSONObject("data");
                    configInfoStr = dataObj.toString();
                    ShareFunc.setPropStr("config_info_str", configInfoStr);
                }

                LogUtil2.debug("UniFixMatchPatch", "queryUpdate code | msg | configInfoStr : " + code + " | " + msg + " | " + configInfoStr);
            } catch (Exception e) {
                LogUtil2.error("UniFixMatchPatch", "queryUpdate Exception: " + e.getMessage());
            }

            // The so-fix evaluation runs on every reply that got this far, including failing ones.
            // It works from the ShareFunc versions plus the last ready so version, and when none
            // is stored the current version code is used in its place.
            if (SoFixUtils.isFixEnabled()) {
                try {
                    // version_code, version_name and base_version_code default to 0 or empty. A 0
                    // in any of the three codes keeps checkSoFix from running below.
                    int currentVersionCode = ShareFunc.getPropInt("version_code", 0);
                    String currentVersionName = ShareFunc.getPropStr("version_name", "");
                    int baseVersion = ShareFunc.getPropInt("base_version_code", 0);
                    Object localSoBaseVersion = SoFixUtils.getReadyConfigValue(context, "so_version_code");
                    int soBaseVersion = (localSoBaseVersion == null) ? currentVersionCode : (Integer) localSoBaseVersion;
                    int targetVersionCode = currentVersionCode;
                    String targetVersionName = currentVersionName;
                    // The server target is replaced by the current version when the reply is a
                    // pre-download, disallows the update, or gives version code 0. getInt and
                    // getString throw JSONException on a missing key, which skips the rest of this
                    // block through the catch at its end.
                    if (dataObj != null) {
                        targetVersionCode = dataObj.getInt("new_apk_version_code");
                        targetVersionName = dataObj.getString("new_apk_version_name");
                        if (dataObj.getInt("pre_download") == 1 || dataObj.getInt("allow_unifix") == 0 || targetVersionCode == 0) {
                            targetVersionCode = currentVersionCode;
                            targetVersionName = currentVersionName;
                        }
                    }
                    checkResult = -1;
                    // checkSoFix only runs when the current, so and base version codes are all
                    // non-zero. Otherwise checkResult stays -1 and so-fix is treated as off.
                    if (currentVersionCode != 0 && soBaseVersion != 0 && baseVersion != 0) {
                        checkResult = SoFixUtils.checkSoFix(context, SoFixUtils.getSoFixState(context), soBaseVersion, baseVersion, targetVersionCode);
                    }
                    LogUtil2.debug("UniFixMatchPatch", " flag: " + checkResult + " " + "currentVersionCode: " + currentVersionCode + " " + "currentVersionName " + currentVersionName + " " + "soVersionCode: " + soBaseVersion + " " + " " + "newApkVersionCode: " + targetVersionCode + " " + "newApkVersionName " + targetVersionName);
                    // With so-fix off and no version change, the stored so-fix state is reset
                    // through checkSoFix with state 0 and target -1. This only happens when no
                    // last version is recorded or the recorded one differs from the so base
                    // version, so repeated queries at the same version do not reset it again.
                    if (checkResult == -1) {
                        ShareFunc.setPropInt("is_so_fix_flag", 0);
                        if (targetVersionCode == currentVersionCode) {
                            Object lastVersionCode = SoFixUtils.getSoFixValue(context, "so_fix_last_version_code");
                            if (lastVersionCode == null) {
                                SoFixUtils.checkSoFix(context, 0, soBaseVersion, soBaseVersion, -1);
                            } else if (soBaseVersion != (Integer) lastVersionCode) {
                                SoFixUtils.checkSoFix(context, 0, soBaseVersion, soBaseVersion, -1);
                            }
                        }
                    } else {
                        // Any result other than -1 turns so-fix on. It records the force level
                        // plus the current and target versions that the download and install
                        // stages read.
                        ShareFunc.setPropInt("is_so_fix_flag", 1);
                        ShareFunc.setPropInt("is_so_fix_force_flag", checkResult);
                        ShareFunc.setPropInt("so_fix_current_run_version", currentVersionCode);
                        ShareFunc.setPropInt("so_fix_new_run_version_code", targetVersionCode);
                        ShareFunc.setPropStr("so_fix_new_run_version_name", targetVersionName);
                        // A result of 1 writes forced_installation = 1 into the data object and
                        // rebuilds configInfoStr. Every later check in this method, including the
                        // choice between 13 and 14 for an overlay install, therefore sees
                        // installation as forced.
                        if (checkResult == 1 && dataObj != null) {
                            dataObj.put("forced_installation", 1);
                            configInfoStr = dataObj.toString();
                            ShareFunc.setPropStr("config_info_str", configInfoStr);
                        }
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }

            // Only a 200 reply carrying a non-empty data object reaches config matching. Anything
            // else goes to the error branch at the end.
            if (code == 200 && !TextUtils.isEmpty(configInfoStr)) {
                // A reply marked as base version overwrites the local config file only when that
                // file survived the earlier wipe.
                int baseVersionFlag = ConfigParser.getInt("is_base_version_code", configInfoStr, 0);
                if (baseVersionFlag == 1) {
                    if (hasLocalConfig) {
                        FileUtils.writeFile(directoryPath, "unifixApkConfig.info", configInfoStr);
                    }

                    // During pre-download the base-version reply is let through, so the
                    // pre-download checks below still run. Otherwise patch event 1 fires with the
                    // base version from ShareFunc and the result is 9.
                    int preDownload = ConfigParser.getInt("pre_download", configInfoStr, 0);
                    if (preDownload == 1) {
                        LogUtil2.debug("UniFixMatchPatch", "pre-download status and is_base_version_code == 1");
                    } else {
                        UniFixUtils.callbackPatchEvent(1, ShareFunc.getPropInt("base_version_code", 1), ShareFunc.getPropStr("base_version_name"), true);
                        return 9;
                    }
                }

                String appInfoStr;
                // Reuses local evidence and runs only with a surviving local config: first the
                // crash and fix-failure records in the application info file, then an
                // already-downloaded APK.
                if (hasLocalConfig) {
                    if (ConfigParser.hasApplicationInfo(context)) {
                        String applicationConfigInfoFilePath = directoryPath + File.separator + "unifixApplication.info";
                        appInfoStr = ConfigParser.readFile(applicationConfigInfoFilePath);
                        if (!TextUtils.isEmpty(appInfoStr)) {
                            // application_match_failed 1 just prunes everything but the three info
                            // files. A value of 3 compares seven version fields between the record
                            // and the new reply, and if they describe the same release,
                            // handleUncontrollableVer is asked instead: its 10 becomes 15, 14
                            // stays 14, and anything else gives -1.
                            int matchFailed = ConfigParser.getInt("application_match_failed", appInfoStr, 0);
                            if (1 == matchFailed) {
                                deleteNeedlessFile(directoryPath, null, null);
                            } else if (3 == matchFailed) {
                                LogUtil2.debug("UniFixMatchPatch", "crash time more than 3, Perform the delete logic or request the full package download");
                                LogUtil2.debug("UniFixMatchPatch", "matchCrashMoreThan3VerInfo applicationInfoStr | configInfoStr : " + appInfoStr + " | " + configInfoStr);
                                boolean sameCrashedVersion = matchKeyValues(appInfoStr, configInfoStr, "new_apk_name", "new_apk_md5", "new_apk_version_code", "new_apk_version_name", "old_apk_version_code", "old_apk_version_name", "diff_md5");
                                LogUtil2.debug("UniFixMatchPatch", "match crash more than 3 version info : " + sameCrashedVersion);
                                if (sameCrashedVersion) {
                                    // isMatchCrash true makes handleUncontrollableVer drop the
                                    // local config's APK folder as well, since the recorded crash
                                    // belongs to that release.
                                    int uncontrollableResult = handleUncontrollableVer(postRequestJson, directoryPath, uniFixConfigInfoStr, true);
                                    switch (uncontrollableResult) {
                                        case 10:
                                            return 15;
                                        case 14:
                                            return 14;
                                    }
                                    return -1;
                                }

                                // A record for a different release no longer applies, so the
                                // directory is pruned to the info files and matching goes on.
                                deleteNeedlessFile(directoryPath, null, null);
                            }

                            // A recorded fix failure with exactly the same diff_md5 and
                            // new_apk_md5 as the reply ends with 8 instead of repeating the same
                            // patch. Passing the local config to the cleanup keeps its APK folder.
                            if (1 == ConfigParser.getInt("application_fix_failed", appInfoStr, 0)) {
                                String diffMd5 = ConfigParser.getString("diff_md5", configInfoStr, "");
                                String configDiffMd5 = ConfigParser.getString("diff_md5", uniFixConfigInfoStr, "");
                                if (!TextUtils.isEmpty(diffMd5) && !TextUtils.isEmpty(configDiffMd5) && diffMd5.equals(configDiffMd5)) {
                                    String newApkMd5 = ConfigParser.getString("new_apk_md5", configInfoStr, "");
                                    String configNewApkMd5 = ConfigParser.getString("new_apk_md5", uniFixConfigInfoStr, "");
                                    if (!TextUtils.isEmpty(newApkMd5) && !TextUtils.isEmpty(configNewApkMd5) && newApkMd5.equals(configNewApkMd5)) {
                                        LogUtil2.debug("UniFixMatchPatch", "It has failed once");
                                        deleteNeedlessFile(directoryPath, uniFixConfigInfoStr, null);
                                        return 8;
                                    }
                                }
                            }
                        }
                    }

                    // Outcome 2 needs the APK named in the local config to exist in its hashed
                    // folder, and the reply to carry the same diff_md5 and new_apk_md5. The two
                    // configs are then merged through ConfigParser.mergeInfo and written back
                    // while the download is reused.
                    String newApkName = ConfigParser.getString("new_apk_name", uniFixConfigInfoStr, "");
                    String newApkMd5Config = ConfigParser.getString("new_apk_md5", uniFixConfigInfoStr, "");
                    // The folder checked is dir + separator + getHashHex(new_apk_md5), the same
                    // naming used for every cleanup exception in this class.
                    if (!TextUtils.isEmpty(newApkName) && !TextUtils.isEmpty(newApkMd5Config) && ConfigParser.fileExists(directoryPath + File.separator + UniFixUtils.getHashHex(newApkMd5Config), newApkName)) {
                        String diffMd5 = ConfigParser.getString("diff_md5", configInfoStr, "");
                        String configDiffMd5 = ConfigParser.getString("diff_md5", uniFixConfigInfoStr, "");
                        if (!TextUtils.isEmpty(diffMd5) && !TextUtils.isEmpty(configDiffMd5) && diffMd5.equals(configDiffMd5)) {
                            String newApkMd5 = ConfigParser.getString("new_apk_md5", configInfoStr, "");
                            String configNewApkMd5 = ConfigParser.getString("new_apk_md5", uniFixConfigInfoStr, "");
                            if (!TextUtils.isEmpty(newApkMd5) && !TextUtils.isEmpty(configNewApkMd5) && newApkMd5.equals(configNewApkMd5)) {
                                LogUtil2.debug("UniFixMatchPatch", "queryUpdate already exist");
                                FileUtils.writeFile(directoryPath, "unifixApkConfig.info", ConfigParser.mergeInfo(uniFixConfigInfoStr, configInfoStr));
                                deleteNeedlessFile(directoryPath, uniFixConfigInfoStr, null);
                                return 2;
                            }
                        }
                    }
                }

                // matchConfigInfo both validates the reply and publishes it into ShareFunc
                // properties, so everything below reads those properties. On a mismatch the
                // directory is pruned to the info files and the local APK folder, and the result
                // is 1.
                if (!matchConfigInfo(configInfoStr, context)) {
                    LogUtil2.debug("UniFixMatchPatch", "Failed to match the configuration file");
                    deleteNeedlessFile(directoryPath, uniFixConfigInfoStr, null);
                    return 1;
                } else {
                    // A pre-download record with the same diff_md5 and new_apk_md5 as the reply
                    // means the download already happened. Its info file is refreshed with the
                    // merged reply, and the outcome is 11 or 12.
                    if (ConfigParser.hasPreDownloadInfo(context)) {
                        String preFileName = directoryPath + File.separator + "unifixPreDownload.info";
                        String preInfoStr = ConfigParser.readFile(preFileName);
                        if (!TextUtils.isEmpty(preInfoStr)) {
                            String diffMd5 = ConfigParser.getString("diff_md5", configInfoStr, "");
                            String configDiffMd5 = ConfigParser.getString("diff_md5", preInfoStr, "");
                            if (!UniFixUtils.isNullOrNil(diffMd5, configDiffMd5) && diffMd5.equals(configDiffMd5)) {
                                String newApkMd5 = ConfigParser.getString("new_apk_md5", configInfoStr, "");
                                String configNewApkMd5 = ConfigParser.getString("new_apk_md5", preInfoStr, "");
                                if (!UniFixUtils.isNullOrNil(newApkMd5, configNewApkMd5) && newApkMd5.equals(configNewApkMd5)) {
                                    LogUtil2.debug("UniFixMatchPatch", "pre-download has been performed");
                                    FileUtils.writeFile(directoryPath, "unifixPreDownload.info", ConfigParser.mergeInfo(preInfoStr, configInfoStr));
                                    String newApkNameDownload = ConfigParser.getString("new_apk_name", configInfoStr, "");
                                    boolean overlayInstallPrepare = false;
                                    // Only an online reply (online_status non-zero) acts on the
                                    // pre-download. Without overlay installation and with the APK
                                    // present, the merged info becomes the main config and patch
                                    // event 2 fires with the version matchConfigInfo stored. With
                                    // overlay installation, a present APK yields 12.
                                    if (ConfigParser.getInt("online_status", configInfoStr, 0) != 0) {
                                        int overlayInstallation = ConfigParser.getInt("overlay_installation", configInfoStr, 0);
                                        if (overlayInstallation == 0) {
                                            if (ConfigParser.fileExists(directoryPath + File.separator + UniFixUtils.getHashHex(newApkMd5), newApkNameDownload)) {
                                                FileUtils.writeFile(directoryPath, "unifixApkConfig.info", ConfigParser.mergeInfo(preInfoStr, configInfoStr));
                                                int newApkVersionCode = ShareFunc.getPropInt("new_apk_version_code", 1);
                                                String newApkVersionName = ShareFunc.getPropStr("new_apk_version_name");
                                                UniFixUtils.callbackPatchEvent(2, newApkVersionCode, newApkVersionName, true);
                                            }
                                        } else {
                                            if (ConfigParser.fileExists(directoryPath + File.separator + UniFixUtils.getHashHex(newApkMd5), newApkNameDownload)) {
                                                LogUtil2.debug("UniFixMatchPatch", "pre_download overlay install");
                                                overlayInstallPrepare = true;
                                            }
                                        }
                                    }

                                    // unifixPreDownload.info is not among the files
                                    // deleteNeedlessFile always keeps. It and the new APK's hashed
                                    // folder must therefore be passed as exceptions to survive the
                                    // cleanup.
                                    List<String> list = new ArrayList<>();
                                    list.add("unifixPreDownload.info");
                                    String newApkMd5Hash = ConfigParser.getString("new_apk_md5", configInfoStr, "");
                                    if (!TextUtils.isEmpty(newApkMd5Hash)) {
                                        newApkMd5Hash = UniFixUtils.getHashHex(newApkMd5Hash);
                                        list.add(newApkMd5Hash);
                                    }

                                    deleteNeedlessFile(directoryPath, uniFixConfigInfoStr, list);
                                    if (overlayInstallPrepare) {
                                        return 12;
                                    } else {
                                        return 11;
                                    }
                                }
                            }
                        }
                    }

                    // exceptions collects diff files that may be reused. overlayInstall becomes
                    // true only when a retry finds an intact diff, which turns the final result
                    // into 6 instead of 0.
                    List<String> exceptions = new ArrayList<>();
                    boolean overlayInstall = false;
                    if (ConfigParser.hasOtherInfo(context)) {
                        String otherInfoFilePath = directoryPath + File.separator + "unifixOther.info";
                        String otherInfoGameStr = ConfigParser.readFile(otherInfoFilePath);
                        String diffName = ConfigParser.getString("diff_name", otherInfoGameStr, "");
                        if (!TextUtils.isEmpty(otherInfoGameStr)) {
                            LogUtil2.debug("UniFixMatchPatch", "handleOverlayInstall ");
                            int overlayResult = -1;
                            // A recorded overlay install wins over every other record when its APK
                            // name and md5 equal the reply's and the APK file is present. The
                            // result is 13, or 14 when forced_installation is set, possibly by the
                            // so-fix step above.
                            if (ConfigParser.getInt("overlay_install_status", otherInfoGameStr, 0) != 0) {
                                String otherApkName = ConfigParser.getString("new_apk_name", otherInfoGameStr, "");
                                String otherApkMd5 = ConfigParser.getString("new_apk_md5", otherInfoGameStr, "");
                                String configApkName = ConfigParser.getString("new_apk_name", configInfoStr, "");
                                String configApkMd5 = ConfigParser.getString("new_apk_md5", configInfoStr, "");
                                if (!UniFixUtils.isNullOrNil(otherApkName, otherApkMd5) && otherApkName.equals(configApkName) && otherApkMd5.equals(configApkMd5)
                                        && ConfigParser.fileExists(directoryPath + File.separator + UniFixUtils.getHashHex(configApkMd5), otherApkName)) {
                                    LogUtil2.debug("UniFixMatchPatch", "directly overlay install");
                                    // The cleanup keeps the hashed folder holding the overlay APK,
                                    // and through uniFixConfigInfoStr the local config's folder as
                                    // well.
                                    List<String> overlayExceptions = new ArrayList<>();
                                    if (!TextUtils.isEmpty(otherApkMd5)) {
                                        overlayExceptions.add(UniFixUtils.getHashHex(otherApkMd5));
                                    }
                                    deleteNeedlessFile(directoryPath, uniFixConfigInfoStr, overlayExceptions);
                                    if (ConfigParser.getInt("forced_installation", configInfoStr, 0) == 0) {
                                        overlayResult = 13;
                                    } else {
                                        overlayResult = 14;
                                    }
                                }
                            }
                            if (overlayResult == 13) {
                                return 13;
                            }

                            if (overlayResult == 14) {
                                return 14;
                            }

                            // IS_RETRY_PATCH defaults to 0 and unifix_status to 3 when absent, so
                            // only an explicit status of 2 enters the record comparison.
                            int isRetryPatch = ConfigParser.getInt("IS_RETRY_PATCH", otherInfoGameStr, 0);
                            int unifixStatus = ConfigParser.getInt("unifix_status", otherInfoGameStr, 3);
                            if (unifixStatus == 2) {
                                LogUtil2.debug("UniFixMatchPatch", "matchOtherInfo: " + otherInfoGameStr + " | " + configInfoStr);
                                // All six fields must be non-empty in the record and equal to the
                                // reply's. The && chain stops at the first mismatch, which
                                // matchConfigField logs.
                                boolean otherInfoMatches = matchConfigField("diff_md5", otherInfoGameStr, configInfoStr) && matchConfigField("diff_name", otherInfoGameStr, configInfoStr) && matchConfigField("new_apk_md5", otherInfoGameStr, configInfoStr) && matchConfigField("old_apk_md5", otherInfoGameStr, configInfoStr) && matchConfigField("sign_md5", otherInfoGameStr, configInfoStr) && matchConfigField("sign_sha1", otherInfoGameStr, configInfoStr);
                                if (otherInfoMatches) {
                                    // On a retry, the diff is kept only when the file exists and
                                    // its actual md5 equals the recorded diff_md5. A matching
                                    // record that is not a retry ends with 7 after pruning.
                                    if (isRetryPatch == 1) {
                                        String diffFilePath = directoryPath + File.separator + diffName;
                                        if (new File(diffFilePath).exists()) {
                                            String diffMd5Info = ConfigParser.getString("diff_md5", otherInfoGameStr, "");
                                            String diffMd5Exist = FileUtils.getFileMd5(diffFilePath);
                                            if (!TextUtils.isEmpty(diffMd5Exist) && diffMd5Info.equals(diffMd5Exist)) {
                                                exceptions.add(diffName);
                                                overlayInstall = true;
                                            }
                                        }
                                    } else {
                                        deleteNeedlessFile(directoryPath, uniFixConfigInfoStr, null);
                                        return 7;
                                    }
                                }
                            }

                            // Without a verified retry diff, the first directory entry whose name
                            // contains diffName is looked up. A file with extra characters around
                            // diffName is found this way too.
                            if (!exceptions.contains(diffName)) {
                                File[] files = (new File(directoryPath)).listFiles();
                                String matchedName = "";

                                for (int i = 0; i < files.length; ++i) {
                                    File file = files[i];
                                    LogUtil2.debug("UniFixMatchPatch", "file name : " + file.getName());
                                    if (file.getName().contains(diffName)) {
                                        matchedName = file.getName();
                                        break;
                                    }
                                }

                                // Unlike the retry branch, the file is kept by comparing only the
                                // recorded and server diff_md5 values. The file's own digest is
                                // not read here.
                                String fileName = directoryPath + File.separator + matchedName;
                                if (new File(fileName).exists()) {
                                    String diffMd5 = ConfigParser.getString("diff_md5", otherInfoGameStr, "");
                                    String configDiffMd5 = ConfigParser.getString("diff_md5", configInfoStr, "");
                                    if (!TextUtils.isEmpty(diffMd5) && diffMd5.equals(configDiffMd5)) {
                                        exceptions.add(matchedName);
                                    }
                                }
                            }
                        }
                    }

                    // The final cleanup keeps the info files, the local APK folder and any diff
                    // chosen above. The result is 6 for a retry with an intact diff and 0 for a
                    // fresh start.
                    deleteNeedlessFile(directoryPath, uniFixConfigInfoStr, exceptions);
                    if (overlayInstall) {
                        return 6;
                    }
                    return 0;
                }
            } else {
                // Code 410 hands over to handleUncontrollableVer: its 10 and 14 pass through and
                // every other result falls to 3. Code 425 deletes the entire working directory,
                // info files included, before returning 3.
                LogUtil2.debug("UniFixMatchPatch", "Failed to get the configuration file");
                if (code == 410) {
                    checkResult = handleUncontrollableVer(postRequestJson, directoryPath, uniFixConfigInfoStr, false);
                    if (checkResult == 10) {
                        return 10;
                    }

                    if (checkResult == 14) {
                        return 14;
                    }
                } else if (code == 425) {
                    if (FileUtils.deleteDir(UniFixUtils.getDir(context))) {
                        LogUtil2.info("UniFixMatchPatch", "queryUpdate: delete dir suc");
                    } else {
                        LogUtil2.info("UniFixMatchPatch", "queryUpdate: delete dir fail");
                    }
                }
                return 3;
            }
        }
    }

    /**
     * Posts the same request body to the URL stored in get_uncontrollable_url_path. It returns 10
     * when a full APK is offered for download, 14 when that APK is already present from an overlay
     * install, and -1 otherwise. Along the way it publishes the download address, size, md5 values
     * and APK names for the download stage. isMatchCrash decides whether the local config's APK
     * folder is dropped during cleanup.
     */
    private static int handleUncontrollableVer(String postRequestJson, String directoryPath, String uniFixConfigInfoStr, boolean isMatchCrash) {
        LogUtil2.debug("UniFixMatchPatch", "handleUncontrollableVer requestJson : " + postRequestJson);
        String getUrlPath = ShareFunc.getPropStr("get_uncontrollable_url_path", "");
        if (!TextUtils.isEmpty(getUrlPath)) {
            String resultUncontrollable = FileSizeUtil.post(getUrlPath, postRequestJson);
            LogUtil2.debug("UniFixMatchPatch", "queryUpdate: resultUncontrollable : " + resultUncontrollable);
            int codeUncon = -1;
            String msgUncon = "";
            String infoUncon = "";
            if ("-1".equals(resultUncontrollable)) {
                // In crash mode even a failed request prunes the directory to the info files, so
                // the release that crashed is not reused on the next query.
                if (isMatchCrash) {
                    deleteNeedlessFile(directoryPath, null, null);
                }

                return -1;
            } else {
                int isOverlayUpdate;
                try {
                    JSONObject jsonObjectUncon = new JSONObject(resultUncontrollable);
                    if (jsonObjectUncon.has("code")) {
                        codeUncon = jsonObjectUncon.getInt("code");
                    }

                    if (jsonObjectUncon.has("msg")) {
                        msgUncon = jsonObjectUncon.getString("msg");
                    }

                    if (jsonObjectUncon.has("data")) {
                        JSONObject dataObjUncon = jsonObjectUncon.getJSONObject("data");
                        infoUncon = dataObjUncon.toString();
                    }

                    LogUtil2.debug("UniFixMatchPatch", "queryUpdate codeUncon | msgUncon | infoUncon : " + codeUncon + " | " + msgUncon + " | " + infoUncon);
                    // A reply other than 200, or one that fails to parse, yields -1, so
                    // queryUpdate falls back to its own result.
                    if (codeUncon != 200) {
                        return -1;
                    }
                } catch (Exception e) {
                    LogUtil2.error("UniFixMatchPatch", "queryUpdate Exception: " + e.getMessage());
                    return -1;
                }

                // is_overlay_update is published even when it is 0, so readers always see the
                // latest answer.
                isOverlayUpdate = ConfigParser.getInt("is_overlay_update", infoUncon, 0);
                ShareFunc.setPropInt("is_overlay_update", isOverlayUpdate);
                if (isOverlayUpdate != 1) {
                    return -1;
                } else {
                    String apkDownloadAddress = ConfigParser.getString("apk_download_address", infoUncon, "");
                    ShareFunc.setPropStr("apk_download_address", apkDownloadAddress);
                    int apkSize = ConfigParser.getInt("apk_size", infoUncon, 0);
                    ShareFunc.setPropInt("apk_size", apkSize);
                    String apkMd5 = ConfigParser.getString("apk_md5", infoUncon, "");
                    ShareFunc.setPropStr("apk_md5", apkMd5);
                    ShareFunc.setPropStr("new_apk_md5", apkMd5);
                    ShareFunc.setPropStr("new_apk_md5_hex", UniFixUtils.getHashHex(apkMd5));
                    // A download needs an address, an md5 and a non-zero size. The cleanup keeps
                    // the folder named by the hash of the offered md5, where that APK belongs.
                    if (!UniFixUtils.isNullOrNil(apkDownloadAddress, apkMd5) && apkSize != 0) {
                        List<String> exceptions = new ArrayList<>();
                        String newApkMd5HashHexUncon = UniFixUtils.getHashHex(apkMd5);
                        exceptions.add(newApkMd5HashHexUncon);
                        if (isMatchCrash) {
                            deleteNeedlessFile(directoryPath, null, exceptions);
                        } else {
                            deleteNeedlessFile(directoryPath, uniFixConfigInfoStr, exceptions);
                        }

                        ShareFunc.getPropStr("config_info_str", "");
                        // The other info file can still be read after pruning, because
                        // deleteNeedlessFile always keeps it.
                        String otherInfoConfigFilePath = directoryPath + File.separator + "unifixOther.info";
                        String otherInfoStr = ConfigParser.readFile(otherInfoConfigFilePath);

                        String apkName;
                        try {
                            // The APK name is the part of the URL file after the last separator: a
                            // URL file of /dl/game.apk gives game.apk. URL.getFile includes any
                            // query string, so a query ends up in the name. A malformed address
                            // gives -1.
                            URL url = new URL(apkDownloadAddress);
                            apkName = url.getFile().substring(url.getFile().lastIndexOf(File.separatorChar) + 1);
                            ShareFunc.setPropStr("apk_name", apkName);
                            ShareFunc.setPropStr("new_apk_name", apkName);
                        } catch (MalformedURLException e) {
                            return -1;
                        }

                        // A recorded overlay install with the same name and md5, and the file
                        // present, returns 14 so the APK is used without downloading again.
                        int overlayInstallStatus = ConfigParser.getInt("overlay_install_status", otherInfoStr, 0);
                        if (overlayInstallStatus != 0) {
                            String newApkName = ConfigParser.getString("new_apk_name", otherInfoStr, "");
                            String newApkMd5 = ConfigParser.getString("new_apk_md5", otherInfoStr, "");
                            if (!UniFixUtils.isNullOrNil(newApkName, newApkMd5) && newApkName.equals(apkName) && newApkMd5.equals(apkMd5) && ConfigParser.fileExists(directoryPath + File.separator + UniFixUtils.getHashHex(apkMd5), apkName)) {
                                LogUtil2.debug("UniFixMatchPatch", "handleUncontrollableVer directly overlay install");
                                return 14;
                            }
                        }

                        return 10;
                    } else {
                        return -1;
                    }
                }
            }
        } else {
            return -1;
        }
    }

    /**
     * Uses double-checked locking. The unsynchronised check avoids taking the lock once the
     * instance exists, and the second check inside the lock stops two racing threads from both
     * creating one.
     */
    public static UniFixMatcher getInstance() {
        if (instance == null) {
            synchronized (UniFixMatcher.class) {
                if (instance == null) {
                    instance = new UniFixMatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the new APK from the old one and the downloaded diff, using new_apk_name, new_apk_md5
     * and diff_arithmetic as stored in ShareFunc by matchConfigInfo or handleUncontrollableVer. It
     * returns true only when the patch call returns 0. handler gets message 4001 after a delay
     * derived from storage speed.
     */
    static boolean tryPatchApk(Context context, String diffApkPath, Handler handler) {
        LogUtil2.debug("UniFixMatchPatch", "tryPatchApk...");
        String oldApkPath = "";
        // The old APK path recorded in the application info file takes precedence. The installed
        // package's source APK is used only when that record is absent or empty.
        if (ConfigParser.hasApplicationInfo(context)) {
            String applicationConfigInfoFilePath = UniFixUtils.getDir(context) + File.separator + "unifixApplication.info";
            String applicationInfoStr = ConfigParser.readFile(applicationConfigInfoFilePath);
            if (!TextUtils.isEmpty(applicationInfoStr)) {
                oldApkPath = ConfigParser.getString("base_apk_path", applicationInfoStr, "");
            }
        }

        if (TextUtils.isEmpty(oldApkPath)) {
            oldApkPath = UniFixUtils.getSourceApkPath(context, context.getPackageName());
        }

        LogUtil2.debug("UniFixMatchPatch", "tryPatchApk getSourceApkPath = " + UniFixUtils.getSourceApkPath(context));
        LogUtil2.debug("UniFixMatchPatch", "tryPatchApk oldApkPath : " + oldApkPath);
        if (TextUtils.isEmpty(oldApkPath)) {
            return false;
        } else {
            // A missing new_apk_name or new_apk_md5 returns false before any folder is created or
            // message sent.
            String newApkNameInfo = ShareFunc.getPropStr("new_apk_name", "");
            if (TextUtils.isEmpty(newApkNameInfo)) {
                return false;
            } else {
                String newApkMd5Info = ShareFunc.getPropStr("new_apk_md5", "");
                if (TextUtils.isEmpty(newApkMd5Info)) {
                    return false;
                } else {
                    String newApkPathDir = UniFixUtils.getNewApkDir(context);
                    File dir = new File(newApkPathDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    String newApkPath = newApkPathDir + File.separator + ShareFunc.getPropStr("new_apk_name");
                    // new_apk_name comes from server data, so a name such as ../other.apk would
                    // resolve outside the folder. isInsideDir rejects such a path before the
                    // patcher writes anything.
                    if (!isInsideDir(dir, new File(newApkPath))) {
                        LogUtil2.info("UniFixMatchPatch", "tryPatchApk newApkPath outside dir : " + newApkPath);
                        return false;
                    }
                    int patchResult = -1;
                    // Progress delay scales with the measured storage write speed, capped at 5 seconds
                    long ms = 1000L;
                    // Worked values: a speed of 40 keeps 1000 ms, 100 gives 6000 capped to 5000,
                    // 300 gives 2000, and 1200 gives 500. Every speed from 51 to 120 hits the cap,
                    // and faster storage gives a shorter delay.
                    int writeSpeed = Tester.mbPerSec();
                    if (writeSpeed > 50) {
                        ms = 600000L / writeSpeed;
                    }

                    ms = Math.min(ms, 5000);
                    FileSizeUtil.sendMessageDelayed(handler, 4001, (int) ms);
                    // diff_arithmetic 1 uses DiffPatcher with a temp folder under the app's
                    // external files directory, and 2 uses PatchRaw. Any other value, including
                    // the -1 default, skips patching and leaves the result at -1, so the method
                    // returns false.
                    if (ShareFunc.getPropInt("diff_arithmetic", -1) == 1) {
                        patchResult = DiffPatcher.patch(oldApkPath, diffApkPath, newApkPath, context.getExternalFilesDir(null) + File.separator + "temp");
                    } else if (ShareFunc.getPropInt("diff_arithmetic", -1) == 2) {
                        patchResult = PatchRaw.patch(oldApkPath, diffApkPath, newApkPath, null);
                    }

                    LogUtil2.debug("UniFixMatchPatch", "tryPatchApk patchResult : " + patchResult);
                    // The code is stored whatever it is, so later stages can read the patcher's
                    // result even after a failure.
                    ShareFunc.setPropInt("patch_result_code", patchResult);
                    return patchResult == 0;
                }
            }
        }
    }

    /**
     * Both paths are made canonical, which resolves .. and symbolic links, and the directory path
     * plus a trailing separator must prefix the file path. For dir /data/x, /data/x/a.apk passes
     * while /data/xy/a.apk and /data/x itself fail. An IOException during resolution counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows a long toast with a fixed message through the application context rather than the
     * context passed in.
     */
    private static void showLowStorageToast(Context context) {
        String toastInfo = "存储空间不足，无法进行热更。";
        Toast.makeText(context.getApplicationContext(), toastInfo, Toast.LENGTH_LONG).show();
    }

    /**
     * Validates the reply against the installed app one field at a time. The first failure sets
     * errInfo and objKey, skips all later checks, and is logged once at the end before returning
     * false. Each accepted field is written to ShareFunc as it passes, so a failure midway leaves
     * the earlier fields published. A null context or empty config returns false without logging.
     */
    private static boolean matchConfigInfo(String configInfoStr, Context context) {
        LogUtil2.debug("UniFixMatchPatch", "matchConfigInfo...");
        String errInfo = "";
        String objKey = "";
        if (!TextUtils.isEmpty(configInfoStr) && context != null) {
            // allow_unifix of 0, including an absent key, rejects the config before anything else
            // is read.
            int allowUniFix = ConfigParser.getInt("allow_unifix", configInfoStr, 0);
            if (allowUniFix == 0) {
                errInfo = "matchConfigInfo: allowUniFix = ";
                objKey = String.valueOf(allowUniFix);
            } else {
                ShareFunc.setPropInt("allow_unifix", allowUniFix);
                int versionCode = UniFixUtils.getAppVersionCode(context);
                int oldVerCode = ConfigParser.getInt("old_apk_version_code", configInfoStr, 0);
                // old_apk_version_code must be non-zero and equal to the installed version code. A
                // missing key reads as 0 and fails here, with that 0 in the log.
                if (oldVerCode != 0 && versionCode == oldVerCode) {
                    ShareFunc.setPropInt("old_apk_version_code", versionCode);
                    String oldVerNameLocal = UniFixUtils.getAppVersionName(context);
                    if (!ConfigParser.matchValue(oldVerNameLocal, "old_apk_version_name", configInfoStr)) {
                        errInfo = "matchConfigInfo: oldVersionName = ";
                        objKey = String.valueOf(oldVerNameLocal);
                    } else {
                        ShareFunc.setPropStr("old_apk_version_name", oldVerNameLocal);
                        String oldApkPath = UniFixUtils.getSourceApkPath(context);
                        String oldApkHashConfig = ConfigParser.getString("old_apk_digest", configInfoStr, null);
                        // Digests have the form "hash#sign"
                        String oldApkSignLocal = null;
                        String oldApkSignConfig = null;
                        // The digest check only runs when the config has old_apk_digest. Any
                        // exception inside, such as a digest with no # part, is caught and
                        // printed, and matching goes on without the hash check and with the sign
                        // parts possibly still null.
                        if (!TextUtils.isEmpty(oldApkHashConfig)) {
                            try {
                                String apkHash = ZipPrint.getApkHash(oldApkPath, false);
                                LogUtil2.debug("UniFixMatchPatch", "has from local device: " + apkHash);
                                LogUtil2.debug("UniFixMatchPatch", "has from server config: " + oldApkHashConfig);
                                String[] localDigest = apkHash.split("#");
                                String oldApkHashLocal = localDigest[0];
                                oldApkSignLocal = localDigest[1];
                                String[] serverDigest = oldApkHashConfig.split("#");
                                String oldApkHashServer = serverDigest[0];
                                oldApkSignConfig = serverDigest[1];
                                // A differing hash part returns false right away, without the
                                // shared log message at the end.
                                if (!TextUtils.equals(oldApkHashLocal, oldApkHashServer)) {
                                    LogUtil2.info("UniFixMatchPatch", "matchConfigInfo: oldApkHash not equal = " + oldApkHashLocal + " vs " + oldApkHashServer);
                                    return false;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        // Each signature check wraps the single expected value in a list, because
                        // ConfigParser.matchSignature takes a list together with the digest
                        // algorithm name.
                        String signSha1 = ConfigParser.getString("sign_sha1", configInfoStr, "");
                        if ("".equals(signSha1)) {
                            errInfo = "matchConfigInfo: signSha1 is null";
                        } else {
                            List<String> sha1List;
                            sha1List = new ArrayList<>();
                            sha1List.add(signSha1);
                            if (!ConfigParser.matchSignature(context, sha1List, "SHA1")) {
                                errInfo = "matchConfigInfo: signSha1 = ";
                                objKey = String.valueOf(signSha1);
                            } else {
                                ShareFunc.setPropStr("sign_sha1", signSha1);
                                String signMd5 = ConfigParser.getString("sign_md5", configInfoStr, "");
                                if ("".equals(signMd5)) {
                                    errInfo = "matchConfigInfo: signMd5 is null";
                                } else {
                                    List<String> md5List = new ArrayList<>();
                                    md5List.add(signMd5);
                                    if (!ConfigParser.matchSignature(context, md5List, "MD5")) {
                                        errInfo = "matchConfigInfo: signMd5 = ";
                                        objKey = String.valueOf(signMd5);
                                    } else {
                                        ShareFunc.setPropStr("sign_md5", signMd5);
                                        String packageName = context.getPackageName();
                                        if (!ConfigParser.matchValue(packageName, "bundle_identifier", configInfoStr)) {
                                            errInfo = "matchConfigInfo: packageName = ";
                                            objKey = String.valueOf(packageName);
                                        } else {
                                            ShareFunc.setPropStr("bundle_identifier", packageName);
                                            // Channel, project and app key come from the app's
                                            // manifest metadata and must equal the config values
                                            // as judged by ConfigParser.matchValue.
                                            String channelId = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_CHANNEL_ID");
                                            if (!ConfigParser.matchValue(channelId, "channel_id", configInfoStr)) {
                                                errInfo = "matchConfigInfo: channelId = ";
                                                objKey = String.valueOf(channelId);
                                            } else {
                                                ShareFunc.setPropStr("channel_id", channelId);
                                                String project = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_PROJECT");
                                                if (!ConfigParser.matchValue(project, "project", configInfoStr)) {
                                                    errInfo = "matchConfigInfo: project = ";
                                                    objKey = String.valueOf(project);
                                                } else {
                                                    ShareFunc.setPropStr("project", project);
                                                    String appKey = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_APP_KEY");
                                                    if (!ConfigParser.matchValue(appKey, "appkey", configInfoStr)) {
                                                        errInfo = "matchConfigInfo: appkey = ";
                                                        objKey = String.valueOf(appKey);
                                                    } else {
                                                        ShareFunc.setPropStr("appkey", appKey);
                                                        // If the server_name property, read with the
                                                        // metadata value as its default, differs from the
                                                        // metadata value, the property value is what gets
                                                        // matched against the config.
                                                        String serverName = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_SERVER_NAME");
                                                        if (!ShareFunc.getPropStr("server_name", serverName).equals(serverName)) {
                                                            serverName = ShareFunc.getPropStr("server_name", serverName);
                                                        }

                                                        if (!ConfigParser.matchValue(serverName, "server_name", configInfoStr)) {
                                                            errInfo = "matchConfigInfo: server_name = ";
                                                            objKey = String.valueOf(serverName);
                                                        } else {
                                                            ShareFunc.setPropStr("server_name", serverName);
                                                            // diff_name is published without any check, unlike
                                                            // diff_address, which must be non-empty.
                                                            String diffAddress = ConfigParser.getString("diff_address", configInfoStr, "");
                                                            String diffName = ConfigParser.getString("diff_name", configInfoStr, "");
                                                            if (TextUtils.isEmpty(diffAddress)) {
                                                                errInfo = "matchConfigInfo: ddurl is null";
                                                            } else {
                                                                ShareFunc.setPropStr("diff_address", diffAddress);
                                                                ShareFunc.setPropStr("diff_name", diffName);
                                                                String diffMd5 = ConfigParser.getString("diff_md5", configInfoStr, "");
                                                                if (TextUtils.isEmpty(diffMd5)) {
                                                                    errInfo = "matchConfigInfo: dMd5 is null";
                                                                } else {
                                                                    ShareFunc.setPropStr("diff_md5", diffMd5);
                                                                    String newApkMd5 = ConfigParser.getString("new_apk_md5", configInfoStr, "");
                                                                    if (TextUtils.isEmpty(newApkMd5)) {
                                                                        errInfo = "matchConfigInfo: newApkMd5 is null";
                                                                    } else {
                                                                        ShareFunc.setPropStr("new_apk_md5", newApkMd5);
                                                                        ShareFunc.setPropStr("new_apk_md5_hex", UniFixUtils.getHashHex(newApkMd5));
                                                                        int diffSize = ConfigParser.getInt("diff_size", configInfoStr, 0);
                                                                        // A size of 0, including an absent key, is rejected,
                                                                        // since the space check below is built from these
                                                                        // two sizes.
                                                                        if (diffSize == 0) {
                                                                            errInfo = "matchConfigInfo: dSize is null";
                                                                        } else {
                                                                            ShareFunc.setPropInt("diff_size", diffSize);
                                                                            int newApkSize = ConfigParser.getInt("new_apk_size", configInfoStr, 0);
                                                                            if (newApkSize == 0) {
                                                                                errInfo = "matchConfigInfo: newApkSize is null";
                                                                            } else {
                                                                                ShareFunc.setPropInt("new_apk_size", newApkSize);
                                                                                // The sizes are summed as long so two large int
                                                                                // values cannot overflow. For example, diff_size 20
                                                                                // and new_apk_size 100 need 120, and with so-fix on
                                                                                // and half_size_of_all_so 10 the need grows by 30 to
                                                                                // 150. The total is compared against
                                                                                // UniFixUtils.getAvailableInternalMemorySize.
                                                                                long sumNeedSize = (long) diffSize + newApkSize;
                                                                                long availableInternalMemory = UniFixUtils.getAvailableInternalMemorySize();
                                                                                LogUtil2.debug("UniFixMatchPatch", "sumNeedSize: " + sumNeedSize);
                                                                                LogUtil2.debug("UniFixMatchPatch", "availableInternalMemory: " + availableInternalMemory);
                                                                                if (ShareFunc.getPropInt("is_so_fix_flag", 0) == 1) {
                                                                                    int soFixSize = ShareFunc.getPropInt("half_size_of_all_so", 0);
                                                                                    sumNeedSize += 3L * soFixSize;
                                                                                }

                                                                                if (sumNeedSize > availableInternalMemory) {
                                                                                    // The context is cast to Activity to post the toast
                                                                                    // on its UI thread, since a Toast must be created on
                                                                                    // a thread with a Looper.
                                                                                    Activity unityPlayerActivity = (Activity)context;
                                                                                    unityPlayerActivity.runOnUiThread(() -> {
                                                                                        showLowStorageToast(context);
                                                                                    });
                                                                                    errInfo = "matchConfigInfo: availableInternalMemory smaller than sumNeedSize : " + availableInternalMemory + " | " + sumNeedSize;
                                                                                } else {
                                                                                    // old_apk_md5 is optional and is stored only when
                                                                                    // present.
                                                                                    String oldMd5 = ConfigParser.getString("old_apk_md5", configInfoStr, "");
                                                                                    if (!"".equals(oldMd5) && !TextUtils.isEmpty(oldMd5)) {
                                                                                        ShareFunc.setPropStr("old_apk_md5", oldMd5);
                                                                                    }

                                                                                    // A missing new_apk_name becomes new_apk_md5 +
                                                                                    // ".apk", written into this method's config string
                                                                                    // and into config_info_str. The caller's
                                                                                    // configInfoStr keeps its old value, because only
                                                                                    // the local reference is reassigned.
                                                                                    String newApkName = ConfigParser.getString("new_apk_name", configInfoStr, "");
                                                                                    if (TextUtils.isEmpty(newApkName)) {
                                                                                        LogUtil2.info("UniFixMatchPatch", "matchConfigInfo: newApkName is null, use newApkMd5 splicing");
                                                                                        newApkName = newApkMd5 + ".apk";
                                                                                        configInfoStr = ConfigParser.putString(configInfoStr, "new_apk_name", newApkName);
                                                                                        ShareFunc.setPropStr("config_info_str", configInfoStr);
                                                                                    }

                                                                                    ShareFunc.setPropStr("new_apk_name", newApkName);
                                                                                    // A version code of 0 means absent and fails the
                                                                                    // match, and the version name must also be
                                                                                    // non-empty.
                                                                                    int newVerCode = ConfigParser.getInt("new_apk_version_code", configInfoStr, 0);
                                                                                    if (newVerCode == 0) {
                                                                                        errInfo = "matchConfigInfo: newApkVerCode is 0";
                                                                                    } else {
                                                                                        ShareFunc.setPropInt("new_apk_version_code", newVerCode);
                                                                                        String newVerNameLocal = ConfigParser.getString("new_apk_version_name", configInfoStr, "");
                                                                                        if (TextUtils.isEmpty(newVerNameLocal)) {
                                                                                            errInfo = "matchConfigInfo: newApkVerName is null";
                                                                                        } else {
                                                                                            ShareFunc.setPropStr("new_apk_version_name", newVerNameLocal);
                                                                                            // forced_installation is stored without validation.
                                                                                            // overlay_installation uses -1 to mark absence and
                                                                                            // is the one required field in this group.
                                                                                            int forced = ConfigParser.getInt("forced_installation", configInfoStr, 0);
                                                                                            ShareFunc.setPropInt("forced_installation", forced);
                                                                                            int overlayInstallation = ConfigParser.getInt("overlay_installation", configInfoStr, -1);
                                                                                            if (-1 == overlayInstallation) {
                                                                                                errInfo = "matchConfigInfo: overlayInstallation is null";
                                                                                            } else {
                                                                                                ShareFunc.setPropInt("overlay_installation", overlayInstallation);
                                                                                                // The variable forced is reused for several
                                                                                                // unrelated optional settings. network_limitation
                                                                                                // defaults to 1 and the others to 0.
                                                                                                forced = ConfigParser.getInt("forced_wifi", configInfoStr, 0);
                                                                                                ShareFunc.setPropInt("forced_wifi", forced);
                                                                                                forced = ConfigParser.getInt("unforced_wifi", configInfoStr, 0);
                                                                                                ShareFunc.setPropInt("unforced_wifi", forced);
                                                                                                forced = ConfigParser.getInt("prompt_network", configInfoStr, 0);
                                                                                                ShareFunc.setPropInt("prompt_network", forced);
                                                                                                forced = ConfigParser.getInt("prompt_after", configInfoStr, 0);
                                                                                                ShareFunc.setPropInt("prompt_after", forced);
                                                                                                forced = ConfigParser.getInt("network_limitation", configInfoStr, 1);
                                                                                                ShareFunc.setPropInt("network_limitation", forced);
                                                                                                int notifPrompt = ConfigParser.getInt("notification_prompt", configInfoStr, 0);
                                                                                                ShareFunc.setPropInt("notification_prompt", notifPrompt);
                                                                                                // Prompt title and content are published only when
                                                                                                // notification_prompt is 1.
                                                                                                if (notifPrompt == 1) {
                                                                                                    String promptTitle = ConfigParser.getString("prompt_title", configInfoStr, "");
                                                                                                    ShareFunc.setPropStr("prompt_title", promptTitle);
                                                                                                    String promptContent = ConfigParser.getString("prompt_content", configInfoStr, "");
                                                                                                    ShareFunc.setPropStr("prompt_content", promptContent);
                                                                                                }

                                                                                                forced = ConfigParser.getInt("pre_download", configInfoStr, 0);
                                                                                                ShareFunc.setPropInt("pre_download", forced);
                                                                                                String regularly = ConfigParser.getString("update_regularly", configInfoStr, "");
                                                                                                ShareFunc.setPropStr("update_regularly", regularly);
                                                                                                forced = ConfigParser.getInt("online_status", configInfoStr, 0);
                                                                                                ShareFunc.setPropInt("online_status", forced);
                                                                                                // An absent server value reads as -1 while the local
                                                                                                // is_cps_apk property defaults to 0, so both sides
                                                                                                // must hold the same value for matching to continue.
                                                                                                int is_cps_apk = ConfigParser.getInt("is_cps_apk", configInfoStr, -1);
                                                                                                if(is_cps_apk != ShareFunc.getPropInt("is_cps_apk", 0)) {
                                                                                                    errInfo = "cps---Server data is not equal to client data";
                                                                                                } else {
                                                                                                    int diffArithmetic = ConfigParser.getInt("diff_arithmetic", configInfoStr, -1);
                                                                                                    if (diffArithmetic == -1) {
                                                                                                        errInfo = "diff arithmetic is null";
                                                                                                    } else {
                                                                                                        ShareFunc.setPropInt("diff_arithmetic", diffArithmetic);
                                                                                                        // For diff algorithm 1, the signature parts of the
                                                                                                        // local and server digests must agree when both are
                                                                                                        // known. If the digest check was skipped they are
                                                                                                        // null, and this test passes.
                                                                                                        if (1 == diffArithmetic && !TextUtils.isEmpty(oldApkSignLocal) && !TextUtils.isEmpty(oldApkSignConfig) && !TextUtils.equals(oldApkSignLocal, oldApkSignConfig)) {
                                                                                                            errInfo = "use apkdiffpatch but hash not identical";
                                                                                                        } else {
                                                                                                            // With neither a so-fix config nor overlay
                                                                                                            // installation, the method returns false without
                                                                                                            // logging. Otherwise it returns true unless the
                                                                                                            // device is x86 on an API below 23, overlay
                                                                                                            // installation is 0, and UniFixUtils.isNoExistX86So
                                                                                                            // reports true for the old APK. In that one case the
                                                                                                            // last message is logged and false returned.
                                                                                                            if (SoFixUtils.getSoFixConfig(context) != null || overlayInstallation != 0) {
                                                                                                                int sdkInt = Build.VERSION.SDK_INT;
                                                                                                                boolean hotFixUnsupported = false;
                                                                                                                if (sdkInt >= 23) {
                                                                                                                    errInfo = "isNonsupportHotFix : api = " + Build.VERSION.SDK_INT + " more than 23";
                                                                                                                    LogUtil2.debug("UniFixMatchPatch", errInfo);
                                                                                                                } else if (overlayInstallation != 0) {
                                                                                                                    errInfo = "isNonsupportHotFix : overlayInstallation = " + overlayInstallation + " is not 0";
                                                                                                                    LogUtil2.debug("UniFixMatchPatch", errInfo);
                                                                                                                } else {
                                                                                                                    if (!UniFixUtils.isX86Equipment()) {
                                                                                                                        errInfo = "isNonsupportHotFix : no x86 Equipment";
                                                                                                                        LogUtil2.debug("UniFixMatchPatch", errInfo);
                                                                                                                    } else {
                                                                                                                        // The old APK path is resolved as in tryPatchApk:
                                                                                                                        // the recorded base_apk_path first, then the
                                                                                                                        // installed source APK.
                                                                                                                        String oldApkPathUn = "";
                                                                                                                        if (ConfigParser.hasApplicationInfo(context)) {
                                                                                                                            String applicationConfigInfoFilePathUn = UniFixUtils.getDir(context) + File.separator + "unifixApplication.info";
                                                                                                                            String applicationInfoStrUn = ConfigParser.readFile(applicationConfigInfoFilePathUn);
                                                                                                                            if (!TextUtils.isEmpty(applicationInfoStrUn)) {
                                                                                                                                oldApkPathUn = ConfigParser.getString("base_apk_path", applicationInfoStrUn, "");
                                                                                                                            }
                                                                                                                        }

                                                                                                                        if (TextUtils.isEmpty(oldApkPathUn)) {
                                                                                                                            oldApkPathUn = UniFixUtils.getSourceApkPath(context, context.getPackageName());
                                                                                                                        }

                                                                                                                        LogUtil2.debug("UniFixMatchPatch", "isNonsupportHotFix getSourceApkPath = " + UniFixUtils.getSourceApkPath(context, context.getPackageName()));
                                                                                                                        LogUtil2.debug("UniFixMatchPatch", "isNonsupportHotFix oldApkPath : " + oldApkPathUn);
                                                                                                                        if (!UniFixUtils.isNoExistX86So(oldApkPathUn)) {
                                                                                                                            errInfo = "isNonsupportHotFix : exist x86 so";
                                                                                                                            LogUtil2.debug("UniFixMatchPatch", errInfo);
                                                                                                                        } else {
                                                                                                                            LogUtil2.debug("UniFixMatchPatch", "isNonsupportHotFix : is no support hotfix equipment");
                                                                                                                            hotFixUnsupported = true;
                                                                                                                        }
                                                                                                                    }
                                                                                                                }

                                                                                                                if (!hotFixUnsupported) {
                                                                                                                    return true;
                                                                                                                }

                                                                                                                errInfo = "matchConfigInfo: no support hotfix equipment";
                                                                                                            } else {
                                                                                                                return false;
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    errInfo = "matchConfigInfo: oldVerCode = ";
                    objKey = String.valueOf(oldVerCode);
                }
            }
        } else {
            return false;
        }

        // Every check that fails without an early return ends here. One message is logged, naming
        // the failing check in errInfo and the offending value in objKey, which is empty for the
        // null checks.
        LogUtil2.info("UniFixMatchPatch", errInfo + objKey);
        return false;
    }

    /**
     * Returns true only when the record has a non-empty value equal to the reply's. A key missing
     * from both counts as a mismatch here, unlike in matchKeyValues.
     */
    private static boolean matchConfigField(String key, String otherInfoStr, String configInfoStr) {
        String otherValue = ConfigParser.getString(key, otherInfoStr, "");
        String configValue = ConfigParser.getString(key, configInfoStr, "");
        if (!TextUtils.isEmpty(otherValue) && otherValue.equals(configValue)) {
            return true;
        } else {
            LogUtil2.debug("UniFixMatchPatch", "matchInfo other | config : " + otherValue + " | " + configValue);
            return false;
        }
    }

    /**
     * Prunes directoryPath through FileUtils.deleteDirExcept. It keeps the three info files named
     * below, every name in exceptions, and the hashed folder of new_apk_md5 from the given config
     * string. Passing null for both extra arguments keeps only the info files, and
     * unifixPreDownload.info is not kept unless listed. An empty path returns false without
     * deleting anything.
     */
    private static boolean deleteNeedlessFile(String directoryPath, String uniFixConfigInfoStr, List<String> exceptions) {
        LogUtil2.debug("UniFixMatchPatch", "deleteNeedlessFile infoStr : " + uniFixConfigInfoStr);
        if (TextUtils.isEmpty(directoryPath)) {
            LogUtil2.debug("UniFixMatchPatch", "deleteNeedlessFile: dir is null");
            return false;
        } else {
            List<String> speList = new ArrayList<>();
            speList.add("unifixApkConfig.info");
            speList.add("unifixOther.info");
            speList.add("unifixApplication.info");
            if (exceptions != null && exceptions.size() > 0) {
                for (String item : exceptions) {
                    speList.add(item);
                }
            }

            if (!TextUtils.isEmpty(uniFixConfigInfoStr)) {
                String newApkMd5 = ConfigParser.getString("new_apk_md5", uniFixConfigInfoStr, "");
                if (!TextUtils.isEmpty(newApkMd5)) {
                    newApkMd5 = UniFixUtils.getHashHex(newApkMd5);
                    LogUtil2.debug("UniFixMatchPatch", "deleteNeedlessFile: newApkMd5 = " + newApkMd5);
                    speList.add(newApkMd5);
                }
            }

            return FileUtils.deleteDirExcept(directoryPath, speList);
        }
    }

    // Compares the first seven keys; a key absent from both strings counts as a match
    private static boolean matchKeyValues(String jsonStr1, String jsonStr2, String... keyValueList) {
        // Values are compared by type: two Strings with equals, two Integers by value. Any other
        // pairing, such as 120 against "120", counts as different, and a key present on one side
        // only returns false at once.
        boolean ret = true;

        // The loop reads exactly seven entries of keyValueList, the same seven keys queryUpdate
        // passes for the crash comparison.
        for(int i = 0; i < 7; ++i) {
            String item = keyValueList[i];
            Object obj1 = ConfigParser.getValue(item, jsonStr1);
            Object obj2 = ConfigParser.getValue(item, jsonStr2);
            if (obj1 == null && obj2 == null) {
                continue;
            }

            if (obj1 == null || obj2 == null) {
                return false;
            }

            if (obj1 instanceof String && obj2 instanceof String) {
                String objStr1 = (String)obj1;
                String objStr2 = (String)obj2;
                if (!objStr1.equals(objStr2)) {
                    ret = false;
                    break;
                }
            } else if (obj1 instanceof Integer && obj2 instanceof Integer) {
                int objInt1 = (Integer)obj1;
                int objInt2 = (Integer)obj2;
                if (objInt1 != objInt2) {
                    ret = false;
                    break;
                }
            } else {
                ret = false;
                break;
            }
        }
        return ret;
    }
}
