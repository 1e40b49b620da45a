package com.meizu.flyme.scene;

import android.os.Parcel;
import android.os.Parcelable;

public class Scene implements Parcelable {
    private final int sceneId;
    private final String name;

    public Scene(int sceneId, String name) {
        this.sceneId = sceneId;
        this.name = name;
    }

    public int getSceneId() {
        return sceneId;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sceneId);
        dest.writeString(name);
    }

    public static final Creator<Scene> CREATOR = new Creator<Scene>() {
        @Override
        public Scene createFromParcel(Parcel in) {
            return new Scene(in.readInt(), in.readString());
        }

        @Override
        public Scene[] newArray(int size) {
            return new Scene[size];
        }
    };
}
