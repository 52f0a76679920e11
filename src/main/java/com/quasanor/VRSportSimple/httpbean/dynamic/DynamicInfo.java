/*
 * Holds one post of the dynamics feed and makes it Parcelable, together with its nested ImageSize
 * type. Image URLs and image sizes are kept in two separate lists that are read side by side by
 * position, and imgCount is stored apart from both. The like and comment counts and the liked flag
 * have setters so they can be changed locally; every other field is fixed once parsed or
 * unparcelled. writeToParcel and createFromParcel must list the fields in the same order.
 */
package com.quasanor.VRSportSimple.httpbean.dynamic;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasanor.VRSportSimple.httpbean.MyDate;

import java.util.ArrayList;
import java.util.List;

/**
 * A post of the dynamics feed.
 */
public class DynamicInfo implements Parcelable {
    private int dynamicId;
    private String nickName;
    private String headPath;
    private String dynamicContent;
    private MyDate createDate;
    /**
     * Distance to the poster in km.
     */
    private String distance;
    /**
     * Not tied to imgUrlList; nothing here checks that it equals either list's size.
     */
    private int imgCount;
    /**
     * Written with writeStringList and rebuilt with createStringArrayList, so a null list comes
     * back as null, not as an empty list.
     */
    private ArrayList<String> imgUrlList;
    /**
     * Sizes of the images, in the order of imgUrlList.
     */
    private List<ImageSize> imgSizeList;
    private int clickLikeNum;
    private int commentNum;
    /**
     * Whether the current user has liked it.
     */
    private boolean hasClickLike;

    public int describeContents() {
        return 0;
    }

    public int getClickLikeNum() {
        return clickLikeNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public MyDate getCreateDate() {
        return createDate;
    }

    public String getDistance() {
        return distance;
    }

    public String getDynamicContent() {
        return dynamicContent;
    }

    public int getDynamicId() {
        return dynamicId;
    }

    public String getHeadPath() {
        return headPath;
    }

    public int getImgCount() {
        return imgCount;
    }

    public List<ImageSize> getImgSizeList() {
        return imgSizeList;
    }

    public ArrayList<String> getImgUrlList() {
        return imgUrlList;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * Returns the raw flag; liking and unliking change it only through setHasClickLike.
     */
    public boolean hasClickLike() {
        return hasClickLike;
    }

    /**
     * Nothing links this count to hasClickLike, so a local like must update both: liking a post at
     * 4 likes sets hasClickLike to true and the count to 5.
     */
    public void setClickLikeNum(int clickLikeNum) {
        this.clickLikeNum = clickLikeNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public void setHasClickLike(boolean hasClickLike) {
        this.hasClickLike = hasClickLike;
    }

    /**
     * Field order must match createFromParcel below.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dynamicId);
        dest.writeInt(imgCount);
        dest.writeInt(clickLikeNum);
        dest.writeInt(commentNum);
        // Parcel has no boolean write here, so the flag goes out as 1 or 0; the reader compares
        // with 1, so any other value reads as false.
        dest.writeInt(hasClickLike ? 1 : 0);
        dest.writeString(nickName);
        dest.writeString(headPath);
        dest.writeString(dynamicContent);
        dest.writeString(distance);
        dest.writeParcelable(createDate, 0);
        dest.writeStringList(imgUrlList);
        dest.writeTypedList(imgSizeList);
    }

    public static final Parcelable.Creator<DynamicInfo> CREATOR = new Parcelable.Creator<DynamicInfo>() {
        public DynamicInfo[] newArray(int size) {
            return new DynamicInfo[size];
        }

        public DynamicInfo createFromParcel(Parcel in) {
            DynamicInfo info = new DynamicInfo();
            info.dynamicId = in.readInt();
            info.imgCount = in.readInt();
            info.clickLikeNum = in.readInt();
            info.commentNum = in.readInt();
            info.hasClickLike = in.readInt() == 1;
            info.nickName = in.readString();
            info.headPath = in.readString();
            info.dynamicContent = in.readString();
            info.distance = in.readString();
            info.createDate = in.readParcelable(MyDate.class.getClassLoader());
            info.imgUrlList = in.createStringArrayList();
            // Returns an ArrayList, and null if the written list was null.
            info.imgSizeList = in.createTypedArrayList(ImageSize.CREATOR);
            return info;
        }
    };

    /**
     * Pixel size of one image.
     */
    public static class ImageSize implements Parcelable {
        /**
         * Pixels; filled only by parsing or by createFromParcel, since there are no setters.
         */
        private int width;
        private int height;

        public int describeContents() {
            return 0;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        /**
         * Width is written before height and read back in the same order; swapping only one side
         * would transpose every image.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(width);
            dest.writeInt(height);
        }

        public static final Parcelable.Creator<ImageSize> CREATOR = new Parcelable.Creator<ImageSize>() {
            public ImageSize[] newArray(int size) {
                return new ImageSize[size];
            }

            public ImageSize createFromParcel(Parcel in) {
                ImageSize imageSize = new ImageSize();
                imageSize.width = in.readInt();
                imageSize.height = in.readInt();
                return imageSize;
            }
        };
    }
}
