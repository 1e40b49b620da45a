package com.netease.ntunisdk.unifix.listener;

/**
 * Told of each patch outcome; info is a JSON object string.
 */
public interface UFPatchEventListener {

    void patchSuccess(String info);

    void patchFail(String info);
}
