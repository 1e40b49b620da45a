/*
 * Stand-in for UniSDK's init callback (com.netease.ntunisdk.base.OnFinishInitListener): the
 * channel reports the end of its init with a code, 0 for success.
 */
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
