package com.netease.ntunisdk.unifix.listener;

/**
 * Told whenever the progress bar's value changes.
 */
public interface UFProgressBarListener {

    void onProgressChange(int current, int max);
}
