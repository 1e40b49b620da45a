package com.meizu.flyme.scene;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.ArraySet;

/**
 * Turns the scene_server binder into an ISceneService: the service itself when it lives in this
 * process, else a proxy that sends each call over transact.
 */
public class SceneServiceProxy implements ISceneService {
    static final String DESCRIPTOR = "com.meizu.flyme.scene.ISceneService";
    static final int TRANSACTION_registerClient = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_registerScenes = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_unregisterScenes = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_notifyScene = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_getResourceInfo = IBinder.FIRST_CALL_TRANSACTION + 4;

    private final IBinder remote;

    private SceneServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    public static ISceneService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof ISceneService) {
            return (ISceneService) local;
        }
        return new SceneServiceProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void registerClient(IBinder callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeStrongBinder(callback);
        call(TRANSACTION_registerClient, data).recycle();
    }

    @Override
    public void registerScenes(IBinder callback, ArraySet<Integer> sceneIds) throws RemoteException {
        call(TRANSACTION_registerScenes, scenesData(callback, sceneIds)).recycle();
    }

    @Override
    public void unregisterScenes(IBinder callback, ArraySet<Integer> sceneIds) throws RemoteException {
        call(TRANSACTION_unregisterScenes, scenesData(callback, sceneIds)).recycle();
    }

    @Override
    public void notifyScene(Scene scene) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        scene.writeToParcel(data, 0);
        call(TRANSACTION_notifyScene, data).recycle();
    }

    @Override
    public ResourceInfo getResourceInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        Parcel reply = call(TRANSACTION_getResourceInfo, data);
        ResourceInfo info = reply.readInt() != 0 ? ResourceInfo.CREATOR.createFromParcel(reply) : null;
        reply.recycle();
        return info;
    }

    private static Parcel scenesData(IBinder callback, ArraySet<Integer> sceneIds) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeStrongBinder(callback);
        data.writeInt(sceneIds.size());
        for (Integer id : sceneIds) {
            data.writeInt(id);
        }
        return data;
    }

    /** Sends data, recycles it and returns the reply past its exception header. */
    private Parcel call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
        } finally {
            data.recycle();
        }
        reply.readException();
        return reply;
    }
}
