/*
 * Stand-in for UniSDK's module manager (com.netease.ntunisdk.modules.api.ModulesManager): it is
 * initialised with the application context the modules share.
 */
package com.netease.ntunisdk.modules.api;

import android.content.Context;

public final class ModulesManager {
    private static final ModulesManager INST = new ModulesManager();
    private Context appContext;

    private ModulesManager() {
    }

    public static ModulesManager getInst() {
        return INST;
    }

    /** Keeps the application context; calling it again with another context replaces it. */
    public void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }
}
