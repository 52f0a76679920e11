/*
 * Parcelable pair of a liker's user id and avatar path, so it can be passed between Android
 * components inside a Parcel.
 */
package com.quasanor.VRSportSimple.httpbean.dynamic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user who liked a dynamic.
 */
public class ClickLikeInfo implements Parcelable {
    private String userId;
    private String headPath;

    public int describeContents() {
        return 0;
    }

    public String getHeadPath() {
        return headPath;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Writes userId and then headPath; createFromParcel reads them in the same order, and swapping
     * either side would put the avatar path into userId.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(headPath);
    }

    public static final Parcelable.Creator<ClickLikeInfo> CREATOR = new Parcelable.Creator<ClickLikeInfo>() {
        public ClickLikeInfo[] newArray(int size) {
            return new ClickLikeInfo[size];
        }

        public ClickLikeInfo createFromParcel(Parcel in) {
            ClickLikeInfo info = new ClickLikeInfo();
            info.userId = in.readString();
            info.headPath = in.readString();
            return info;
        }
    };
}
