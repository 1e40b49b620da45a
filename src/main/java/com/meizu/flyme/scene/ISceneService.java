package com.meizu.flyme.scene;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.ArraySet;

/**
 * The scene_server system service as clients see it. Callbacks are SceneCallbackBase binders.
 */
public interface ISceneService extends IInterface {
    void registerClient(IBinder callback) throws RemoteException;

    void registerScenes(IBinder callback, ArraySet<Integer> sceneIds) throws RemoteException;

    void unregisterScenes(IBinder callback, ArraySet<Integer> sceneIds) throws RemoteException;

    void notifyScene(Scene scene) throws RemoteException;

    ResourceInfo getResourceInfo() throws RemoteException;
}
