/*
 * Holds one comment or reply and makes it Parcelable, with its MyDate nested inside. writeToParcel
 * and CREATOR.createFromParcel must stay in lockstep, since a Parcel holds values in order with no
 * field names. replayNum is the only value with a setter; every other field is fixed once the
 * object is parsed or unparcelled.
 */
package com.quasanor.VRSportSimple.httpbean.dynamic;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasanor.VRSportSimple.httpbean.MyDate;

/**
 * A comment on a dynamic, or a reply to a comment.
 */
public class CommentInfo implements Parcelable {
    private int commentId;
    private int dynamicId;
    private String userId;
    private String nickName;
    private String headPath;
    private String content;
    /**
     * Travels as a nested Parcelable, so it relies on MyDate's own CREATOR when read back.
     */
    private MyDate createDate;
    /**
     * Distance to the commenter in km.
     */
    private String distance;
    /**
     * Number of replies.
     */
    private int replayNum;

    public int describeContents() {
        return 0;
    }

    public int getCommentId() {
        return commentId;
    }

    public String getContent() {
        return content;
    }

    public MyDate getCreateDate() {
        return createDate;
    }

    public String getDistance() {
        return distance;
    }

    public int getDynamicId() {
        return dynamicId;
    }

    public String getHeadPath() {
        return headPath;
    }

    public String getNickName() {
        return nickName;
    }

    public int getReplayNum() {
        return replayNum;
    }

    public String getUserId() {
        return userId;
    }

    public void setReplayNum(int replayNum) {
        this.replayNum = replayNum;
    }

    /**
     * Field order must match createFromParcel below.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // The ints come first, in the order commentId, dynamicId, replayNum, which is not the
        // order the fields are declared in; when adding a field, follow these write calls rather
        // than the declarations.
        dest.writeInt(commentId);
        dest.writeInt(dynamicId);
        dest.writeInt(replayNum);
        dest.writeString(userId);
        dest.writeString(nickName);
        dest.writeString(headPath);
        dest.writeString(content);
        dest.writeString(distance);
        // writeParcelable records the class name before MyDate's long and writes a null marker if
        // createDate is null, so a comment without a date still survives the round trip.
        dest.writeParcelable(createDate, 0);
    }

    public static final Parcelable.Creator<CommentInfo> CREATOR = new Parcelable.Creator<CommentInfo>() {
        public CommentInfo[] newArray(int size) {
            return new CommentInfo[size];
        }

        public CommentInfo createFromParcel(Parcel in) {
            CommentInfo info = new CommentInfo();
            info.commentId = in.readInt();
            info.dynamicId = in.readInt();
            info.replayNum = in.readInt();
            info.userId = in.readString();
            info.nickName = in.readString();
            info.headPath = in.readString();
            info.content = in.readString();
            info.distance = in.readString();
            // The class loader is needed to find MyDate's CREATOR from the class name stored by
            // writeParcelable.
            info.createDate = in.readParcelable(MyDate.class.getClassLoader());
            return info;
        }
    };
}
