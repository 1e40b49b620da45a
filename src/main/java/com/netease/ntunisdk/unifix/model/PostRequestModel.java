/*
 * Carries the fields of one statistics report, filled by PostRequestHelper.getRequestJson through
 * the setters. The JSON is built by reading the private fields by reflection, not through the
 * getters, so each field name is its JSON key and renaming a field changes the report. Only String
 * and int fields are serialized: a null or empty String and an int equal to -2 are omitted, while
 * an int that was never set is sent as 0.
 */
package com.netease.ntunisdk.unifix.model;

/**
 * model2Json reads the fields directly, so adding a field of another type, such as long or
 * boolean, would leave it out of the JSON.
 */
@SuppressWarnings("all")
public class PostRequestModel {
    /**
     * unifix补丁版本号
     **/
    private int unifix_version_code;
    /**
     * 游戏项目唯一标志符
     **/
    private String project;
    /**
     * 游戏项目appkey标志符
     **/
    private String appkey;
    /**
     * 手机品牌
     **/
    private String brand;
    /**
     * 手机细分型号
     **/
    private String model;
    /**
     * 设备唯一标识(安卓:android_id)
     **/
    private String device_id;
    /**
     * 渠道ID
     **/
    private String channel_id;
    /**
     * 手机语言环境
     **/
    private String language;
    /**
     * 网络类型（移动蜂窝网1，WIFI网0）
     **/
    private int net_type;
    /**
     * app包名
     **/
    private String bundle_identifier;
    /**
     * 设备unifix_device_id
     **/
    private String unifix_device_id;
    /**
     * 系统版本
     **/
    private String system_level;
    /**
     * unifix版本号
     **/
    private String unifix_level;
    /**
     * 状态码
     **/
    private int unifix_status;
    /**
     * 是否接入UniFix标志符
     */
    private int is_unifix;
    /**
     * 游戏当前版本号
     **/
    private int version_code;
    /**
     * 游戏当前版本名
     **/
    private String version_name;
    /**
     * 基础包版本号
     **/
    private int base_version_code;
    /**
     * 基础包版本名
     **/
    private String base_version_name;
    /**
     * Unifix 是否升级到覆盖安装的渠道母包上
     */
    private int is_unifix_overlay;

    /**
     * 服务器环境信息字段
     */
    private String server_name;

    /**
     * ip地址
     */
    private String ip;
    /**
     * 本次补丁合成结果
     */
    private int patch_result_code;
    /**
     * 是否针对网易CPS apk
     */
    private int is_cps_apk;
    /**
     * 差量下载结果
     */
    private int diff_download_code;

    public String getAppkey() {
        return appkey;
    }

    public int getBase_version_code() {
        return base_version_code;
    }

    public String getBase_version_name() {
        return base_version_name;
    }

    public String getBrand() {
        return brand;
    }

    public String getBundle_identifier() {
        return bundle_identifier;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    /**
     * Defaults to -1 when nothing is stored, and -1 is still sent because only -2 is omitted.
     */
    public int getDiff_download_code() {
        return diff_download_code;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Camel-case accessor names aside, the JSON key is the field name is_unifix_overlay; the
     * helper sets 1 only when the recorded overlay version equals the installed version.
     */
    public int getIsUnifixOverlay() {
        return is_unifix_overlay;
    }


    /**
     * Set to 1 only when a channel was read from a netease or netease_debug APK.
     */
    public int getIs_cps_apk() {
        return is_cps_apk;
    }

    /**
     * Taken from the config JSON when one is present, else the stored flag; it also decides
     * whether version_code and version_name come from stored or config values or from the
     * installed app.
     */
    public int getIs_unifix() {
        return is_unifix;
    }

    public String getLanguage() {
        return language;
    }

    public String getModel() {
        return model;
    }

    /**
     * Filled from the stored net_type, which NetworkCallbackImpl sets to 0 on Wi-Fi and 1 for any
     * other network, cellular or not.
     */
    public int getNet_type() {
        return net_type;
    }

    /**
     * Comes from the stored patch_result_code with a default of -1, which is reported.
     */
    public int getPatch_result_code() {
        return patch_result_code;
    }

    public String getProject() {
        return project;
    }

    public String getServer_name() {
        return server_name;
    }

    public String getSystem_level() {
        return system_level;
    }

    public String getUnifix_device_id() {
        return unifix_device_id;
    }

    public String getUnifix_level() {
        return unifix_level;
    }

    /**
     * Holds the caller's code for 0, 1, 2, 5 or 7; otherwise 3, 6 for a first full-fix success
     * report, or a value recorded in unifixOther.info.
     */
    public int getUnifix_status() {
        return unifix_status;
    }

    /**
     * Comes directly from the caller's unifixVerCode argument.
     */
    public int getUnifix_version_code() {
        return unifix_version_code;
    }

    public int getVersion_code() {
        return version_code;
    }

    public String getVersion_name() {
        return version_name;
    }


    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setBase_version_code(int base_version_code) {
        this.base_version_code = base_version_code;
    }

    public void setBase_version_name(String base_version_name) {
        this.base_version_name = base_version_name;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setBundle_identifier(String bundle_identifier) {
        this.bundle_identifier = bundle_identifier;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setDiff_download_code(int diff_download_code) {
        this.diff_download_code = diff_download_code;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIsUnifixOverlay(int is_unifix_overlay) {
        this.is_unifix_overlay = is_unifix_overlay;
    }

    public void setIs_cps_apk(int is_cps_apk) {
        this.is_cps_apk = is_cps_apk;
    }

    public void setIs_unifix(int is_unifix) {
        this.is_unifix = is_unifix;
    }


    public void setLanguage(String language) {
        this.language = language;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNet_type(int net_type) {
        this.net_type = net_type;
    }

    public void setPatch_result_code(int patch_result_code) {
        this.patch_result_code = patch_result_code;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public void setSystem_level(String system_level) {
        this.system_level = system_level;
    }

    public void setUnifix_device_id(String unifix_device_id) {
        this.unifix_device_id = unifix_device_id;
    }

    public void setUnifix_level(String unifix_level) {
        this.unifix_level = unifix_level;
    }

    public void setUnifix_status(int unifix_status) {
        this.unifix_status = unifix_status;
    }

    public void setUnifix_version_code(int unifix_version_code) {
        this.unifix_version_code = unifix_version_code;
    }

    /**
     * Resolved by getPresentVersionCode, so a stored non-zero value takes precedence over a newer
     * config value.
     */
    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }
}
