/*
 * Builds the JSON statistics report for a patch run and posts it on a background thread.
 * getRequestJson gathers device, app, version, network, status and CPS channel data, writes most
 * of it into ShareFunc properties as it goes, fills a PostRequestModel and turns it into JSON
 * through model2Json. getPresentVersionCode resolves the reported version code from the stored
 * value, the config JSON or the installed app. sendPostRequest runs these steps on a new thread,
 * posts the result and then, through reflection, may send one so-update report.
 */
package com.netease.ntunisdk.unifix.model;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.cps.ApkChannelExtractor;
import com.netease.ntunisdk.unifix.cps.ApkSigBlockReader;
import com.netease.ntunisdk.unifix.cps.ApkV2ChannelReader;
import com.netease.ntunisdk.unifix.cps.ZipEndRecord;
import com.netease.ntunisdk.unifix.util.ConfigParser;
import com.netease.ntunisdk.unifix.util.FileSizeUtil;
import com.netease.ntunisdk.unifix.util.FileUtils;
import com.netease.ntunisdk.unifix.util.LogUtil2;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.ConfigUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送热更统计Helper类
 **/
public class PostRequestHelper {

    private static final String TAG = "PostRequestHelper";

    private static volatile PostRequestHelper instance = null;

    /**
     * Cleared once status 6 is reported, so this helper reports 6 at most once per process; across
     * restarts the value written to unifixOther.info guards against repeats.
     */
    private volatile boolean fullFixReportPending = true;

    private PostRequestHelper() {
    }

    /**
     * Double-checked locking on the volatile field creates the single instance once, even when
     * several threads call at the same time.
     */
    public static PostRequestHelper getInstance() {
        if (instance == null) {
            synchronized (PostRequestHelper.class) {
                if (instance == null) {
                    instance = new PostRequestHelper();
                }
            }
        }
        return instance;
    }

