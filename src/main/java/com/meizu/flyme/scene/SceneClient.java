/*
 * Keeps one connection per process to the scene_server service and hands the scene events it sends
 * back to local receivers. initialize() looks the service up, links a death recipient and
 * registers a SceneCallback. The public service calls run initialize() before touching the
 * service, so a lost connection is retried lazily. The three maps are shared state. Registering
 * and unregistering send the service only the scene ids that no other local receiver already
 * covers. When the service dies, registered receivers move to pendingReceivers, and a main-looper
 * Handler re-registers them every 500 ms until it reconnects or gives up.
 */
package com.meizu.flyme.scene;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.ArraySet;
import android.util.Log;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SceneClient {
    /**
     * Not final, so every Log.i call and the timing in onSceneReceived depend on its value at run
     * time.
     */
    private static boolean DEBUG = true;
    public static final String SERVER_NAME = "scene_server";
    /**
     * Set only by a successful initialize() and cleared only by binderDied(). Every service call
     * in the public methods is guarded by it.
     */
    private boolean initialized;
    private SceneCallback callback;
    /**
     * Kept when registerClient fails, so a later initialize() skips the lookup and retries
     * linkToDeath and registerClient on the same proxy. Only binderDied resets it to null.
     */
    private ISceneService sceneService;
    /**
     * Null when no main Looper exists at construction. It carries message 0, the only message
     * handled, which drives reconnection.
     */
    private Handler retryHandler;
    /**
     * Receivers known to the service, keyed by receiver id. Their number is capped by
     * addRegisteredReceiver.
     */
    private final LongSparseArray<SceneReceiver> registeredReceivers = new LongSparseArray<>();
    /**
     * Receivers waiting for the service, keyed by id. Filled while unconnected or by binderDied,
     * and drained by the retry handler.
     */
    private final LongSparseArray<SceneReceiver> pendingReceivers = new LongSparseArray<>();
    /**
     * Maps a scene id to the receivers that asked for it. Its key set stands for the ids already
     * sent to the service, so register and unregister diff against it. removeReceiver locks it
     * before registeredReceivers or pendingReceivers.
     */
    private final HashMap<Integer, ArrayList<SceneReceiver>> sceneReceivers = new HashMap<>();

    /**
     * Runs once, from SingletonHolder. initialize() runs before retryHandler is built.
     */
    private SceneClient() {
        initialize();
        if(Looper.getMainLooper() != null) {
            this.retryHandler = new Handler(Looper.getMainLooper()) {
                // Counts consecutive failed reconnect attempts. It lives in the handler and is
                // reset on success or on giving up.
                int retryCount = 0;

                @Override
                public void handleMessage(Message msg) {
                    // Locks the handler itself, not SceneClient, so retryCount updates are
                    // serialized. The SceneClient lock is taken later, inside initialize().
                    synchronized(this) {
                        switch(msg.what) {
                        case 0:
                            synchronized(SceneClient.this.pendingReceivers) {
                                // With nothing left pending, the message is dropped and retryCount
                                // keeps its value.
                                if(SceneClient.this.pendingReceivers.size() != 0) {
                                    Log.w("SceneClient", "Client handle binder died ");
                                    for(int i = 0; i < SceneClient.this.pendingReceivers.size(); ++i) {
                                        // Each pass calls initialize() again through
                                        // registerSceneReceiver. While the client is still
                                        // unregistered, ids already pending are not queued twice. The
                                        // nested lock on pendingReceivers is reentrant, so it does
                                        // not block here.
                                        SceneClient.this.registerSceneReceiver(SceneClient.this.pendingReceivers.valueAt(i));
                                    }
                                    // A failed initialize() in the loop makes each
                                    // registerSceneReceiver post message 0 at 1000 ms. Replacing
                                    // that with a 500 ms message below keeps the retry pace.
                                    if(!SceneClient.this.initialized) {
                                        Log.w("SceneClient", "mRetryCount = " + ++this.retryCount);
                                        // Allows up to 30 retries. After a binder death the first
                                        // attempt runs at 500 ms and each failure adds 500 ms, so
                                        // the 31st failure, about 15.5 s after the death, drops
                                        // every pending receiver.
                                        if(this.retryCount <= 30) {
                                            SceneClient.this.retryHandler.removeMessages(0);
                                            SceneClient.this.retryHandler.sendEmptyMessageDelayed(0, 500L);
                                        } else {
                                            Log.e("SceneClient", "Restore actions fail, size = " + SceneClient.this.pendingReceivers.size());
                                            SceneClient.this.pendingReceivers.clear();
                                            this.retryCount = 0;
                                        }
                                    } else {
                                        // Each pending receiver went to the service in the loop,
                                        // so the queue is emptied and the count starts over.
                                        this.retryCount = 0;
                                        SceneClient.this.pendingReceivers.clear();
                                    }
                                }
                            }
                        default:
                            return;
                        }
                    }
                }
            };
        }

    }

    /**
     * A null result means the receiver is not in registeredReceivers.
     */
    private SceneReceiver getRegisteredReceiver(int id) {
        synchronized(this.registeredReceivers) {
            return this.registeredReceivers.get(id);
        }
    }

    /**
     * The limit is checked once, before the loop. With 30 scene ids mapped, a receiver naming five
     * new ones still adds all five, while at 31 it adds none.
     */
    private void addClientScenes(ArraySet<Integer> scenes, SceneReceiver receiver) {
        synchronized(this.sceneReceivers) {
            if(this.sceneReceivers.keySet().size() > 30) {
                Log.e("SceneClient", "too many scenes care about");
            } else {
                Iterator<Integer> iterator = scenes.iterator();

                while(iterator.hasNext()) {
                    Integer id = iterator.next();
                    if(DEBUG) {
                        Log.i("SceneClient", "addClientScene " + id);
                    }

                    // Only registerSceneReceiver calls this, and only for a receiver not yet in
                    // registeredReceivers, so a list gains each receiver once.
                    if(!this.sceneReceivers.containsKey(id)) {
                        ArrayList<SceneReceiver> list = new ArrayList<>();
                        list.add(receiver);
                        this.sceneReceivers.put(id, list);
                    } else {
                        this.sceneReceivers.get(id).add(receiver);
                    }
                }
            }

        }
    }

    /**
     * Allows at most 25 receivers: the check is size() > 24 before the put, so the 26th is
     * refused. A receiver with no scenes is also refused.
     */
    private boolean addRegisteredReceiver(SceneReceiver receiver) {
        synchronized(this.registeredReceivers) {
            if(this.registeredReceivers.size() > 24) {
                Log.e("SceneClient", "Register too many receivers");
                return false;
            } else if(receiver.isSceneEmpty()) {
                Log.e("SceneClient", "no scene care about");
                return false;
            } else {
                this.registeredReceivers.put(receiver.getId(), receiver);
                return true;
            }
        }
    }

    /**
     * Runs under the SceneClient lock, which binderDied also takes, so the two never interleave. A
     * failed lookup or a RemoteException from linkToDeath or registerClient leaves initialized
     * false, and the next public call tries again.
     */
    private void initialize() {
        synchronized(this) {
            if(!this.initialized) {
                if(DEBUG) {
                    Log.i("SceneClient", "initializeIfNeed");
                }

                if(this.sceneService == null) {
                    this.sceneService = SceneServiceProxy.asInterface(ServiceLocator.getService(SERVER_NAME));
                }

                if(this.sceneService == null) {
                    Log.e("SceneClient", String.format("Can't find %s", SERVER_NAME));
                } else {
                    try {
                        this.sceneService.asBinder().linkToDeath(new BinderDeathRecipient(), 0);
                        // A new callback binder is made on each attempt that gets past
                        // linkToDeath. The last one is the identity passed to registerScenes and
                        // unregisterScenes.
                        this.callback = new SceneCallback();
                        this.sceneService.registerClient(this.callback.asBinder());
                        this.initialized = true;
                    } catch (RemoteException e) {
                        Log.e("SceneClient", "" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Matches list entries through ArrayList.remove, which uses equals. A receiver that was never
     * added changes nothing.
     */
    private void removeReceiver(SceneReceiver receiver) {
        synchronized(this.sceneReceivers) {
            Iterator<Integer> iterator = receiver.getSceneIds().iterator();

            while(iterator.hasNext()) {
                Integer id = iterator.next();
                ArrayList<SceneReceiver> list = this.sceneReceivers.get(id);
                if(list != null) {
                    list.remove(receiver);
                    // Removing the emptied entry takes the id out of the key set that registration
                    // diffs against.
                    if(list.size() == 0) {
                        this.sceneReceivers.remove(id);
                    }
                }
            }

            // Nested under the sceneReceivers lock. This is the order removeReceiver keeps for
            // both inner locks.
            synchronized(this.registeredReceivers) {
                this.registeredReceivers.remove(receiver.getId());
            }

            synchronized(this.pendingReceivers) {
                this.pendingReceivers.remove(receiver.getId());
            }

        }
    }

    /**
     * The holder class is initialized on the first call, so the client and its first initialize()
     * are created then.
     */
    public static SceneClient getInstance() {
        return SceneClient.SingletonHolder.instance;
    }

    /**
     * Returns null when the service cannot be reached or the call throws, so callers must handle
     * null.
     */
    public ResourceInfo getResourceInfo() {
        this.initialize();
        if(DEBUG) {
            Log.i("SceneClient", "client get resource info");
        }

        if(this.initialized) {
            try {
                return this.sceneService.getResourceInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void notifyScene(Scene scene) {
        // A null scene or a negative scene id is dropped without touching the service.
        if(scene != null && scene.getSceneId() >= 0) {
            this.initialize();
            if(DEBUG) {
                Log.i("SceneClient", "client notify scene：" + scene.getSceneId() + " " + scene.getName());
            }

            // If the service is still unavailable the scene is lost, because scenes, unlike
            // receivers, are not queued.
            if(this.initialized) {
                try {
                    this.sceneService.notifyScene(scene);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SceneClient", "notifyScene exception" + e.getMessage());
                }
            }
        }
    }

    /**
     * Example: with scene 3 already mapped locally, a receiver for {3, 7} sends registerScenes
     * only {7}.
     */
    public void registerSceneReceiver(SceneReceiver receiver) {
        if(receiver != null && !receiver.isSceneEmpty()) {
            this.initialize();
            if(DEBUG) {
                Log.i("SceneClient", "registerSceneReceiver：" + receiver);
                Iterator<Integer> iterator = receiver.getSceneIds().iterator();

                while(iterator.hasNext()) {
                    Integer id = iterator.next();
                    Log.i("SceneClient", " " + id);
                }
            }

            // Receivers are queued while the client is not registered with the service, whether
            // the lookup or the client registration failed.
            if(!this.initialized) {
                // Service not available yet: queue the receiver and retry later
                synchronized(this.pendingReceivers) {
                    // Keyed by receiver id, so a second call for a queued receiver neither
                    // replaces it nor restarts the timer.
                    if(this.pendingReceivers.get(receiver.getId()) == null) {
                        this.pendingReceivers.put(receiver.getId(), receiver);
                        // Only one retry message is kept, and each newly queued receiver pushes it
                        // back to 1000 ms from now.
                        this.retryHandler.removeMessages(0);
                        this.retryHandler.sendEmptyMessageDelayed(0, 1000L);
                    }
                }
            } else if(this.initialized) {
                try {
                    ArraySet<Integer> sceneIds = receiver.getSceneIds();
                    synchronized(this.sceneReceivers) {
                        sceneIds.removeAll(this.sceneReceivers.keySet());
                    }

                    // When every id is already mapped, the service is not called at all.
                    if(!sceneIds.isEmpty()) {
                        this.sceneService.registerScenes(this.callback.asBinder(), sceneIds);
                    }

                    // Local bookkeeping runs once per id. Registering the same id again sends any
                    // new scenes but adds no duplicate list entries. A receiver refused as one too
                    // many maps no scenes.
                    if(this.getRegisteredReceiver(receiver.getId()) == null && this.addRegisteredReceiver(receiver)) {
                        this.addClientScenes(receiver.getSceneIds(), receiver);
                    }
                } catch (Exception e) {
                    // Any failure, including a RemoteException from registerScenes, undoes this
                    // receiver's local state and also drops it from pendingReceivers, so it is not
                    // retried.
                    Log.e("SceneClient", "registerReceiver exception " + e.getMessage());
                    this.removeReceiver(receiver);
                }
            }
        }
    }

    /**
     * Does nothing when the service cannot be reached, so a receiver still in pendingReceivers
     * stays queued and a later retry registers it.
     */
    public void unregisterSceneReceiver(SceneReceiver receiver) {
        if(receiver != null && !receiver.isSceneEmpty()) {
            this.initialize();
            if(DEBUG) {
                Log.i("SceneClient", "unregisterSceneReceiver：" + receiver);
                Iterator<Integer> iterator = receiver.getSceneIds().iterator();

                while(iterator.hasNext()) {
                    Integer id = iterator.next();
                    Log.i("SceneClient", " " + id);
                }
            }

            if(this.initialized) {
                try {
                    if(this.getRegisteredReceiver(receiver.getId()) == null) {
                        // Receivers that are only pending, or that addRegisteredReceiver refused,
                        // end here.
                        Log.e("SceneClient", "Try to remove a receiver that is not registered");
                    } else {
                        // Removed first, so the diff leaves the ids no other receiver still maps.
                        this.removeReceiver(receiver);
                        ArraySet<Integer> sceneIds = receiver.getSceneIds();
                        synchronized(this.sceneReceivers) {
                            sceneIds.removeAll(this.sceneReceivers.keySet());
                        }

                        if(!sceneIds.isEmpty()) {
                            this.sceneService.unregisterScenes(this.callback.asBinder(), sceneIds);
                        }
                    }
                } catch (Exception e) {
                    // A failure from unregisterScenes is only logged; the local removal has
                    // already happened.
                    Log.e("SceneClient", "unregisterReceiver exception " + e.getMessage());
                }
            }
        }
    }

    /**
     * The service calls this callback with each scene event, and it delivers the event to the
     * receivers mapped for that scene id.
     */
    private class SceneCallback extends SceneCallbackBase {
        @Override
        public void onSceneReceived(Scene event) {
            // Read only when DEBUG is set, to log the time all receivers took.
            long start = 0L;
            if(SceneClient.DEBUG) {
                start = System.currentTimeMillis();
                Log.i("SceneClient", "client onSceneReceived " + event.getName() + " at " + start);
            }

            ArrayList<SceneReceiver> receivers;
            // The lock is held for the lookup and the copy; receivers are called outside it, on
            // the copy, so one that registers or unregisters meanwhile changes no list in use.
            synchronized(SceneClient.this.sceneReceivers) {
                receivers = SceneClient.this.sceneReceivers.get(event.getSceneId());
                if(receivers != null) {
                    receivers = new ArrayList<>(receivers);
                }
            }

            // With no receiver mapped for the scene id, the event is dropped.
            if(receivers != null) {
                if(SceneClient.DEBUG) {
                    Log.i("SceneClient", "client receiver size " + receivers.size());
                }
                Iterator<SceneReceiver> iterator = receivers.iterator();
                while(iterator.hasNext()) {
                    SceneReceiver receiver = iterator.next();
                    // Receivers run one after another on the calling thread, so a slow one delays
                    // the rest and adds to the logged cost.
                    receiver.onReceiver(event);
                }
            }
            if(SceneClient.DEBUG) {
                Log.i("SceneClient", "all receiver onReceiver cost " + (System.currentTimeMillis() - start) + "ms");
            }

        }
    }

    /**
     * Runs when the service's binder dies. It resets the connection and queues all registered
     * receivers for the retry handler.
     */
    private final class BinderDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            // Takes the SceneClient lock, then sceneReceivers, then registeredReceivers.
            synchronized(SceneClient.this) {
                // The recipient is removed before the proxy is dropped. The next initialize()
                // looks the service up again and links a new recipient.
                SceneClient.this.sceneService.asBinder().unlinkToDeath(this, 0);
                SceneClient.this.sceneService = null;
                SceneClient.this.initialized = false;
                // The new service knows no scenes: unmapping them makes re-registering send them.
                synchronized(SceneClient.this.sceneReceivers) {
                    SceneClient.this.sceneReceivers.clear();
                }
                synchronized(SceneClient.this.registeredReceivers) {
                    // Move registered receivers to the pending list so they are restored after reconnect
                    if(SceneClient.this.retryHandler != null && SceneClient.this.registeredReceivers.size() >= 0) {
                        for(int i = 0; i < SceneClient.this.registeredReceivers.size(); ++i) {
                            // Keyed by receiver id, so a receiver already pending is overwritten
                            // with the same entry, not duplicated.
                            SceneClient.this.pendingReceivers.put(SceneClient.this.registeredReceivers.valueAt(i).getId(), SceneClient.this.registeredReceivers.valueAt(i));
                        }

                        // Replaces any earlier retry message, so the restore starts 500 ms after
                        // the death.
                        SceneClient.this.retryHandler.removeMessages(0);
                        SceneClient.this.retryHandler.sendEmptyMessageDelayed(0, 500L);
                    }

                    // Cleared after copying, so restored receivers pass the not-registered check
                    // in registerSceneReceiver and are added again.
                    SceneClient.this.registeredReceivers.clear();
                }

            }
        }
    }

    private static class SingletonHolder {
        private static SceneClient instance = new SceneClient();
    }
}
