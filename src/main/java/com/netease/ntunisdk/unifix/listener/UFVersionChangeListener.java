package com.netease.ntunisdk.unifix.listener;

/**
 * changeCode: 0 same or unknown, 1 upgraded, 2 downgraded.
 */
public interface UFVersionChangeListener {

    void result(int changeCode, int lastTimeVerCode, int presentVerCode);
}
