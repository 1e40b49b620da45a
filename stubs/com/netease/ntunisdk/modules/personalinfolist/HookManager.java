/*
 * Stand-in for UniSDK's privacy hook module (com.netease.ntunisdk.modules.personalinfolist.
 * HookManager): the SDK starts activities through it, and it forwards them to the context.
 */
package com.netease.ntunisdk.modules.personalinfolist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class HookManager {
    private HookManager() {
    }

    /** A context that is not an activity starts the activity in a new task. */
    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