    // model to json
    private JSONObject model2Json(PostRequestModel model) {

        // Serializes every declared field of the model by reflection, using the field name as the
        // JSON key. String fields that are null or empty and Integer values of -2 are left out;
        // null fails both instanceof checks, so null fields are dropped, and fields of other types
        // are ignored. getDeclaredFields does not guarantee an order, so key order in the output
        // may vary. A field that fails to read or put is logged and skipped without stopping the
        // rest.
        JSONObject postRequest = new JSONObject();
        Field[] fields = model.getClass().getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                if (field.get(model) instanceof String) {
                    String value = (String) field.get(model);
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }
                    postRequest.put(field.getName(), value);
                } else if (field.get(model) instanceof Integer) {
                    int value = (int) field.get(model);
                    // -2 is the only int value that is omitted; defaults such as -1 or 0 are still
                    // sent.
                    if (value == -2) {
                        continue;
                    }
                    postRequest.put(field.getName(), value);
                }

            } catch (IllegalAccessException e) {
                LogUtil2.error(TAG, "model2Json IllegalAccessException : " + e.getMessage());
            } catch (IllegalArgumentException e) {
                LogUtil2.error(TAG, "model2Json IllegalArgumentException : " + e.getMessage());
            } catch (JSONException e) {
                LogUtil2.error(TAG, "model2Json JSONException : " + e.getMessage());
            }
        }
        return postRequest;
    }

    // 获取是否接入UniFix、获取version code
    public int getPresentVersionCode(String jsonStr, Context context) {
        // 获取是否接入UniFix标志符
        int is_unifix = ShareFunc.getPropInt("is_unifix", 0);
        int version_code = 0;
        // The stored is_unifix is replaced by the config JSON's value whenever jsonStr is
        // non-empty, and the result is written back.
        if (!TextUtils.isEmpty(jsonStr)) {
            is_unifix = ConfigParser.getInt("is_unifix", jsonStr, 0);
        }
        ShareFunc.setPropInt("is_unifix", is_unifix);

        // 获取本地holo存的apk版本号
        version_code = ShareFunc.getPropInt("version_code", version_code);
        // With integration on and a config present, a stored version_code wins, and
        // new_apk_version_code is read only while the stored value is 0; otherwise the installed
        // app's version code is used. Example: stored 0, is_unifix 1 and config
        // new_apk_version_code 120 give 120, which is stored, so a later config saying 130 still
        // returns 120.
        if (is_unifix != 0 && !"".equals(jsonStr) && !TextUtils.isEmpty(jsonStr)) {
            if (version_code == 0) {
                version_code = ConfigParser.getInt("new_apk_version_code", jsonStr, 0);
            }
        } else {
            version_code = UniFixUtils.getAppVersionCode(context);
        }
        // 存holo
        ShareFunc.setPropInt("version_code", version_code);
        return version_code;
    }

    // 获取请求json数据
    public String getRequestJson(Context context, String jsonStr, int patchErrCode, int unifixVerCode) {
        // Each value is set on the model and most are also written to ShareFunc under the same
        // key, so other components can read the latest values. Order matters where a later step
        // reads an earlier value, such as device_id and bundle_identifier feeding
        // unifix_device_id. unifixVerCode is stored and reported as given. Returns the JSON text
        // produced by model2Json.
        LogUtil2.info(TAG, "getRequestJson");
        PostRequestModel postRequestModel = new PostRequestModel();
        // unifix补丁版本号
        ShareFunc.setPropInt("unifix_version_code", unifixVerCode);
        postRequestModel.setUnifix_version_code(unifixVerCode);

        // 游戏项目唯一标志符
        String project = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_PROJECT");
        ShareFunc.setPropStr("project", project);
        postRequestModel.setProject(project);

        // 游戏项目appkey标志符
        String appkey = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_APP_KEY");
        // 存holo
        ShareFunc.setPropStr("appkey", appkey);
        postRequestModel.setAppkey(appkey);

        // 设备的生产厂商
        String brand = UniFixUtils.getDeviceBrand();
        // 存holo
        ShareFunc.setPropStr("brand", brand);
        postRequestModel.setBrand(brand);

        // 设置型号
        String model = UniFixUtils.getSystemModel();
        // 存holo
        ShareFunc.setPropStr("model", model);
        postRequestModel.setModel(model);

        // 获取设备androidId
        String device_id = UniFixUtils.getAndroidId(context);
        // 存holo
        ShareFunc.setPropStr("device_id", device_id);
        postRequestModel.setDevice_id(device_id);

        // 渠道ID
        String channel_id = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_CHANNEL_ID");
        // 存holo
        ShareFunc.setPropStr("channel_id", channel_id);
        postRequestModel.setChannel_id(channel_id);

        // 获取手机系统语言
        String language = UniFixUtils.getSystemLanguage();
        // 存holo
        ShareFunc.setPropStr("language", language);
        postRequestModel.setLanguage(language);

        // 获取当前的网络类型
        int net_type = ShareFunc.getPropInt("net_type", 1);
        // net_type comes from the property that NetworkCallbackImpl writes, and defaults to 1
        // until one has been stored.
        postRequestModel.setNet_type(net_type);

        // 获取包名
        String bundle_identifier = UniFixUtils.getAppPackageName(context);
        // 存holo
        ShareFunc.setPropStr("bundle_identifier", bundle_identifier);
        postRequestModel.setBundle_identifier(bundle_identifier);

        // 获取设备unifix_device_id
        String unifix_device_id = ShareFunc.getPropStr("unifix_device_id", "");
        // The device hash is computed once from the Android ID, package name and debug suffix,
        // then cached, so later changes to those inputs do not alter it.
        if (TextUtils.isEmpty(unifix_device_id)) {
            String mergeIdKey = device_id + bundle_identifier + UniFixUtils.getDebugSuffix(context);
            unifix_device_id = UniFixUtils.getHashHex(mergeIdKey);
            // 存holo
            ShareFunc.setPropStr("unifix_device_id", unifix_device_id);
        }
        postRequestModel.setUnifix_device_id(unifix_device_id);

        // 获取系统版本
        String system_level = UniFixUtils.getSystemVersion();
        // 存holo
        ShareFunc.setPropStr("system_level", system_level);
        postRequestModel.setSystem_level(system_level);

        // 获取unifix版本号
        String unifix_level = UniFixBase.UNIFIX_VERSION;
        // 存holo
        ShareFunc.setPropStr("unifix_level", unifix_level);
        postRequestModel.setUnifix_level(unifix_level);

        // 本次补丁合成结果
        postRequestModel.setPatch_result_code(ShareFunc.getPropInt("patch_result_code", -1));
        // 差量下载结果
        postRequestModel.setDiff_download_code(ShareFunc.getPropInt("diff_download_code", -1));

        // 是否接入UniFix标志符
        int is_unifix = ShareFunc.getPropInt("is_unifix", 0);
        // Resolved the same way as in getPresentVersionCode: the config JSON overrides the stored
        // value whenever it is non-empty.
        if (!TextUtils.isEmpty(jsonStr)) {
            is_unifix = ConfigParser.getInt("is_unifix", jsonStr, 0);
        }

        String filePath = ConfigUtil.getUnifixDir(context);
        File fileDir = new File(filePath);
        int isUnifixOverlay = 0;
        String unifixOther = null;
        // is_unifix_overlay is 1 only when unifixOther.info is valid JSON with a non-zero
        // overlay_install_version_code equal to the installed app's version code; a missing
        // directory, file or key leaves it 0. unifixOther is kept for the status step below.
        if (fileDir.exists()) {
            unifixOther = ConfigUtil.readFile(filePath + File.separator + "unifixOther.info");
            if (ConfigUtil.isJsonString(unifixOther)) {
                int overlayInstallVersionCode = ConfigUtil.readInt("overlay_install_version_code", unifixOther, 0);
                if (overlayInstallVersionCode != 0) { // 有值，用户覆盖安装过
                    int appVersionCodeNow = ConfigUtil.getAppVersionCode(context);
                    LogUtil2.info("PostRequestHelper", "tryLoadPatchFilesInternal: overlayInstallVersionCode: " + overlayInstallVersionCode + ", appVersionCode: " + appVersionCodeNow);
                    isUnifixOverlay = (appVersionCodeNow == overlayInstallVersionCode) ? 1 : 0;
                }
            }
        }
        ShareFunc.setPropInt("is_unifix_overlay", isUnifixOverlay);
        postRequestModel.setIsUnifixOverlay(isUnifixOverlay);
        LogUtil2.info("PostRequestHelper", "is_unifix_overlay state: " + isUnifixOverlay);
        ShareFunc.setPropInt("is_unifix", is_unifix);
        postRequestModel.setIs_unifix(is_unifix);

        // 获取version code
        int version_code = getPresentVersionCode(jsonStr, context);
        // 存holo
        ShareFunc.setPropInt("version_code", version_code);
        postRequestModel.setVersion_code(version_code);
        // 获取version name
        String version_name = ShareFunc.getPropStr("version_name", "");
        // Same precedence as the version code: a stored non-empty name wins when integration is on
        // and a config is present, the config's new_apk_version_name fills an empty one, and
        // otherwise the installed app's name is used.
        if (is_unifix != 0 && !"".equals(jsonStr) && !TextUtils.isEmpty(jsonStr)) {
            if ("".equals(version_name)) {
                version_name = ConfigParser.getString("new_apk_version_name", jsonStr, "");
            }
        } else {
            version_name = UniFixUtils.getAppVersionName(context);
        }
        // 存holo
        ShareFunc.setPropStr("version_name", version_name);
        postRequestModel.setVersion_name(version_name);

        // 获取old apk version code
        int old_apk_version_code = UniFixUtils.getAppVersionCode(context);
        // 存holo
        ShareFunc.setPropInt("old_apk_version_code", old_apk_version_code);
        ShareFunc.setPropInt("base_version_code", old_apk_version_code);
        // 存holo
        postRequestModel.setBase_version_code(old_apk_version_code);

        // 获取old apk version name
        String old_apk_version_name = UniFixUtils.getAppVersionName(context);
        // 存holo
        ShareFunc.setPropStr("old_apk_version_name", old_apk_version_name);
        // 存holo
        ShareFunc.setPropStr("base_version_name", old_apk_version_name);
        postRequestModel.setBase_version_name(old_apk_version_name);

        // 服务器环境信息字段
        String server_name = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_SERVER_NAME");
        // A stored server_name that differs from the manifest value replaces it, so a previously
        // saved value keeps priority over the meta-data.
        if (!ShareFunc.getPropStr("server_name", server_name).equals(server_name)) {
            server_name = ShareFunc.getPropStr("server_name", server_name);
        }
        // 存holo
        ShareFunc.setPropStr("server_name", server_name);
        postRequestModel.setServer_name(server_name);

        // 获取ip
        String ip = ShareFunc.getPropStr("ip", "");
        // The IP is fetched only while no value is cached; after that the stored value is reused.
        if ("".equals(ip)) {
            ip = UniFixUtils.getNetIp();
        }
        ShareFunc.setPropStr("ip", ip);
        postRequestModel.setIp(ip);

        // 状态码0、2、1、5、7直接上报，其余从本地记录中读取
        if (patchErrCode == 0
                || patchErrCode == 2
                || patchErrCode == 1
                || patchErrCode == 5
                || patchErrCode == 7) {
            ShareFunc.setPropInt("unifix_status", patchErrCode);
            postRequestModel.setUnifix_status(patchErrCode);
        } else if (ConfigParser.hasOtherInfo(context)) {
            // For other codes the status comes from unifixOther.info: a missing key (999) or an
            // absent file gives 3, a recorded 1 is stored as 3 and reported as 3 or 6, and any
            // other recorded value is passed through.
            String infoStr = ConfigParser.readFile(UniFixUtils.getDir(context) + File.separator + "unifixOther.info");
            int unifix_status = ConfigParser.getInt("unifix_status", infoStr, 999);
            if (unifix_status == 999) {
                ShareFunc.setPropInt("unifix_status", 3);
                postRequestModel.setUnifix_status(3);
            } else if (unifix_status == 1) {
                ShareFunc.setPropInt("unifix_status", 3);
                // Status 6 is sent only while this helper has not yet reported it, unifixOther was
                // read as JSON, and the version recorded under is_reported_full_fix_success_code
                // differs from the current one. Example: recorded 100 and current 120 give 6 and
                // record 120, so the next report sends 3.
                if (fullFixReportPending && unifixOther != null && ConfigUtil.isJsonString(unifixOther)) { // 全量更新合成成功标志
                    int reportedFullFixVersionCode = ConfigUtil.readInt("is_reported_full_fix_success_code", unifixOther, 0);
                    if (version_code != reportedFullFixVersionCode) {
                        fullFixReportPending = false;
                        FileUtils.writeInfo(UniFixUtils.getDir(context), "is_reported_full_fix_success_code", version_code);
                        postRequestModel.setUnifix_status(6);
                    } else {
                        postRequestModel.setUnifix_status(3);
                    }
                } else {
                    postRequestModel.setUnifix_status(3);
                }
            } else {
                ShareFunc.setPropInt("unifix_status", unifix_status);
                postRequestModel.setUnifix_status(unifix_status);
            }
        } else {
            ShareFunc.setPropInt("unifix_status", 3);
            postRequestModel.setUnifix_status(3);
        }

        int is_cps_apk = 0;
        // Channel extraction runs only for these two channel IDs; for all others, and whenever
        // extraction fails or finds nothing, is_cps_apk stays 0.
        if("netease".equals(channel_id) || "netease_debug".equals(channel_id)){
        // 检测CPS渠道
            RandomAccessFile raf = null;
            try {
                String base_apk_path = "";
                // The base APK path recorded in unifixApplication.info is preferred; the installed
                // source APK path is the fallback when the file or key is absent or empty.
                if (ConfigParser.hasApplicationInfo(context)) {
                    String infoStr = ConfigParser.readFile(UniFixUtils.getDir(context) + File.separator + "unifixApplication.info");
                    if (!TextUtils.isEmpty(infoStr)) {
                        base_apk_path = ConfigParser.getString("base_apk_path", infoStr, "");
                    }
                }
                if (TextUtils.isEmpty(base_apk_path)) {
                    base_apk_path = UniFixUtils.getSourceApkPath(context, context.getPackageName());
                }
                LogUtil2.info(TAG, "getRequestJson oldApkPath : " + base_apk_path);
                File sourceFile = new File(base_apk_path);
                // 读取zip注释
                String channelStr = ApkChannelExtractor.readComment(sourceFile);

                raf = new RandomAccessFile(sourceFile
                        , "r");

                // The ZIP end-of-central-directory record is 22 bytes plus the trailing comment,
                // so its length is derived from the comment read above.
                int byteCountOfEocd = 22;
                if (channelStr != null) {
                    byteCountOfEocd += channelStr.length();
                }

                ZipEndRecord zipEndRecord = new ZipEndRecord(raf, byteCountOfEocd);
                // An APK Signing Block ends with a 16-byte magic directly before the central
                // directory, so these 16 bytes tell a v2-signed APK from a v1-only one.
                int dataCount = 16; // 对比的数据个数

                // 数据初始偏移位置
                long start = zipEndRecord.centralDirOffset - dataCount;

                byte[] dataBuffer = new byte[dataCount];

                raf.seek(start);

                raf.readFully(dataBuffer);

                String magic = new String(dataBuffer, "UTF-8");

                String channel = null;

                if (magic.startsWith("APK Sig Block")) {
                    System.out.println("v2");

                    // 定位到详细的数据
                    start = zipEndRecord.centralDirOffset - 24;

                    raf.seek(start);

                    long bytesBeforeMagic = ApkSigBlockReader.readBlockSize(raf);

                    // 定位到指定的位置  - V2只读取数据，并不写入操作
                    int reviseLength = (int) (zipEndRecord.centralDirOffset - bytesBeforeMagic - 8);

                    ApkV2ChannelReader apkV2ChannelReader = new ApkV2ChannelReader(raf, reviseLength);

                    channel = apkV2ChannelReader.readChannel();

                } else {
                    System.out.println("v1");
                    // v1
                    channel = ApkChannelExtractor.readV1Channel(sourceFile, channelStr);
                }

                // A found channel marks the APK as CPS and is saved as cps_channel; an empty
                // result keeps is_cps_apk 0.
                if (!TextUtils.isEmpty(channel)) {
                    is_cps_apk = 1;
                    ShareFunc.setPropStr("cps_channel", channel);
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil2.error(TAG, "getRequestJson IOException : " + e.getMessage() + " | extract channel failed");
            } finally {
                // The file is closed on every path, including when the magic read or the channel
                // parsing throws.
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        ShareFunc.setPropInt("is_cps_apk", is_cps_apk);
        postRequestModel.setIs_cps_apk(is_cps_apk);

        JSONObject postRequest = model2Json(postRequestModel);
        LogUtil2.info(TAG, "getRequestJson json : " + postRequest.toString());
        return postRequest.toString();
    }

    /**
     * Returns at once; all work happens on a new thread, so callers get no result or error.
     * Nothing is sent when urlPath is null or empty.
     */
    public void sendPostRequest(final Context ctx, final String urlPath, final int err_code, final int version_code) {
        LogUtil2.info(TAG, "sendPostRequest");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!"".equals(urlPath) && !TextUtils.isEmpty(urlPath)) {
                    String jsonStr = ConfigParser.readConfigInfo(ctx);
                    String json = getRequestJson(ctx, jsonStr, err_code, version_code);
                    FileSizeUtil.sendPost(urlPath, json);
                    // After the post, SoUpdateFlag's static fields are read by reflection through
                    // the app's class loader without initializing the class. When its update flag
                    // and SoFixUtils.soFixSuccessFlag are both set, the success flag is cleared
                    // first so later calls skip the report, then status 3 is reported with the old
                    // and new so version codes. Any failure, such as a missing class or field or a
                    // null value on unboxing, is printed and ignored.
                    ClassLoader loader = ctx.getClassLoader();
                    try {
                        Class clazz = Class.forName(
                                "com.netease.ntunisdk.unifix_hotfix_library.util.SoUpdateFlag", false, loader);
                        Field so_update_flag_field = ShareReflectUtil.findField(clazz, "soUpdateFlag");
                        Field so_version_code_old_field = ShareReflectUtil.findField(clazz, "soVersionCodeOld");
                        Field so_version_code_field = ShareReflectUtil.findField(clazz, "soVersionCode");
                        boolean flag = (Boolean) so_update_flag_field.get(null);
                        int versionCodeOld = (Integer) so_version_code_old_field.get(null);
                        int versionCode = (Integer) so_version_code_field.get(null);
                        LogUtil2.info("PostRequestHelper", "flag: " + flag + " soFixSuccessFlagFlag: " + SoFixUtils.soFixSuccessFlag);
                        if (flag && SoFixUtils.soFixSuccessFlag) {
                            SoFixUtils.soFixSuccessFlag = false;
                            SoFixUtils.reportOnMainThread(ctx,
                                    3,
                                    versionCodeOld,
                                    versionCode,
                                    -1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
