package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: loads a verified patch before anything else runs.
 */
public class UniFixApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        new UniFixLoader().tryLoad(this, base);
    }
}
