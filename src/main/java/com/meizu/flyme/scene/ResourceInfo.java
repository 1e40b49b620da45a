package com.meizu.flyme.scene;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What scene_server reports from getResourceInfo. No caller reads a field of it yet, so it
 * carries none.
 */
public class ResourceInfo implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ResourceInfo> CREATOR = new Creator<ResourceInfo>() {
        @Override
        public ResourceInfo createFromParcel(Parcel in) {
            return new ResourceInfo();
        }

        @Override
        public ResourceInfo[] newArray(int size) {
            return new ResourceInfo[size];
        }
    };
}
