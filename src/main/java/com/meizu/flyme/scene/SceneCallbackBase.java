package com.meizu.flyme.scene;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder a client registers with scene_server; the service sends each scene to it as a
 * transaction holding the Scene, which arrives at onSceneReceived.
 */
public abstract class SceneCallbackBase extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.meizu.flyme.scene.ISceneCallback";
    public static final int TRANSACTION_onSceneReceived = IBinder.FIRST_CALL_TRANSACTION;

    public abstract void onSceneReceived(Scene scene);

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_onSceneReceived) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        onSceneReceived(Scene.CREATOR.createFromParcel(data));
        return true;
    }
}
