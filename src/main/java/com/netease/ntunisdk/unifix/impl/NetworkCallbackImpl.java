/*
 * Tracks whether the device is on Wi-Fi (netType 0) or any other network (1) from
 * ConnectivityManager callbacks, and when a network is validated it decides whether to start the
 * update worker. The static fields are shared by every instance. The validated path also persists
 * net_type and the query flag through ShareFunc, so later callbacks and the request builder see
 * the same values. A change of network type between validated callbacks resets
 * SoFixUtils.soPatchFlag to 0.
 */
package com.netease.ntunisdk.unifix.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.util.LogUtil2;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.UniFixUtils;

public final class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {

    /**
     * net type
     */
    public static int netType = 0;

    /**
     * last net type
     */
    public static int lastNetType = 0;

    /**
     * first capability
     */
    public static boolean firstCapability = true;

    private Context context;

    public NetworkCallbackImpl(Context context) {
        this.context = context;
    }

    @Override
    public final void onAvailable(Network network) {
        super.onAvailable(network);
        // 网络已连接
        LogUtil2.info("NetworkCallbackImpl", "onAvailable: 网络已连接");
        boolean isWifi = UniFixUtils.isWifiState(this.context.getApplicationContext());
        LogUtil2.info("NetworkCallbackImpl", "onAvailable isWifi = " + isWifi);
        // The classification comes from UniFixUtils.isWifiState at call time rather than from the
        // network argument.
        netType = isWifi ? 0 : 1;
    }

    @Override
    public final void onLost(Network network) {
        super.onLost(network);
        // 网络已断开
        LogUtil2.warn("NetworkCallbackImpl", "onLost: 网络已断开");
        boolean isWifi = UniFixUtils.isWifiState(this.context.getApplicationContext());
        LogUtil2.info("NetworkCallbackImpl", "onLost isWifi = " + isWifi);
        netType = isWifi ? 0 : 1;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // 当网络已验证时才请求当前版本更新情况
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // wifi网络
                LogUtil2.info("NetworkCallbackImpl", "onCapabilitiesChanged: 网络类型为wifi");
                netType = 0;
            } else {
                // 其他网络
                boolean isCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                LogUtil2.info("NetworkCallbackImpl", isCellular ? "onCapabilitiesChanged: 蜂窝网络" : "onCapabilitiesChanged: 其他网络");
                netType = 1;
            }

            // The value kept in netType is the one from isWifiState here, which replaces the
            // transport-based value set just above.
            boolean isWifi = UniFixUtils.isWifiState(this.context.getApplicationContext());
            LogUtil2.info("NetworkCallbackImpl", "onCapabilitiesChanged isWifi = " + isWifi);
            netType = isWifi ? 0 : 1;

            // The first validated callback only seeds lastNetType, so it never triggers the
            // so-patch flag reset below.
            if (firstCapability) {
                lastNetType = netType;
                firstCapability = false;
            }

            // 当网络情况切换了，so补丁合成标志符号要重置
            if (lastNetType != netType) {
                lastNetType = netType;
                SoFixUtils.soPatchFlag = 0;
            }

            // When the app is launched, no query has run and default update is 1, this block is
            // skipped and the worker starts. Otherwise the worker starts only if no query has run,
            // netType differs from the stored net_type and default update is 1, and
            // IS_APP_LAUNCH_STATUS is set to 1 first. Example: not launched, query flag 0, default
            // 1, stored net_type 1, now Wi-Fi (0), so the worker starts. With default update off,
            // a changed type is only stored.
            if (!UniFixBase.getInstance().isAppLaunchStatus || ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0)
                    != 0 || ShareFunc.getPropInt("is_unifix_default_update", 1) != 1) {
                if (ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0) != 0 || netType == ShareFunc.getPropInt(
                        "net_type", 1)) {
                    return;
                }
                if (ShareFunc.getPropInt("is_unifix_default_update", 1) != 1) {
                    ShareFunc.setPropInt("net_type", netType);
                    return;
                } else {
                    ShareFunc.setPropInt("IS_APP_LAUNCH_STATUS", 1);
                }
            }
            // Setting this flag before initWorkerThread makes later validated callbacks return
            // early at the check above.
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 1);
            ShareFunc.setPropInt("net_type", netType);
            UniFixBase.getInstance().initWorkerThread();
        }
    }

}
