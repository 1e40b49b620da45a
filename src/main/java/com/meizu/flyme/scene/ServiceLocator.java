package com.meizu.flyme.scene;

import android.os.IBinder;
import android.util.Log;

/**
 * Looks system services up in android.os.ServiceManager, which apps reach only by reflection.
 */
public class ServiceLocator {
    public static IBinder getService(String name) {
        try {
            return (IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, name);
        } catch (Exception e) {
            Log.e("ServiceLocator", "getService " + name + " failed: " + e);
            return null;
        }
    }
}
