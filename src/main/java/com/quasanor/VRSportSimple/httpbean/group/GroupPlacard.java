/*
 * Holds one group notice with its creation date and comment count, and makes it Parcelable.
 * commentNum is the only field with a setter, so the count can be changed locally after a comment.
 * writeToParcel and createFromParcel must use the same order: id, content, date, count.
 */
package com.quasanor.VRSportSimple.httpbean.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasanor.VRSportSimple.httpbean.MyDate;

/**
 * A notice of a group. A null placardId means the group has none.
 */
public class GroupPlacard implements Parcelable {
    private String placardId;
    private String placardContent;
    private MyDate createDate;
    private int commentNum;

    public int describeContents() {
        return 0;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public MyDate getCreateDate() {
        return createDate;
    }

    public String getPlacardContent() {
        return placardContent;
    }

    public String getPlacardId() {
        return placardId;
    }

    /**
     * Overwrites the count with whatever is passed, without checking it.
     */
    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    /**
     * Field order must match createFromParcel below.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placardId);
        dest.writeString(placardContent);
        // MyDate is written as a nested Parcelable, with a null marker if the date is missing.
        dest.writeParcelable(createDate, 0);
        dest.writeInt(commentNum);
    }

    public static final Parcelable.Creator<GroupPlacard> CREATOR = new Parcelable.Creator<GroupPlacard>() {
        public GroupPlacard[] newArray(int size) {
            return new GroupPlacard[size];
        }

        public GroupPlacard createFromParcel(Parcel in) {
            GroupPlacard placard = new GroupPlacard();
            placard.placardId = in.readString();
            placard.placardContent = in.readString();
            // The MyDate class loader lets readParcelable find the CREATOR named in the stream.
            placard.createDate = in.readParcelable(MyDate.class.getClassLoader());
            placard.commentNum = in.readInt();
            return placard;
        }
    };
}
