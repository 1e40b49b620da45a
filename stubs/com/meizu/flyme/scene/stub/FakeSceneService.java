// Stands for Meizu's scene_server system service (ISceneService): keeps the client callbacks and
// the scene ids each registered, and sends every notified scene to the clients registered for it.
package com.meizu.flyme.scene.stub;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.ArraySet;

import com.meizu.flyme.scene.ISceneService;
import com.meizu.flyme.scene.ResourceInfo;
import com.meizu.flyme.scene.Scene;
import com.meizu.flyme.scene.SceneCallbackBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FakeSceneService extends Binder implements ISceneService {
    private final Map<IBinder, ArraySet<Integer>> clients = new HashMap<>();
    private final List<DeathRecipient> deathRecipients = new ArrayList<>();

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized void registerClient(IBinder callback) {
        clients.put(callback, new ArraySet<Integer>());
    }

    @Override
    public synchronized void registerScenes(IBinder callback, ArraySet<Integer> sceneIds) {
        clients.get(callback).addAll(sceneIds);
    }

    @Override
    public synchronized void unregisterScenes(IBinder callback, ArraySet<Integer> sceneIds) {
        clients.get(callback).removeAll(sceneIds);
    }

    @Override
    public synchronized void notifyScene(Scene scene) throws RemoteException {
        for (Map.Entry<IBinder, ArraySet<Integer>> client : clients.entrySet()) {
            if (client.getValue().contains(scene.getSceneId())) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(SceneCallbackBase.DESCRIPTOR);
                scene.writeToParcel(data, 0);
                client.getKey().transact(SceneCallbackBase.TRANSACTION_onSceneReceived, data, null, IBinder.FLAG_ONEWAY);
                data.recycle();
            }
        }
    }

    /** Whether some client is registered for the scene. */
    public synchronized boolean isSceneRegistered(int sceneId) {
        for (ArraySet<Integer> sceneIds : clients.values()) {
            if (sceneIds.contains(sceneId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ResourceInfo getResourceInfo() {
        return new ResourceInfo();
    }

    @Override
    public synchronized void linkToDeath(DeathRecipient recipient, int flags) {
        // Recipients are added here even after die(), unlike Android's IBinder.linkToDeath, which
        // throws a RemoteException once the target's process has died.
        deathRecipients.add(recipient);
    }

    @Override
    public synchronized boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        // A recipient that was never linked gives false here, unlike Android's
        // IBinder.unlinkToDeath, which throws NoSuchElementException while the binder is still
        // alive.
        return deathRecipients.remove(recipient);
    }

    /** The service process dies: its clients are forgotten and every linked recipient is told. */
    public void die() {
        List<DeathRecipient> recipients;
        synchronized (this) {
            clients.clear();
            recipients = new ArrayList<>(deathRecipients);
            deathRecipients.clear();
        }
        for (DeathRecipient recipient : recipients) {
            recipient.binderDied();
        }
    }
}
