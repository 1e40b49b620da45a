package com.meizu.flyme.scene;

import android.util.ArraySet;

/**
 * Receives the scenes whose ids it was made with once registered through SceneClient.
 */
public abstract class SceneReceiver {
    private final int id;
    private final ArraySet<Integer> sceneIds = new ArraySet<>();

    public SceneReceiver(int id, int... sceneIds) {
        this.id = id;
        for (int sceneId : sceneIds) {
            this.sceneIds.add(sceneId);
        }
    }

    public int getId() {
        return id;
    }

    /** A copy: callers remove ids from what they get. */
    public ArraySet<Integer> getSceneIds() {
        return new ArraySet<>(sceneIds);
    }

    public boolean isSceneEmpty() {
        return sceneIds.isEmpty();
    }

    public abstract void onReceiver(Scene scene);
}
