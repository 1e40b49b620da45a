package com.netease.ntunisdk.unifix.listener;

/**
 * Told whenever the dialog's check box is ticked or cleared.
 */
public interface CheckBoxListener {

    void onClick(boolean isChecked);
}
