/*
 * Keeps one lazily created, process-wide holder whose public callback field stores a
 * NetworkCallbackImpl for other code to set and read; the field starts null.
 */
package com.netease.ntunisdk.unifix.impl;

import com.netease.ntunisdk.unifix.util.LogUtil2;

// 网络回调监听Helper
public final class NetworkCallbackHelper {

    /**
     * Save network callback impl
     */
    public NetworkCallbackImpl callback = null;

    private static NetworkCallbackHelper instance;

    /**
     * get instance
     */
    public static NetworkCallbackHelper getInstance() {
        LogUtil2.info("NetworkCallbackHelper", "getInstance");
        // Created on the first call and reused by every later call, and each call writes a log
        // line.
        if (instance == null) {
            instance = new NetworkCallbackHelper();
        }
        return instance;
    }

    /**
     * single instance
     */
    private NetworkCallbackHelper() {

    }

}
